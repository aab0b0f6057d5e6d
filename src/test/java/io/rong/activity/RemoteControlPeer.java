package io.rong.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import cn.calvalix.kxyj.Screens;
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
        Activity main = Screens.login("zhangwei", "Passw0rd1");
        server.im().deliver("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"在吗\"}");
        View item = Screens.waitFor("李娜 in the chat list", 20000, () -> Screens.findText(main, "李娜"));
        while (!(item.getParent() instanceof ListView)) {
            item = (View) item.getParent();
        }
        ListView list = (ListView) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        return Screens.followNext("the chat", 10000);
    }

    /** Opens the input panel's plug-ins and clicks 远程控制. */
    static void clickPlugin(Activity chat) {
        chat.findViewById(io.rong.imkit.R.id.rc_plugin_toggle).performClick();
        GridView grid = chat.findViewById(io.rong.imkit.R.id.rc_plugin_layout);
        View item = Screens.waitFor("the remote-control plug-in", 5000, () -> Screens.findText(chat, "远程控制"));
        while (item.getParent() != grid) {
            item = (View) item.getParent();
        }
        int position = grid.getPositionForView(item);
        grid.performItemClick(item, position, grid.getItemIdAtPosition(position));
    }

    static View clickable(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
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
        return Screens.waitFor(objectName + " for " + userId, 10000, () -> {
            Map<String, Object> last = null;
            for (Map<String, Object> m : inbox(userId)) {
                if (objectName.equals(m.get("objectName"))) {
                    last = m;
                }
            }
            return last;
        });
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> content(Map<String, Object> message) {
        return (Map<String, Object>) Json.parse((String) message.get("content"));
    }

    static String sessionOf(Map<String, Object> message) {
        return (String) content(message).get("sessionId");
    }

    /** What the server holds for an account, read as its own client reads it. */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> inbox(String userId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/im/pull?since=0").openConnection();
        c.setRequestProperty("X-IM-Token", server.im().tokenFor(userId));
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return (List<Map<String, Object>>) ((Map<String, Object>) Json.parse(out.toString("UTF-8"))).get("messages");
        }
    }
}
