/*
 * Tests the moments feature, reached from the me page, against a local server and a gallery
 * installed in setUp. Most tests enter through everyonesMoments, which logs in and waits for the
 * feed's second row. They then act on rows found by their text with the MomentScreens helpers and
 * check both the screen and the server's feeds store. The tests cover publishing with album and
 * camera pictures, the author's timeline and deletion, likes and comments including a comment
 * racing a deletion, and the text limit. One test checks the picture grid and comment layout views
 * on their own in a plain activity.
 */
package io.rongcloud.moment.kit.activity;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.ui.chat.ChatScreens;
import cn.rongcloud.rce.kit.ui.MainActivity;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.activity.MomentScreens.Gallery;
import io.rongcloud.moment.kit.views.CommentInputView;
import io.rongcloud.moment.kit.views.CommentLayout;
import io.rongcloud.moment.kit.views.NineGridImageView;
import stubserver.StubServer;

import static io.rongcloud.moment.kit.activity.MomentScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Everyone's moments: publishing with pictures, the feed and the timeline, deleting, likes and comments. */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class MomentFeedJobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        // The gallery is installed fresh for each test; tests then add coloured pictures to it
        // with Gallery.add.
        Gallery.install();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Me → all moments, as the given seeded account, once the newest feed shows. */
    static Activity everyonesMoments(String account, String password) {
        MainActivity main = Screens.login(account, password);
        main.findViewById(cn.rongcloud.rce.kit.R.id.imgbtn_actionbar_icon_me).performClick();
        Activity me = Screens.followNext("the me page", 10000);
        me.findViewById(cn.rongcloud.rce.kit.R.id.liv_all_moment).performClick();
        Activity list = Screens.followNext("everyone's moments", 10000);
        // row waits for row 1, so the method returns only once the first feed is laid out; row 0
        // carries the header portrait.
        row(list.findViewById(R.id.moment_list_recycler_view), 1);
        return list;
    }

    @Test
    public void feedWithTwoPicturesLeadsFeedAndTimelineUntilDeleted() throws Exception {
        // Two pictures of different colours go into the gallery before login, to be picked at
        // album positions 0 and 1.
        Gallery.add(0xffcc3333);
        Gallery.add(0xff3333cc);
        Activity list = everyonesMoments("zhangwei", "Passw0rd1");
        RecyclerView feed = list.findViewById(R.id.moment_list_recycler_view);
        rowWith(feed, "新品发布会准备就绪");

        list.findViewById(R.id.image_view_action).performClick();
        Activity create = Screens.followNext("the new feed screen", 10000);
        ((EditText) create.findViewById(R.id.content_edit_text)).setText("周末团建照片");
        RecyclerView pictures = create.findViewById(R.id.recyclerview_review_pictures);
        // With no pictures chosen yet, row 0 is the add tile; it opens a chooser where the album
        // entry is picked.
        row(pictures, 0).performClick();
        ChatScreens.choose("从相册选择");
        Activity album = Screens.followNext("the album", 10000);
        RecyclerView grid = album.findViewById(R.id.rv_pictures);
        row(grid, 0).findViewById(R.id.checkbox).performClick();
        row(grid, 1).findViewById(R.id.checkbox).performClick();
        album.findViewById(R.id.btn_done).performClick();
        // returnResult hands the album's result back to the create screen, as the system would
        // when the album closes.
        ChatScreens.returnResult(create, album);
        // Three items: the two chosen pictures plus the add tile.
        assertEquals(3, pictures.getAdapter().getItemCount());

        // The preview shows both; back keeps them.
        row(pictures, 1).performClick();
        Activity preview = Screens.followNext("the preview", 10000);
        // Row 1 is the second picture, so the preview opens at 2 of 2.
        assertEquals("2/2", ((TextView) preview.findViewById(R.id.tv_left_title)).getText().toString());
        preview.findViewById(R.id.btn_back).performClick();
        ChatScreens.returnResult(create, preview);

        create.findViewById(R.id.text_view_action).performClick();
        // The create screen closes once publishing is done; its result is then passed back to the
        // list.
        Screens.waitFor("the feed to be published", 20000, create::isFinishing);
        ChatScreens.returnResult(list, create);

        View first = Screens.waitFor("the new feed first", 10000,
                () -> Screens.texts(row(feed, 1)).contains("周末团建照片") ? row(feed, 1) : null);
        // Index 1 of the server's feeds is the new one; the seeded feed is at index 0.
        Map<String, Object> stored = server.store().list("feeds").get(1);
        // The first media entry's URL is read from the stored content JSON; it must point at this
        // server's media file path, and the grid tags the matching image view with it.
        String url = (String) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) stubserver.Json.parse((String) stored.get("content")))
                .get("media_data")).get(0)).get("url");
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.port() + "/media/file/"));
        ImageView shown = first.findViewById(R.id.nine_grid_pictures).findViewWithTag(url);
        // The wait ends when the tagged view holds a drawable with an intrinsic width of 64.
        Screens.waitFor("the picture from the media server", 10000,
                () -> shown.getDrawable() != null && shown.getDrawable().getIntrinsicWidth() == 64);

        // The author's timeline, from the header portrait.
        row(feed, 0).findViewById(R.id.header_portrait).performClick();
        Activity timeline = Screens.followNext("my timeline", 10000);
        RecyclerView mine = timeline.findViewById(R.id.moment_list_recycler_view);
        View mineFirst = Screens.waitFor("the new feed on the timeline", 10000,
                () -> Screens.texts(row(mine, 1)).contains("周末团建照片") ? row(mine, 1) : null);

        // Its detail deletes it, and both lists let it go.
        Screens.idle(600);
        int inFeed = feed.getAdapter().getItemCount();
        int inMine = mine.getAdapter().getItemCount();
        mineFirst.performClick();
        Activity detail = Screens.followNext("the feed's detail", 10000);
        Screens.waitFor("the delete button", 10000, () -> Screens.findText(detail, "删除")).performClick();
        // confirm accepts the delete dialog.
        confirm();
        Screens.waitFor("the detail to close", 10000, detail::isFinishing);
        Screens.waitFor("the feed gone from both lists", 5000, () -> feed.getAdapter().getItemCount() == inFeed - 1
                && mine.getAdapter().getItemCount() == inMine - 1
                && !MomentScreens.shows(mine, "周末团建照片") && !MomentScreens.shows(feed, "周末团建照片"));
        // The server keeps the row and marks it deleted, so the map read earlier now shows the
        // flag.
        assertEquals(Boolean.TRUE, stored.get("deleted"));
    }

    /** A picture from the camera joins the new feed's pictures. */
    @Test
    @Config(shadows = MomentScreens.Scanner.class)
    public void pictureFromTheCameraJoinsTheNewFeed() throws Exception {
        installCamera();
        File picture = Gallery.add(0xff33aa33);
        Activity list = everyonesMoments("zhangwei", "Passw0rd1");
        list.findViewById(R.id.image_view_action).performClick();
        Activity create = Screens.followNext("the new feed screen", 10000);
        RecyclerView pictures = create.findViewById(R.id.recyclerview_review_pictures);
        row(pictures, 0).performClick();
        ChatScreens.choose("拍照");
        // takePicture hands the given file back to the create screen as the camera's picture.
        takePicture(create, picture);
        View publish = create.findViewById(R.id.text_view_action);
        Screens.waitFor("the picture in the grid", 10000,
                () -> publish.isEnabled() && pictures.getAdapter().getItemCount() == 2);
        // After the camera shot the picture sits at row 0, and its image view is tagged with a
        // media-store content URI.
        assertEquals("content://media/external/images/media/2", row(pictures, 0).findViewById(R.id.image).getTag());
    }

    /** A colleague's feed gets a like and a comment; the author is told of the comment. */
    @Test
    public void likeAndCommentOnAColleaguesFeed() {
        Activity list = everyonesMoments("zhangwei", "Passw0rd1");
        RecyclerView feed = list.findViewById(R.id.moment_list_recycler_view);
        rowWith(feed, "新品发布会准备就绪").findViewById(R.id.img_praise_comment).performClick();
        // The like/comment button opens a popup, read from the application's shadow as its latest
        // popup window.
        PopupWindow popup = shadowOf(Screens.app()).getLatestPopupWindow();
        // Before the like, the popup's label is the like label; after it, the same label reads
        // cancel.
        assertEquals("赞", ((TextView) popup.getContentView().findViewById(R.id.tv_praise)).getText().toString());
        popup.getContentView().findViewById(R.id.rl_praise).performClick();
        Screens.waitFor("the like under the feed", 10000,
                () -> Screens.texts(rowWith(feed, "新品发布会准备就绪").findViewById(R.id.view_praise)).contains("张伟"));

        rowWith(feed, "新品发布会准备就绪").findViewById(R.id.img_praise_comment).performClick();
        popup = shadowOf(Screens.app()).getLatestPopupWindow();
        assertEquals("取消", ((TextView) popup.getContentView().findViewById(R.id.tv_praise)).getText().toString());
        popup.getContentView().findViewById(R.id.rl_comment).performClick();
        CommentInputView input = list.findViewById(R.id.comment_input);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.getEditText().setText("准备得不错");
        input.findViewById(R.id.rcm_send_toggle).performClick();
        // rowWith waits for a row that shows the comment's text.
        rowWith(feed, "准备得不错");

        List<Map<String, Object>> comments = Screens.waitFor("both on the server", 10000, () -> {
            List<Map<String, Object>> c = (List<Map<String, Object>>) server.store().list("feeds").get(0).get("comments");
            return c.size() == 2 ? c : null;
        });
        // The server stores the like as a comment entry of type 1, followed by the text comment
        // from u1.
        assertEquals(1L, ((Number) comments.get(0).get("type")).longValue());
        assertEquals("准备得不错", comments.get(1).get("content"));
        assertEquals("u1", comments.get(1).get("user_id"));

        // Cancelling a like takes it off the server and from under the feed, also one just given.
        for (int i = 0; i < 3; i++) {
            rowWith(feed, "新品发布会准备就绪").findViewById(R.id.img_praise_comment).performClick();
            shadowOf(Screens.app()).getLatestPopupWindow().getContentView().findViewById(R.id.rl_praise).performClick();
            // The loop toggles the like: i=0 cancels it (1 entry left, the text comment), i=1
            // likes again (2), i=2 cancels again (1); the liker's name shows under the feed only
            // when there are 2.
            int onServer = i % 2 == 0 ? 1 : 2;
            Screens.waitFor(onServer + " on the server", 10000, () ->
                    ((List<Map<String, Object>>) server.store().list("feeds").get(0).get("comments")).size() == onServer);
            Screens.waitFor("the like under the feed as on the server", 10000,
                    () -> Screens.texts(rowWith(feed, "新品发布会准备就绪").findViewById(R.id.view_praise)).contains("张伟") == (onServer == 2));
        }
    }

    /** The picture grid and the comment list, given new items after their first layout, lay them out. */
    @Test
    public void pictureGridAndCommentsShowItemsGivenAfterTheirFirstLayout() {
        // A bare activity hosts the two views without the rest of the app.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout page = new LinearLayout(host);
        page.setOrientation(LinearLayout.VERTICAL);
        List<String> displayed = new ArrayList<>();
        NineGridImageView grid = new NineGridImageView(host);
        grid.setAdapter(new NineGridImageView.Adapter() {
            @Override
            protected ImageView getImageView() {
                return new ImageView(host);
            }

            @Override
            protected void onDisplay(ImageView imageView, int position, String url) {
                displayed.add(url);
            }
        });
        // An array holder lets the test change the adapter's count after the first layout.
        final int[] count = {1};
        CommentLayout comments = new CommentLayout(host);
        CommentLayout.Adapter adapter = new CommentLayout.Adapter() {
            @Override
            protected int getItemCount() {
                return count[0];
            }

            @Override
            protected View getView(ViewGroup parent) {
                View line = new View(host);
                line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30));
                return line;
            }

            @Override
            protected void bindView(int position, View view) {
            }
        };
        comments.setAdapter(adapter);
        page.addView(grid, new LinearLayout.LayoutParams(600, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.addView(comments);
        host.setContentView(page);
        // First load after the page is set as content; both URLs must reach onDisplay.
        grid.load(Arrays.asList("a.png", "b.png"));
        Screens.idle(100);
        assertTrue(displayed.containsAll(Arrays.asList("a.png", "b.png")));

        displayed.clear();
        // New items after the first layout: the grid reloads and the comment count rises to 2
        // before notifyDataSetChanged; the second comment line must be laid out at its 30 px
        // height.
        grid.load(Arrays.asList("c.png", "d.png"));
        count[0] = 2;
        adapter.notifyDataSetChanged();
        Screens.idle(100);
        assertTrue(String.valueOf(displayed), displayed.containsAll(Arrays.asList("c.png", "d.png")));
        assertEquals(2, comments.getChildCount());
        assertEquals(30, comments.getChildAt(1).getHeight());
    }

    /** A comment on a feed its author deleted meanwhile is taken back, with the code's notice. */
    @Test
    public void commentOnAFeedDeletedMeanwhileIsTakenBack() throws Exception {
        Activity list = everyonesMoments("zhangwei", "Passw0rd1");
        RecyclerView feed = list.findViewById(R.id.moment_list_recycler_view);
        rowWith(feed, "新品发布会准备就绪").findViewById(R.id.img_praise_comment).performClick();
        // u2 deletes feed 1 through the moments API after the popup is open but before the comment
        // is sent.
        momentApi(server, "u2", "DELETE", "/feed/1", null);
        shadowOf(Screens.app()).getLatestPopupWindow().getContentView().findViewById(R.id.rl_comment).performClick();
        CommentInputView input = list.findViewById(R.id.comment_input);
        input.getEditText().setText("来晚了");
        input.findViewById(R.id.rcm_send_toggle).performClick();
        // The wait matches the exact notice text; afterwards the comment must not be left in the
        // feed.
        Screens.waitFor("the notice", 10000, () -> "该动态已被删除".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MomentScreens.shows(feed, "来晚了"));
    }

    /** Text beyond the limit is cut, with the code's own notice. */
    @Test
    public void overlongTextIsCutWithTheLimitNotice() {
        Activity list = everyonesMoments("zhangwei", "Passw0rd1");
        list.findViewById(R.id.image_view_action).performClick();
        Activity create = Screens.followNext("the new feed screen", 10000);
        EditText text = create.findViewById(R.id.content_edit_text);
        StringBuilder b = new StringBuilder();
        // Appends five-character pieces until at least 2005 characters (401 pieces, exactly 2005),
        // which is over the limit; setText must leave exactly 2000 and show the limit toast.
        while (b.length() < 2005) {
            b.append("很长的内容");
        }
        text.setText(b);
        assertEquals(2000, text.length());
        assertEquals("内容最多2000个字", ShadowToast.getTextOfLatestToast());
    }
}
