/*
 * A single Robolectric test covers a pin attachment from upload to opened file. Another user, u5,
 * uploads a text file and posts a pin carrying it to u1 through PinPage REST calls on the stub
 * server. The logged-in user opens that pin's detail from the pin tab and hands the attachment
 * record, as the server lists it for the app's cookie, to the preview screen. The test downloads
 * the file there and opens it. It checks that the viewer intent targets `RongWebviewActivity` with
 * the file name as title, and that the saved file holds the uploaded UTF-8 text.
 */
package cn.rongcloud.rce.kit.ui.pin;

import android.Manifest;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.utils.FileUtils;
import io.rong.imkit.tools.RongWebviewActivity;
import stubserver.Json;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A pin's attachment is downloaded and opened from the pin's detail page. */
@RunWith(RobolectricTestRunner.class)
public class PinAttachJobTest {
    /**
     * A new server for each test, assigned in `setUp` and stopped in `tearDown`.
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

    @Test
    public void anAttachmentOfAPinOpens() throws IOException {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        // Grants `WRITE_EXTERNAL_STORAGE` to the app before the download is started.
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String chen = PinPage.session(server, "u5");
        // The upload result's `size` and `url` are copied verbatim into the pin's attachment JSON
        // below.
        Map<String, Object> file = PinPage.ok(PinPage.api(server, chen, "POST", "/misc/upload?name=agenda.txt", "第一项：安全培训"));
        Map<String, Object> pin = PinPage.ok(PinPage.api(server, chen, "POST", "/pins",
                "{\"content\":\"会议议程见附件\",\"delayed\":false,\"receiver_ids\":[\"u1\"],\"attachments\":[{\"name\":\"agenda.txt\",\"size\":"
                        + file.get("size") + ",\"mime_type\":\"text/plain\",\"url\":\"" + file.get("url") + "\"}]}"));
        String uid = (String) pin.get("uid");

        main.findViewById(R.id.tiiv_pin).performClick();
        // Acts as the pin tab's page asking to open the pin's detail; the followed activity is
        // that detail.
        main.getPinH5Fragment().skipPinDetailPage(uid, 1);
        PinCommonActionbarActivity detail = Screens.followNext("the pin detail", 5000);
        // Lists the attachments with the app's page cookie, that is as u1. The first record,
        // written back as JSON, is what the detail page would pass to the preview.
        List<Map<String, Object>> attachments = PinPage.ok(PinPage.api(server, PinPage.pageCookie(), "GET", "/pins/" + uid + "/attachments", null));
        detail.getPinH5Fragment().skipPinAttachPreview(Json.write(attachments.get(0)));

        PinAttachPreviewActivity preview = Screens.followNext("the attachment", 5000);
        Screens.waitFor("the attachment's name", 5000, () -> "agenda.txt".equals(
                ((TextView) preview.findViewById(R.id.rce_ac_tv_file_name)).getText().toString()));
        Button button = preview.findViewById(R.id.rce_ac_btn_download_button);
        // The first click starts the download. The button's text switches to the open-file string
        // once it is done, and the second click opens the file.
        button.performClick();
        String open = preview.getString(io.rong.imkit.R.string.rc_ac_file_download_open_file_btn);
        Screens.waitFor("the download", 10000, () -> open.equals(button.getText().toString()));
        button.performClick();

        Intent viewer = Screens.waitFor("the file viewer", 5000, Screens::nextStarted);
        assertEquals(RongWebviewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("agenda.txt", viewer.getStringExtra("title"));
        // `listFiles` order is not defined, so reading `saved[0]` relies on the download directory
        // holding just this one file.
        File[] saved = new File(FileUtils.getAttachDownloadDir(preview)).listFiles();
        assertEquals("第一项：安全培训", new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
    }
}
