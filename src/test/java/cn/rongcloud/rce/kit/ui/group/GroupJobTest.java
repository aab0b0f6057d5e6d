package cn.rongcloud.rce.kit.ui.group;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import cn.rongcloud.rce.kit.ui.chat.PrivateChatDetailActivity;
import cn.rongcloud.rce.kit.ui.picker.portal.SimpleContactH5MultiPickActivity;
import stubserver.StubServer;

import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.*;

@RunWith(RobolectricTestRunner.class)
public class GroupJobTest {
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
    public void groupFromPrivateChat() throws Exception {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        server.im().deliver("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"拉个群吧\"}");
        clickRow(Screens.waitFor("the conversation", 15000, () -> Screens.findText(main, "拉个群吧")));
        ChatActivity chat = Screens.followNext("the chat", 10000);
        chat.findViewById(R.id.imgbtn_chat_option).performClick();
        PrivateChatDetailActivity detail = Screens.followNext("the chat details", 5000);
        Screens.idle(1000);
        System.out.println("DETAIL " + Screens.texts(detail.getWindow().getDecorView()));
        detail.findViewById(R.id.liv_add_member).performClick();
        SimpleContactH5MultiPickActivity picker = Screens.followNext("the picker", 5000);
        picker.doSelectContactConfirm("{\"staffIds\":[\"u3\"]}");
        returnResult(detail, picker);
        Activity setInfo = Screens.followNext("the group info", 5000);
        Screens.idle(1000);
        System.out.println("SETINFO " + Screens.texts(setInfo.getWindow().getDecorView()));
        ((cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText) setInfo.findViewById(R.id.editGroupName)).setText("项目组");
        setInfo.findViewById(R.id.bt_create_group).performClick();
        returnResult(detail, setInfo);
        Activity group = Screens.followNext("the group chat", 10000);
        Screens.idle(2000);
        System.out.println("GROUPCHAT " + Screens.texts(group.getWindow().getDecorView()));
        group.findViewById(R.id.imgbtn_chat_option).performClick();
        Activity gd = Screens.followNext("the group details", 5000);
        Screens.idle(2000);
        System.out.println("GROUPDETAIL " + Screens.texts(gd.getWindow().getDecorView()));
    }
}
