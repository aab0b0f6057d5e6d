package cn.rongcloud.rce.kit.ui.chat;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import cn.calvalix.kxyj.Screens;
import stubserver.Json;
import stubserver.StubServer;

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
    public static cn.rongcloud.rce.kit.ui.MainActivity login(String account, String password) {
        cn.rongcloud.rce.kit.ui.MainActivity main = Screens.login(account, password);
        Screens.idle(300);
        while (Screens.nextStarted() != null) {
            Screens.idle(100);
        }
        return main;
    }

    /** Picks the option of the option list now showing (a list row need not be on screen). */
    public static void choose(String option) {
        Screens.waitFor("the option " + option, 5000, () -> {
            for (android.app.Dialog d : Screens.dialogs()) {
                android.widget.ListView list = findList(d.getWindow().getDecorView());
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

    private static android.widget.ListView findList(View v) {
        if (v instanceof android.widget.ListView) {
            return (android.widget.ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.ListView f = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Lets the other account send a text and opens that chat from the conversation list. */
    public static ChatActivity openChat(Activity main, StubServer server, String from, int type, String target, String text) {
        server.im().deliver(from, type, target, "RC:TxtMsg", "{\"content\":\"" + text + "\"}");
        clickRow(Screens.waitFor("the conversation", 15000, () -> findContaining(main.getWindow().getDecorView(), text)));
        return Screens.followNext("the chat", 10000);
    }

    /** Taps the link (a clickable part of a text) that reads the given words. */
    public static void tapLink(Activity activity, String words) {
        android.widget.TextView view = Screens.waitFor("the link " + words, 10000, () -> findContaining(activity.getWindow().getDecorView(), words));
        android.text.Spanned text = (android.text.Spanned) view.getText();
        int at = text.toString().indexOf(words);
        android.text.style.ClickableSpan[] spans = text.getSpans(at, at + words.length(), android.text.style.ClickableSpan.class);
        if (spans.length == 0) {
            throw new AssertionError("\"" + words + "\" is no link in " + text);
        }
        spans[0].onClick(view);
    }

    /** The first shown view of the class. */
    public static View shown(View v, Class<? extends View> cls) {
        if (v == null || !v.isShown()) {
            return null;
        }
        if (cls.isInstance(v)) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = shown(((android.view.ViewGroup) v).getChildAt(i), cls);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The first shown text view whose text contains the words. */
    public static android.widget.TextView findContaining(View v, String words) {
        if (v == null || !v.isShown()) {
            return null;
        }
        if (v instanceof android.widget.TextView && String.valueOf(((android.widget.TextView) v).getText()).contains(words)) {
            return (android.widget.TextView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.TextView f = findContaining(((android.view.ViewGroup) v).getChildAt(i), words);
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
        return v != null && v.isShown() ? String.valueOf(((android.widget.TextView) v).getText()) : null;
    }

    /** Drags the view by (dx, dy) with the finger and lets go. */
    public static void drag(View v, float dx, float dy) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 10 + dx / 2, 10 + dy / 2, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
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
    public static void answer(Activity activity, android.content.Intent data) {
        org.robolectric.shadows.ShadowActivity sa = org.robolectric.Shadows.shadowOf(activity);
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                Screens.waitFor("a request for a result", 5000, sa::getNextStartedActivityForResult);
        drop(started.intent);
        sa.receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    public static java.io.File file(String name, byte[] data) throws Exception {
        java.io.File f = new java.io.File(Screens.app().getCacheDir(), name);
        java.nio.file.Files.write(f.toPath(), data);
        return f;
    }

    public static byte[] png() {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }


    /** Takes a request for a result off the host's list of started activities (it is answered here). */
    private static void drop(android.content.Intent intent) {
        android.content.Intent i = Screens.nextStarted();
        if (i != null && !i.filterEquals(intent)) {
            throw new AssertionError("another activity was started first: " + i);
        }
    }

    /** Hands the result the finished activity set to the activity that started it for a result. */
    public static void returnResult(Activity caller, Activity finished) {
        org.robolectric.shadows.ShadowActivity done = org.robolectric.Shadows.shadowOf(finished);
        Screens.waitFor("the result of " + finished.getClass().getSimpleName(), 10000, finished::isFinishing);
        org.robolectric.shadows.ShadowActivity started = org.robolectric.Shadows.shadowOf(caller);
        android.content.Intent request = null;
        org.robolectric.shadows.ShadowActivity.IntentForResult next;
        while ((next = started.getNextStartedActivityForResult()) != null) {
            android.content.ComponentName target = next.intent.getComponent();
            if (target != null ? target.getClassName().equals(finished.getClass().getName())
                    : String.valueOf(next.intent.getAction()).equals(finished.getIntent().getAction())) {
                request = next.intent;
            }
        }
        if (request == null) {
            throw new AssertionError(caller.getClass().getSimpleName() + " did not start " + finished.getClass().getSimpleName() + " for a result");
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
            android.widget.ListView list = chat.findViewById(io.rong.imkit.R.id.rc_list);
            View found = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                Object item = list.getItemAtPosition(list.getPositionForView(child));
                if (item instanceof io.rong.imkit.model.UIMessage
                        && contentClass.isInstance(((io.rong.imkit.model.UIMessage) item).getContent())) {
                    android.view.ViewGroup content = child.findViewById(io.rong.imkit.R.id.rc_content);
                    found = content.getChildAt(0);
                }
            }
            return found;
        });
    }

    /** Uploads a file to the IM service as the user's client does before sending it; gives its URL. */
    @SuppressWarnings("unchecked")
    public static String upload(StubServer server, String userId, String name, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/im/upload?name=" + name).openConnection();
        c.setRequestProperty("X-IM-Token", server.im().tokenFor(userId));
        c.setDoOutput(true);
        c.getOutputStream().write(data);
        try (InputStream in = c.getInputStream()) {
            return (String) ((Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8))).get("url");
        }
    }

    /** The messages the IM service holds for a user, as that user's client would pull them. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> inbox(StubServer server, String userId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/im/pull?since=0").openConnection();
        c.setRequestProperty("X-IM-Token", server.im().tokenFor(userId));
        try (InputStream in = c.getInputStream()) {
            Map<String, Object> m = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return (List<Map<String, Object>>) m.get("messages");
        }
    }

}
