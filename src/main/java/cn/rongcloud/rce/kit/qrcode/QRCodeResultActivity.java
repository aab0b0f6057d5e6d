/*
 * Displays the decoded text that CaptureManager passes in the "qr_result" extra. A long press on
 * the text copies it to the clipboard as plain text and confirms with a toast. The action bar
 * shows the result title and hides its option button.
 */
package cn.rongcloud.rce.kit.qrcode;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;

/**
 * Shows the text of a scanned QR code that is neither a group card nor a web address; a long
 * press copies it.
 */
public class QRCodeResultActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_qrcode_result);
        final TextView resultView = (TextView) findViewById(R.id.tv_qr_result);
        // The extra key must match the one CaptureManager.showText writes, or the view stays
        // empty.
        resultView.setText(getIntent().getStringExtra("qr_result"));
        resultView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the text currently shown, with no clip label.
                clipboard.setPrimaryClip(ClipData.newPlainText(null, resultView.getText()));
                Toast.makeText(QRCodeResultActivity.this, R.string.rce_copy_success, Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rce_qr_result);
        // Hides the action bar's option button, since this screen offers no extra action.
        actionBar.setOptionVisible(View.GONE);
    }
}
