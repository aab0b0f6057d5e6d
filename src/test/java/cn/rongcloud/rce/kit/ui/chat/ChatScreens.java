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
        org.robolectric.Shadows.shadowOf(caller).receiveResult(finished.getIntent(), done.getResultCode(), done.getResultIntent());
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
