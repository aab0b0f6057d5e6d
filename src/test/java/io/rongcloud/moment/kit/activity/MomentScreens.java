/*
 * Shared helpers for the moment tests: a fake device picture store and media scanner, a fake
 * camera that answers capture intents, list finders that scroll a RecyclerView until a row
 * appears, and calls to the stub server as any user. Gallery's static files list is the shared
 * state. Each file's position plus one is its content id; add and insert append to the list,
 * query, takePicture and Scanner read it, and install clears it. That is why install must run
 * before any add in a test. Most lookups poll through Screens.waitFor with a timeout, so a row or
 * dialog that never appears fails the test rather than hanging.
 */
package io.rongcloud.moment.kit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.calvalix.kxyj.Screens;
import stubserver.Json;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The moment tests' share of the host: the device's pictures and camera, the feed lists, the other user. */
final class MomentScreens {
    private MomentScreens() {
    }

    /** The device's picture store (MediaStore): one row for each picture file the test gives. */
    public static class Gallery extends ContentProvider {
        static final List<File> files = new ArrayList<>();

        /** Installs the store with the device's permissions granted; returns it empty. */
        static void install() {
            files.clear();
            // Registered under the authority "media", the one MediaStore content URIs use, so the
            // app's picture queries reach this class.
            Robolectric.setupContentProvider(Gallery.class, "media");
            shadowOf(Screens.app()).grantPermissions("android.permission.CAMERA",
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        }

        /** A picture of one colour, as the camera or a download left it on the device. */
        static File add(int color) throws Exception {
            // Named after the current count so names never clash; the 64-pixel width is what the
            // timeline test later checks.
            File f = new File(Screens.app().getCacheDir(), "pic" + files.size() + ".png");
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            new Canvas(b).drawColor(color);
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            files.add(f);
            // After the add, files.size() is the new file's 1-based position, i.e. its id.
            serve(files.size(), f);
            return f;
        }

        private static void serve(int id, File f) {
            shadowOf(Screens.app().getContentResolver()).registerInputStreamSupplier(
                    Uri.parse("content://media/external/images/media/" + id), () -> {
                        try {
                            return new FileInputStream(f);
                        } catch (FileNotFoundException e) {
                            throw new AssertionError(e);
                        }
                    });
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the requested columns, in the requested order.
            MatrixCursor c = new MatrixCursor(projection);
            String last = uri.getLastPathSegment();
            // Walks from the newest file, so the latest picture is the first row.
            for (int i = files.size() - 1; i >= 0; i--) {
                String path = files.get(i).getAbsolutePath();
                // A uri ending in "media" lists all pictures, one ending in a number keeps only
                // that id, and a first selection argument must equal the file's path; e.g. with
                // three files, .../media/2 yields one row for index 1.
                if ((!"media".equals(last) && !last.equals(String.valueOf(i + 1)))
                        || (args != null && args.length > 0 && !args[0].equals(path))) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int k = 0; k < projection.length; k++) {
                    // _id gets the id as a long, _data the absolute path, and every other column
                    // the text "Camera".
                    row[k] = projection[k].equals("_id") ? (Object) (long) (i + 1)
                            : projection[k].equals("_data") ? path : "Camera";
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only reserves a name for a camera shot; the file is not created until takePicture
            // copies into it. With two files already, this returns <uri>/3 for shot2.jpg.
            File f = new File(Screens.app().getCacheDir(), "shot" + files.size() + ".jpg");
            files.add(f);
            serve(files.size(), f);
            return Uri.withAppendedPath(uri, String.valueOf(files.size()));
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a JPEG.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            // Nothing is ever deleted; zero rows reported.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            // Nothing is ever updated; zero rows reported.
            return 0;
        }
    }

    /** The device's camera app: it answers every capture request with the given picture. */
    static void installCamera() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "com.example.camera.Capture";
        // Only intents with the capture action resolve to this entry.
        shadowOf(Screens.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
    }

    /** Takes the picture: writes the given file where the request asked, and answers OK. */
    static void takePicture(Activity requester, File picture) throws Exception {
        // Waits up to 10 s for the app to start the capture intent, then checks its action.
        Intent capture = Screens.waitFor("the camera", 10000, Screens::nextStarted);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri's last segment is the id that insert returned, so id minus one indexes
        // the reserved file.
        File target = Gallery.files.get(Integer.parseInt(out.getLastPathSegment()) - 1);
        // Files.copy without REPLACE_EXISTING needs the target to be absent, which holds because
        // insert only reserved the name.
        Files.copy(picture.toPath(), target.toPath());
        // The result carries no data intent, so the picture is available only at the output uri.
        shadowOf(requester).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** The device's media scanner: a picture file it knows gets its content address, anything else none. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * The callback runs on a separate thread, so it may not have run when scanFile returns; a
         * path not in Gallery.files gets a null uri.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            new Thread(() -> {
                for (String path : paths) {
                    // File equality compares paths, so the path must match the stored file's path
                    // as given.
                    int i = Gallery.files.indexOf(new File(path));
                    if (callback != null) {
                        callback.onScanCompleted(path, i < 0 ? null
                                : Uri.parse("content://media/external/images/media/" + (i + 1)));
                    }
                }
            }).start();
        }
    }

    /** Presses the positive button of the alert now showing. */
    static void confirm() {
        // Polls up to 5 s for a shown AlertDialog with a positive button; any other dialogs are
        // skipped.
        AlertDialog d = Screens.waitFor("a confirmation", 5000, () -> {
            for (Dialog x : Screens.dialogs()) {
                if (x instanceof AlertDialog && ((AlertDialog) x).getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    return (AlertDialog) x;
                }
            }
            return null;
        });
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the click's effects 100 ms to run before the caller goes on.
        Screens.idle(100);
    }

    /** The view of a list row, scrolled into sight. */
    static View row(RecyclerView rv, int pos) {
        // Scrolls to pos only when its holder is absent and pos is within the item count; a pos
        // beyond the count just waits for items to arrive or times out.
        return Screens.waitFor("row " + pos, 5000, () -> {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
            if (h == null && pos < rv.getAdapter().getItemCount()) {
                rv.scrollToPosition(pos);
            }
            return h == null ? null : h.itemView;
        });
    }

    /** The first row of the list that shows the given text, alone or within a longer one; the list scrolls to find it. */
    static View rowWith(RecyclerView rv, String text) {
        // Held in an array so the polling lambda can advance it between tries.
        int[] next = {0};
        return Screens.waitFor("a row with " + text, 10000, () -> {
            // Rows already attached are checked first, in child order.
            for (int i = 0; i < rv.getChildCount(); i++) {
                if (shows(rv.getChildAt(i), text)) {
                    return rv.getChildAt(i);
                }
            }
            int count = rv.getAdapter().getItemCount();
            if (count > 0) {
                // the next row once the one asked for last is laid out
                if (rv.findViewHolderForAdapterPosition(next[0] % count) != null) {
                    next[0]++;
                }
                rv.scrollToPosition(next[0] % count);
            }
            return null;
        });
    }

    /**
     * True when any text Screens.texts finds in the view contains the given text as a substring.
     */
    static boolean shows(View v, String text) {
        for (String t : Screens.texts(v)) {
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Alternating keys and values go into an insertion-ordered map; keys must be Strings, and an
     * odd number of arguments throws on the last key.
     */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** A call to the moment server as the given user, with that user's own token. */
    @SuppressWarnings("unchecked")
    static Object momentApi(StubServer server, String userId, String method, String path, Map<String, Object> body) {
        // Every call first fetches a token for userId, so each request is made as that user.
        Map<String, Object> token = (Map<String, Object>) Json.parse(
                Screens.http(server, "GET", "/moment/vendor/token?user_id=" + userId, null));
        // A null body sends no body; the token goes in the Vendor-Token header.
        Map<String, Object> r = (Map<String, Object>) Json.parse(Screens.http(server, method, "/moment" + path,
                body == null ? null : Json.write(body), "Vendor-Token: " + token.get("result")));
        // Any code other than StubServer.OK fails the test with the path and the whole answer.
        if (((Number) r.get("code")).intValue() != StubServer.OK) {
            throw new AssertionError(path + " answered " + r);
        }
        return r.get("result");
    }

    /** Puts a picture on the media server, as another user's phone did; returns its address. */
    @SuppressWarnings("unchecked")
    static String upload(StubServer server, File picture) throws Exception {
        // The raw file bytes are sent as image/png, with the file name in the query; the address
        // comes back in result.url.
        Map<String, Object> r = (Map<String, Object>) Json.parse(Screens.http(server, "POST", "/media/upload?name="
                + picture.getName(), Files.readAllBytes(picture.toPath()), "Content-Type: image/png"));
        return (String) ((Map<String, Object>) r.get("result")).get("url");
    }
}
