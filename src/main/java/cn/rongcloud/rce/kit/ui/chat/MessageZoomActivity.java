/*
 * Shows the text of a text message, or of a group notice prefixed with a fixed label, in full
 * screen, closes on a tap on either the text or its surrounding layout, and fades out when
 * closing.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseNoActionbarActivity;
import cn.rongcloud.rce.lib.message.GroupNoticeMessage;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

/**
 * 双击文字消息后的全屏大字显示，点击任意处关闭
 */
public class MessageZoomActivity extends BaseNoActionbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_message_zoom);
        TextView textView = (TextView) findViewById(R.id.rce_zoom_text);
        // The message arrives under the "MessageAmplification" extra. If it is missing or holds
        // some other content type, the text view is left as it was.
        Message message = getIntent().getParcelableExtra("MessageAmplification");
        MessageContent content = message == null ? null : message.getContent();
        if (content instanceof TextMessage) {
            textView.setText(((TextMessage) content).getContent());
        } else if (content instanceof GroupNoticeMessage) {
            textView.setText(getString(R.string.rce_group_notice_all) + ((GroupNoticeMessage) content).getContent());
        }
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        // The same listener is set on the text and on the layout around it, so a tap anywhere
        // closes the screen.
        textView.setOnClickListener(closeListener);
        findViewById(R.id.rce_zoom_layout).setOnClickListener(closeListener);
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is overridden right after super.finish so the fade animations apply to
        // this close.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
