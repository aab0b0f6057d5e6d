/*
 * Two Robolectric tests of a person's moment timeline against a stub server started fresh for each
 * test. The first changes the current user's cover through the fake camera, then checks that the
 * new cover reaches the server and the timeline header. The second opens a colleague's timeline
 * from the name on a feed row and checks that there the action button is hidden and the cover
 * opens no dialog. setUp installs the empty picture store both tests rely on.
 */
package io.rongcloud.moment.kit.activity;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.ui.chat.ChatScreens;
import cn.rongcloud.rce.kit.ui.MainActivity;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.activity.MomentScreens.Gallery;
import stubserver.StubServer;

import static io.rongcloud.moment.kit.activity.MomentScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One person's timeline: my own with its cover, a colleague's from their card. */
@RunWith(RobolectricTestRunner.class)
public class MomentTimelineJobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        Gallery.install();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newCoverFromTheCameraShowsOnMyTimeline() throws Exception {
        // The fake camera must be registered before the app looks for something to handle the
        // capture intent.
        installCamera();
        // A 64-pixel-wide picture; that width is checked on the timeline at the end.
        File picture = Gallery.add(0xff33aa33);
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        main.findViewById(cn.rongcloud.rce.kit.R.id.imgbtn_actionbar_icon_me).performClick();
        Activity me = Screens.followNext("the me page", 10000);
        me.findViewById(cn.rongcloud.rce.kit.R.id.liv_me_moment).performClick();
        Activity timeline = Screens.followNext("my timeline", 10000);
        assertEquals("我的朋友圈", ((TextView) timeline.findViewById(R.id.title)).getText().toString());
        RecyclerView list = timeline.findViewById(R.id.moment_list_recycler_view);

        // Row 0 is the header holding the cover image.
        row(list, 0).findViewById(R.id.img_background).performClick();
        ChatScreens.choose("更换相册封面");
        Activity change = Screens.followNext("the cover screen", 10000);
        change.findViewById(R.id.tv_take_photo).performClick();
        // Writes the picture into the file the app reserved through Gallery.insert and answers OK.
        takePicture(change, picture);
        // Up to 20 s, since the cover must be handed to the server before the screen closes.
        Screens.waitFor("the cover screen to close", 20000, change::isFinishing);

        // The server stores covers in a map keyed by user id.
        String cover = Screens.waitFor("the cover on the server", 10000,
                () -> (String) server.store().map("momentCovers").get("u1"));
        // The cover must be a file on this server's media path.
        assertTrue(cover, cover.startsWith("http://127.0.0.1:" + server.port() + "/media/file/"));
        ImageView shown = row(list, 0).findViewById(R.id.img_background);
        // The tag must equal the new url and the drawable must be 64 wide, matching the picture
        // from Gallery.add.
        Screens.waitFor("the new cover on the timeline", 10000,
                () -> cover.equals(shown.getTag()) && shown.getDrawable().getIntrinsicWidth() == 64);
    }

    @Test
    public void colleaguesNameLeadsToTheirCardAndTimeline() {
        Activity feed = MomentFeedJobTest.everyonesMoments("zhangwei", "Passw0rd1");
        RecyclerView rv = feed.findViewById(R.id.moment_list_recycler_view);
        // The feed text picks the colleague's row; its name view opens their card.
        rowWith(rv, "新品发布会准备就绪").findViewById(R.id.tv_name).performClick();
        Activity card = Screens.followNext("李娜's card", 10000);
        View moments = card.findViewById(cn.rongcloud.rce.kit.R.id.tv_personal_moments);
        // The moments row may appear only after the card loads, hence the wait before clicking.
        Screens.waitFor("the moments row", 10000, moments::isShown);
        moments.performClick();
        Activity timeline = Screens.followNext("李娜's timeline", 10000);
        Screens.waitFor("her name as the title", 10000,
                () -> "李娜".equals(((TextView) timeline.findViewById(R.id.title)).getText().toString()));
        // The action button is hidden on someone else's timeline.
        assertEquals(View.GONE, timeline.findViewById(R.id.image_view_action).getVisibility());
        RecyclerView list = timeline.findViewById(R.id.moment_list_recycler_view);
        rowWith(list, "新品发布会准备就绪");

        // Her cover is not mine to change.
        row(list, 0).findViewById(R.id.img_background).performClick();
        // After 300 ms idle, no dialog may be showing.
        Screens.idle(300);
        assertTrue(Screens.dialogs().isEmpty());
    }
}
