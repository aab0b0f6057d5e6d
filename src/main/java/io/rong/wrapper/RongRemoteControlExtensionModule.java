/*
 * Plugs remote control into the IM library as an extension module. onCreate initialises the shared
 * client, and every received message is handed to the client's handleMessage. The seven
 * remote-control content types are registered in both type lists. The connection, login, logout
 * and destroy callbacks do nothing.
 */
package io.rong.wrapper;

import android.content.Context;

import io.rong.imlib.IMLibExtensionModule;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.RemoteControlAcceptMessage;
import io.rong.message.RemoteControlCofigMessage;
import io.rong.message.RemoteControlHangupMessage;
import io.rong.message.RemoteControlInviteMessage;
import io.rong.message.RemoteControlRequestMessage;
import io.rong.message.RemoteControlRingingMessage;
import io.rong.message.RemoteControlSummaryMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * desc : 作为插件加入融云IMLib SDK
 */

public class RongRemoteControlExtensionModule implements IMLibExtensionModule{
    /**
     * Set in onCreate, so onReceiveMessage depends on onCreate having run first.
     */
    private RongRemoteControlClient remoteControlClient;
    @Override
    public void onCreate(Context context, String appKey) {
        remoteControlClient = RongRemoteControlClient.getInstance();
        remoteControlClient.init(context);
    }

    /**
     * Passes all four receive arguments through in the same order and returns true for every
     * message, whatever handleMessage did with it.
     */
    @Override
    public boolean onReceiveMessage(Message message, int i, boolean b, int i1) {
        remoteControlClient.handleMessage(message, i, b, i1);
        return true;
    }

    @Override
    public List<Class<? extends MessageContent>> getMessageContentList() {
        List<Class<? extends MessageContent>> result = new ArrayList<>();
        result.add(RemoteControlAcceptMessage.class);
        result.add(RemoteControlHangupMessage.class);
        result.add(RemoteControlRequestMessage.class);
        result.add(RemoteControlRingingMessage.class);
        result.add(RemoteControlSummaryMessage.class);
        result.add(RemoteControlInviteMessage.class);
        result.add(RemoteControlCofigMessage.class);
        return result;
    }

    /**
     * Lists the same seven types as getMessageContentList, in the same order.
     */
    @Override
    public List<Class<? extends MessageContent>> getCmdMessageContentList() {
        List<Class<? extends MessageContent>> result = new ArrayList<>();
        result.add(RemoteControlAcceptMessage.class);
        result.add(RemoteControlHangupMessage.class);
        result.add(RemoteControlRequestMessage.class);
        result.add(RemoteControlRingingMessage.class);
        result.add(RemoteControlSummaryMessage.class);
        result.add(RemoteControlInviteMessage.class);
        result.add(RemoteControlCofigMessage.class);
        return result;
    }

    @Override
    public void onConnectStatusChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {

    }

    @Override
    public void onLogin(String s, String s1) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onLogout() {

    }
}
