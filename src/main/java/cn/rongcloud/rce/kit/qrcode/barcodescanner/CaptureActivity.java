/*
 * QR scanner screen. There is no camera here: the picture to scan comes from the album (or, in
 * place of a camera frame, from a file path in the EXTRA_IMAGE_PATH extra); the decoding and the
 * handling of the result are real (CaptureManager).
 */
package cn.rongcloud.rce.kit.qrcode.barcodescanner;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;

public class CaptureActivity extends BaseActivity {
    /**
     * Path of a picture to scan at once, standing in for a camera frame.
     */
    public static final String EXTRA_IMAGE_PATH = "capture_image_path";
    private static final int REQUEST_PICK_IMAGE = 1;

    private CaptureManager captureManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_capture);
        captureManager = new CaptureManager(this);
        findViewById(R.id.tv_capture_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
            }
        });
        String path = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        if (!TextUtils.isEmpty(path)) {
            captureManager.decodeImage(path);
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rce_qr_scan);
        actionBar.setOptionVisible(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                captureManager.decodeUri(uri);
            }
        }
    }
}
