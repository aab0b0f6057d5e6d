/*
 * Saves a group's QR card to external storage, forwards it, then scans the saved file to check
 * that it opens the same group. The test reaches the card from a group conversation created by a
 * server delivery. It feeds the saved PNG to CaptureActivity through that activity's image-path
 * extra. Native graphics mode draws the card into real pixels, which both the save and the scan
 * rely on.
 */
package cn.rongcloud.rce.kit.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.qrcode.barcodescanner.CaptureActivity;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardConst;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import stubserver.StubServer;

import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.clickRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group QR card (save, forward) and the scanner, the camera's picture standing in for its frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeJobTest {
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
    public void savedGroupCardScannedOpensTheGroup() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        // Type 3 with target g1 makes this a group message, so the list shows the sender's name
        // before the text.
        server.im().deliver("u2", 3, "g1", "RC:TxtMsg", "{\"content\":\"群里说句话\"}");
        clickRow(Screens.waitFor("the group conversation", 15000, () -> Screens.findText(main, "李娜: 群里说句话")));
        Activity chat = Screens.followNext("the group chat", 10000);
        chat.findViewById(R.id.imgbtn_chat_option).performClick();
        Activity detail = Screens.followNext("the group details", 5000);
        // The QR row may exist but be hidden at first; returning null keeps the wait going.
        View qrRow = Screens.waitFor("the QR row", 10000, () -> {
            View v = detail.findViewById(R.id.groupQrcode);
            return v.isShown() ? v : null;
        });
        qrRow.performClick();
        Activity card = Screens.followNext("the group QR card", 5000);
        // Storage permissions and a mounted state are set before the save, which writes into the
        // external storage directory.
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = Environment.getExternalStorageDirectory();
        card.findViewById(R.id.rce_qr_save_phone).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Takes the newest PNG by modification time, in case the directory already holds other PNG
        // files.
        File saved = null;
        for (File f : dir.listFiles()) {
            if (f.getName().endsWith(".png") && (saved == null || f.lastModified() > saved.lastModified())) {
                saved = f;
            }
        }
        assertNotNull(saved);
        card.findViewById(R.id.rce_qr_transfer).performClick();
        Intent forward = Screens.nextStarted();
        assertEquals(ForwardActivity.class.getName(), forward.getComponent().getClassName());
        Message message = forward.getParcelableExtra(ForwardConst.FORWARD_MESSAGE);
        // The forwarded image message's local file must be non-empty, so the card image itself
        // travels with the forward.
        assertTrue(new File(((ImageMessage) message.getContent()).getLocalUri().getPath()).length() > 0);

        // The camera sees the saved card.
        main.findViewById(R.id.imgBtn_actionbar_option_add).performClick();
        // The options popup is read from MainActivity's private optionMenu field, because it
        // cannot be reached through the activity's view tree.
        PopupWindow menu = org.robolectric.util.ReflectionHelpers.getField(main, "optionMenu");
        menu.getContentView().findViewById(R.id.menuItemStartScanning).performClick();
        Intent scan = Screens.nextStarted();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The image-path extra hands the saved card to the scanner in place of camera frames.
        Screens.launch(scan.putExtra(CaptureActivity.EXTRA_IMAGE_PATH, saved.getPath()));
        Intent opened = Screens.waitFor("what the code opens", 10000, Screens::nextStarted);
        // Uri.decode turns the percent-escaped title back into text before the comparison.
        assertEquals("rong://cn.calvalix.kxyj/conversation/group?targetId=g1&title=研发群",
                Uri.decode(opened.getData().toString()));
    }
}
