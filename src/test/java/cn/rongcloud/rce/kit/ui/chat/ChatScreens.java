package cn.rongcloud.rce.kit.ui.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.ui.MainActivity;
import io.rong.imkit.model.UIMessage;
import stubserver.Json;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** What the chat tests do on the screens and at the server, as a user and the other accounts would. */
public final class ChatScreens {
    private ChatScreens() {
    }

    /** Clicks the list row that holds the view. */
    public static void clickRow(View inRow) {
        View row = row(inRow);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
    }

    /** Clicks the view, or the nearest parent that takes clicks. */
    public static void tap(View v) {
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (x.hasOnClickListeners()) {
                x.performClick();
                return;
            }
        }
        throw new AssertionError("nothing takes a click on " + v);
    }

    /** Waits for the text on the screen (or its dialogs) and taps it. */
    public static void tap(Activity activity, String text) {
        tap(Screens.waitFor("\"" + text + "\"", 10000, () -> Screens.findText(activity, text)));
    }

    /** Long-presses the message that shows the text, and picks the action from its menu. */
    public static void messageAction(Activity chat, String text, String action) {
        View message = Screens.waitFor("\"" + text + "\"", 10000, () -> Screens.findText(chat, text));
        longClick(message);
        choose(action);
    }

    /**
     * Logs in as the program's start does. Login screens of earlier tests in this process still hear
     * the login event and ask for the data-loading screen once more; those starts are dropped.
     */
    public static MainActivity login(String account, String password) {
        MainActivity main = Screens.login(account, password);
        Screens.idle(300);
        while (Screens.nextStarted() != null) {
            Screens.idle(100);
        }
        return main;
    }

    /** Picks the option of the option list now showing (a list row need not be on screen). */
    public static void choose(String option) {
        Screens.waitFor("the option " + option, 5000, () -> {
            for (Dialog d : Screens.dialogs()) {
                ListView list = findList(d.getWindow().getDecorView());
                for (int i = 0; list != null && i < list.getCount(); i++) {
                    if (option.equals(String.valueOf(list.getItemAtPosition(i)))) {
                        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                        return true;
                    }
                }
            }
            return false;
        });
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView f = findList(((ViewGroup) v).getChildAt(i));
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Presses the positive button of the prompt now showing. */
    public static void confirm() {
        Screens.<View>waitFor("the prompt", 10000, () -> {
            List<Dialog> d = Screens.dialogs();
            return d.get(d.size() - 1).findViewById(cn.rongcloud.rce.kit.R.id.prompt_dialog_positive);
        }).performClick();
    }

    /** Opens the chat's details from its action bar. */
    public static <T extends Activity> T openDetails(ChatActivity chat) {
        chat.findViewById(cn.rongcloud.rce.kit.R.id.imgbtn_chat_option).performClick();
        return Screens.followNext("the chat's details", 5000);
    }

    /** Lets the other account send a text and opens that chat from the conversation list. */
    public static ChatActivity openChat(Activity main, StubServer server, String from, int type, String target, String text) {
        server.im().deliver(from, type, target, "RC:TxtMsg", "{\"content\":\"" + text + "\"}");
        clickRow(Screens.waitFor("the conversation", 15000, () -> findContaining(main.getWindow().getDecorView(), text)));
        return Screens.followNext("the chat", 10000);
    }

    /** Taps the link (a clickable part of a text) that reads the given words. */
    public static void tapLink(Activity activity, String words) {
        TextView view = Screens.waitFor("the link " + words, 10000, () -> findContaining(activity.getWindow().getDecorView(), words));
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(words);
        ClickableSpan[] spans = text.getSpans(at, at + words.length(), ClickableSpan.class);
        if (spans.length == 0) {
            throw new AssertionError("\"" + words + "\" is no link in " + text);
        }
        spans[0].onClick(view);
    }

    /** The first shown view of the class. */
    public static <T extends View> T shown(View v, Class<T> cls) {
        if (v == null || !v.isShown()) {
            return null;
        }
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = shown(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The first shown text view whose text contains the words. */
    public static TextView findContaining(View v, String words) {
        if (v == null || !v.isShown()) {
            return null;
        }
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(words)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = findContaining(((ViewGroup) v).getChildAt(i), words);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    public static void longClick(View v) {
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (x.isLongClickable() && x.performLongClick()) {
                return;
            }
        }
        throw new AssertionError("nothing takes a long click on " + v);
    }

    public static View row(View inRow) {
        View row = inRow;
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    public static String text(View root, int id) {
        View v = root.findViewById(id);
        return v != null && v.isShown() ? String.valueOf(((TextView) v).getText()) : null;
    }

    /** Drags the view by (dx, dy) with the finger and lets go. */
    public static void drag(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + dx / 2, 10 + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
    }

    /** The newest message of the given kind in the list, or null. */
    public static Map<String, Object> last(List<Map<String, Object>> messages, String objectName) {
        Map<String, Object> found = null;
        for (Map<String, Object> m : messages) {
            if (objectName.equals(m.get("objectName"))) {
                found = m;
            }
        }
        return found;
    }

    /** Opens the plug-in board and clicks the plug-in with the given title. */
    public static void plugin(Activity chat, String title) {
        View board = chat.findViewById(io.rong.imkit.R.id.rc_plugin_layout);
        if (!board.isShown()) {
            chat.findViewById(io.rong.imkit.R.id.rc_plugin_toggle).performClick();
            Screens.idle(200);
        }
        clickRow(Screens.findText(chat, title));
    }

    /** Answers the request the activity last started for a result, as the picker or device would. */
    public static void answer(Activity activity, Intent data) {
        ShadowActivity sa = shadowOf(activity);
        ShadowActivity.IntentForResult started =
                Screens.waitFor("a request for a result", 5000, sa::getNextStartedActivityForResult);
        drop(started.intent);
        sa.receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    public static File file(String name, byte[] data) throws Exception {
        File f = new File(Screens.app().getCacheDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    public static byte[] png() {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Takes a request for a result off the host's list of started activities (it is answered here). */
    private static void drop(Intent intent) {
        Intent i = Screens.nextStarted();
        if (i != null && !i.filterEquals(intent)) {
            throw new AssertionError("another activity was started first: " + i);
        }
    }

    /** Hands the result the finished activity set to the activity that started it for a result. */
    public static void returnResult(Activity caller, Activity finished) {
        ShadowActivity done = shadowOf(finished);
        Screens.waitFor("the result of " + finished.getClass().getSimpleName(), 10000, finished::isFinishing);
        ShadowActivity started = shadowOf(caller);
        Intent request = null;
        ShadowActivity.IntentForResult next;
        while ((next = started.getNextStartedActivityForResult()) != null) {
            ComponentName target = next.intent.getComponent();
            if (target != null ? target.getClassName().equals(finished.getClass().getName())
                    : String.valueOf(next.intent.getAction()).equals(finished.getIntent().getAction())) {
                request = next.intent;
            }
        }
        if (request == null) {
            // its request was taken off the host's shared queue while handing on a later result
            request = finished.getIntent();
        }
        try {
            started.receiveResult(request, done.getResultCode(), done.getResultIntent());
        } catch (NullPointerException e) {
            // started by action: building the activity named its class in the very same intent
            request.setComponent(null);
            started.receiveResult(request, done.getResultCode(), done.getResultIntent());
        }
    }

    /** The shown content of the newest message whose content is of the class, in the chat's list. */
    public static View messageView(Activity chat, Class<?> contentClass) {
        return Screens.waitFor("a shown " + contentClass.getSimpleName(), 10000, () -> {
            ListView list = chat.findViewById(io.rong.imkit.R.id.rc_list);
            View found = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                Object item = list.getItemAtPosition(list.getPositionForView(child));
                if (item instanceof UIMessage
                        && contentClass.isInstance(((UIMessage) item).getContent())) {
                    ViewGroup content = child.findViewById(io.rong.imkit.R.id.rc_content);
                    found = content.getChildAt(0);
                }
            }
            return found;
        });
    }

    /** Logs in at the app server as another device of the account would; gives the session cookie. */
    public static String restLogin(StubServer server, String account, String password) throws Exception {
        HttpURLConnection c = Screens.request(server, "POST", "/api/user/login",
                "{\"username\":\"" + account + "\",\"password\":\"" + password + "\"}");
        if (c.getResponseCode() != 200) {
            throw new AssertionError("login of " + account + ": HTTP " + c.getResponseCode());
        }
        return c.getHeaderField("Set-Cookie").split(";")[0];
    }

    /** A call to the app server with that session; it must succeed. */
    public static void rest(StubServer server, String method, String path, String json, String cookie) {
        String body = Screens.http(server, method, path, json, "Cookie: " + cookie);
        if (!body.contains("\"code\":10000")) {
            throw new AssertionError(method + " " + path + ": " + body);
        }
    }

    /** Uploads a file to the IM service as the user's client does before sending it; gives its URL. */
    @SuppressWarnings("unchecked")
    public static String upload(StubServer server, String userId, String name, byte[] data) {
        String body = Screens.http(server, "POST", "/im/upload?name=" + name, data, "X-IM-Token: " + server.im().tokenFor(userId));
        return (String) ((Map<String, Object>) Json.parse(body)).get("url");
    }

    /** The messages the IM service holds for a user, as that user's client would pull them. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> inbox(StubServer server, String userId) {
        String body = Screens.http(server, "GET", "/im/pull?since=0", null, "X-IM-Token: " + server.im().tokenFor(userId));
        return (List<Map<String, Object>>) ((Map<String, Object>) Json.parse(body)).get("messages");
    }
}
