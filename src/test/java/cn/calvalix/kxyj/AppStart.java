package cn.calvalix.kxyj;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

import cn.rongcloud.rce.kit.ui.SplashActivity;
import cn.rongcloud.rce.kit.ui.login.LoginActivity;
import stubserver.StubServer;

/**
 * The start: the stand-in server on loopback, then the app from its launcher activity, following
 * the activities the app itself starts. Each screen's name and visible texts are printed and a
 * screenshot is written under target/screens/. The only thing it presses is the privacy-consent
 * agree button, as a user does on a first run, so the run reaches the login screen.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private int shot;
    private Activity shown;

    @Test
    public void start() throws Exception {
        StubServer server = Screens.startServer();
        // The device lets the app draw over other apps, as the overlay prompt asks.
        ShadowSettings.setCanDrawOverlays(true);
        try {
            Activity activity = Screens.launch(new Intent(Screens.app(), SplashActivity.class)
                    .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            show(activity);
            boolean agreed = false;
            for (int step = 0; step < 20 && !(activity instanceof LoginActivity); step++) {
                Screens.idle(500);
                Intent next = Screens.nextStarted();
                if (next != null) {
                    activity = Screens.launch(next);
                    Screens.idle(500);
                    show(activity);
                    continue;
                }
                View agree = agreed ? null : Screens.findText(activity, "同意");
                if (agree != null) {
                    if (!lastHadDialog) {
                        show(activity);
                    }
                    agree.performClick();
                    agreed = true;
                }
            }
        } finally {
            server.stop();
        }
    }

    private boolean lastHadDialog;

    /**
     * Prints the screen and writes its screenshot; a screen first seen with a dialog over it is
     * also written once as its window alone.
     */
    private void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        boolean withDialog = !Screens.dialogs().isEmpty();
        lastHadDialog = withDialog;
        if (withDialog && shown != activity) {
            File plain = new File("target/screens", String.format("%02d-%s.png", ++shot, name));
            Screens.screenshot(activity, plain, false);
            System.out.println("== screen: " + activity.getClass().getName());
            for (String t : Screens.texts(activity.getWindow().getDecorView())) {
                System.out.println("   " + t);
            }
            System.out.println("   screenshot: " + plain);
        }
        shown = activity;
        System.out.println("== screen: " + activity.getClass().getName() + (withDialog ? " (with dialog)" : ""));
        for (String t : Screens.texts(activity.getWindow().getDecorView())) {
            System.out.println("   " + t);
        }
        for (Dialog d : Screens.dialogs()) {
            System.out.println("   -- dialog:");
            for (String t : Screens.texts(d.getWindow().getDecorView())) {
                System.out.println("   " + t);
            }
        }
        File file = new File("target/screens", String.format("%02d-%s%s.png", ++shot, name, withDialog ? "-dialog" : ""));
        Screens.screenshot(activity, file);
        System.out.println("   screenshot: " + file);
    }
}
