package cn.rongcloud.rce.kit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.badge.BadgeHandler;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.update.UpdateService;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushBadgeUpdateJobTest {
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
    public void newerVersionIsOfferedAndDownloaded() throws Exception {
        Map<String, Object> v2 = new LinkedHashMap<>();
        v2.put("version_name", "2.0.0");
        v2.put("version_code", 2L);
        v2.put("download_url", "http://{host}/media/app/kxyj-2.0.0.apk");
        v2.put("force_upgrade", 0L);
        v2.put("release_note", "修复若干问题");
        v2.put("create_dt", System.currentTimeMillis());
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
        System.out.println("OFFER " + Screens.texts(offer.getWindow().getDecorView()));
        offer.findViewById(R.id.dialog_update).performClick();
        Intent download = shadowOf(Screens.app()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        Intent install = Screens.waitFor("the installer", 10000, Screens::nextStarted);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        System.out.println("INSTALL " + install);

        Screens.typeLogin(login, "zhangwei", "Passw0rd1");
    }

    @Test
    public void pushClickOpensTheConversationListAndBadgeCounts() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        SharedPreferences badge = Screens.app().getSharedPreferences(BadgeHandler.TOTAL_UNREAD_COUNT, Context.MODE_PRIVATE);
        Screens.idle(2000);
        System.out.println("BADGE0 " + badge.getInt(BadgeHandler.UNREAD_COUNT, -1) + " " + RceApp.badgeCount);
        server.im().deliver("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"一\"}");
        server.im().deliver("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"二\"}");
        Screens.idle(3000);
        System.out.println("BADGE1 " + badge.getInt(BadgeHandler.UNREAD_COUNT, -1) + " " + RceApp.badgeCount);

        Intent clicked = new Intent("io.rong.push.MESSAGE_CLICKED").setPackage(Screens.app().getPackageName())
                .putExtra("objectName", "RCE:Pin").putExtra("pushFlag", "true");
        Screens.app().sendBroadcast(clicked);
        Screens.idle(200);
        Intent open = Screens.nextStarted();
        System.out.println("OPEN " + open + " " + open.getExtras());
        Activity list = Screens.launch(open);
        System.out.println("LIST " + list);
    }
}
