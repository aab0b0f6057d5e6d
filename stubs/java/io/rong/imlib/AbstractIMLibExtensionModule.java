// Stand-in for the IM SDK's plug-in base, written from this app's calls: every hook does nothing
// until a module overrides it.
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.List;

public abstract class AbstractIMLibExtensionModule implements IMLibExtensionModule {
    @Override
    public void onCreate(Context context, String appKey) {
    }

    @Override
    public void onLogin(String userId, String token) {
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean onReceiveMessage(Message message, int left, boolean hasPackage, int offline) {
        return false;
    }

    @Override
    public void onConnectStatusChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
    }

    @Override
    public List<Class<? extends MessageContent>> getMessageContentList() {
        return null;
    }

    @Override
    public List<Class<? extends MessageContent>> getCmdMessageContentList() {
        return null;
    }
}
