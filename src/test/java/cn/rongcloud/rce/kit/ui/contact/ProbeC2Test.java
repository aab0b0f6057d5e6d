package cn.rongcloud.rce.kit.ui.contact;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.contactx.WebPages;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberH5Activity;
import cn.rongcloud.rce.kit.ui.contactx.portal.ContactH5Fragment;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.MyFocusH5Activity;
import cn.rongcloud.rce.kit.ui.contactx.portal.FriendH5Activity;
import cn.rongcloud.rce.kit.ui.searchx.SearchCenterH5Activity;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.RecordingWebView.class)
public class ProbeC2Test {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void p(String s) { System.out.println("PROBE " + s); }
    static String ans(String cb) { try { return WebPages.answer(cb); } catch (Throwable t) { return "FAILED " + t; } }
    static <T extends Activity> T next(String w) { try { return Screens.followNext(w, 5000); } catch (Throwable t) { p("no next " + w + " " + t); return null; } }

    @Test
    public void probe() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        main.findViewById(R.id.tiiv_contact).performClick();
        ContactH5Fragment tab = Screens.waitFor("tab", 5000, () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof ContactH5Fragment && f.getView() != null) return (ContactH5Fragment) f;
            return null; });
        tab.getMyOrgData("c1"); p("myorg " + ans("c1"));
        tab.getCurrentUserInfo("c2"); p("me " + ans("c2"));
        tab.skipFocus();
        MyFocusH5Activity focus = next("focus");
        if (focus != null) {
            focus.getFocusData("c3"); p("focus " + ans("c3"));
            focus.skipMyContacts();
            FriendH5Activity fr = next("friends");
            if (fr != null) { fr.getFileTransferRobotId("c4"); p("robot " + ans("c4")); fr.skipNewFriendList(); Activity nf = next("newfriends"); p("newfriends " + (nf == null ? null : Screens.texts(nf.getWindow().getDecorView())));
              String robot = ans("c4");
              fr.skipUserDetailPage("file_transfer", ""); Activity rd = next("robot"); p("robotdetail " + (rd == null ? null : rd.getClass() + " " + Screens.texts(rd.getWindow().getDecorView())));
            }
            focus.skipMyGroup();
            cn.rongcloud.rce.kit.ui.contact.MyGroupH5Activity mg = next("mygroup");
            if (mg != null) { mg.searchFavGroup("", "c5"); p("favgroups " + ans("c5")); mg.searchFavGroup("研发", "c6"); p("favgroups2 " + ans("c6")); }
            focus.skipAddExternalContact();
            Activity ext = next("external"); p("external " + (ext == null ? null : ext.getClass()));
        }
        tab.skipOrgMember("d2");
        OrganizationMemberH5Activity dept = next("dept");
        if (dept != null) {
            dept.searchStaffInfoByInOrg("li", "d2", 1, 10, "c7"); p("inorg " + ans("c7"));
            dept.getStaffInfo("u2", "c8"); p("staff " + ans("c8"));
            dept.getStaffInfos("{\"staffIds\":[\"u2\",\"u3\"]}", "c9"); p("staffs " + ans("c9"));
        }
        tab.skipOrgSearch();
        SearchCenterH5Activity s = next("search");
        if (s != null) {
            s.saveGlobalSearchHistory("李娜"); s.getGlobalSearchHistory(10, "c10"); p("hist " + ans("c10"));
            s.searchDuty("经理", "c11"); p("duty " + ans("c11"));
            s.searchDutyStaff("产品经理", "c12"); p("dutystaff " + ans("c12"));
            s.searchConversation("x", "c13"); p("conv " + ans("c13"));
            s.getFileTransferRobotId("c14"); p("robotid " + ans("c14"));
        }
        Screens.idle(500);
    }

    static void show(String w, Activity a) { p(w + " " + (a == null ? null : a.getClass().getSimpleName() + " " + Screens.texts(a.getWindow().getDecorView()))); }

    @Test
    public void probeNative() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        cn.rongcloud.rce.kit.RceApp.isH5 = false;
        main.findViewById(R.id.tiiv_contact).performClick();
        ContactH5Fragment tab = Screens.waitFor("tab", 5000, () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof ContactH5Fragment && f.getView() != null) return (ContactH5Fragment) f;
            return null; });
        tab.skipOrgMember("d1");
        Activity org = next("org"); Screens.idle(2000); show("org", org);
        tab.skipFocus();
        Activity focus = next("focus"); Screens.idle(6000); show("focus", focus);
        if (focus != null) {
            for (String t : new String[]{"我的好友", "我的群组", "其他企业", "李娜"}) {
                android.view.View v = Screens.findText(focus, t);
                p("click " + t + " " + (v != null));
                if (v != null) { while (!v.hasOnClickListeners() && v.getParent() instanceof android.view.View) v = (android.view.View) v.getParent(); v.performClick(); Activity a = next(t); Screens.idle(2000); show(t, a); }
            }
        }
        tab.skipOrgSearch();
        Activity s = next("search"); show("search", s);
        cn.rongcloud.rce.kit.RceApp.isH5 = true;
    }

    @Test
    public void probeFav() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        final java.util.List<Object> out = new java.util.ArrayList<>();
        cn.rongcloud.rce.lib.GroupTask.getInstance().getFavGroupList(new cn.rongcloud.rce.lib.SimpleResultCallback<java.util.List<cn.rongcloud.rce.lib.model.FavGroupInfo>>() {
            @Override public void onSuccessOnUiThread(java.util.List<cn.rongcloud.rce.lib.model.FavGroupInfo> r) { out.add(r); for (cn.rongcloud.rce.lib.model.FavGroupInfo f : r) p("fav " + f.getId() + " " + f.getName() + " portrait=" + f.getPortraitUrl()); }
        });
        Screens.waitFor("fav", 5000, () -> !out.isEmpty());
        cn.rongcloud.rce.lib.GroupTask.getInstance().getGroupInfo("g1", new cn.rongcloud.rce.lib.SimpleResultCallback<cn.rongcloud.rce.lib.model.GroupInfo>() {
            @Override public void onSuccessOnUiThread(cn.rongcloud.rce.lib.model.GroupInfo r) { out.add(r); p("group portrait=" + (r == null ? "nullgroup" : r.getPortraitUrl())); }
        });
        Screens.waitFor("g", 5000, () -> out.size() > 1);
    }
}
