/*
 * Tests forwarding, sharing in and the picture viewer. Each test logs in and drives the screens
 * through the statically imported ChatScreens helpers. It then checks what lands in a recipient's
 * inbox on the StubServer started before each test. pictureViewer builds a group QR image, uploads
 * it as a friend and delivers it, then saves, forwards and reads it from the viewer. pictureAction
 * and firstLongClickable find the picture on screen and the view that takes its long press.
 */
package cn.rongcloud.rce.kit.ui.forward;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.qrcode.qrcodemanager.QRCodeManager;
import cn.rongcloud.rce.kit.ui.preview.ConversationPicturesPagerActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardSelectContactH5Activity;
import org.robolectric.shadows.ShadowToast;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import stubserver.StubServer;

import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForwardJobTest {
    /**
     * Set before each test and read through inbox, store and im calls.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test works against the server object created here.
        server = Screens.startServer();
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed.
        server.stop();
    }

    /** A text from a chat forwarded to a group, recalled there, and its text taken back to edit. */
    @Test
    public void forwardToGroupAndRecall() throws Exception {
        MainActivity main = login("zhangwei", "Passw0rd1");
        ChatActivity chat = openChat(main, server, "u2", 1, "u1", "周五前交方案");
        messageAction(chat, "周五前交方案", "转发");
        Activity forward = Screens.followNext("the forward screen", 5000);
        tap(forward, "选择一个群");
        Activity groups = Screens.followNext("the group list", 5000);
        tap(groups, "研发群");
        // The group list shows its confirmation with this label before sending.
        Screens.waitFor("the confirmation", 5000, () -> Screens.findText(groups, "研发群(3)"));
        tap(groups, "发送");
        // u3 is polled as a member of the group; the last text message in that inbox is the
        // forwarded one.
        Map<String, Object> got = Screens.waitFor("the text in the group", 10000, () -> last(inbox(server, "u3"), "RC:TxtMsg"));
        assertEquals(3L, ((Number) got.get("conversationType")).longValue());
        assertEquals("g1", got.get("targetId"));
        assertEquals("u1", got.get("senderUserId"));
        assertTrue(String.valueOf(got.get("content")).contains("周五前交方案"));

        // Closing the one-to-one chat returns to the main list, where the group's row is then
        // clicked.
        chat.finish();
        clickRow(Screens.waitFor("the group chat in the list", 5000, () -> Screens.findText(main, "研发群")));
        ChatActivity group = Screens.followNext("the group chat", 10000);
        messageAction(group, "周五前交方案", "撤回");
        Map<String, Object> recall = Screens.waitFor("the recall at the members", 10000, () -> last(inbox(server, "u3"), "RC:RecallNtf"));
        // The recall notice must reference the uid of the forwarded message.
        assertTrue(String.valueOf(recall.get("content")).contains(String.valueOf(got.get("uid"))));
        Screens.waitFor("the recall note", 5000, () -> Screens.findText(group, "你撤回了一条消息 重新编辑"));
        assertNull(Screens.findText(group, "周五前交方案"));
        tapLink(group, "重新编辑");
        // Tapping the re-edit link puts the recalled text back into the input field.
        assertEquals("周五前交方案", ((EditText) group.findViewById(io.rong.imkit.R.id.rc_edit_text)).getText().toString());
    }

    /** Another app shares a file in; it goes to a contact picked for a new chat. */
    @Test
    public void shareFileFromAnotherApp() throws Exception {
        // Granted up front so reading and writing the shared file is not stopped by a permission
        // check.
        org.robolectric.Shadows.shadowOf(Screens.app()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login("zhangwei", "Passw0rd1");
        java.io.File file = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory("Download"), "会议纪要.pdf");
        // The Download folder may not exist yet in the test's storage.
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), "%PDF-1.4 纪要".getBytes("UTF-8"));
        // An ACTION_SEND intent with a PDF type and the file as EXTRA_STREAM is how another app
        // shares a file in; the screen it resolves to is the forward screen.
        Activity forward = Screens.launch(new android.content.Intent(android.content.Intent.ACTION_SEND)
                .setType("application/pdf").putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file)));
        tap(forward, "创建新聊天");
        ForwardSelectContactH5Activity picker = Screens.followNext("the contact picker", 5000);
        picker.doSelectContactConfirm("{\"staffIds\":[\"u3\"]}");
        Screens.waitFor("the confirmation", 5000, () -> Screens.findText(picker, "王芳"));
        tap(picker, "发送");
        Map<String, Object> got = Screens.waitFor("the file at the contact", 10000, () -> last(inbox(server, "u3"), "RC:FileMsg"));
        // Seen from u3's inbox, the targetId is the sender u1.
        assertEquals("u1", got.get("targetId"));
        Map<?, ?> content = (Map<?, ?>) stubserver.Json.parse((String) got.get("content"));
        assertEquals("会议纪要.pdf", content.get("name"));
        // Downloads the uploaded file from fileUrl and compares it with the bytes written above.
        try (java.io.InputStream in = new java.net.URL((String) content.get("fileUrl")).openStream()) {
            assertEquals("%PDF-1.4 纪要", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** A friend's picture of a group's QR card: viewed, saved, forwarded, and the code in it read to join. */
    @Test
    public void pictureViewer() throws Exception {
        org.robolectric.Shadows.shadowOf(Screens.app()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = login("chenjing", "Passw0rd5");
        ChatActivity chat = openChat(main, server, "u2", 1, "u5", "扫码进群");
        // the group's QR card as the friend's app draws it
        String card = cn.rongcloud.rce.lib.config.FeatureConfigManager.getInstance().getQRCodeUrl().replaceAll("/$", "")
                + "/QR.html?key=" + QRCodeManager.generateEncodeGroupQR("g1", "u2");
        // The QR card URL is drawn as a 400 by 400 bitmap, then compressed to PNG at quality 100
        // and uploaded as u2.
        android.graphics.Bitmap qr = QRCodeManager.generateImage(card, 400, 400, null);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        qr.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        String url = upload(server, "u2", "qr.png", png.toByteArray());
        // Delivered from u2 to the logged-in u5 as an image message pointing at the uploaded URL.
        server.im().deliver("u2", 1, "u5", "RC:ImgMsg", "{\"imageUri\":\"" + url + "\"}");
        tap(messageView(chat, io.rong.message.ImageMessage.class));
        ConversationPicturesPagerActivity viewer = Screens.followNext("the picture viewer", 5000);
        android.support.v4.view.ViewPager pager = viewer.findViewById(R.id.viewpager);

        pictureAction(pager, "保存图片");
        // Saving is confirmed by the latest toast matching the save-location string.
        Screens.waitFor("saved", 10000, () -> viewer.getString(R.string.rce_save_picture_at).equals(ShadowToast.getTextOfLatestToast()));
        java.io.File[] saved = new java.io.File(io.rong.imkit.utilities.RongUtils.getImageSavePath(viewer)).listFiles();
        // Exactly one non-empty file must be in the image save folder.
        assertTrue(saved != null && saved.length == 1 && saved[0].length() > 0);

        pictureAction(pager, "转发");
        Activity forward = Screens.followNext("the forward screen", 5000);
        tap(forward, "李娜");
        tap(forward, "发送");
        Map<String, Object> sent = Screens.waitFor("the picture at the friend", 10000, () -> last(inbox(server, "u2"), "RC:ImgMsg"));
        assertEquals("u5", sent.get("targetId"));
        // The content must carry the uploaded file's id: for a URL ending in /im/file/abc/qr.png
        // this is abc, the part after /im/file/ up to the next slash.
        assertTrue(String.valueOf(sent.get("content")).contains(url.split("/im/file/")[1].split("/")[0]));
        // Hands the forward screen's result back to the viewer so it can go on.
        returnResult(viewer, forward);

        pictureAction(pager, "识别图中二维码");
        Activity join = Screens.followNext("the group card", 5000);
        Screens.waitFor("the group's name", 5000, () -> Screens.findText(join, "研发群"));
        join.findViewById(R.id.rce_join_group).performClick();
        ChatActivity group = Screens.followNext("the group chat", 10000);
        // The group chat's URI, decoded, must name g1 and its title.
        assertEquals("rong://cn.calvalix.kxyj/conversation/group?targetId=g1&title=研发群", Uri.decode(group.getIntent().getData().toString()));
        assertTrue(((List<?>) server.store().find("groups", "id", "g1").get("members")).contains("u5"));
        returnResult(viewer, join);
        // After the join result the viewer finishes itself.
        assertTrue(viewer.isFinishing());
    }

    /** Long-presses the shown picture and picks the option. */
    private static void pictureAction(android.support.v4.view.ViewPager pager, String option) {
        // Stays null if no child lines up with the scroll, and firstLongClickable would then fail
        // on it.
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The page on screen is the child whose left edge minus the pager's scroll is 0; with
            // scrollX 1080, a child at left 1080 matches.
            if (child.getLeft() - pager.getScrollX() == 0) {
                page = child;
            }
        }
        // Long-presses the first long-clickable view inside the page, then picks option from the
        // menu that opens.
        longClick(firstLongClickable(page));
        choose(option);
    }

    /**
     * Depth-first search: returns v itself if it is long-clickable, else the first match among its
     * children in index order, or null when there is none.
     */
    static View firstLongClickable(View v) {
        if (v.isLongClickable()) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = firstLongClickable(((android.view.ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
}
