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
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void groupFromPrivateChat() throws Exception {
        MainActivity main = login("zhangwei", "Passw0rd1");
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
        // both have asked to confirm invitations: the app offers to invite them
        Screens.waitFor("the invitation prompt", 10000, () -> Screens.findText(setInfo, "邀请")).performClick();
        returnResult(detail, setInfo);
        Activity group = Screens.followNext("the group chat", 10000);
        Screens.idle(2000);
        System.out.println("GROUPCHAT " + Screens.texts(group.getWindow().getDecorView()));
        group.findViewById(R.id.imgbtn_chat_option).performClick();
        Activity gd = Screens.followNext("the group details", 5000);
        Screens.idle(2000);
        System.out.println("GROUPDETAIL " + Screens.texts(gd.getWindow().getDecorView()));
        gd.findViewById(R.id.groupName).performClick();
        Activity rename = Screens.followNext("the rename screen", 5000);
        ((cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText) rename.findViewById(R.id.changeGroupName)).setText("项目攻坚组");
        rename.findViewById(R.id.tv_custom_nav_option).performClick();
        returnResult(gd, rename);
        Screens.idle(1000);
        System.out.println("GROUPDETAIL2 " + Screens.texts(gd.getWindow().getDecorView()));
        android.view.ViewGroup members = gd.findViewById(R.id.groupMemberContainer);
        View invite = null;
        for (int i = 0; i < members.getChildCount(); i++) {
            if (members.getChildAt(i).getTag() == null) { invite = members.getChildAt(i); break; }
        }
        invite.performClick();
        SimpleContactH5MultiPickActivity picker2 = Screens.followNext("the picker", 5000);
        picker2.doSelectContactConfirm("{\"staffIds\":[\"u5\"]}");
        returnResult(gd, picker2);
        Screens.idle(2000);
        for (android.app.Dialog d : Screens.dialogs()) System.out.println("DIALOG " + Screens.texts(d.getWindow().getDecorView()));
        View yes = Screens.findText(gd, "邀请");
        if (yes != null) yes.performClick();
        Screens.idle(3000);
        System.out.println("GROUPDETAIL3 " + Screens.texts(gd.getWindow().getDecorView()));
        System.out.println("GROUPS " + server.store().list("groups"));
    }
}
