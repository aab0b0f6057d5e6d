/*
 * Runs the comment and picture-viewer screens end to end under Robolectric against a stub server
 * started fresh for each test. Other users' feeds and comments are posted straight to the server
 * through momentApi. The tests then follow the app from screen to screen (me page, feed list,
 * comment history, detail, picture viewer), waiting at each step until the server's data appears.
 * setUp also empties the static picture store, so picture ids start at 1 in every test. The
 * picture test compares what the app saves and forwards byte for byte with the file it uploaded.
 */
package io.rongcloud.moment.kit.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.calvalix.kxyj.Screens;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.activity.MomentScreens.Gallery;
import stubserver.Json;
import stubserver.StubServer;

import static io.rongcloud.moment.kit.activity.MomentScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A feed's comments: the comment history, the detail, and the picture viewer with its forward and save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MomentHistoryJobTest {
    /**
     * Created in setUp and stopped in tearDown, so no test sees another test's feeds.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        // Clears Gallery's static file list and grants the camera and storage permissions before
        // any picture is added.
        Gallery.install();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A feed published on the moment server as the given user; returns its id. */
    long publish(String userId, String text, String... pictures) throws Exception {
        // Each picture uses the same address as both thumbnail and full url, with an empty digest
        // and type 0; with no pictures, media_data is an empty list.
        List<Object> media = new ArrayList<>();
        for (String url : pictures) {
            media.add(obj("thumbnail", url, "url", url, "digest", "", "type", 0));
        }
        // The content field is a JSON string nested inside the JSON body, so the feed text and
        // media are written twice over.
        Map<?, ?> r = (Map<?, ?>) momentApi(server, userId, "POST", "/feed", obj("type", 1,
                "content", Json.write(obj("text", text, "media_data", media)), "org_ids", Arrays.asList("c1")));
        // The server answers with a JSON number, so it is read as Number and narrowed to long.
        return ((Number) r.get("feed_id")).longValue();
    }

    /** A finger held on the view, then lifted. */
    static void longPress(View v) {
        // The cast means only a SubsamplingScaleImageView can be pressed; the wait, up to 10 s,
        // lets it finish loading its image first.
        Screens.waitFor("the picture to be shown", 10000, () -> ((SubsamplingScaleImageView) v).isReady());
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        // Both events share down time t, and the up event is stamped t+700 to match the 700 ms the
        // main looper is advanced between them.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper runs any callbacks the view posted while the finger is down.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void colleaguesMentionAndCommentReachMyHistoryAndTheDetail() throws Exception {
        // The feed is published before login, so it is already on the server when the lists first
        // load.
        long mine = publish("u1", "周末团建照片");
        cn.rongcloud.rce.kit.ui.MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        main.findViewById(cn.rongcloud.rce.kit.R.id.imgbtn_actionbar_icon_me).performClick();
        Activity me = Screens.followNext("the me page", 10000);

        // 李娜 publishes a feed naming me: the me page shows her portrait and one new message.
        Map<String, Object> mention = obj("type", 1, "content", Json.write(obj("text", "@张伟 看看新海报")),
                "mention_ids", Arrays.asList("u1"));
        // Posted with momentApi directly because publish cannot send mention_ids; the id is kept
        // for the deletion at the end.
        long theirs = ((Number) ((Map<?, ?>) momentApi(server, "u2", "POST", "/feed", mention)).get("feed_id")).longValue();
        View portrait = me.findViewById(cn.rongcloud.rce.kit.R.id.img_moment_portrait);
        TextView remind = me.findViewById(cn.rongcloud.rce.kit.R.id.tv_moment_remind);
        // Both the portrait and a remind count of exactly "1" must show; the wait retries for up
        // to 10 s.
        Screens.waitFor("the new moment on the me page", 10000,
                () -> portrait.isShown() && "1".equals(remind.getText().toString()));

        me.findViewById(cn.rongcloud.rce.kit.R.id.liv_all_moment).performClick();
        Activity list = Screens.followNext("everyone's moments", 10000);
        RecyclerView feed = list.findViewById(R.id.moment_list_recycler_view);
        // Blocks, scrolling the list as needed, until a row containing the mention text appears.
        rowWith(feed, "@张伟 看看新海报");

        // Then she comments on mine.
        momentApi(server, "u2", "POST", "/comment", obj("feed_id", mine, "type", 0, "content", "拍得真好", "reply_to", ""));
        // The first row carries the unread bubble, which must count two messages: the mention plus
        // the comment.
        View bubble = row(feed, 0).findViewById(R.id.ll_unread_msg);
        Screens.waitFor("the new-message bubble", 10000, () -> shows(bubble, "2条新消息"));
        bubble.performClick();
        // Clicking the bubble must also leave the commented feed's row findable in the list.
        rowWith(feed, "拍得真好");

        // The history screen started by the bubble click is picked up and followed here.
        Activity history = Screens.followNext("the comment history", 10000);
        RecyclerView entries = history.findViewById(R.id.history_msg_recycler_view);
        rowWith(entries, "@张伟 看看新海报");
        View entry = rowWith(entries, "拍得真好");
        // The entry must show who commented, not only the comment text.
        assertTrue(shows(entry, "李娜"));
        entry.performClick();

        Activity detail = Screens.followNext("the feed's detail", 10000);
        RecyclerView rows = detail.findViewById(R.id.rcv_feed);
        rowWith(rows, "周末团建照片");
        rowWith(rows, "拍得真好");

        // One message a page: the more bar fetches the next page once, even when the list is
        // scrolled to its end before that page arrives.
        Activity paged = Screens.launch(new Intent(history.getIntent()).putExtra(MomentHistoryMsgActivity.KEY_HISTORY_MESSAGE_COUNT, 1));
        // The copied intent keeps the history's extras and sets the page size to 1, so the first
        // page holds only the newest message.
        RecyclerView pages = paged.findViewById(R.id.history_msg_recycler_view);
        rowWith(pages, "拍得真好");
        paged.findViewById(R.id.rl_more_msg).performClick();
        // Scrolling and stopping straight after the click puts the list at its end while the next
        // page may still be loading.
        pages.smoothScrollBy(0, 1);
        pages.stopScroll();
        rowWith(pages, "@张伟 看看新海报");
        Screens.idle(300);
        // After 300 ms idle, exactly two items show that the older page was appended once and not
        // twice.
        assertEquals(2, pages.getAdapter().getItemCount());

        // She deletes the feed that named me: the history then lists her comment alone.
        momentApi(server, "u2", "DELETE", "/feed/" + theirs, null);
        // Relaunched from the same intent so the history reloads from the server after the
        // deletion.
        Activity again = Screens.launch(history.getIntent());
        RecyclerView left = again.findViewById(R.id.history_msg_recycler_view);
        rowWith(left, "拍得真好");
        // No text anywhere in the list may contain the deleted feed's words.
        assertFalse(shows(left, "看看新海报"));
    }

    @Test
    public void pictureViewerForwardsAndSavesAPicture() throws Exception {
        // Two single-colour pictures get store ids 1 and 2; their different colours make the saved
        // bytes distinguishable.
        File red = Gallery.add(0xffcc3333);
        File blue = Gallery.add(0xff3333cc);
        // Uploaded red first, so blue is the second picture of the feed.
        publish("u2", "两张海报", upload(server, red), upload(server, blue));
        Activity list = MomentFeedJobTest.everyonesMoments("zhangwei", "Passw0rd1");
        View row = rowWith(list.findViewById(R.id.moment_list_recycler_view), "两张海报");
        // Takes the content of the feed at index 1 of the store's feed list; that content is the
        // JSON string written by publish.
        String second = (String) server.store().list("feeds").get(1).get("content");
        // The second media entry's url is the blue picture's address.
        second = (String) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) Json.parse(second)).get("media_data")).get(1)).get("url");
        // The grid tags each picture view with its url, so findViewWithTag opens the blue one.
        row.findViewById(R.id.nine_grid_pictures).findViewWithTag(second).performClick();

        Activity viewer = Screens.followNext("the picture viewer", 10000);
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        // The viewer opens on index 1, the clicked picture, out of two pages.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, ((android.widget.LinearLayout) viewer.findViewById(R.id.indicator)).getChildCount());
        View photo = null;
        View item = null;
        // ViewPager children need not be in adapter order or cover every page, so the blue page is
        // found by its photo view's tag.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i).findViewById(R.id.rc_photoView);
            if (second.equals(page.getTag())) {
                photo = page;
                item = pager.getChildAt(i);
            }
        }

        // A long press on the page beside the picture offers the same entries for that picture.
        item.performLongClick();
        // The long press on the page must offer a save entry; it is clicked as soon as it shows.
        Screens.waitFor("the page's save entry", 5000, () -> Screens.findText(viewer, "保存图片")).performClick();
        // The latest toast text is taken as the saved file's path, whose bytes must equal the blue
        // file's.
        String fromPage = Screens.waitFor("the page's saved notice", 10000, ShadowToast::getTextOfLatestToast);
        assertArrayEquals(Files.readAllBytes(blue.toPath()), Files.readAllBytes(new File(fromPage).toPath()));
        // Cleared so the next wait sees only a new toast, not this one.
        ShadowToast.reset();

        // The same save, now through a long press on the picture itself.
        longPress(photo);
        Screens.waitFor("the save entry", 5000, () -> Screens.findText(viewer, "保存图片")).performClick();
        String saved = Screens.waitFor("the saved notice", 10000, ShadowToast::getTextOfLatestToast);
        assertArrayEquals(Files.readAllBytes(blue.toPath()), Files.readAllBytes(new File(saved).toPath()));

        longPress(photo);
        Screens.waitFor("the forward entry", 5000, () -> Screens.findText(viewer, "转发给朋友")).performClick();
        // The next started intent must be the forward action, marked as coming from a moment.
        Intent forward = Screens.waitFor("the forward screen", 10000, Screens::nextStarted);
        assertEquals("cn.rongcloud.action.Forward", forward.getAction());
        assertTrue(forward.getBooleanExtra("is_from_moment", false));
        Message message = forward.getParcelableExtra("message");
        // The forwarded ImageMessage's local uri must point at a file holding the blue picture's
        // bytes.
        File sent = new File(((ImageMessage) message.getContent()).getLocalUri().getPath());
        assertArrayEquals(Files.readAllBytes(blue.toPath()), Files.readAllBytes(sent.toPath()));
        // The forward intent is launched with the extras the viewer gave it.
        Screens.launch(forward);
    }
}
