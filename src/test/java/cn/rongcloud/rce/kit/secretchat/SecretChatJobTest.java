package cn.rongcloud.rce.kit.secretchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.secretchat.activity.SecretChatActivity;
import cn.rongcloud.rce.kit.ui.MainActivity;
import stubserver.StubServer;

import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.clickRow;
import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.inbox;
import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.last;
import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.shown;
import static org.junit.Assert.assertTrue;

/** A secret chat asked for by another user, its list, screen, self-destruct timer and the screen-off guard. */
@RunWith(RobolectricTestRunner.class)
public class SecretChatJobTest {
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
    public void secretChatIsListedOpenedTimedAndClosedWhenTheScreenGoesOff() throws Exception {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        // 李娜's client asks for a secret chat, and confirms once the app has answered.
        server.im().deliver("u2", 11, "u1", "RC:EncRequest", "{\"encId\":\"lina-enc\"}");
        Screens.idle(3000);
        server.im().deliver("u2", 11, "u1", "RC:EncConfirm", "{\"encId\":\"lina-enc\"}");
        main.findViewById(R.id.fl_actionbar_secret).performClick();
        Activity list = Screens.followNext("the secret chat list", 5000);
        clickRow(Screens.waitFor("the secret chat", 10000, () -> Screens.findText(list, "李娜")));
        SecretChatActivity chat = Screens.followNext("the secret chat", 5000);
        TextView timer = chat.findViewById(R.id.tv_timer);
        Screens.waitFor("the default timer", 5000, () -> "30秒".equals(timer.getText().toString()));
        timer.performClick();
        AlertDialog picker = (AlertDialog) Screens.dialogs().get(Screens.dialogs().size() - 1);
        ListView choices = shown(picker.getWindow().getDecorView(), ListView.class);
        choices.performItemClick(null, 1, 1);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor("the new timer", 10000, () -> "10秒".equals(timer.getText().toString()));
        Map<String, Object> told = Screens.waitFor("the timer at 李娜's client", 5000,
                () -> last(inbox(server, "u2"), "RCE:SelfDestructTime"));
        assertTrue(String.valueOf(told.get("content")).contains("\"selfDestructTime\":10"));

        Screens.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Screens.idle(500);
        assertTrue(chat.isFinishing());
        assertTrue(list.isFinishing());
    }
}
