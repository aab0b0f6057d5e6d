/*
 * Hooks the moment library into the IM library's extension mechanism. It registers three moment
 * message content types, and it forwards each received message and each connection-status change
 * to the shared RongMomentClient singleton.
 */
package io.rongcloud.moment.lib;

import android.content.Context;

import io.rong.imlib.AbstractIMLibExtensionModule;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rongcloud.moment.lib.message.MomentsCommentMessage;
import io.rongcloud.moment.lib.message.MomentsMentionMessage;
import io.rongcloud.moment.lib.message.MomentsUpdateMessage;

import java.util.ArrayList;
import java.util.List;

public class RongMomentExtensionModule extends AbstractIMLibExtensionModule {

    /**
     * Set in onCreate. The forwarding callbacks below dereference it, so they rely on onCreate
     * having run first.
     */
    private RongMomentClient momentClient;

    @Override
    public void onCreate(Context context, String appKey) {
        momentClient = RongMomentClient.getInstance();
    }

    @Override
    public boolean onReceiveMessage(Message message, int left, boolean hasPackage, int offline) {
        // Every message is handed over with its left, hasPackage and offline arguments unchanged,
        // and true is returned whatever the client does with it.
        momentClient.onReceiveMessage(message, left, hasPackage, offline);
        return true;
    }

    @Override
    public void onConnectStatusChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        momentClient.onConnectionStatusChanged(connectionStatus);
    }

    @Override
    public List<Class<? extends MessageContent>> getMessageContentList() {
        List<Class<? extends MessageContent>> list = new ArrayList<>();
        list.add(MomentsUpdateMessage.class);
        list.add(MomentsMentionMessage.class);
        list.add(MomentsCommentMessage.class);
        return list;
    }
}
