package cn.rongcloud.rce.kit.ui.forward;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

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
import org.robolectric.shadows.ShadowToast;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import stubserver.StubServer;

import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForwardJobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void forwardToGroupAndRecall() throws Exception {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        ChatActivity chat = openChat(main, server, "u2", 1, "u1", "周五前交方案");
        messageAction(chat, "周五前交方案", "转发");
        Activity forward = Screens.followNext("the forward screen", 5000);
        Screens.idle(1000);
        System.out.println("FORWARD " + Screens.texts(forward.getWindow().getDecorView()));
        tap(forward, "选择一个群");
        Activity groups = Screens.followNext("the group list", 5000);
        Screens.idle(1000);
        System.out.println("GROUPS " + Screens.texts(groups.getWindow().getDecorView()));
        tap(groups, "研发群");
        Screens.idle(500);
        for (android.app.Dialog d : Screens.dialogs()) System.out.println("DIALOG " + Screens.texts(d.getWindow().getDecorView()));
        Screens.dialogs().get(Screens.dialogs().size() - 1).findViewById(cn.rongcloud.rce.kit.R.id.rce_dialog_ok).performClick();
        Screens.idle(2000);
        System.out.println("INBOX u3 " + inbox(server, "u3"));
        chat.finish();
        clickRow(Screens.waitFor("the group chat in the list", 5000, () -> Screens.findText(main, "研发群")));
        ChatActivity group = Screens.followNext("the group chat", 10000);
        messageAction(group, "周五前交方案", "撤回");
        Screens.idle(2000);
        System.out.println("GROUPCHAT " + Screens.texts(group.getWindow().getDecorView()));
        System.out.println("INBOX u3 " + inbox(server, "u3"));
        tapLink(group, "重新编辑");
        Screens.idle(500);
        System.out.println("INPUT " + ((android.widget.EditText) group.findViewById(io.rong.imkit.R.id.rc_edit_text)).getText());
    }

    /** A friend's picture of a group's QR card: viewed, saved, forwarded, and the code in it read to join. */
    @Test
    public void pictureViewer() throws Exception {
        org.robolectric.Shadows.shadowOf(Screens.app()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Screens.login("chenjing", "Passw0rd5");
        ChatActivity chat = openChat(main, server, "u2", 1, "u5", "扫码进群");
        android.graphics.Bitmap qr = QRCodeManager.generateImage(QRCodeManager.generateEncodeGroupQR("g1", "u2"), 400, 400, null);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        qr.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        String url = upload(server, "u2", "qr.png", png.toByteArray());
        server.im().deliver("u2", 1, "u5", "RC:ImgMsg", "{\"imageUri\":\"" + url + "\"}");
        tap(messageView(chat, io.rong.message.ImageMessage.class));
        ConversationPicturesPagerActivity viewer = Screens.followNext("the picture viewer", 5000);
        android.support.v4.view.ViewPager pager = viewer.findViewById(R.id.viewpager);

        pictureAction(pager, "保存图片");
        Screens.waitFor("saved", 10000, () -> viewer.getString(R.string.rce_save_picture_at).equals(ShadowToast.getTextOfLatestToast()));
        java.io.File[] saved = new java.io.File(io.rong.imkit.utilities.RongUtils.getImageSavePath(viewer)).listFiles();
        System.out.println("SAVED " + io.rong.imkit.utilities.RongUtils.getImageSavePath(viewer) + " " + java.util.Arrays.toString(saved));
        java.io.File dc = io.rong.imageloader.core.ImageLoader.getInstance().getDiskCache().get(url); System.out.println("CACHEDIR " + java.util.Arrays.toString(dc.getParentFile().list()) + " TOAST " + ShadowToast.shownToastCount());System.out.println("DISK " + dc + " " + (dc == null ? "" : dc.exists()) + " MEM " + com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache().keys());
        assertTrue(saved != null && saved.length == 1 && saved[0].length() > 0);

        pictureAction(pager, "转发");
        Activity forward = Screens.followNext("the forward screen", 5000);
        tap(forward, "李娜");
        tap(forward, "发送");
        Map<String, Object> sent = Screens.waitFor("the picture at the friend", 10000, () -> last(inbox(server, "u2"), "RC:ImgMsg"));
        assertEquals("u5", sent.get("targetId"));
        assertTrue(String.valueOf(sent.get("content")).contains(url.substring(url.lastIndexOf("/im/file/"))));
        returnResult(viewer, forward);

        pictureAction(pager, "识别图中二维码");
        Activity join = Screens.followNext("the group card", 5000);
        Screens.waitFor("the group's name", 5000, () -> Screens.findText(join, "研发群"));
        join.findViewById(R.id.rce_join_group).performClick();
        ChatActivity group = Screens.followNext("the group chat", 10000);
        assertEquals("rong://cn.calvalix.kxyj/conversation/group?targetId=g1&title=研发群", Uri.decode(group.getIntent().getData().toString()));
        assertTrue(((List<?>) server.store().find("groups", "id", "g1").get("members")).contains("u5"));
        returnResult(viewer, join);
        assertTrue(viewer.isFinishing());
    }

    /** Long-presses the shown picture and picks the option. */
    private static void pictureAction(android.support.v4.view.ViewPager pager, String option) {
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() - pager.getScrollX() == 0) {
                page = child;
            }
        }
        longClick(firstLongClickable(page));
        clickRow(Screens.waitFor("the option " + option, 10000, () -> Screens.findText((Activity) pager.getContext(), option)));
    }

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
