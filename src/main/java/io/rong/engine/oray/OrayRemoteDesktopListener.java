/*
 * Forwards remote-desktop callbacks to an Android Handler as empty messages whose what field
 * carries a RongRemoteControlEvent code. The Handler's looper thread therefore receives
 * connecting, connected, disconnected and new-frame events in the order they were sent. Errors are
 * only logged.
 */
package io.rong.engine.oray;

import android.os.Handler;
import android.os.Message;

import io.rong.common.RLog;
import io.rong.wrapper.IRongRemoteDesktopListener;
import io.rong.wrapper.RongRemoteControlEvent;

public class OrayRemoteDesktopListener implements IRongRemoteDesktopListener {

    private static final String TAG = OrayRemoteDesktopListener.class.getName();

    /**
     * Must be non-null; every callback except onError sends through it without a check.
     */
    private Handler handler;

    public OrayRemoteDesktopListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onRemoteDesktopConnecting() {
        RLog.i(TAG, "onRemoteDesktopConnecting");
        // Message.obtain takes an instance from the pool; only what is set, so the handler sees no
        // arguments or payload.
        Message message = Message.obtain();
        message.what = RongRemoteControlEvent.EVENT_CONNECTING;
        handler.sendMessage(message);
    }

    @Override
    public void onRemoteDesktopConnected() {
        RLog.i(TAG, "onRemoteDesktopConnected");
        Message message = Message.obtain();
        message.what = RongRemoteControlEvent.EVENT_CONNECTED;
        handler.sendMessage(message);
    }

    @Override
    public void onRemoteDesktopDisconnected() {
        RLog.i(TAG, "onRemoteDesktopDisconnected");
        Message message = Message.obtain();
        message.what = RongRemoteControlEvent.EVENT_DISCONNECTED;
        handler.sendMessage(message);
    }

    @Override
    public void onNewFrame() {
        RLog.i(TAG, "onNewFrame");
        Message message = Message.obtain();
        message.what = RongRemoteControlEvent.EVENT_ON_NEW_FRAME;
        handler.sendMessage(message);
    }

    @Override
    public void onError(int erroCode) {
        RLog.i(TAG, "onError: " + erroCode);
    }
}
