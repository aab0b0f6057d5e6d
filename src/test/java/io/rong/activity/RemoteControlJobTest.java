package io.rong.activity;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.ui.MainActivity;
import stubserver.Json;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlJobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // The host plays any sound the app asks for, as a device does (one second long).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** From the main screen into the 1:1 chat with 李娜, through the conversation list after she writes. */
    private Activity openChat() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        server.im().deliver("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"在吗\"}");
        View name = Screens.waitFor("李娜 in the chat list", 20000, () -> Screens.findText(main, "李娜"));
        View item = name;
        while (!(item.getParent() instanceof ListView)) {
            item = (View) item.getParent();
        }
        ListView list = (ListView) item.getParent();
        int pos = list.getPositionForView(item);
        list.performItemClick(item, pos, list.getItemIdAtPosition(pos));
        return Screens.followNext("the chat", 10000);
    }

    /** Clicks the remote-control plug-in in the chat's input panel. */
    private void clickPlugin(Activity chat) {
        chat.findViewById(io.rong.imkit.R.id.rc_plugin_toggle).performClick();
        GridView grid = chat.findViewById(io.rong.imkit.R.id.rc_plugin_layout);
        Screens.idle(100);
        System.out.println("PLUGINS " + Screens.texts(grid));
        View title = Screens.findText(chat, "远程控制");
        View item = title;
        while (item.getParent() != grid) {
            item = (View) item.getParent();
        }
        int pos = grid.getPositionForView(item);
        grid.performItemClick(item, pos, grid.getItemIdAtPosition(pos));
    }

    /** The messages the server holds for an account, as its client would pull them. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> inbox(String userId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/im/pull?since=0").openConnection();
        c.setRequestProperty("X-IM-Token", server.im().tokenFor(userId));
        try (InputStream in = c.getInputStream()) {
            String body = new String(readAll(in), StandardCharsets.UTF_8);
            return (List<Map<String, Object>>) ((Map<String, Object>) Json.parse(body)).get("messages");
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void outgoing() throws Exception {
        Activity chat = openChat();
        clickPlugin(chat);
        Activity ringing = Screens.followNext("the remote-control screen", 10000);
        System.out.println("RING " + ringing + " " + Screens.texts(ringing.getWindow().getDecorView()));
        Map<String, Object> request = Screens.waitFor("the request at 李娜's", 10000, () -> {
            for (Map<String, Object> m : inbox("u2")) {
                if ("RC:RCRequest".equals(m.get("objectName"))) return m;
            }
            return null;
        });
        System.out.println("REQ " + request);
        String sid = (String) ((Map<String, Object>) Json.parse((String) request.get("content"))).get("sessionId");
        String body = "{\"sessionId\":\"" + sid + "\"}";
        server.im().deliver("u2", 1, "u1", "RC:RCRinging", body);
        server.im().deliver("u2", 1, "u1", "RC:RCAccept", body);
        server.im().deliver("u2", 1, "u1", "RC:RCConfig", "{\"sessionId\":\"" + sid + "\",\"mediaAddress\":\"127.0.0.1:" + server.port() + "\",\"mediaId\":\"m1\",\"platform\":0}");
        android.content.Intent di = Screens.waitFor("desk", 20000, () -> {
            android.content.Intent i = Screens.nextStarted();
            if (i != null) System.out.println("STARTED " + i);
            return i != null && "io.rong.intent.action.remote_control.DESKTOP".equals(i.getAction()) ? i : null;
        });
        Activity desk = launchDesktop(di);
        Screens.idle(500);
        System.out.println("DESK " + desk + " " + Screens.texts(desk.getWindow().getDecorView()));
        explore(desk);
        desk.findViewById(io.rong.remotecontrol.R.id.remote_desktop_toolbar_header).performClick();
        desk.findViewById(io.rong.remotecontrol.R.id.desktop_menu_exit_viewgroup).performClick();
        Screens.waitFor("desk closes", 10000, desk::isFinishing);
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println("U2 " + inbox("u2"));
        View summary = Screens.waitFor("summary", 10000, () -> Screens.findText(chat, "远程控制已结束"));
        System.out.println("CHAT2 " + Screens.texts(chat.getWindow().getDecorView()));
        while (!summary.hasOnClickListeners()) summary = (View) summary.getParent();
        summary.performClick();
        android.content.Intent again = Screens.waitFor("redial", 10000, Screens::nextStarted);
        System.out.println("AGAIN " + again + " " + again.getExtras());
    }

    private void explore(Activity desk) {
        int[] ids = {io.rong.remotecontrol.R.id.remote_desktop_toolbar_keyboard, io.rong.remotecontrol.R.id.remote_desktop_toolbar_header,
                io.rong.remotecontrol.R.id.desktop_menu_voice_viewgroup, io.rong.remotecontrol.R.id.desktop_menu_switchscreen_viewgroup,
                io.rong.remotecontrol.R.id.desktop_menu_gesture_viewgroup, io.rong.remotecontrol.R.id.desktop_menu_more_viewgroup};
        for (int id : ids) {
            View v = desk.findViewById(id);
            System.out.println("EXP click " + desk.getResources().getResourceEntryName(id) + " " + v + " " + (v != null && v.hasOnClickListeners()));
            try { if (v != null) v.performClick(); Screens.idle(200); } catch (Throwable t) { t.printStackTrace(System.out); }
            System.out.println("EXP after " + Screens.texts(desk.getWindow().getDecorView()) + " dialogs " + Screens.dialogs().size());
            desk.onBackPressed();
            Screens.idle(100);
        }
        View mouse = desk.findViewById(io.rong.remotecontrol.R.id.remote_desktop_mouse);
        System.out.println("EXP mouse " + mouse + " " + mouse.getTranslationX() + "," + mouse.getTranslationY() + " vis " + mouse.getVisibility());
        long t = android.os.SystemClock.uptimeMillis();
        float x = 20, y = 20;
        try {
            mouse.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x, y, 0));
            mouse.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, x, y, 0));
            float cx = mouse.getWidth() / 2f, cy = mouse.getHeight() / 2f;
            mouse.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, 0, cx, cy, 0));
            mouse.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150, 2, cx + 30, cy + 30, 0));
            mouse.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, 1, cx + 30, cy + 30, 0));
            Screens.idle(200);
        } catch (Throwable e) { e.printStackTrace(System.out); }
        System.out.println("EXP mouse after " + mouse.getTranslationX() + "," + mouse.getTranslationY());
    }

    /** Builds the desktop screen as the system does, giving its window the focus a device gives. */
    private Activity launchDesktop(android.content.Intent intent) {
        org.robolectric.android.controller.ActivityController<io.rong.engine.oray.RemoteDesktopActivity> c =
                org.robolectric.Robolectric.buildActivity(io.rong.engine.oray.RemoteDesktopActivity.class, intent);
        c.create().start().postCreate(null).resume();
        org.robolectric.Shadows.shadowOf(c.get()).setCurrentFocus(c.get().getWindow().getDecorView().findFocus());
        c.visible().windowFocusChanged(true);
        return c.get();
    }
}
