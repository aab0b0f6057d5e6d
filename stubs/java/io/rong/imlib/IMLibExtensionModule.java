// Stand-in for the IM SDK's plug-in interface, written from this app's calls: RongIMClient.init
// loads the plug-ins this app ships and calls these hooks.
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.List;

public interface IMLibExtensionModule {
    void onCreate(Context context, String appKey);

    void onLogin(String userId, String token);

    void onLogout();

    void onDestroy();

    /** Called for messages of the module's own types; true means the module handled it. */
    boolean onReceiveMessage(Message message, int left, boolean hasPackage, int offline);

    void onConnectStatusChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status);

    /** The message types the module adds; the client registers them. */
    List<Class<? extends MessageContent>> getMessageContentList();

    /** The types among them that are commands: never stored, only handed to the module. */
    List<Class<? extends MessageContent>> getCmdMessageContentList();
}
