/*
 * Checks that a gesture pattern set through the me, settings and security screens is required at
 * the next launch. The test walks the settings screens with Screens.followNext after each click,
 * confirms the account password and draws the new pattern twice. It then relaunches SplashActivity
 * as the launcher would and expects PasswordVerifyActivity to ask for the pattern. The draw helper
 * turns dot indexes into touch events, so the pattern view receives one continuous gesture.
 */
package cn.rongcloud.rce.kit.lock;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.lock.activity.PasswordVerifyActivity;
import cn.rongcloud.rce.kit.lock.widget.PatternLockView;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.SplashActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The gesture password set in the security settings guards the next start. */
@RunWith(RobolectricTestRunner.class)
public class LockJobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Draws the dots (0..8, row by row) on the pattern view with one touch gesture. */
    private static void draw(PatternLockView view, int... dots) {
        // The view is treated as a 3 by 3 grid of square cells sized by its shorter side. Dot d
        // sits in column d % 3 and row d / 3, at the centre of its cell. Example: in a 300 by 300
        // view the cell is 100, so dot 5 lands at x 250, y 150.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = cell * (dots[i] % 3) + cell / 2;
            float y = cell * (dots[i] / 3) + cell / 2;
            // Only the first dot starts the gesture; the others are moves, each one millisecond
            // later, so they all join the same stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
        }
        // The up event, one millisecond after the last move, ends the stroke.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + dots.length, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String prompt(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_verify_prompt)).getText().toString();
    }

    @Test
    public void patternSetInSecuritySettingsIsAskedOnTheNextStart() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        main.findViewById(R.id.imgbtn_actionbar_icon_me).performClick();
        Activity me = Screens.followNext("the me page", 5000);
        me.findViewById(R.id.liv_me_setting).performClick();
        Activity settings = Screens.followNext("the settings", 5000);
        settings.findViewById(R.id.liv_setting_security).performClick();
        Activity security = Screens.followNext("the security settings", 5000);
        security.findViewById(R.id.liv_pattern_lock).performClick();
        Activity manage = Screens.followNext("the pattern lock screen", 5000);
        manage.findViewById(R.id.lisBtn_patternLock).findViewById(R.id.lisb_switch).performClick();
        Activity verify = Screens.followNext("the password check", 5000);
        ((EditText) verify.findViewById(R.id.et_verify_password)).setText("Passw0rd1");
        verify.findViewById(R.id.btn_verify_confirm).performClick();
        // The pattern step appears only after the password check has answered, so the test waits
        // for its prompt.
        Screens.waitFor("the new pattern step", 10000, () -> prompt(verify).equals("请绘制新的手势密码"));
        PatternLockView pattern = verify.findViewById(R.id.pattern_lock_view);
        // Dots 0, 1, 2, 5, 8 trace the top row and then go down the right column.
        draw(pattern, 0, 1, 2, 5, 8);
        assertEquals("请再次绘制手势密码", prompt(verify));
        draw(pattern, 0, 1, 2, 5, 8);
        // The second, matching draw saves the pattern and closes the screen.
        assertTrue(verify.isFinishing());

        // The next start: the launcher again.
        Screens.launch(new Intent(Screens.app(), SplashActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity lock = Screens.follow(PasswordVerifyActivity.class);
        assertEquals("请绘制手势密码解锁", prompt(lock));
        PatternLockView unlockPattern = lock.findViewById(R.id.pattern_lock_view);
        // This three-dot pattern differs from the saved one; the prompt then reports the attempts
        // left, and the screen stays open.
        draw(unlockPattern, 0, 1, 2);
        assertEquals("手势密码错误，还可以输入4次", prompt(lock));
        assertFalse(lock.isFinishing());
        draw(unlockPattern, 0, 1, 2, 5, 8);
        assertTrue(lock.isFinishing());
    }
}
