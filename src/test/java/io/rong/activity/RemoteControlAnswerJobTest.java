/*
 * Plays two incoming remote-control invitations from u2 through the IM service within one test.
 * The first is rejected from the request screen. The second is accepted, configured with a media
 * address and then ended by the peer. After each step the test checks the signal the app sent back
 * as the server holds it, the toast shown, that the client's session is cleared, and the summary
 * left in the chat. Both rounds run in order in one method because they share the process's
 * remote-control client.
 */
package io.rong.activity;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cn.calvalix.kxyj.Screens;
import io.rong.remotecontrol.R;
import io.rong.wrapper.Constant;
import io.rong.wrapper.RongRemoteControlClient;
import stubserver.StubServer;

import static io.rong.activity.RemoteControlPeer.content;
import static io.rong.activity.RemoteControlPeer.launchDesktop;
import static io.rong.activity.RemoteControlPeer.sessionOf;
import static io.rong.activity.RemoteControlPeer.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Remote control offered: 李娜 invites me to control her desktop; I refuse, then accept. (One test: the app's
 * remote-control client keeps the Application of the process it started in, as on a device.)
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlAnswerJobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        // The host plays the ring the app asks for, as a device does.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void incomingRequestIsRefusedOnBothSidesThenAccepted() throws Exception {
        RemoteControlPeer lina = new RemoteControlPeer(server);
        Activity chat = lina.openChat();
        lina.send("RC:RCInvite", "u2;;;1", "");
        Activity incoming = Screens.launch(started(Constant.RONG_INTENT_ACTION_REMOTE_CONTROL_MAIN));
        assertTrue(Screens.texts(incoming.getWindow().getDecorView()).contains("李娜 邀请您远程控制其电脑"));
        // Showing the invitation makes the app answer with a ringing signal for the same session
        // id.
        assertEquals("u2;;;1", sessionOf(lina.held("u2", "RC:RCRinging")));
        incoming.findViewById(R.id.btn_rc_incoming_reject).performClick();
        Map<String, Object> hangup = content(lina.held("u2", "RC:RCHangup"));
        assertEquals("u2;;;1", hangup.get("sessionId"));
        // Rejecting from this screen sends a hangup with reason 101, the same reason the peer
        // sends to refuse in the outgoing tests.
        assertEquals("101", String.valueOf(hangup.get("reason")));
        Screens.waitFor("the request screen to close", 10000, incoming::isFinishing);
        assertEquals("已拒绝", ShadowToast.getTextOfLatestToast());
        assertNull(RongRemoteControlClient.getInstance().getRemoteControlSession());
        Screens.waitFor("the summary in the chat", 10000, () -> Screens.findText(chat, "已拒绝"));

        // The second invite uses a new session id after the first session was cleared by the
        // rejection.
        lina.send("RC:RCInvite", "u2;;;2", "");
        Activity again = Screens.launch(started(Constant.RONG_INTENT_ACTION_REMOTE_CONTROL_MAIN));
        again.findViewById(R.id.btn_rc_incoming_accept).performClick();
        assertEquals("u2;;;2", sessionOf(lina.held("u2", "RC:RCAccept")));
        // Accepting switches the screen to its connecting state, seen as the accept button being
        // gone; only then is the config sent.
        Screens.waitFor("the connecting state", 10000,
                () -> again.findViewById(R.id.btn_rc_incoming_accept).getVisibility() == View.GONE);
        // The config signal with a media address is what starts the desktop screen.
        lina.send("RC:RCConfig", "u2;;;2", ",\"mediaAddress\":\"127.0.0.1\",\"mediaId\":\"m2\",\"platform\":0");
        Activity desk = launchDesktop(started(Constant.RONG_INTENT_ACTION_REMOTE_CONTROL_DESKTOP));

        // A peer hangup with reason 102 closes the desktop, shows the end toast, clears the
        // session and leaves a summary in the chat.
        lina.send("RC:RCHangup", "u2;;;2", ",\"reason\":102");
        Screens.waitFor("the desktop to close", 10000, desk::isFinishing);
        assertEquals("远程控制已结束", ShadowToast.getTextOfLatestToast());
        assertNull(RongRemoteControlClient.getInstance().getRemoteControlSession());
        Screens.waitFor("the summary in the chat", 10000, () -> Screens.findText(chat, "远程控制已结束"));
    }
}
