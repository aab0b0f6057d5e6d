/*
 * Robolectric tests that drive the group, public-service and plug-in screens against a StubServer.
 * A fresh server is started before each test and stopped after it. Each test logs in through the
 * UI and opens a chat with the ChatScreens helpers. It moves between screens with
 * Screens.followNext, then checks the server's store, another account's IM inbox or the visible
 * texts. Most of that work finishes in the background, so server-side checks poll through
 * Screens.waitFor instead of asserting at once.
 */
package cn.rongcloud.rce.kit.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.gongzuoquan.CalvalixYunWebActivity;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import cn.rongcloud.rce.kit.ui.chat.GroupChatDetailActivity;
import cn.rongcloud.rce.kit.ui.chat.PrivateChatDetailActivity;
import cn.rongcloud.rce.kit.ui.picker.portal.SimpleContactH5MultiPickActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import stubserver.Json;
import stubserver.StubServer;

import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GroupJobTest {
    /**
     * Replaced by setUp for every test, so no state carries over between tests; the store, IM
     * inboxes and REST helpers all go through this instance.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Looks the record up afresh on each call while holding the store's monitor, the same lock the
     * other direct store reads here take. Polling lambdas can therefore call it repeatedly and see
     * the server's later writes.
     */
    private Map<String, Object> group(String id) {
        synchronized (server.store()) {
            return server.store().find("groups", "id", id);
        }
    }

    /**
     * A 1:1 chat becomes a group with a third person (a one-character name is refused first, with the
     * app's own words); the group is renamed and gets a fourth member.
     */
    @Test
    public void groupFromPrivateChatRenamedAndJoined() throws Exception {
        MainActivity main = login("zhangwei", "Passw0rd1");
        // Arguments read as sender, IM conversation type, target and first text: 1 is the SDK's
        // one-to-one type, 3 a group, 7 an app public service; here u2 writes to the logged-in u1.
        ChatActivity chat = openChat(main, server, "u2", 1, "u1", "拉个群吧");
        PrivateChatDetailActivity detail = openDetails(chat);
        detail.findViewById(R.id.liv_add_member).performClick();
        SimpleContactH5MultiPickActivity picker = Screens.followNext("the picker", 5000);
        // Feeds the picker's confirm callback the JSON its web page would pass, selecting u3
        // without driving the page itself.
        picker.doSelectContactConfirm("{\"staffIds\":[\"u3\"]}");
        // The picker's result has to reach the details screen before that screen moves on to the
        // group-info step followed next.
        returnResult(detail, picker);
        Activity setInfo = Screens.followNext("the group info", 5000);
        // Taken before the refused attempt so the count can be compared afterwards: any new group
        // in the store would raise it by one.
        int groups = server.store().list("groups").size();
        ((ClearWriteEditText) setInfo.findViewById(R.id.editGroupName)).setText("组");
        setInfo.findViewById(R.id.bt_create_group).performClick();
        assertEquals(setInfo.getString(R.string.rce_group_name_length_error), ShadowToast.getTextOfLatestToast());
        // Gives a wrongly sent create request time to reach the server, so the unchanged count
        // really proves nothing was created.
        Screens.idle(300);
        assertEquals(groups, server.store().list("groups").size());
        ((ClearWriteEditText) setInfo.findViewById(R.id.editGroupName)).setText("项目组");
        setInfo.findViewById(R.id.bt_create_group).performClick();
        // both have asked to confirm invitations: the app offers to invite them
        tap(setInfo, "邀请");
        returnResult(detail, setInfo);
        ChatActivity groupChat = Screens.followNext("the group chat", 10000);
        // The group's id is whatever the server assigned, so it is read from the target-id query
        // parameter of the new chat's data URI.
        String groupId = groupChat.getIntent().getData().getQueryParameter(Const.TARGET_ID);
        assertEquals("项目组", group(groupId).get("name"));
        // containsAll ignores order and extra entries; only the three original participants are
        // required.
        assertTrue(((List<?>) group(groupId).get("members")).containsAll(Arrays.asList("u1", "u2", "u3")));
        // String.valueOf turns a still-missing message into the text "null", which cannot contain
        // the id, so the wait keeps polling instead of throwing.
        Screens.waitFor("the invitation at the other account", 10000, () -> String.valueOf(last(inbox(server, "u2"), "RC:ImgTextMsg")).contains(groupId));

        GroupChatDetailActivity gd = openDetails(groupChat);
        gd.findViewById(R.id.groupName).performClick();
        Activity rename = Screens.followNext("the rename screen", 5000);
        ((ClearWriteEditText) rename.findViewById(R.id.changeGroupName)).setText("项目攻坚组");
        rename.findViewById(R.id.tv_custom_nav_option).performClick();
        // The rename screen's result must be delivered before the details screen shows the new
        // name checked two lines down.
        returnResult(gd, rename);
        assertEquals("项目攻坚组", group(groupId).get("name"));
        assertTrue(Screens.texts(gd.getWindow().getDecorView()).contains("项目攻坚组"));
        // The rename notice is checked at u3, the member added through the picker, not only at the
        // account that opened the chat.
        Screens.waitFor("the rename notice at the members", 10000, () -> last(inbox(server, "u3"), "RCE:GrpNtfy"));

        // Waits for the count of three first, because the member container is filled only after
        // the members load.
        Screens.waitFor("the members", 5000, () -> Screens.texts(gd.getWindow().getDecorView()).contains("群成员(3)"));
        ViewGroup members = gd.findViewById(R.id.groupMemberContainer);
        View invite = null;
        // Takes the first child without a tag as the add entry and stops there; if every child had
        // a tag, invite would stay null and the click would throw.
        for (int i = 0; i < members.getChildCount() && invite == null; i++) {
            if (members.getChildAt(i).getTag() == null) {
                invite = members.getChildAt(i);
            }
        }
        invite.performClick();
        SimpleContactH5MultiPickActivity more = Screens.followNext("the picker", 5000);
        more.doSelectContactConfirm("{\"staffIds\":[\"u5\"]}");
        returnResult(gd, more);
        // Inviting u5 asks for the same invitation confirmation as group creation, so the invite
        // button is tapped here too.
        tap(gd, "邀请");
        Screens.waitFor("the fourth member", 10000, () -> ((List<?>) group(groupId).get("members")).contains("u5"));
        Screens.waitFor("the count", 10000, () -> Screens.texts(gd.getWindow().getDecorView()).contains("群成员(4)"));

        // Opened without a name, saving at once is refused like a one-character name.
        Activity blank = Screens.launch(new Intent(gd, ChangeGroupNameActivity.class).putExtra(Const.TARGET_ID, groupId));
        // Gives the screen time to finish loading, so the empty name being saved is the loaded
        // state rather than a half-built screen.
        Screens.idle(900);
        blank.findViewById(R.id.tv_custom_nav_option).performClick();
        assertEquals(blank.getString(R.string.rce_group_name_length_error), ShadowToast.getTextOfLatestToast());
        Screens.idle(300);
        // The refusal must also keep the screen open and leave the stored name unchanged.
        assertFalse(blank.isFinishing());
        assertEquals("项目攻坚组", group(groupId).get("name"));
    }

    /** The group's settings: notice, my alias, favourite, members, management, then quitting (its QR card is QRCodeJobTest's). */
    @Test
    public void groupSettings() throws Exception {
        MainActivity main = login("zhangwei", "Passw0rd1");
        // A group conversation (type 3) on g1, opened from a message by u2.
        ChatActivity chat = openChat(main, server, "u2", 3, "g1", "大家看下排期");
        GroupChatDetailActivity gd = openDetails(chat);

        gd.findViewById(R.id.itv_group_announcement).performClick();
        Activity notice = Screens.followNext("the notice", 5000);
        View edit = notice.findViewById(R.id.rce_notice_edit_button);
        // The edit button only appears once the account's manager rights are known; the same
        // button first enters edit mode and then saves, hence the two clicks.
        Screens.waitFor("the manager's edit button", 5000, edit::isShown);
        edit.performClick();
        ((EditText) notice.findViewById(R.id.rce_notice_edit)).setText("周五下午三点评审");
        edit.performClick();
        Screens.waitFor("the notice saved", 5000, () -> "周五下午三点评审".equals(group("g1").get("notice")));
        Screens.waitFor("the notice at the members", 10000, () -> last(inbox(server, "u2"), "RCE:GrpNoticeNtfy"));
        notice.finish();

        gd.findViewById(R.id.myGroupAlias).performClick();
        Activity alias = Screens.followNext("the alias screen", 5000);
        ((ClearWriteEditText) alias.findViewById(R.id.updateGroupAlias)).setText("张工");
        alias.findViewById(R.id.tv_custom_nav_option).performClick();
        // Aliases are stored per group as a map from member id to alias, so u1's entry is read.
        Screens.waitFor("the alias saved", 5000, () -> "张工".equals(((Map<?, ?>) group("g1").get("aliases")).get("u1")));
        returnResult(gd, alias);
        Screens.waitFor("the alias shown", 5000, () -> Screens.texts(gd.getWindow().getDecorView()).contains("张工"));

        // The switch sits inside the save-to-contacts row, so it is found within that row's view.
        gd.findViewById(R.id.saveToContact).findViewById(R.id.lisb_switch).performClick();
        // Scans every favourite record owned by u1: a g1 record not flagged deleted means it is
        // still a favourite, while no record or only deleted-flagged ones count as removed.
        Screens.waitFor("no longer a favourite", 5000, () -> {
            synchronized (server.store()) {
                for (Map<String, Object> f : server.store().findAll("favGroups", "owner", "u1")) {
                    if ("g1".equals(f.get("id")) && !Boolean.TRUE.equals(f.get("deleted"))) {
                        return false;
                    }
                }
                return true;
            }
        });

        gd.findViewById(R.id.moreGroupMember).performClick();
        Activity list = Screens.followNext("the member list", 5000);
        for (String name : new String[]{"李娜", "王芳"}) {
            Screens.waitFor(name, 5000, () -> Screens.findText(list, name));
        }
        list.finish();

        gd.findViewById(R.id.layoutGroupManagement).performClick();
        Activity manage = Screens.followNext("the management", 5000);
        manage.findViewById(R.id.lisBtn_group_mute_all).findViewById(R.id.lisb_switch).performClick();
        // isMute is read as a Number and compared through intValue, so the check holds whatever
        // numeric type the store keeps, for example 1 stored as a long.
        Screens.waitFor("everyone muted", 5000, () -> Integer.valueOf(1).equals(((Number) group("g1").get("isMute")).intValue()));
        manage.finish();

        gd.findViewById(R.id.btnQuitGroup).performClick();
        confirm();
        Screens.waitFor("out of the group", 5000, () -> !((List<?>) group("g1").get("members")).contains("u1"));
        // Quitting must also close the details screen on its own, not just update the server.
        Screens.waitFor("the details closed", 5000, gd::isFinishing);
    }

    /** A group the member has never opened shows its name in the chat list and as the chat's title. */
    @Test
    public void groupNameInListAndTitle() throws Exception {
        MainActivity main = login("lina", "Passw0rd2");
        // Delivers a group message from u3 to g1 while the logged-in member (u2) has never opened
        // that chat, so the name has to come from the app's own lookup.
        server.im().deliver("u3", 3, "g1", "RC:TxtMsg", "{\"content\":\"周会改到三点\"}");
        // Returns the row view once a row holds both the message and the group name, and null
        // until then so the wait keeps polling.
        View row = Screens.waitFor("the group's name in its row", 15000, () -> {
            TextView message = findContaining(main.getWindow().getDecorView(), "周会改到三点");
            return message != null && Screens.texts(row(message)).contains("研发群") ? row(message) : null;
        });
        clickRow(row);
        ChatActivity chat = Screens.followNext("the group chat", 5000);
        TextView title = chat.findViewById(R.id.tv_chat_title);
        Screens.waitFor("the group's name as the title", 5000, () -> "研发群".equals(title.getText().toString()));
    }

    /** A public service's details and home page, from its chat. */
    @Test
    public void publicServiceDetails() throws Exception {
        MainActivity main = login("zhangwei", "Passw0rd1");
        // An app public-service conversation (type 7) from ps1 to u1.
        ChatActivity chat = openChat(main, server, "ps1", 7, "u1", "本周五下午停电检修");
        Screens.waitFor("the service's name", 5000, () -> Screens.findText(chat, "公司公告"));
        // Its "+" board offers the location, as the company's features allow.
        chat.findViewById(io.rong.imkit.R.id.rc_plugin_toggle).performClick();
        Screens.waitFor("the location plug-in", 5000, () -> Screens.findText(chat, "位置"));
        Activity detail = openDetails(chat);
        Screens.waitFor("the name", 5000, () -> Screens.findText(detail, "公司公告"));
        Screens.waitFor("the description", 5000, () -> Screens.findText(detail, "公司的通知与公告"));
        // Its home page is on the server the app talks to.
        Screens.findText(detail, "进入主页").performClick();
        // The expected address is built from the stub server's port, so the home page must follow
        // the server the app is configured against rather than a fixed host.
        assertEquals("http://127.0.0.1:" + server.port() + "/mobile/#/notice", Screens.nextStarted().getStringExtra("url"));
    }

    /** A sign-up chain started from the group's "+" board comes back as a card in the group, which opens it. */
    @Test
    public void jielongInGroup() throws Exception {
        MainActivity main = login("zhangwei", "Passw0rd1");
        ChatActivity chat = openChat(main, server, "u2", 3, "g1", "这周末有活动");
        // Opens the "+" board and picks the entry by its label.
        plugin(chat, "接龙");
        CalvalixYunWebActivity page = Screens.followNext("the chain page", 5000);
        assertTrue(page.getIntent().getStringExtra("jielongUrl").endsWith("/mobile/#/jielong/create?groupId=g1"));
        // Gets the bridge object the page registered under "JsInterface" through Robolectric's
        // WebView shadow; the test then calls its methods as the page's script would.
        CalvalixYunWebActivity.JavaScriptInterface js = (CalvalixYunWebActivity.JavaScriptInterface)
                org.robolectric.Shadows.shadowOf(webView(page)).getJavascriptInterface("JsInterface");
        // the page creates the chain, then hands the card to the chat
        js.createJieLong("{\"title\":\"周末团建报名\",\"content\":\"周六爬山\"}", "created");
        // The chain is found by its title, because its uid is assigned by the server and is only
        // known once the record exists.
        Map<String, Object> chain = Screens.waitFor("the chain", 5000, () -> server.store().find("jielongs", "title", "周末团建报名"));
        // The card carries the server-assigned uid, so the card that reaches the group can be
        // matched to the chain created above.
        js.sendMessage("{\"title\":\"周末团建报名\",\"content\":\"周六爬山\",\"imageUrl\":\"\",\"jielongId\":\"" + chain.get("uid") + "\"}");
        // Another group member's inbox (u3) shows the card was sent to the group and not only
        // drawn locally.
        Map<String, Object> sent = Screens.waitFor("the card in the group", 10000, () -> last(inbox(server, "u3"), "RC:ImgTextMsg"));
        assertEquals("g1", sent.get("targetId"));
        assertTrue(String.valueOf(sent.get("content")).contains(String.valueOf(chain.get("uid"))));

        tap(Screens.waitFor("the card", 10000, () -> Screens.findText(chat, "周末团建报名")));
        CalvalixYunWebActivity detail = Screens.followNext("the chain's page", 5000);
        assertTrue(detail.getIntent().getStringExtra("jielongUrl").endsWith("/mobile/#/jielong/detail?jielongId=" + chain.get("uid")));
    }

    /** The report plug-in opens the feedback page. */
    @Test
    public void reportFromChat() throws Exception {
        MainActivity main = login("zhangwei", "Passw0rd1");
        ChatActivity chat = openChat(main, server, "u2", 1, "u1", "有问题找谁");
        plugin(chat, "投诉建议");
        Activity page = Screens.followNext("the feedback page", 5000);
        // The feedback address comes from the app's own string resource, so the page must receive
        // exactly that value.
        assertEquals(chat.getString(R.string.url_feedback), page.getIntent().getStringExtra(Const.URL));
    }

    /** The rules the group chat rests on: a muted group masks a member's input; a removed member is locked out. */
    @Test
    public void mutedAndRemovedMember() throws Exception {
        // The group is muted through the REST API with a manager's session before the member logs
        // in, so the chat opens already muted.
        String manager = restLogin(server, "zhangwei", "Passw0rd1");
        rest(server, "PUT", "/api/groups/g1/mute", "{\"is_mute\":1}", manager);
        MainActivity main = login("lina", "Passw0rd2");
        ChatActivity chat = openChat(main, server, "u3", 3, "g1", "评审材料已上传");
        TextView mask = chat.findViewById(R.id.maskView);
        Screens.waitFor("the mute mask", 5000, () -> mask.isShown()
                && mask.getText().toString().equals(chat.getString(R.string.rce_group_mutting)));
        chat.finish();

        // Removes u2, the logged-in member, and then waits for the membership-change notice to
        // arrive at that account.
        rest(server, "DELETE", "/api/groups/g1/members", "{\"ids\":[\"u2\"]}", manager);
        Screens.waitFor("the removal notice", 10000, () -> last(inbox(server, "u2"), "RCE:GrpMemChanged"));
        clickRow(Screens.waitFor("the group in the list", 5000, () -> Screens.findText(main, "研发群")));
        ChatActivity again = Screens.followNext("the group chat", 5000);
        View options = again.findViewById(R.id.imgbtn_chat_option);
        TextView lock = again.findViewById(R.id.maskView);
        // The lock-out is told apart from the mute by the mask having no text and the chat's
        // option button being hidden.
        Screens.waitFor("locked out", 5000, () -> lock.isShown() && lock.getText().length() == 0 && !options.isShown());
    }

    /** The whole group muted while a member has the voice input open: the input is masked. */
    @Test
    public void groupMutedWhileVoiceInputIsOpen() throws Exception {
        MainActivity main = login("lina", "Passw0rd2");
        ChatActivity chat = openChat(main, server, "u3", 3, "g1", "评审材料已上传");
        chat.findViewById(io.rong.imkit.R.id.rc_voice_toggle).performClick();
        View voice = chat.findViewById(io.rong.imkit.R.id.rc_audio_input_toggle);
        // The voice input must be visible before the mute, so its disappearance afterwards is
        // caused by the mask.
        assertTrue(voice.isShown());
        rest(server, "PUT", "/api/groups/g1/mute", "{\"is_mute\":1}", restLogin(server, "zhangwei", "Passw0rd1"));
        TextView mask = chat.findViewById(R.id.maskView);
        Screens.waitFor("the mute mask", 10000, () -> mask.isShown() && !voice.isShown());
    }

    /** A member the group's administrator blocks is masked, and stays masked when the chat is opened again. */
    @Test
    public void blockedMemberStaysMaskedAfterReopen() throws Exception {
        MainActivity main = login("lina", "Passw0rd2");
        ChatActivity chat = openChat(main, server, "u3", 3, "g1", "评审材料已上传");
        TextView mask = chat.findViewById(R.id.maskView);
        Screens.idle(500);
        // Establishes that the chat starts unmasked after a pause; otherwise the later mask could
        // not be attributed to the block.
        assertFalse(mask.isShown());
        // Blocks u2 directly on the server, with no REST call from the app.
        server.blockGroupMembers("g1", Arrays.asList("u2"), true);
        Screens.waitFor("the block-list mask", 10000, mask::isShown);
        // Choosing messages and leaving the choice keeps the input masked.
        messageAction(chat, "评审材料已上传", "更多…");
        // Back is sent straight to onKeyDown while messages are being chosen; it should only leave
        // the choice, so the chat must not finish and the mask must stay.
        chat.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        Screens.idle(300);
        assertFalse(chat.isFinishing());
        assertTrue(mask.isShown());
        // The group's details load its member list from the server again.
        GroupChatDetailActivity details = openDetails(chat);
        // Leaves time for the member list to reload, so a reload that dropped the block would
        // already show when the chat is reopened.
        Screens.idle(2000);
        details.finish();
        chat.finish();

        // Reopens with the very intent of the first chat, so only the reopening differs.
        ChatActivity again = Screens.launch(chat.getIntent());
        TextView mask2 = again.findViewById(R.id.maskView);
        Screens.waitFor("still masked", 10000, mask2::isShown);
        // Checks again after a pause, so a late update that clears the mask after it first
        // appeared would still fail the test.
        Screens.idle(1000);
        assertTrue(mask2.isShown());
    }

    /**
     * Finds the shown WebView anywhere in the screen's view tree, so the page's registered
     * JavaScript bridge can be reached.
     */
    private static android.webkit.WebView webView(Activity activity) {
        return shown(activity.getWindow().getDecorView(), android.webkit.WebView.class);
    }
}
