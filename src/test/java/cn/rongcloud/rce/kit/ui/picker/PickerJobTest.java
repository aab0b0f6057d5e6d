/*
 * Robolectric tests for the contact pickers, run against a stub server with the WebView shadowed
 * by `WebPages.RecordingWebView`. The single-pick test calls the web picker's `singlePickStaff`
 * directly and reads the activity result. The multi-pick test opens the create-group picker from
 * the chat tab's add menu and drives its portal fragment with `skipOrgMember` to open departments.
 * It picks rows located by `rowOf`, checks the count bar, removes one person in the review list,
 * and checks the member ids handed to `SetGroupInfoActivity`. `RceApp.isSelectContactH5` is turned
 * off by that test and set back to true in `tearDown`, since the static flag outlives each test.
 */
package cn.rongcloud.rce.kit.ui.picker;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.contactx.WebPages;
import cn.rongcloud.rce.kit.ui.group.CreateGroupActivity;
import cn.rongcloud.rce.kit.ui.group.SetGroupInfoActivity;
import cn.rongcloud.rce.kit.ui.picker.organization.PickedStaffListActivity;
import cn.rongcloud.rce.kit.ui.picker.portal.ContactH5MultiPickFragment;
import cn.rongcloud.rce.kit.ui.picker.portal.ContactSinglePickH5Activity;
import cn.rongcloud.rce.lib.OrganizationTask;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contact picker for several people, with the picked-count bar and review list (the
 * single pick is the contact card's, in ChatJobTest.deviceMessagesAndContactCard).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.RecordingWebView.class)
public class PickerJobTest {
    /**
     * A new server for each test, assigned in `setUp` and stopped in `tearDown`.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void tearDown() {
        // Restores the static flag that the create-group test clears, so later tests in the same
        // process start with it on.
        RceApp.isSelectContactH5 = true;
        server.stop();
    }

    /**
     * Waits up to 10 s for a view showing the name, then climbs parents until it reaches the view
     * whose parent is a `RecyclerView`. That is the item view, where clicks and id lookups such as
     * `nextLevelTextView` apply.
     */
    private static View rowOf(Activity activity, String name) {
        View v = Screens.waitFor(name, 10000, () -> Screens.findText(activity, name));
        while (!(v.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The web single picker answers its caller with the staff that its page picks. */
    @Test
    public void singlePickPageAnswersWithThePickedStaff() {
        Screens.login("zhangwei", "Passw0rd1");
        // The extras give the page URL (with `singlepick=1`) and the bridge name "org".
        ContactSinglePickH5Activity picker = Screens.launch(new Intent(Screens.app(), ContactSinglePickH5Activity.class)
                .putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org?singlepick=1").putExtra("jsName", "org"));
        // Acts as the page picking u2. The picker must then be finishing with `RESULT_OK` and
        // `pickedStaffId` u2 in its result intent.
        picker.singlePickStaff("u2");
        Screens.idle(100);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("u2", shadowOf(picker).getResultIntent().getStringExtra("pickedStaffId"));
    }

    @Test
    public void createGroupPickerCountsReviewsAndHandsOnThePick() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        // Cleared before the picker opens; `tearDown` sets it back.
        RceApp.isSelectContactH5 = false;
        main.findViewById(R.id.tiiv_chat).performClick();
        main.findViewById(R.id.imgBtn_actionbar_option_add).performClick();
        PopupWindow menu = shadowOf(Screens.app()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.menuItemCreateGroup).performClick();
        CreateGroupActivity picker = Screens.followNext("the picker", 5000);
        // The lambda returns null while no `ContactH5MultiPickFragment` is attached, and the
        // fragment once it is.
        ContactH5MultiPickFragment portal = Screens.waitFor("the picker's portal page", 5000, () -> {
            for (Fragment f : picker.getSupportFragmentManager().getFragments()) {
                if (f instanceof ContactH5MultiPickFragment) {
                    return (ContactH5MultiPickFragment) f;
                }
            }
            return null;
        });
        TextView bar = picker.findViewById(R.id.selectedContactsCountTextView);

        // A department's next-level button opens it (its row is named from the synced organization).
        Screens.waitFor("the organization sync", 10000, () -> OrganizationTask.getInstance().getOrganizationInfo("d2").getName());
        // Opens d1 as the page would. The 研发部 row's next-level button goes one level deeper, where
        // 李娜 must be listed, and two backs return to the page.
        portal.skipOrgMember("d1");
        rowOf(picker, "研发部").findViewById(R.id.nextLevelTextView).performClick();
        rowOf(picker, "李娜");
        picker.onBackPressed();
        picker.onBackPressed();

        // The page opens 市场部 and two of its people are picked; back on the page, one of 研发部.
        portal.skipOrgMember("d3");
        // Tapping rows selects people. 王芳 and 刘洋 in d3, plus 李娜 in d2, give 3, shown as the
        // formatted `rce_selected_contacts_count` string.
        rowOf(picker, "王芳").performClick();
        rowOf(picker, "刘洋").performClick();
        picker.onBackPressed();
        portal.skipOrgMember("d2");
        rowOf(picker, "李娜").performClick();
        String three = picker.getString(R.string.rce_selected_contacts_count, 3);
        Screens.waitFor("3 in the bar", 5000, () -> three.equals(bar.getText().toString()));

        // The review list drops 刘洋.
        bar.performClick();
        PickedStaffListActivity review = Screens.followNext("the review list", 5000);
        // The delete button inside 刘洋's row removes him. The test waits until his name no longer
        // appears in the review list.
        rowOf(review, "刘洋").findViewById(R.id.rce_delete).performClick();
        Screens.waitFor("刘洋 gone", 5000, () -> Screens.findText(review, "刘洋") == null);
        review.onBackPressed();
        // Back on the picker, the bar must show the count formatted for 2.
        String two = picker.getString(R.string.rce_selected_contacts_count, 2);
        Screens.waitFor("2 in the bar", 5000, () -> two.equals(bar.getText().toString()));

        // Confirming hands exactly the picked people, with me, to the group info screen.
        picker.findViewById(R.id.confirmButton).performClick();
        Intent next = Screens.waitFor("the group info screen", 5000, Screens::nextStarted);
        assertEquals(SetGroupInfoActivity.class.getName(), next.getComponent().getClassName());
        // Compared as sets, so order does not matter. The two remaining picks plus u1, the
        // logged-in user who was not picked, give three ids.
        assertEquals(new HashSet<>(Arrays.asList("u1", "u2", "u3")),
                new HashSet<>(next.getStringArrayListExtra(SetGroupInfoActivity.GROUP_MEMBERS)));
    }
}
