/*
 * Covers outgoing remote-control requests from the 1:1 chat with u2, whose side is played through
 * RemoteControlPeer. The main test sends the request from the chat plugin and answers with
 * ringing, accept and config. It then checks the desktop screen's layout and keyboard, exits
 * through its menu, and taps the chat summary to start a new request. The other tests show a
 * refusal ending the request, and the plugin warning without sending anything when there is no
 * active network. setUp gives each test a fresh server and a peer bound to it.
 */
package io.rong.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.ui.chat.ChatScreens;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import com.brivatia.sunlogin.view.RemoteDesktopView;
import io.rong.engine.oray.RemoteDesktopActivity;
import io.rong.remotecontrol.R;
import io.rong.wrapper.Constant;
import io.rong.wrapper.RongRemoteControlClient;
import stubserver.StubServer;

import static io.rong.activity.RemoteControlPeer.content;
import static io.rong.activity.RemoteControlPeer.launchDesktop;
import static io.rong.activity.RemoteControlPeer.launchRequest;
import static io.rong.activity.RemoteControlPeer.sessionOf;
import static io.rong.activity.RemoteControlPeer.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remote control asked for: from the 1:1 chat with 李娜, ask to control her desktop; the summary re-dials. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlJobTest {
    private StubServer server;
    private RemoteControlPeer lina;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        lina = new RemoteControlPeer(server);
        // The host plays the sounds the app asks for, as a device does.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void requestOpensDesktopAndHangupLeavesSummaryThatRedials() throws Exception {
        Activity chat = lina.openChat();
        ChatScreens.plugin(chat, "远程控制");
        // launchRequest is used rather than Screens.launch because it waits for the session before
        // resuming the screen.
        Activity ringing = launchRequest(started(Constant.RONG_INTENT_ACTION_REMOTE_CONTROL_MAIN));
        assertTrue(Screens.texts(ringing.getWindow().getDecorView()).contains("请求远程控制 李娜 的电脑"));
        // The session id is read from the request the app sent; every later reply from the peer
        // reuses it.
        String sid = sessionOf(lina.held("u2", "RC:RCRequest"));

        lina.send("RC:RCRinging", sid, "");
        lina.send("RC:RCAccept", sid, "");
        // The config's media address is taken from the app's own media server info, so the
        // session's address can be compared with it below.
        String media = FeatureConfigManager.getInstance().getMediaServerInfo().getDownloadUrls();
        lina.send("RC:RCConfig", sid, ",\"mediaAddress\":\"" + media + "\",\"mediaId\":\"m1\",\"platform\":0");
        Activity desk = launchDesktop(started(Constant.RONG_INTENT_ACTION_REMOTE_CONTROL_DESKTOP));
        // Once the config arrived and the desktop is up, the ringing screen is already finishing.
        assertTrue(ringing.isFinishing());
        assertEquals(media, RongRemoteControlClient.getInstance().getRemoteControlSession().getMediaAddress());
        // A new remote resolution lays the desktop out in its own shape.
        RemoteDesktopView view = desk.findViewById(R.id.remote_desktop_view);
        // The desktop rect starts wider than tall; after a 720 by 1280 display change and a 200 ms
        // idle it must be taller than wide.
        assertTrue(view.mDesktopRect.width() > view.mDesktopRect.height());
        ((RemoteDesktopActivity) desk).onDisplayChanged(720, 1280, 32);
        Screens.idle(200);
        assertTrue(view.mDesktopRect.height() > view.mDesktopRect.width());
        // The keyboard toolbar button brings up a key row that includes Ctrl.
        desk.findViewById(R.id.remote_desktop_toolbar_keyboard).performClick();
        assertTrue(Screens.texts(desk.getWindow().getDecorView()).contains("Ctrl"));

        desk.findViewById(R.id.remote_desktop_toolbar_header).performClick();
        // Exiting goes through the header menu; the hangup it sends carries reason 102, the same
        // reason the peer uses to end a session.
        desk.findViewById(R.id.desktop_menu_exit_viewgroup).performClick();
        Screens.waitFor("the desktop to close", 10000, desk::isFinishing);
        assertEquals("102", String.valueOf(content(lina.held("u2", "RC:RCHangup")).get("reason")));
        View summary = Screens.waitFor("the summary in the chat", 10000, () -> Screens.findText(chat, "远程控制已结束"));

        // Tapping the summary dials again: the new main-screen intent targets u2 with the
        // outgoing-control action.
        ChatScreens.tap(summary);
        Intent again = started(Constant.RONG_INTENT_ACTION_REMOTE_CONTROL_MAIN);
        assertEquals("u2", again.getStringExtra(Constant.REMOTE_TARGET_ID));
        assertEquals("ACTION_OUTGOING_CONTROL", again.getStringExtra(Constant.REMOTE_CONTROL_ACTION));
    }

    @Test
    public void contactRefusingEndsMyRequest() throws Exception {
        Activity chat = lina.openChat();
        ChatScreens.plugin(chat, "远程控制");
        Activity ringing = launchRequest(started(Constant.RONG_INTENT_ACTION_REMOTE_CONTROL_MAIN));
        // A hangup with reason 101 on the request's own session refuses it.
        lina.send("RC:RCHangup", sessionOf(lina.held("u2", "RC:RCRequest")), ",\"reason\":101");
        Screens.waitFor("the summary in the chat", 10000, () -> Screens.findText(chat, "对方已拒绝"));
        assertEquals("对方已拒绝", ShadowToast.getTextOfLatestToast());
        assertNull(RongRemoteControlClient.getInstance().getRemoteControlSession());
        Screens.waitFor("the request screen to close", 10000, ringing::isFinishing);
    }

    @Test
    public void pluginWithoutNetworkSaysSoAndSendsNothing() throws Exception {
        Activity chat = lina.openChat();
        // The active network is cleared before the plugin is chosen; the 300 ms idle lets the
        // toast appear, and u2's inbox on the server must hold no request.
        shadowOf((ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ChatScreens.plugin(chat, "远程控制");
        Screens.idle(300);
        assertEquals("当前网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertNull(RongRemoteControlClient.getInstance().getRemoteControlSession());
        assertNull(ChatScreens.last(ChatScreens.inbox(server, "u2"), "RC:RCRequest"));
    }
}
