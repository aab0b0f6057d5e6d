package cn.rongcloud.rce.kit.ui.chat;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.widget.TabIndicatorItemView;
import stubserver.Json;
import stubserver.StubServer;

import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    @Test
    public void textChatWithUnreadCounts() throws Exception {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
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

    @Test
    public void imageAndFile() throws Exception {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        server.im().deliver("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"发个图\"}");
        clickRow(Screens.waitFor("the new conversation", 15000, () -> Screens.findText(main, "发个图")));
        ChatActivity chat = Screens.followNext("the chat", 10000);
        plugin(chat, "图片");
        answer(chat, new android.content.Intent().setData(android.net.Uri.fromFile(file("pic.png", png()))));
        Screens.idle(3000);
        System.out.println("CHAT IMG " + Screens.texts(chat.getWindow().getDecorView()));
        System.out.println("INBOX u2 " + inbox(server, "u2"));
        plugin(chat, "文件");
        answer(chat, new android.content.Intent().setData(android.net.Uri.fromFile(file("周报.txt", "本周完成".getBytes("UTF-8")))));
        Screens.idle(3000);
        System.out.println("CHAT FILE " + Screens.texts(chat.getWindow().getDecorView()));
        System.out.println("INBOX u2 " + inbox(server, "u2"));
        View fileRow = Screens.findText(chat, "周报.txt");
        while (!fileRow.hasOnClickListeners()) fileRow = (View) fileRow.getParent();
        fileRow.performClick();
        Activity preview = Screens.followNext("the file preview", 5000);
        Screens.idle(1000);
        System.out.println("PREVIEW " + preview.getClass() + Screens.texts(preview.getWindow().getDecorView()));
    }
}
