package io.rong.activity;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.ui.chat.ChatScreens;
import io.rong.engine.oray.RemoteDesktopActivity;
import io.rong.wrapper.RongRemoteControlClient;
import stubserver.Json;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The remote-control tests' way in (the 1:1 chat with 李娜 from the launcher) and 李娜's side: her
 * desktop client is played through the IM service as u2, and what it holds is read as her client
 * reads it.
 */
final class RemoteControlPeer {
    private final StubServer server;

    RemoteControlPeer(StubServer server) {
        this.server = server;
    }

    /** From the launcher into the 1:1 chat with 李娜, through the chat list once she has written. */
    Activity openChat() {
        return ChatScreens.openChat(Screens.login("zhangwei", "Passw0rd1"), server, "u2", 1, "u1", "在吗");
    }

    /** The next activity the app starts with the given action (others it starts meanwhile are passed by). */
    static Intent started(String action) {
        return Screens.waitFor(action, 20000, () -> {
            Intent intent = Screens.nextStarted();
            return intent != null && action.equals(intent.getAction()) ? intent : null;
        });
    }

    /**
     * Builds the request screen. On a device the remote-control state machine's thread takes the
     * request while the screen is still being created and laid out; Robolectric runs create to
     * resume with no pause, so the host waits for the session here.
     */
    static Activity launchRequest(Intent intent) {
        ActivityController<RemoteControlActivity> c = Robolectric.buildActivity(RemoteControlActivity.class, intent);
        c.create();
        Screens.waitFor("the request's session", 5000, () -> RongRemoteControlClient.getInstance().getRemoteControlSession());
        c.start().postCreate(null).resume().visible();
        return c.get();
    }

    /**
     * Builds the desktop screen as the system does. Robolectric's activity reports no focused view
     * unless told, where a device reports the one the screen focused on resuming.
     */
    static Activity launchDesktop(Intent intent) {
        ActivityController<RemoteDesktopActivity> c = Robolectric.buildActivity(RemoteDesktopActivity.class, intent);
        c.create().start().postCreate(null).resume();
        shadowOf(c.get()).setCurrentFocus(c.get().getWindow().getDecorView().findFocus());
        c.visible().windowFocusChanged(true);
        return c.get();
    }

    /** 李娜's desktop client sends a remote-control signal to 张伟. */
    void send(String objectName, String sessionId, String more) {
        server.im().deliver("u2", 1, "u1", objectName, "{\"sessionId\":\"" + sessionId + "\"" + more + "}");
    }

    /** The last message of that type the server holds for the account, waiting for it to arrive. */
    Map<String, Object> held(String userId, String objectName) {
        return Screens.waitFor(objectName + " for " + userId, 10000,
                () -> ChatScreens.last(ChatScreens.inbox(server, userId), objectName));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> content(Map<String, Object> message) {
        return (Map<String, Object>) Json.parse((String) message.get("content"));
    }

    static String sessionOf(Map<String, Object> message) {
        return (String) content(message).get("sessionId");
    }
}
