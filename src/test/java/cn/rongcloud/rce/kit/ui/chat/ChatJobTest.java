package cn.rongcloud.rce.kit.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.preview.ConversationPicturesPagerActivity;
import cn.rongcloud.rce.kit.ui.preview.ConversationPicturesPreviewActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.kit.ui.widget.TabIndicatorItemView;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import stubserver.Json;
import stubserver.StubServer;

import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** On a new device the chat shows, from the server's history, what the user sent before from another. */
    @Test
    public void earlierMessagesFromTheServersHistory() throws Exception {
        server.im().deliver("u1", 1, "u2", "RC:TxtMsg", "{\"content\":\"上周的方案在群文件里\"}");
        MainActivity main = login("zhangwei", "Passw0rd1");
        ChatActivity chat = openChat(main, server, "u2", 1, "u1", "今天再对一下");
        Screens.waitFor("the earlier message", 10000, () -> Screens.findText(chat, "上周的方案在群文件里"));
    }

    @Test
    public void textChatWithUnreadCounts() throws Exception {
        MainActivity main = login("zhangwei", "Passw0rd1");
        server.im().deliver("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"你好，在吗\"}");
        View row = row(Screens.waitFor("the new conversation", 15000, () -> Screens.findText(main, "你好，在吗")));
        assertEquals("1", text(row, io.rong.imkit.R.id.rc_unread_message));
        TabIndicatorItemView tab = main.findViewById(R.id.tiiv_chat);
        assertEquals("1", text(tab, R.id.tiiv_remind_text));

        clickRow(row);
        ChatActivity chat = Screens.followNext("the chat", 10000);
        assertTrue(Screens.texts(chat.getWindow().getDecorView()).contains("李娜"));
        Screens.waitFor("the tab badge cleared", 5000, () -> !tab.findViewById(R.id.tiiv_remind_text).isShown());
        ((EditText) chat.findViewById(io.rong.imkit.R.id.rc_edit_text)).setText("我在，什么事");
        chat.findViewById(io.rong.imkit.R.id.rc_send_toggle).performClick();
        Screens.waitFor("the sent text in the chat", 10000, () -> Screens.findText(chat, "我在，什么事"));
        Map<String, Object> got = Screens.waitFor("the text at the other account", 10000,
                () -> last(inbox(server, "u2"), "RC:TxtMsg"));
        assertEquals("u1", got.get("targetId"));
        assertTrue(String.valueOf(got.get("content")).contains("我在，什么事"));
        // the other account reads it: the read receipt turns "unread" into "read"
        Screens.waitFor("unread", 5000, () -> Screens.findText(chat, chat.getString(R.string.rce_read_receipt_private_unread)));
        server.im().deliver("u2", 1, "u1", "RC:ReadReceipt", "{\"lastMessageSendTime\":" + got.get("sentTime") + "}");
        Screens.waitFor("read", 5000, () -> Screens.findText(chat, chat.getString(R.string.rce_read_receipt_private_read)));
        chat.finish();
        Screens.waitFor("the sent text in the list", 5000, () -> Screens.findText(main, "我在，什么事"));

        // the other account answers, and another writes too: counts per row and on the tab
        server.im().deliver("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"好的，下午开会\"}");
        server.im().deliver("u3", 1, "u1", "RC:TxtMsg", "{\"content\":\"材料发你了\"}");
        server.im().deliver("u3", 1, "u1", "RC:TxtMsg", "{\"content\":\"请查收\"}");
        View reply = row(Screens.waitFor("the reply", 15000, () -> Screens.findText(main, "好的，下午开会")));
        View other = row(Screens.waitFor("the other chat", 15000, () -> Screens.findText(main, "请查收")));
        assertEquals("1", text(reply, io.rong.imkit.R.id.rc_unread_message));
        assertEquals("2", text(other, io.rong.imkit.R.id.rc_unread_message));
        Screens.waitFor("the tab count", 5000, () -> "3".equals(text(tab, R.id.tiiv_remind_text)));

        // reading one chat clears its count
        clickRow(reply);
        Screens.followNext("the chat", 10000).finish();
        Screens.waitFor("the tab count after reading", 5000, () -> "2".equals(text(tab, R.id.tiiv_remind_text)));
        assertFalse(row(Screens.findText(main, "好的，下午开会")).findViewById(io.rong.imkit.R.id.rc_unread_message).isShown());

        // dragging the tab badge away marks everything read
        View badge = tab.findViewById(R.id.tiiv_remind_text);
        drag(badge, 0, badge.getHeight() * 5 + 100);
        Screens.waitFor("all read", 5000, () -> !row(Screens.findText(main, "请查收")).findViewById(io.rong.imkit.R.id.rc_unread_message).isShown());
        assertFalse(badge.isShown());
        Screens.waitFor("the read receipt at the other account", 5000, () -> last(inbox(server, "u3"), "RC:ReadReceipt"));
    }

    /** A picture and a file picked on the device are sent, reach the other account, and open in their viewers. */
    @Test
    public void imageAndFileSentAndPreviewed() throws Exception {
        MainActivity main = login("zhangwei", "Passw0rd1");
        ChatActivity chat = openChat(main, server, "u2", 1, "u1", "发个图");
        plugin(chat, "图片");
        answer(chat, new Intent().setData(Uri.fromFile(file("流程图.png", png()))));
        Map<String, Object> image = Screens.waitFor("the picture at the other account", 10000, () -> last(inbox(server, "u2"), "RC:ImgMsg"));
        String imageUrl = (String) ((Map<?, ?>) Json.parse((String) image.get("content"))).get("imageUri");
        // my own chat draws the picture from its file (40 x 30), not the placeholder
        ImageView mine = messageView(chat, ImageMessage.class).findViewById(io.rong.imkit.R.id.rc_img);
        Screens.waitFor("my picture drawn", 10000, () -> mine.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) mine.getDrawable()).getBitmap().getWidth() == 40);
        tap(messageView(chat, ImageMessage.class));
        ConversationPicturesPagerActivity viewer = Screens.followNext("the picture viewer", 5000);
        assertEquals(image.get("uid"), ((Message) viewer.getIntent().getParcelableExtra(Const.MESSAGE)).getUId());
        assertEquals(imageUrl, ((ImageMessage) ((Message) viewer.getIntent().getParcelableExtra(Const.MESSAGE)).getContent()).getRemoteUri().toString());
        viewer.finish();

        plugin(chat, "文件");
        answer(chat, new Intent().setData(Uri.fromFile(file("周报.txt", "本周完成".getBytes("UTF-8")))));
        Map<String, Object> sent = Screens.waitFor("the file at the other account", 10000, () -> last(inbox(server, "u2"), "RC:FileMsg"));
        Map<?, ?> fileJson = (Map<?, ?>) Json.parse((String) sent.get("content"));
        assertEquals("周报.txt", fileJson.get("name"));
        try (java.io.InputStream in = new java.net.URL((String) fileJson.get("fileUrl")).openStream()) {
            assertEquals("本周完成", new String(in.readAllBytes(), "UTF-8"));
        }
        tap(Screens.waitFor("the file in the chat", 5000, () -> Screens.findText(chat, "周报.txt")));
        Activity preview = Screens.followNext("the file preview", 5000);
        assertTrue(preview instanceof cn.rongcloud.rce.kit.ui.file.RceFilePreviewActivity);
        assertTrue(Screens.texts(preview.getWindow().getDecorView()).contains("周报.txt"));
        preview.finish();

        // a file from the other account is downloaded in the preview, then offered to share
        String url = upload(server, "u2", "contract.pdf", "%PDF 合同".getBytes("UTF-8"));
        server.im().deliver("u2", 1, "u1", "RC:FileMsg", "{\"name\":\"合同.pdf\",\"size\":12,\"type\":\"pdf\",\"fileUrl\":\"" + url + "\"}");
        tap(Screens.waitFor("the received file", 10000, () -> Screens.findText(chat, "合同.pdf")));
        Activity received = Screens.followNext("the file preview", 5000);
        Button download = received.findViewById(io.rong.imkit.R.id.rc_ac_btn_download_button);
        assertEquals(received.getString(io.rong.imkit.R.string.rc_ac_file_preview_begin_download), download.getText().toString());
        download.performClick();
        Screens.waitFor("downloaded", 10000, () -> received.getString(io.rong.imkit.R.string.rc_ac_file_download_open_file_btn).equals(download.getText().toString()));
        java.io.File[] saved = new java.io.File(Screens.app().getFilesDir(), "im_media").listFiles((d, n) -> n.endsWith("合同.pdf"));
        assertEquals("%PDF 合同", new String(java.nio.file.Files.readAllBytes(saved[0].toPath()), "UTF-8"));
        received.findViewById(R.id.rc_share_button).performClick();
        assertEquals(received.getString(R.string.rce_wechat_not_installed), ShadowToast.getTextOfLatestToast());
    }

    /** Voice, short video, voice-to-text and a contact card go out through the devices and the picker; theirs show. */
    @Test
    public void deviceMessagesAndContactCard() throws Exception {
        MainActivity main = login("zhangwei", "Passw0rd1");
        ChatActivity chat = openChat(main, server, "u2", 1, "u1", "语音说吧");

        chat.findViewById(io.rong.imkit.R.id.rc_voice_toggle).performClick();
        chat.findViewById(io.rong.imkit.R.id.rc_audio_input_toggle).performClick();
        answer(chat, new Intent().setData(Uri.fromFile(file("rec.amr", "#!AMR\n0000".getBytes("UTF-8")))));
        Map<String, Object> voice = Screens.waitFor("the voice at the other account", 10000, () -> last(inbox(server, "u2"), "RC:VcMsg"));
        assertTrue(String.valueOf(voice.get("content")).contains(android.util.Base64.encodeToString("#!AMR\n0000".getBytes("UTF-8"), android.util.Base64.NO_WRAP)));
        chat.findViewById(io.rong.imkit.R.id.rc_voice_toggle).performClick();

        plugin(chat, "小视频");
        answer(chat, new Intent().setData(Uri.fromFile(file("clip.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}))));
        Map<String, Object> sight = Screens.waitFor("the video at the other account", 10000, () -> last(inbox(server, "u2"), "RC:SightMsg"));
        assertTrue(String.valueOf(sight.get("content")).contains("clip.mp4"));

        plugin(chat, "语音输入");
        answer(chat, new Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS,
                new java.util.ArrayList<>(java.util.Arrays.asList("明天九点开会"))));
        EditText input = chat.findViewById(io.rong.imkit.R.id.rc_edit_text);
        assertEquals("明天九点开会", input.getText().toString());
        chat.findViewById(io.rong.imkit.R.id.rc_send_toggle).performClick();
        Screens.waitFor("the spoken text at the other account", 10000, () -> String.valueOf(last(inbox(server, "u2"), "RC:TxtMsg")).contains("明天九点开会"));

        plugin(chat, "个人名片");
        cn.rongcloud.rce.kit.ui.picker.portal.ContactCardSinglePickH5Activity picker = Screens.followNext("the card picker", 5000);
        picker.singlePickStaff("u3");
        returnResult(chat, picker);
        Map<String, Object> card = Screens.waitFor("the card at the other account", 10000, () -> last(inbox(server, "u2"), "RC:CardMsg"));
        assertTrue(String.valueOf(card.get("content")).contains("u3"));
        assertTrue(String.valueOf(card.get("content")).contains("王芳"));

        // the other account's location, voice and card show in the chat
        server.im().deliver("u2", 1, "u1", "RC:LocationMsg", "{\"latitude\":39.9,\"longitude\":116.4,\"poi\":\"国贸大厦\"}");
        server.im().deliver("u2", 1, "u1", "RC:CardMsg", "{\"userId\":\"u5\",\"name\":\"陈静\",\"portraitUri\":\"\",\"sendUserId\":\"u2\",\"sendUserName\":\"李娜\"}");
        Screens.waitFor("the location", 10000, () -> Screens.findText(chat, "国贸大厦"));
        tap(Screens.waitFor("the card", 10000, () -> Screens.findText(chat, "陈静")));
        Activity person = Screens.followNext("the card's person", 5000);
        assertEquals("u5", person.getIntent().getStringExtra(Const.USER_ID));
    }

    /** The file-transfer chat offers the location, which is the device's last known place. */
    @Test
    public void locationInFileTransferChat() throws Exception {
        MainActivity main = login("zhangwei", "Passw0rd1");
        ChatActivity chat = openChat(main, server, "file_transfer", 1, "u1", "文件传输助手已开启");
        plugin(chat, "位置");
        assertEquals(chat.getString(io.rong.imkit.R.string.rc_location_unavailable), ShadowToast.getTextOfLatestToast());
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        here.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf((android.location.LocationManager) chat.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(here);
        plugin(chat, "位置");
        Map<String, Object> sent = Screens.waitFor("the location sent", 10000, () -> last(inbox(server, "file_transfer"), "RC:LocationMsg"));
        assertTrue(String.valueOf(sent.get("content")).contains("31.23"));
        Screens.waitFor("the location in the chat", 10000, () -> Screens.findText(chat, "31.23000, 121.47000"));
    }

    /** A quoted reply, the other side typing and coming online, and an @mention in a group. */
    @Test
    public void quoteTypingOnlineAndMention() throws Exception {
        MainActivity main = login("zhangwei", "Passw0rd1");
        ChatActivity chat = openChat(main, server, "u2", 1, "u1", "方案发你邮箱了");
        TextView subtitle = chat.findViewById(R.id.tv_chat_sub_title);
        Screens.waitFor("the offline state", 5000, () -> subtitle.getText().toString().equals(chat.getString(R.string.rce_login_status_offline)));

        messageAction(chat, "方案发你邮箱了", "引用");
        View quoteBar = Screens.waitFor("the quote bar", 2000, () -> shown(chat.getWindow().getDecorView(), cn.rongcloud.rce.kit.reference.ReferenceView.class));
        assertTrue(Screens.texts(quoteBar).toString().contains("方案发你邮箱了"));
        ((EditText) chat.findViewById(io.rong.imkit.R.id.rc_edit_text)).setText("收到，今晚看");
        chat.findViewById(io.rong.imkit.R.id.rc_send_toggle).performClick();
        Map<String, Object> quote = Screens.waitFor("the quoted reply", 10000, () -> last(inbox(server, "u2"), "RCE:ReferenceMsg"));
        assertTrue(String.valueOf(quote.get("content")).contains("收到，今晚看"));
        assertTrue(String.valueOf(quote.get("content")).contains("方案发你邮箱了"));

        server.im().deliver("u2", 1, "u1", "RC:TypingStatus", "{\"typingContentType\":\"RC:TxtMsg\"}");
        TextView title = chat.findViewById(R.id.tv_chat_title);
        Screens.waitFor("typing", 5000, () -> title.getText().toString().equals(chat.getString(R.string.rce_typing)));

        restLogin(server, "lina", "Passw0rd2");
        Screens.waitFor("the other side online", 10000, () -> subtitle.getText().toString().equals(
                chat.getString(R.string.rce_login_platform_mobile) + chat.getString(R.string.rce_login_status_online)));
        chat.finish();

        ChatActivity group = openChat(main, server, "u2", 3, "g1", "大家看下排期");
        EditText input = group.findViewById(io.rong.imkit.R.id.rc_edit_text);
        input.setText("@");
        Activity mention = Screens.followNext("the member list", 5000);
        clickRow(Screens.waitFor("the member", 5000, () -> Screens.findText(mention, "王芳")));
        returnResult(group, mention);
        assertTrue(input.getText().toString().startsWith("@王芳"));
        input.append("请确认");
        group.findViewById(io.rong.imkit.R.id.rc_send_toggle).performClick();
        Map<String, Object> sent = Screens.waitFor("the mention at the member", 10000, () -> last(inbox(server, "u3"), "RC:TxtMsg"));
        Map<?, ?> mentioned = (Map<?, ?>) ((Map<?, ?>) Json.parse((String) sent.get("content"))).get("mentionedInfo");
        assertEquals(java.util.Collections.singletonList("u3"), mentioned.get("userIdList"));
    }

    /** The long-press actions: copy, a quick pin to the other person, and several messages forwarded. */
    @Test
    public void longPressActions() throws Exception {
        MainActivity main = login("zhangwei", "Passw0rd1");
        ChatActivity chat = openChat(main, server, "u2", 1, "u1", "周五前交方案");
        messageAction(chat, "周五前交方案", "复制");
        assertEquals("周五前交方案", ((android.content.ClipboardManager) chat.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString());

        messageAction(chat, "周五前交方案", "一键寻呼");
        tap(chat, "确认");
        Map<String, Object> pinned = Screens.waitFor("the pin at the other account", 10000, () -> last(inbox(server, "u2"), "RCE:Pin"));
        assertEquals("u1", pinned.get("senderUserId"));
        Screens.waitFor("the pin's toast", 5000, () -> ShadowToast.showedToast(chat.getString(R.string.rce_pin_send_transfer_success)));

        server.im().deliver("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"附件在群文件\"}");
        Screens.waitFor("the second text", 10000, () -> Screens.findText(chat, "附件在群文件"));
        messageAction(chat, "周五前交方案", "更多…");
        // the long-pressed message is checked already; the other one is added
        Screens.idle(300);
        row(Screens.findText(chat, "附件在群文件")).performClick();
        View forwardAction = ((android.view.ViewGroup) chat.findViewById(io.rong.imkit.R.id.rc_more_action_layout)).getChildAt(0);
        forwardAction.performClick();
        Intent forward = Screens.nextStarted();
        java.util.List<Message> messages = forward.getParcelableArrayListExtra("message_list");
        assertEquals(2, messages.size());
        assertFalse(forward.getBooleanExtra("single_transmit", true));
    }

    /** Mistakes the chat checks for: an empty text, a paste beyond the length limit, an unsupported forward. */
    @Test
    public void inputMistakes() throws Exception {
        MainActivity main = login("zhangwei", "Passw0rd1");
        ChatActivity chat = openChat(main, server, "u2", 1, "u1", "在吗");
        EditText input = chat.findViewById(io.rong.imkit.R.id.rc_edit_text);
        input.setText("   ");
        chat.findViewById(io.rong.imkit.R.id.rc_send_toggle).performClick();
        Screens.idle(1500);
        assertNull(last(inbox(server, "u2"), "RC:TxtMsg"));

        input.setText("短句");
        StringBuilder tooLong = new StringBuilder();
        for (int i = 0; i < 12500; i++) {
            tooLong.append('长');
        }
        input.append(tooLong);
        assertEquals("短句", input.getText().toString());

        server.im().deliver("u2", 1, "u1", "RC:VcMsg", "{\"content\":\"AAAA\",\"duration\":3}");
        Screens.waitFor("the voice", 10000, () -> Screens.findText(chat, "3\""));
        messageAction(chat, "3\"", "转审批");
        assertEquals("当前消息类型不支持转审批", ShadowToast.getTextOfLatestToast());
        assertNull(Screens.nextStarted());
    }

    /** The 1:1 chat's details: search, pictures, files, pin to top, do not disturb, clear history. */
    @Test
    public void privateChatDetails() throws Exception {
        org.robolectric.Shadows.shadowOf(Screens.app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = login("zhangwei", "Passw0rd1");
        ChatActivity chat = openChat(main, server, "u2", 1, "u1", "预算表在附件");
        server.im().deliver("u2", 1, "u1", "RC:ImgMsg", "{\"imageUri\":\"" + upload(server, "u2", "pic.png", png()) + "\"}");
        server.im().deliver("u2", 1, "u1", "RC:FileMsg", "{\"name\":\"预算表.xlsx\",\"size\":12,\"type\":\"xlsx\",\"fileUrl\":\""
                + upload(server, "u2", "budget.xlsx", "预算".getBytes("UTF-8")) + "\"}");
        Screens.waitFor("the file in the chat", 10000, () -> Screens.findText(chat, "预算表.xlsx"));
        PrivateChatDetailActivity detail = openDetails(chat);

        detail.findViewById(R.id.itv_msg_search).performClick();
        Activity search = Screens.followNext("the message search", 5000);
        ((EditText) search.findViewById(R.id.rce_search_edit)).setText("预算");
        Screens.waitFor("the found message", 5000, () -> findContaining(search.getWindow().getDecorView(), "预算表在附件"));
        search.finish();

        // the chat's one picture and one file
        detail.findViewById(R.id.itv_msg_images).performClick();
        ConversationPicturesPreviewActivity pictures = Screens.followNext("the chat's pictures", 5000);
        android.widget.GridView grid = pictures.findViewById(R.id.rce_pictures_grid);
        Screens.waitFor("the picture", 5000, () -> grid.getCount() == 1);
        pictures.finish();
        detail.findViewById(R.id.liv_chat_files).performClick();
        Activity files = Screens.followNext("the chat's files", 5000);
        Screens.waitFor("the file", 5000, () -> Screens.findText(files, "预算表.xlsx"));
        files.finish();

        detail.findViewById(R.id.lisBtn_conversation_top).findViewById(R.id.lisb_switch).performClick();
        Screens.waitFor("pinned to top", 5000, () -> String.valueOf(server.store().list("conversationSettings")).contains("id=u2, type=1, not_disturb=false, background=, top=true"));
        detail.findViewById(R.id.lisBtn_conversation_notification).findViewById(R.id.lisb_switch).performClick();
        detail.finish();
        Screens.idle(600); // the options button ignores a second tap within half a second
        PrivateChatDetailActivity again = openDetails(chat);
        Screens.waitFor("both kept", 5000, () -> ((ListItemSwitchButton) again.findViewById(R.id.lisBtn_conversation_top)).isChecked()
                && ((ListItemSwitchButton) again.findViewById(R.id.lisBtn_conversation_notification)).isChecked());

        tap(again.findViewById(R.id.clearChatMessage));
        confirm();
        Screens.waitFor("cleared", 5000, () -> ShadowToast.showedToast(again.getString(R.string.rce_clear_chat_message_success)));
        Screens.waitFor("the chat emptied", 5000, () -> Screens.findText(chat, "预算表在附件") == null);
    }
}
