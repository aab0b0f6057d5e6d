/*
 * Single shared forwarder that the client registers with the manager as its listener. Each
 * callback is passed on to whichever listener was set last, and every callback is dropped while no
 * listener is set.
 */
package io.rong.wrapper;

/**
 * <pre>
 *     desc   : 对于外部操作远程控制的代理类
 * </pre>
 */
public class RongRemoteControlProxy implements IRongRemoteControlListener {
    private static final String TAG = RongRemoteControlProxy.class.getName();
    private static RongRemoteControlProxy mInstance;
    private IRongRemoteControlListener mListener;

    private RongRemoteControlProxy() {

    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized RongRemoteControlProxy getInstance() {
        if (mInstance == null) {
            mInstance = new RongRemoteControlProxy();
        }

        return mInstance;
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setRemoteControlListener(IRongRemoteControlListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Clears the listener only while it is still the given one, so a screen that closes after the
     * next one has registered leaves that one in place.
     */
    public void removeRemoteControlListener(IRongRemoteControlListener listener) {
        if (this.mListener == listener) {
            this.mListener = null;
        }
    }

    @Override
    public void onRemoteControlOutgoing(RongRemoteControlSession session) {
        // The null check is repeated in each callback because the listener can be cleared between
        // calls by removeRemoteControlListener or a null set.
        if (mListener != null) {
            mListener.onRemoteControlOutgoing(session);
        }
    }

    @Override
    public void onRemoteControlConnected(RongRemoteControlSession session) {
        if (mListener != null) {
            mListener.onRemoteControlConnected(session);
        }
    }

    @Override
    public void onRemoteControlDisconnected(RongRemoteControlSession session, RongRemoteControlCommon.DisconnectedReason reason) {
        if (mListener != null) {
            mListener.onRemoteControlDisconnected(session, reason);
        }
    }

    @Override
    public void onRemoteControlledRinging(String remoteUserId) {
        if (mListener != null) {
            mListener.onRemoteControlledRinging(remoteUserId);
        }
    }

    @Override
    public void onRemoteControlAccept(RongRemoteControlSession session) {
        if (mListener != null) {
            mListener.onRemoteControlAccept(session);
        }
    }

    @Override
    public void onError(RongRemoteControlCommon.ErrorCode ec) {
        if (mListener != null) {
            mListener.onError(ec);
        }
    }
}
