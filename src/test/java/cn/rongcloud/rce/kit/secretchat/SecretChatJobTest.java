/*
 * Plays a secret chat that user u2 starts through the server's IM side, then checks its list
 * entry, self-destruct timer, message burning and screen-off guard. Type 11 deliveries carry the
 * request, the confirmation, the texts and the read receipt. Messages the app sends are read back
 * from u2's inbox on the server. After the timer changes, a received text and a sent text must
 * both count down and disappear, and they must stay gone when the chat is reopened. Finally, a
 * screen-off broadcast must finish both the chat and the list.
 */
package cn.rongcloud.rce.kit.secretchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import static org.junit.Assert.assertNull;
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
        // The idle gives the app time to answer the request before the confirmation arrives.
        Screens.idle(3000);
        server.im().deliver("u2", 11, "u1", "RC:EncConfirm", "{\"encId\":\"lina-enc\"}");
        main.findViewById(R.id.fl_actionbar_secret).performClick();
        Activity list = Screens.followNext("the secret chat list", 5000);
        clickRow(Screens.waitFor("the secret chat", 10000, () -> Screens.findText(list, "李娜")));
        SecretChatActivity chat = Screens.followNext("the secret chat", 5000);
        TextView timer = chat.findViewById(R.id.tv_timer);
        Screens.waitFor("the default timer", 5000, () -> "30秒".equals(timer.getText().toString()));
        timer.performClick();
        // The timer click opens the picker as the newest dialog, so the test takes the last dialog
        // in the list.
        AlertDialog picker = (AlertDialog) Screens.dialogs().get(Screens.dialogs().size() - 1);
        ListView choices = shown(picker.getWindow().getDecorView(), ListView.class);
        // Position 1 is the second choice, which the test expects to set 10 seconds.
        choices.performItemClick(null, 1, 1);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor("the new timer", 10000, () -> "10秒".equals(timer.getText().toString()));
        // The timer change is also sent to u2 as an RCE:SelfDestructTime message, whose content
        // must carry the new value of 10.
        Map<String, Object> told = Screens.waitFor("the timer at 李娜's client", 5000,
                () -> last(inbox(server, "u2"), "RCE:SelfDestructTime"));
        assertTrue(String.valueOf(told.get("content")).contains("\"selfDestructTime\":10"));

        // With the timer on, a text sent and one received are gone ten seconds after being read:
        // the received one from now, the sent one from 李娜's read receipt; reopened, the chat stays empty.
        ((EditText) chat.findViewById(io.rong.imkit.R.id.rc_edit_text)).setText("密码是 1234");
        chat.findViewById(io.rong.imkit.R.id.rc_send_toggle).performClick();
        Map<String, Object> sent = Screens.waitFor("the text at 李娜's client", 10000, () -> last(inbox(server, "u2"), "RC:TxtMsg"));
        // The sent text must carry burnDuration 10, taken from the timer just set.
        assertTrue(String.valueOf(sent.get("content")).contains("\"burnDuration\":10"));
        server.im().deliver("u2", 11, "u1", "RC:TxtMsg", "{\"content\":\"收到，已记下\",\"burnDuration\":10}");
        Screens.waitFor("the received text", 10000, () -> Screens.findText(chat, "收到，已记下"));
        // The receipt's lastMessageSendTime is the sent text's own sentTime, which marks that text
        // as read by u2.
        server.im().deliver("u2", 11, "u1", "RC:ReadReceipt", "{\"lastMessageSendTime\":" + sent.get("sentTime") + "}");
        // counting looks for a row showing 1 to 10 seconds left: one on the received side and one
        // on the sent side.
        Screens.waitFor("the countdown of both", 5000, () -> counting(chat.getWindow().getDecorView(), io.rong.imkit.R.id.rc_destruct_receive_time)
                && counting(chat.getWindow().getDecorView(), io.rong.imkit.R.id.rc_destruct_send_time));
        // Eleven seconds is longer than the ten-second burn, so both texts should be gone
        // afterwards.
        Screens.idle(11000);
        Screens.waitFor("both gone", 3000, () -> Screens.findText(chat, "收到，已记下") == null && Screens.findText(chat, "密码是 1234") == null);
        // Relaunching with the same intent checks that the texts stay gone in a fresh chat
        // instance.
        SecretChatActivity again = Screens.launch(chat.getIntent());
        Screens.idle(1000);
        assertNull(Screens.findText(again, "收到，已记下"));
        assertNull(Screens.findText(again, "密码是 1234"));

        // The screen-off broadcast must finish both the chat and the list behind it.
        Screens.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Screens.idle(500);
        assertTrue(chat.isFinishing());
        assertTrue(list.isFinishing());
    }

    /** Whether a row of the chat shows, in the view of that id, the seconds left (ten or fewer). */
    private static boolean counting(View v, int id) {
        // String.matches needs the whole text to match, so only 1 through 10 pass, while 0 or 11
        // fail.
        if (v.getId() == id && v.isShown() && ((TextView) v).getText().toString().matches("[1-9]|10")) {
            return true;
        }
        // Searches the children depth-first; for a view that is not a ViewGroup, the loop
        // condition stops at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (counting(((ViewGroup) v).getChildAt(i), id)) {
                return true;
            }
        }
        return false;
    }
}
