/*
 * Robolectric tests for the pin tab's badge, reading and confirming pins, comments, confirm-all
 * and opening from search, each against its own stub server. `badge` reads the tab's remind text
 * or dot, and `waitBadge` polls it for up to 10 s. Another user, u5, acts through PinPage REST
 * calls with its own session; u1's page acts with the cookie the app set. After a page-side change
 * the tests call bridge methods such as `updatePinCount` and `closeWebview`; after another user's
 * change they only wait for the badge. Server state is checked under the store's lock.
 */
package cn.rongcloud.rce.kit.ui.pin;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.chat.ChatScreens;
import cn.rongcloud.rce.kit.ui.searchx.SearchCenterH5Activity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The pin tab's counts, reading, confirming and commenting on pins, confirm-all, search. */
@RunWith(RobolectricTestRunner.class)
public class PinReadJobTest {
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
        server.stop();
    }

    /** The pin tab's badge: its number, "dot", or "" when hidden. */
    private static String badge(MainActivity main) {
        // The number takes precedence: if the remind text is visible its text is returned.
        // Otherwise the result is "dot" when the dot is visible, else "".
        View tab = main.findViewById(R.id.tiiv_pin);
        TextView text = tab.findViewById(R.id.tiiv_remind_text);
        if (text.getVisibility() == View.VISIBLE) {
            return text.getText().toString();
        }
        return tab.findViewById(R.id.tiiv_remind_dot).getVisibility() == View.VISIBLE ? "dot" : "";
    }

    private static void waitBadge(MainActivity main, String want) {
        Screens.waitFor("the pin badge " + want, 10000, () -> want.equals(badge(main)));
    }

    /** The detail page of a pin, opened from the pin tab's page. */
    private static PinH5Fragment openDetail(MainActivity main, String uid) {
        main.findViewById(R.id.tiiv_pin).performClick();
        main.getPinH5Fragment().skipPinDetailPage(uid, 1);
        PinCommonActionbarActivity detail = Screens.followNext("the pin detail", 5000);
        PinH5Fragment page = detail.getPinH5Fragment();
        assertEquals(RceApp.appHostHttps + "/mobile/#/pin/detail?id=" + uid + "&type=1&from=1", PinPage.url(page));
        return page;
    }

    private String newPin(String cookie, String content) {
        // u5 creates a pin for u1 and u2 with the given session cookie; the server's uid for it is
        // returned.
        Map<String, Object> pin = PinPage.ok(PinPage.api(server, cookie, "POST", "/pins",
                "{\"content\":\"" + content + "\",\"delayed\":false,\"receiver_ids\":[\"u1\",\"u2\"]}"));
        return (String) pin.get("uid");
    }

    @Test
    public void aNewPinRaisesTheCountConfirmingAndRevokingLowerIt() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        // The count starts at 1 after login; u5's new pin raises it to 2.
        waitBadge(main, "1");
        String chen = PinPage.session(server, "u5");
        String uid = newPin(chen, "消防演练，十点集合");
        waitBadge(main, "2");

        PinH5Fragment page = openDetail(main, uid);
        // Confirms as u1 through the page cookie. `updatePinCount` then tells the app, and after
        // closing and returning to the main screen the badge drops to 1.
        PinPage.ok(PinPage.api(server, PinPage.pageCookie(), "POST", "/pins/" + uid + "/confirm", null));
        page.updatePinCount();
        page.closeWebview();
        Screens.backTo(main);
        waitBadge(main, "1");

        // the sender takes the seeded pin back: the receiver's count falls
        PinPage.ok(PinPage.api(server, chen, "POST", "/pins/revokePin", "{\"pin_uid\":\"p1\"}"));
        waitBadge(main, "");
    }

    @Test
    public void aCommentMarksThePinTabUntilThePageReadsIt() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        waitBadge(main, "1");
        PinH5Fragment tab = main.getPinH5Fragment();
        // Confirming p1 and calling `updatePinCount` empties the badge, so the comment below
        // starts from no count.
        PinPage.ok(PinPage.api(server, PinPage.pageCookie(), "POST", "/pins/p1/confirm", null));
        tab.updatePinCount();
        waitBadge(main, "");

        String chen = PinPage.session(server, "u5");
        // A comment with nothing left unconfirmed shows the dot, not a number.
        PinPage.ok(PinPage.api(server, chen, "POST", "/pins/p1/comments", "{\"comment\":\"请带上笔记本\"}"));
        waitBadge(main, "dot");

        // the detail page reads the comments with the app's cookie: the server tells the app, the mark goes
        openDetail(main, "p1");
        // A GET of p1's comments with the app's cookie is what the page's reading amounts to here.
        PinPage.ok(PinPage.api(server, PinPage.pageCookie(), "GET", "/pins/p1/comments?start=0", null));
        waitBadge(main, "");
    }

    @Test
    public void draggingTheBadgeAwayConfirmsAllPins() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        String uid = newPin(PinPage.session(server, "u5"), "周末加班安排");
        waitBadge(main, "2");

        View remind = main.findViewById(R.id.tiiv_pin).findViewById(R.id.tiiv_remind_text);
        // Dragging the remind text away from the tab must clear the badge. The server then records
        // u1 as confirming both p1 and the new pin.
        ChatScreens.drag(remind, 200, 400);
        waitBadge(main, "");

        // Polls up to 10 s, reading both pins under the store's monitor on each try.
        Screens.waitFor("both pins confirmed", 10000, () -> {
            synchronized (server.store()) {
                return confirmedBy(server.store().find("pins", "uid", "p1"), "u1")
                        && confirmedBy(server.store().find("pins", "uid", uid), "u1");
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static boolean confirmedBy(Map<String, Object> pin, String userId) {
        // `confirmed` is a map keyed by user id, so a key present means that user confirmed.
        return ((Map<String, Object>) pin.get("confirmed")).containsKey(userId);
    }

    @Test
    public void aPinOpensFromSearch() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        main.findViewById(R.id.imgBtn_actionbar_search).performClick();
        SearchCenterH5Activity search = Screens.followNext("the search page", 5000);
        // the page found the seeded pin p1 and opens it
        search.skipPinDetailPage("p1", 1);
        PinCommonActionbarActivity detail = Screens.followNext("the pin from search", 5000);
        PinH5Fragment page = detail.getPinH5Fragment();
        assertEquals(RceApp.appHostHttps + "/mobile/#/pin/detail?id=p1&type=1&from=1", PinPage.url(page));
        page.getPinInitData("init");
        // The init data the app evaluates for the detail page must name the pin as `pin_uid` p1.
        assertTrue(PinPage.callback(page, "init").contains("\"pin_uid\":\"p1\""));
    }
}
