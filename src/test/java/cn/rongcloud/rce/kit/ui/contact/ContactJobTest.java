/*
 * Drives the contact features end to end under Robolectric. Each test logs in against the
 * StubServer started in setUp and opens screens through their click handlers or through the bridge
 * methods their web pages would call. It then checks both what the app shows and what the server's
 * store holds. Page callbacks are read back with WebPages.answer, which works only because the
 * RecordingWebView shadow set on the class records every script handed to a web view. Started
 * intents are picked up with Screens.nextStarted or followNext, and results of child screens are
 * passed back by hand with receiveResult.
 */
package cn.rongcloud.rce.kit.ui.contact;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.MyFocusH5Activity;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.contactx.WebPages;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberH5Activity;
import cn.rongcloud.rce.kit.ui.contactx.portal.ContactH5Fragment;
import cn.rongcloud.rce.kit.ui.contactx.portal.FriendH5Activity;
import cn.rongcloud.rce.kit.ui.contactx.portal.OtherCompanyActivity;
import cn.rongcloud.rce.kit.ui.distrigroup.DistributionGroupH5Activity;
import cn.rongcloud.rce.kit.ui.group.CreateGroupH5Activity;
import cn.rongcloud.rce.kit.ui.group.SetGroupInfoActivity;
import cn.rongcloud.rce.kit.ui.setting.SetAliasActivity;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.UserTask;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Contacts tab, the organisation pages, the person card, friends and groups. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.RecordingWebView.class)
public class ContactJobTest {
    /**
     * Set before each test; the helpers and assertions read its store directly to see what reached
     * the server.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test works against the server object created here.
        server = Screens.startServer();
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so the next setUp is not left with a running
        // server.
        server.stop();
    }

    /**
     * Clicks the contacts tab, then polls for up to 5000 ms over the attached fragments. The
     * supplier returns null until a ContactH5Fragment with a view exists, and the callers use the
     * fragment's web view and bridge methods.
     */
    private static ContactH5Fragment contactsTab(MainActivity main) {
        main.findViewById(R.id.tiiv_contact).performClick();
        return Screens.waitFor("the contacts tab", 5000, () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // A fragment that is added but has no view yet is skipped, because callers go on
                // to read its web view.
                if (f instanceof ContactH5Fragment && f.getView() != null) {
                    return (ContactH5Fragment) f;
                }
            }
            return null;
        });
    }

    /**
     * True when a starContacts row owned by owner has this id and is not marked deleted. A row
     * whose deleted field is Boolean.TRUE counts as unstarred, so the row being there is not
     * enough.
     */
    private boolean starred(String owner, String id) {
        // Holds the store's monitor for the whole scan, so writes made under the same lock wait
        // until the scan ends.
        synchronized (server.store()) {
            for (java.util.Map<String, Object> r : server.store().findAll("starContacts", "owner", owner)) {
                if (id.equals(r.get("id")) && !Boolean.TRUE.equals(r.get("deleted"))) {
                    return true;
                }
            }
            return false;
        }
    }

    @Test
    public void orgTreeOpensDepartmentCardStarsAndAliases() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        ContactH5Fragment tab = contactsTab(main);
        // The tab must have loaded exactly this address: the org route under the app's HTTPS host.
        String orgUrl = RceApp.appHostHttps + "/mobile/#/org";
        Screens.waitFor("the org page", 5000, () -> orgUrl.equals(shadowOf(tab.getWebView()).getLastLoadedUrl()));
        // The session cookie of the login must be set for the page's URL; the assertion message
        // shows the cookie actually found.
        String cookie = CookieManager.getInstance().getCookie(orgUrl);
        assertTrue(cookie, cookie != null && cookie.contains(StubServer.SESSION_COOKIE + "="));

        // The page opens 市场部 (d3) and asks for its members.
        tab.skipOrgMember("d3");
        // The bridge call above starts the department page, which is taken from the next started
        // intent.
        OrganizationMemberH5Activity dept = Screens.followNext("the department page", 5000);
        // Calls the bridge method as the page would, naming onMembers as the callback; the reply
        // is then read from the recorded scripts.
        dept.getOrgMemberData("d3", "onMembers");
        String members = WebPages.answer("onMembers");
        assertTrue(members, members.contains("王芳") && members.contains("刘洋"));
        // Only d3's own members are listed; two names from elsewhere in the organisation must be
        // absent.
        assertFalse(members, members.contains("张伟") || members.contains("李娜"));

        // The card of 王芳 shows her; the star switch puts her in my focus and takes her out again.
        dept.skipUserDetailPage("u3", "");
        // Polled because the intent may not be started at once; it is kept so a second card can be
        // opened later from it.
        Intent cardIntent = Screens.waitFor("the card", 5000, Screens::nextStarted);
        UserDetailActivity card = Screens.launch(cardIntent);
        Screens.waitFor("the card's name", 10000, () -> Screens.findText(card, "王芳"));
        // The switch is looked up inside the lisBtn_mark row, since lisb_switch alone may occur in
        // other rows.
        View star = card.findViewById(R.id.lisBtn_mark).findViewById(R.id.lisb_switch);
        // Clicking before the switch is enabled would act before the card knows the current star
        // state.
        Screens.waitFor("the star state", 5000, star::isEnabled);
        star.performClick();
        // After each click the server is polled for owner u1, the logged-in account, and target
        // u3, so the second click must undo the first.
        Screens.waitFor("starred on the server", 5000, () -> starred("u1", "u3"));
        star.performClick();
        Screens.waitFor("unstarred on the server", 5000, () -> !starred("u1", "u3"));

        // An alias set from the card shows on it and is kept.
        card.findViewById(R.id.liv_alias_name).performClick();
        Intent aliasIntent = Screens.nextStarted();
        // The alias screen is launched by hand from the intent the card started.
        SetAliasActivity alias = Screens.launch(aliasIntent);
        ((ClearWriteEditText) alias.findViewById(R.id.setAlias)).setText("小王");
        Screens.findText(alias, alias.getString(R.string.rce_save)).performClick();
        // Saving finishes the alias screen; Robolectric does not return its result, so the next
        // line hands the code and intent to the card.
        Screens.waitFor("the alias saved", 5000, alias::isFinishing);
        shadowOf(card).receiveResult(aliasIntent, shadowOf(alias).getResultCode(), shadowOf(alias).getResultIntent());
        Screens.waitFor("the alias on the card", 5000, () -> Screens.findText(card, "小王"));
        // The alias record is keyed by the target's id u3.
        assertEquals("小王", server.store().find("aliases", "id", "u3").get("alias"));
        // A new card from the same intent must show the alias too, so it outlives the first card's
        // views.
        UserDetailActivity again = Screens.launch(cardIntent);
        Screens.waitFor("the alias on a new card", 10000, () -> Screens.findText(again, "小王"));

        // The card starts a chat with her.
        again.findViewById(R.id.btn_start_conversation).performClick();
        Intent chat = Screens.nextStarted();
        // The chat is identified by the targetId query parameter of the started intent's data URI.
        assertEquals("u3", chat.getData().getQueryParameter("targetId"));
    }

    /** A work group's page lists the staff who belong to it through their other organisations. */
    @Test
    public void workGroupListsItsMembers() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        contactsTab(main).skipOrgMember("d5");
        // The d5 bridge call opens the same page class used for departments.
        OrganizationMemberH5Activity group = Screens.followNext("the work group's page", 5000);
        // Same bridge method as for a department, with its own callback name so the two replies
        // cannot be mixed up.
        group.getOrgMemberData("d5", "onWorkGroup");
        String members = WebPages.answer("onWorkGroup");
        assertTrue(members, members.contains("张伟") && members.contains("李娜"));
        assertFalse(members, members.contains("王芳"));
        // With no page to go back to, back leaves the page.
        group.onBackPressed();
        assertTrue(group.isFinishing());
    }

    /** A person's card names their own department: in a sub-department, and in the other company. */
    @Test
    public void cardShowsTheMembersOwnDepartment() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        contactsTab(main).skipOrgMember("d3");
        OrganizationMemberH5Activity dept = Screens.followNext("the department page", 5000);
        // u3 sits in a department below the tab's top level; the card must name that department,
        // not a parent.
        assertEquals("市场部", departmentOnCard(dept, "u3"));
        assertEquals("合作伙伴总部", departmentOnCard(dept, "u6"));
    }

    /**
     * Opens userId's card from the given page and returns the text of the first row in its
     * department section. The supplier returns null while the section is missing or has no rows,
     * so polling goes on for up to 10000 ms.
     */
    private static String departmentOnCard(OrganizationMemberH5Activity from, String userId) {
        from.skipUserDetailPage(userId, "");
        UserDetailActivity card = Screens.launch(Screens.waitFor("the card", 5000, Screens::nextStarted));
        TextView row = Screens.waitFor("the card's department", 10000, () -> {
            LinearLayout rows = card.findViewById(R.id.layout_department_Info);
            // Only the first row's detail view is read; further department rows are ignored.
            return rows != null && rows.getChildCount() > 0 ? (TextView) rows.getChildAt(0).findViewById(R.id.detail) : null;
        });
        return row.getText().toString();
    }

    @Test
    public void friendRequestIsListedForTheOtherAndAcceptedMakesFriends() throws Exception {
        // A visitor (周敏) opens 李娜's card from the organisation pages and asks to be friends.
        MainActivity main = Screens.login("13900000001", "Visit0r1");
        contactsTab(main).skipOrgMember("d2");
        OrganizationMemberH5Activity dept = Screens.followNext("the department page", 5000);
        dept.skipUserDetailPage("u2", "");
        Intent cardIntent = Screens.waitFor("the card", 5000, Screens::nextStarted);
        UserDetailActivity card = Screens.launch(cardIntent);
        // Matched by its label; the same label is asserted gone below once the two are friends.
        View add = Screens.waitFor("the add-friend button", 10000, () -> Screens.findText(card, card.getString(R.string.rce_add_friends)));
        add.performClick();
        InviteFriendActivity invite = Screens.followNext("the invitation", 5000);
        ((EditText) invite.findViewById(R.id.rce_edit_content)).setText("你好，我是周敏");
        Screens.findText(invite, invite.getString(R.string.rce_send)).performClick();
        Screens.waitFor("the invitation sent", 5000, invite::isFinishing);

        // 李娜 finds it among her requests and accepts it (on her own device, played through the server).
        JSONObject request = new JSONObject(WebPages.api(server, "u2", "GET", "/friends/requests", null))
                .getJSONObject("result").getJSONArray("data").getJSONObject(0);
        // The first request in u2's list must be the one just sent: from v1, with the text typed
        // above.
        assertEquals("v1", request.getString("uid"));
        assertEquals("你好，我是周敏", request.getString("content"));
        // Accepted through the REST API with u2's own session, using the request_id of the listed
        // request; the reply must carry the code value checked here.
        String accepted = WebPages.api(server, "u2", "POST", "/friends/requests/" + request.getString("request_id") + "/accept", "{}");
        assertTrue(accepted, accepted.contains("\"code\":10000"));

        // They are friends now: her card offers the chat to 周敏 instead of the request.
        UserDetailActivity again = Screens.launch(cardIntent);
        // The card reopened from the saved intent must show its chat button group once friendship
        // is loaded.
        Screens.waitFor("the chat button", 10000, () -> again.findViewById(R.id.ll_chat_button_group).getVisibility() == View.VISIBLE);
        assertNull(Screens.findText(again, again.getString(R.string.rce_add_friends)));
    }

    @Test
    public void groupFromPickedMembersIsCreatedWithItsName() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        // Waits until the login has put u3's staff record in the local database before any members
        // are picked.
        Screens.waitFor("the directory synced", 10000, () -> UserTask.getInstance().getStaffInfoFromDB("u3"));
        main.findViewById(R.id.tiiv_chat).performClick();
        main.findViewById(R.id.imgBtn_actionbar_option_add).performClick();
        // The add button shows a popup menu; the application shadow gives back the latest popup
        // shown.
        PopupWindow menu = shadowOf(Screens.app()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.menuItemCreateGroup).performClick();
        CreateGroupH5Activity picker = Screens.followNext("the member picker", 5000);
        // The picker must load the member-select route under the org page.
        assertEquals(RceApp.appHostHttps + "/mobile/#/org/member-select", shadowOf((android.webkit.WebView) picker.findViewById(R.id.webView_bar)).getLastLoadedUrl());

        // The page confirms two picked colleagues; the group gets a name.
        picker.doSelectContactConfirm("{\"staffIds\":[\"u2\",\"u3\"],\"status\":1}");
        // The confirm call above sends the JSON the page would, with staffIds u2 and u3, and
        // starts the group info screen.
        Intent infoIntent = Screens.waitFor("the group info screen", 5000, Screens::nextStarted);
        SetGroupInfoActivity info = Screens.launch(infoIntent);
        // No dialog open is taken as the end of loading the picked members.
        Screens.waitFor("the members loaded", 5000, () -> Screens.dialogs().isEmpty());
        ((ClearWriteEditText) info.findViewById(R.id.editGroupName)).setText("新品讨论");
        info.findViewById(R.id.bt_create_group).performClick();
        // Polled by name because the group reaches the store only after the create click is
        // handled.
        Map<String, Object> group = Screens.waitFor("the group on the server", 10000,
                () -> server.store().find("groups", "name", "新品讨论"));
        // The creator u1 is a member next to the two picked; both sides are turned into sets so
        // order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("u1", "u2", "u3")), new HashSet<>((List<?>) group.get("members")));

        // Both have the invitation check of their settings on: the prompt sends them invitations.
        Screens.waitFor("the invitation prompt", 5000, () -> Screens.findText(info, "邀请")).performClick();
        // Back on the picker, the new group's chat opens.
        Screens.waitFor("the group created", 10000, info::isFinishing);
        shadowOf(picker).receiveResult(infoIntent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        Intent chat = Screens.waitFor("the group chat", 5000, Screens::nextStarted);
        // The chat intent's data must contain the id the server gave the group.
        assertTrue(chat.toString(), String.valueOf(chat.getData()).contains(String.valueOf(group.get("id"))));
    }

    @Test
    public void contactGroupIsCreatedRenamedAndDeletedThroughThePage() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        contactsTab(main).skipTXGroup();
        DistributionGroupH5Activity page = Screens.followNext("the contact groups page", 5000);
        // Each reply must contain this fragment, built from RceErrorCode.SUCCESS's value.
        String ok = "\"code\":" + RceErrorCode.SUCCESS.getValue();
        page.createTXGroup("{\"pinGroup_name\":\"周会\",\"receiver_ids\":[\"u2\",\"u4\"]}", "onCreate");
        assertTrue(WebPages.answer("onCreate").contains(ok));
        // Read without polling, since the create callback has already been recorded.
        Map<String, Object> group = server.store().find("pinGroups", "name", "周会");
        // Compared as a list, so the receivers must keep the order they were given in.
        assertEquals(Arrays.asList("u2", "u4"), group.get("receivers"));
        // The uid the server assigned addresses the group in the rename and delete calls.
        String uid = (String) group.get("uid");

        page.setTXGroup("{\"pinGroup_uid\":\"" + uid + "\",\"pinGroup_name\":\"周例会\"}", "onRename");
        assertTrue(WebPages.answer("onRename").contains(ok));
        assertEquals("周例会", server.store().find("pinGroups", "uid", uid).get("name"));

        page.deleteTXGroup(uid, "onDelete");
        assertTrue(WebPages.answer("onDelete").contains(ok));
        // After deletion, a lookup by that uid returns null.
        assertNull(server.store().find("pinGroups", "uid", uid));
    }

    @Test
    public void focusPageOpensFriendsRequestsRobotAndFavouriteGroups() {
        // 刘洋 asked to be friends before the login.
        WebPages.api(server, "u4", "POST", "/friends/invite", "{\"id\":\"u1\",\"content\":\"我是刘洋\"}");
        // The request from u4 was sent before this login, so it is already on the server when the
        // requests list loads.
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        contactsTab(main).skipFocus();
        MyFocusH5Activity focus = Screens.followNext("my focus", 5000);
        focus.getFocusData("onFocus");
        String focused = WebPages.answer("onFocus");
        // The focus data must name the starred department and the partner group and leave out 研发部.
        assertTrue(focused, focused.contains("市场部") && focused.contains("合作伙伴集团") && !focused.contains("研发部"));

        // My contacts: the request is listed and accepted there; the file-transfer robot opens its chat.
        focus.skipMyContacts();
        FriendH5Activity friends = Screens.followNext("my contacts", 5000);
        friends.skipNewFriendList();
        NewFriendsListActivity requests = Screens.followNext("the friend requests", 5000);
        Screens.waitFor("刘洋's request", 5000, () -> Screens.findText(requests, "刘洋"));
        Screens.findText(requests, requests.getString(R.string.rce_request_friend_accept)).performClick();
        // Acceptance is checked from u4's side: u1 must show up in u4's friend list.
        Screens.waitFor("friends on the server", 5000,
                () -> WebPages.api(server, "u4", "GET", "/friends", null).contains("\"id\":\"u1\""));
        // file_transfer goes through the same user-detail bridge call but leads to the robot
        // screen.
        friends.skipUserDetailPage("file_transfer", "");
        RobotDetailActivity robot = Screens.followNext("the robot", 5000);
        assertTrue(Screens.findText(robot, robot.getString(R.string.rce_file_transfer_description)).isShown());
        robot.findViewById(R.id.btn_send).performClick();
        // The robot's send button starts a chat whose targetId is file_transfer.
        assertEquals("file_transfer", Screens.nextStarted().getData().getQueryParameter("targetId"));

        // My groups: the page's search finds the favourite group, whose chat it opens.
        focus.skipMyGroup();
        MyGroupH5Activity groups = Screens.followNext("my groups", 5000);
        groups.searchFavGroup("研发", "onGroups");
        // The search callback must list group g1 by its quoted id.
        assertTrue(WebPages.answer("onGroups").contains("\"g1\""));
        groups.skipGroupConversation("g1", "研发群");
        Intent chat = Screens.nextStarted();
        // A group chat is told by a URI path ending in /group together with targetId g1.
        assertTrue(chat.getData().toString(), chat.getData().getPath().endsWith("/group") && "g1".equals(chat.getData().getQueryParameter("targetId")));
    }

    /** The other companies' list keeps one set of rows when its view is made again, as on coming back to it. */
    @Test
    public void otherCompaniesAreListedOnceWhenTheirViewIsMadeAgain() {
        Screens.login("zhangwei", "Passw0rd1");
        // Launched directly instead of through the contacts tab.
        OtherCompanyActivity others = Screens.launch(new Intent(Screens.app(), OtherCompanyActivity.class));
        RecyclerView.Adapter<?> shown = ((RecyclerView) others.findViewById(R.id.recyclerView)).getAdapter();
        // Polls until the adapter has rows and keeps that count; null stands for still empty.
        int rows = Screens.waitFor("the partner company's rows", 10000, () -> shown.getItemCount() > 0 ? shown.getItemCount() : null);
        // The first fragment attached to the activity is the one holding the list.
        Fragment list = others.getSupportFragmentManager().getFragments().get(0);
        others.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
        // Detaching and attaching again destroys and remakes the fragment's view while the
        // fragment itself stays; commitNow applies each step at once.
        others.getSupportFragmentManager().beginTransaction().attach(list).commitNow();
        // Lets any loading started by the new view run before counting.
        Screens.idle(300);
        // The RecyclerView is looked up again because the view was remade; its rows must equal the
        // earlier count, not add to it.
        assertEquals(rows, ((RecyclerView) others.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }
}
