package io.rong.activity;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.ui.MainActivity;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlJobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** From the main screen into the 1:1 chat with 李娜, through the conversation list after she writes. */
    private Activity openChat() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        server.im().deliver("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"在吗\"}");
        View name = Screens.waitFor("李娜 in the chat list", 20000, () -> Screens.findText(main, "李娜"));
        View item = name;
        while (!(item.getParent() instanceof ListView)) {
            item = (View) item.getParent();
        }
        ListView list = (ListView) item.getParent();
        int pos = list.getPositionForView(item);
        list.performItemClick(item, pos, list.getItemIdAtPosition(pos));
        return Screens.followNext("the chat", 10000);
    }

    @Test
    public void outgoing() {
        Activity chat = openChat();
        System.out.println("CHAT " + chat + " " + Screens.texts(chat.getWindow().getDecorView()));
    }
}
