/*
 * Plays calls between the logged-in user u1 and other users, whose actions go through the server's
 * REST API with their own sessions. One test calls u2 from a person's card and has u2 accept
 * through the server. It then receives a call started by u3, answers it, and checks that both
 * calls appear in the call log. The other test starts a video call from a group chat with two
 * picked members and checks the call record on the server. Calls are read back from the server
 * store's conferenceCalls list, whose last entry is taken as the current call.
 */
package cn.rongcloud.rce.kit.ui.call;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.call.conference.ConferenceCallActivity;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import stubserver.StubServer;

import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.clickRow;
import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.login;
import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.rest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls from a person's card and from a group chat, invitations, the call log; the other people act through the server. */
@RunWith(RobolectricTestRunner.class)
public class CallJobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        // Audio and camera permissions are granted before any call screen opens, for audio and
        // video calls alike.
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Another user's request to the app server, with that user's session; it must succeed. */
    private void post(String userId, String path, String json) {
        // The cookie header is built as name=session from a new session for the given user, so the
        // request runs as that user rather than as the app's login.
        rest(server, "POST", "/api" + path, json, StubServer.SESSION_COOKIE + "=" + server.newSession(userId));
    }

    private Map<String, Object> lastCall() {
        List<Map<String, Object>> calls = server.store().list("conferenceCalls");
        // Returns null while no call exists, which lets waitFor keep waiting until the app's call
        // reaches the server.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    @Test
    public void callsFromPersonCardAndInvitationsAreAnsweredAndLogged() {
        MainActivity main = login("zhangwei", "Passw0rd1");
        server.im().deliver("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"打个电话\"}");
        clickRow(Screens.waitFor("the conversation", 15000, () -> Screens.findText(main, "打个电话")));
        Activity chat = Screens.followNext("the chat", 10000);
        chat.findViewById(R.id.imgbtn_chat_option).performClick();
        Activity detail = Screens.followNext("the chat details", 5000);
        // the card offers calls once the app has its settings from the server
        Screens.waitFor("the call settings", 10000, FeatureConfigManager.getInstance()::conferenceCallEnableAsStaff);
        detail.findViewById(R.id.userPortrait).performClick();
        Activity card = Screens.followNext("the person card", 5000);
        // The button may be absent or hidden until the card has loaded, so returning null keeps
        // the wait going.
        View callButton = Screens.waitFor("the call button", 10000, () -> {
            View v = card.findViewById(R.id.btn_start_call);
            return v != null && v.isShown() ? v : null;
        });
        callButton.performClick();
        Activity opening = Screens.followNext("the call choice", 5000);
        opening.findViewById(R.id.btn_call_audio).performClick();
        ConferenceCallActivity call = Screens.followNext("the call screen", 5000);
        Map<String, Object> started = Screens.waitFor("the call on the server", 10000, this::lastCall);
        // The accept targets the id of the call the app just created, acting as u2.
        post("u2", "/conference/calls/" + started.get("id") + "/accept", "{}");
        // Both people show as joined once 李娜 has answered.
        Screens.waitFor("李娜 in the call", 10000,
                () -> Collections.frequency(Screens.texts(call.getWindow().getDecorView()), "已加入") == 2);
        call.findViewById(R.id.btn_conference_hang_up).performClick();
        assertTrue(call.isFinishing());

        // 王芳 calls in; the invitation is answered.
        post("u3", "/conference/calls", "{\"member_ids\":[\"u1\"],\"media_type\":1}");
        ConferenceCallActivity invited = Screens.followNext("the invitation", 10000);
        Screens.waitFor("the host", 5000, () -> Screens.findText(invited, "主持人：王芳"));
        invited.findViewById(R.id.btn_conference_accept).performClick();
        Screens.waitFor("the answer on the server", 10000, () -> {
            for (Object p : (List<?>) lastCall().get("participants")) {
                Map<?, ?> m = (Map<?, ?>) p;
                // The test treats status 1 for u1 as the sign that u1's accept has reached the
                // server.
                if ("u1".equals(m.get("user_id")) && ((Number) m.get("status")).intValue() == 1) {
                    return true;
                }
            }
            return false;
        });
        invited.findViewById(R.id.btn_conference_hang_up).performClick();

        // Both calls, the one with u2 and the one with u3, must then appear in the call log.
        main.findViewById(R.id.imgBtn_actionbar_call).performClick();
        Activity logs = Screens.followNext("the call log", 5000);
        Screens.waitFor("the logged calls", 10000, () -> Screens.findText(logs, "李娜") != null && Screens.findText(logs, "王芳") != null);
    }

    @Test
    public void videoCallWithMembersPickedInAGroupChat() {
        MainActivity main = login("zhangwei", "Passw0rd1");
        server.im().deliver("u2", 3, "g1", "RC:TxtMsg", "{\"content\":\"开个会\"}");
        clickRow(Screens.waitFor("the group conversation", 15000, () -> Screens.findText(main, "李娜: 开个会")));
        Activity chat = Screens.followNext("the group chat", 10000);
        chat.findViewById(R.id.imgBtn_actionbar_conference_call).performClick();
        Activity pick = Screens.followNext("the member choice", 5000);
        clickRow(Screens.waitFor("李娜 in the list", 10000, () -> Screens.findText(pick, "李娜")));
        clickRow(Screens.findText(pick, "王芳"));
        // The confirm button's label carries the count of picked members, 2 here.
        Screens.findText(pick, "确定(2)").performClick();
        Activity opening = Screens.followNext("the call choice", 5000);
        opening.findViewById(R.id.btn_call_video).performClick();
        Activity call = Screens.followNext("the call screen", 5000);
        Map<String, Object> started = Screens.waitFor("the call on the server", 10000, this::lastCall);
        // Media type 2 is what the video choice must record on the server.
        assertEquals(2L, ((Number) started.get("media_type")).longValue());
        // Three participants: the caller plus the two picked members.
        assertEquals(3, ((List<?>) started.get("participants")).size());
        call.findViewById(R.id.btn_conference_hang_up).performClick();
    }
}
