/*
 * Drives the main screen's search end to end against a local server started for each test. Each
 * test logs in, opens search through the chat tab and the action-bar search button, then checks
 * what the result screen shows or which activity a tap starts. The static RceApp.isH5 switch
 * decides which search screen opens, so openSearch sets it per test and tearDown sets it back to
 * true. The native tests type into the search bar and poll with Screens.waitFor because results
 * come asynchronously. The web test calls the H5 activity's bridge methods directly and reads the
 * answers captured by the recording WebView shadow.
 */
package cn.rongcloud.rce.kit.ui.searchx;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.contactx.WebPages;
import cn.rongcloud.rce.lib.RceErrorCode;
import stubserver.StubServer;

import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The global search from the main screen's search button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.RecordingWebView.class)
public class SearchJobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void tearDown() {
        // Puts back the static flag that openSearch overwrites; otherwise a test that chose the
        // native search would leave the next test on that path.
        RceApp.isH5 = true;
        server.stop();
    }

    /** The main screen's search button; the app's isH5 switch picks the native or the web search. */
    private static Activity openSearch(MainActivity main, boolean h5) {
        RceApp.isH5 = h5;
        // The chat tab is clicked before the search button, in that order, each time search is
        // opened; followNext returns the next started activity, waiting up to 5000 ms.
        main.findViewById(R.id.tiiv_chat).performClick();
        main.findViewById(R.id.imgBtn_actionbar_search).performClick();
        return Screens.followNext("the search screen", 5000);
    }

    private static void type(Activity search, String keyword) {
        // The edit box is looked up inside the search_bar view rather than the whole screen; the
        // tests rely on setText alone to start a search, with no submit key pressed.
        EditText edit = search.findViewById(R.id.search_bar).findViewById(R.id.search_bar_edit);
        edit.setText(keyword);
    }

    @Test
    public void keywordFindsMatchingStaffOpensCardAndIsKeptInHistory() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        Activity search = openSearch(main, false);
        // By pinyin: only 王芳 is "wang"; by name: only 刘洋 has "洋".
        type(search, "wang");
        // Polls up to 10 s for the match, then checks that none of the other six seeded names is
        // shown.
        Screens.waitFor("王芳 found", 10000, () -> Screens.findText(search, "王芳"));
        for (String other : new String[]{"张伟", "李娜", "刘洋", "陈静", "赵磊", "孙强"}) {
            assertNull(other, Screens.findText(search, other));
        }
        // A new keyword must replace the results: the earlier match has to disappear, not just be
        // joined by the new one.
        type(search, "洋");
        Screens.waitFor("刘洋 found", 10000, () -> Screens.findText(search, "刘洋"));
        assertNull(Screens.findText(search, "王芳"));

        tap(search, "刘洋");
        // nextStarted returns the intent the tap launched; the card must be for user id u4.
        Intent card = Screens.nextStarted();
        assertEquals(UserDetailActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("u4", card.getStringExtra(cn.rongcloud.rce.kit.ui.utils.Const.USER_ID));

        // A new search starts from the history, which holds the keyword.
        search.finish();
        // Reopening search after finishing the first one shows the history, where the keyword
        // typed last is expected.
        Activity again = openSearch(main, false);
        Screens.waitFor("the keyword in the history", 5000, () -> Screens.findText(again, "洋"));
    }

    @Test
    public void messageTextIsFoundInItsConversation() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        // A text message from u2 to u1 is delivered before search opens; the 1500 ms idle lets it
        // reach the app before the keyword is typed.
        server.im().deliver("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"周五之前提交预算表\"}");
        Activity search = openSearch(main, false);
        Screens.idle(1500);
        type(search, "预算");
        tap(search, "李娜");
        Intent chat = Screens.nextStarted();
        // The conversation is opened by URI: the path must end with /conversation/private, the
        // target must be u2, and an indexMessageTime parameter must be present.
        assertTrue(String.valueOf(chat.getData()), chat.getData().getPath().endsWith("/conversation/private")
                && "u2".equals(chat.getData().getQueryParameter("targetId"))
                && chat.getData().getQueryParameter("indexMessageTime") != null);
    }

    @Test
    public void webSearchFindsPositionsKeepsHistoryAndRejectsAnEmptyPosition() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        // Passing true selects the web search, which is why the cast to SearchCenterH5Activity
        // holds; the WebView's last loaded URL must be the org search page on the app's https
        // host.
        SearchCenterH5Activity search = (SearchCenterH5Activity) openSearch(main, true);
        assertEquals(RceApp.appHostHttps + "/mobile/#/org/search",
                org.robolectric.Shadows.shadowOf((android.webkit.WebView) search.findViewById(R.id.webView_bar)).getLastLoadedUrl());
        // Bridge methods take a callback name, and WebPages.answer returns what was sent back
        // under that name: here two matching positions and not a third, non-matching one.
        search.searchDuty("经理", "onDuty");
        String positions = WebPages.answer("onDuty");
        assertTrue(positions, positions.contains("产品经理") && positions.contains("市场经理") && !positions.contains("市场专员"));
        search.saveGlobalSearchHistory("经理");
        search.getGlobalSearchHistory(10, "onHistory");
        assertTrue(WebPages.answer("onHistory").contains("经理"));

        // An empty keyword is answered with an error carrying RceErrorCode.ARGUMENT_ERROR's value
        // instead of results.
        search.searchDuty("", "onEmpty");
        String answer = WebPages.answer("onEmpty");
        assertTrue(answer, answer.contains("\"code\":" + RceErrorCode.ARGUMENT_ERROR.getValue()));
    }
}
