/*
 * Drives the app end to end against a StubServer that is started before each test and stopped
 * after it, covering the update offer and download, the launcher badge, push broadcasts and the
 * location request. Each test first adds data to the server's store or delivers messages through
 * its IM side. It then acts on screens through the shared Screens helpers and checks the started
 * intents, dialogs, preferences and toasts. Push arrival and click are played by sending the
 * broadcasts the app's receivers listen for, restricted to the app's own package. The settled
 * helper polls the badge preferences until they stop changing, because delivery updates them
 * asynchronously.
 */
package cn.rongcloud.rce.kit;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.badge.BadgeHandler;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import cn.rongcloud.rce.kit.update.UpdateService;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push arrival and click (the vendor push service played by the test), the launcher badge, the update check and download, the location. */
@RunWith(RobolectricTestRunner.class)
public class PushBadgeUpdateJobTest {
    /**
     * Assigned in setUp and stopped in tearDown, so each test gets its own server instance.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The launcher badge once it has not changed for two seconds. */
    private static int settled(SharedPreferences badge) {
        // Starting at -1 makes any non-negative first read count as a change and stamp since.
        // Example: reads of 5 at 0 ms and unchanged afterwards return 5 once more than 2000 ms
        // have passed, after about 21 polls of 100 ms.
        int last = -1;
        long since = 0;
        while (true) {
            int now = badge.getInt(BadgeHandler.UNREAD_COUNT, 0);
            if (now != last) {
                last = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > 2000) {
                return now;
            }
            Screens.idle(100);
        }
    }

    @Test
    public void newerVersionIsOfferedAndDownloaded() throws Exception {
        Map<String, Object> v2 = new LinkedHashMap<>();
        v2.put("version_name", "2.0.0");
        v2.put("version_code", 2L);
        v2.put("download_url", "http://{host}/media/app/kxyj-2.0.0.apk");
        v2.put("force_upgrade", 0L);
        v2.put("release_note", "修复若干问题");
        v2.put("create_dt", System.currentTimeMillis());
        // The add holds the store's monitor, so it does not interleave with other code that locks
        // the same store.
        synchronized (server.store()) {
            server.store().list("appVersions").add(v2);
        }
        Activity login = Screens.toLogin();
        Dialog offer = Screens.waitFor("the update offer", 10000, () -> {
            for (Dialog d : Screens.dialogs()) {
                if (d.findViewById(R.id.dialog_update) != null) {
                    return d;
                }
            }
            return null;
        });
        assertTrue(Screens.texts(offer.getWindow().getDecorView()).contains("V2.0.0 版本说明"));
        offer.findViewById(R.id.dialog_update).performClick();
        // Robolectric records a started service's intent instead of running it, so the test reads
        // the intent back and runs UpdateService itself on the next line.
        Intent download = shadowOf(Screens.app()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1; the installer intent waited for next
        // is expected to follow the download.
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        Intent install = Screens.waitFor("the installer", 10000, Screens::nextStarted);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download must land in the external cache directory as update.apk, holding the bytes
        // the server serves for the 2.0.0 entry.
        File apk = new File(Screens.app().getExternalCacheDir(), "update.apk");
        assertEquals("stand-in install package 2.0.0", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));

        // After the login the main screen marks "me", where the new version is.
        Screens.typeLogin(login, "zhangwei", "Passw0rd1");
        MainActivity next = Screens.follow(MainActivity.class);
        View me = next.findViewById(R.id.imgbtn_actionbar_icon_me);
        assertTrue(me.findViewById(R.id.tiiv_remind_dot).isShown());

        // The main screen asks for the location; once allowed it reads the last fix, with neither of its failure notices.
        ShadowActivity.PermissionsRequest asked = shadowOf(next).getLastRequestedPermission();
        // Request code 2 is the one the activity used; the callback below passes the same code so
        // the activity can match it to its location request.
        assertEquals(2, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        LocationManager locations = (LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE);
        // The fix is set before the grant, so a last-known read triggered by the permission result
        // finds a location.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(Screens.app()).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        // The toast count is taken just before the callback; an equal count after it shows that no
        // failure notice was toasted.
        int toasts = ShadowToast.shownToastCount();
        next.onRequestPermissionsResult(2, asked.requestedPermissions, granted);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void pushClickOpensTheConversationListAndBadgeCounts() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        SharedPreferences badge = Screens.app().getSharedPreferences(BadgeHandler.TOTAL_UNREAD_COUNT, Context.MODE_PRIVATE);
        // Lets the badge settle after login, so the two deliveries below are counted from a stable
        // base.
        int before = settled(badge);
        server.im().deliver("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"一\"}");
        server.im().deliver("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"二\"}");
        // Two text messages from u2 must add exactly 2; settled again waits out the asynchronous
        // update.
        assertEquals(before + 2, settled(badge));
        // The in-memory RceApp.badgeCount must agree with the stored count.
        assertEquals(before + 2, RceApp.badgeCount);

        // The push service tells of a pin; its arrival counts on the badge, its click opens the list.
        String pkg = Screens.app().getPackageName();
        Screens.app().sendBroadcast(new Intent("io.rong.push.MESSAGE_ARRIVED").setPackage(pkg).putExtra("objectName", "RCE:Pin"));
        // Idling the main looper delivers the broadcast to its receiver, so the badge can be read
        // directly without settled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 3, badge.getInt(BadgeHandler.UNREAD_COUNT, 0));
        // The main screen was closed meanwhile; the click opens it again, at the pin tab.
        main.finish();
        Screens.app().sendBroadcast(new Intent("io.rong.push.MESSAGE_CLICKED").setPackage(pkg)
                .putExtra("objectName", "RCE:Pin").putExtra("pushFlag", "true"));
        Screens.idle(200);
        // The click must start an intent on its own during the idle period; its data URI is
        // checked before the intent is launched.
        Intent open = Screens.nextStarted();
        assertEquals(Uri.parse("rong://" + pkg + "/conversationlist?isFromPush=true"), open.getData());
        MainActivity list = Screens.launch(open);
        // This must be a new activity instance, because the old one was finished.
        assertNotSame(main, list);
        // The pin indicator's tag is compared with the pager's current page, so that tag must hold
        // the pin page's index.
        assertEquals(ReflectionHelpers.<View>getField(list, "indicatorPin").getTag(), list.getViewPager().getCurrentItem());
    }

    /** A chat message's push, clicked, opens its conversation, titled with the group's name. */
    @Test
    public void chatMessagePushClickOpensItsConversation() {
        Screens.login("lina", "Passw0rd2");
        String pkg = Screens.app().getPackageName();
        // Conversation type 3 with target g1 names a group; pushFlag is false here, yet the opened
        // URI must still carry isFromPush=true.
        Screens.app().sendBroadcast(new Intent("io.rong.push.MESSAGE_CLICKED").setPackage(pkg).putExtra("objectName", "RC:TxtMsg")
                .putExtra("conversationType", 3).putExtra("targetId", "g1").putExtra("senderId", "u3").putExtra("pushFlag", "false"));
        Screens.idle(200);
        Intent open = Screens.nextStarted();
        // Type 3 maps to the /conversation/group path, with the target id as a query parameter.
        assertEquals(Uri.parse("rong://" + pkg + "/conversation/group?targetId=g1&isFromPush=true"), open.getData());
        ChatActivity chat = Screens.launch(open);
        TextView title = chat.findViewById(R.id.tv_chat_title);
        // The title is filled in asynchronously from the group's data, which is why the test waits
        // for it instead of asserting at once.
        Screens.waitFor("the group's name as the title", 10000, () -> "研发群".equals(title.getText().toString()));
    }
}
