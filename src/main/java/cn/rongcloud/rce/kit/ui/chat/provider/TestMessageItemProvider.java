/*
 * Shows a TestMessage's text in a bubble that depends on the message direction; its summary is the
 * raw text, or null when there is none.
 */
package cn.rongcloud.rce.kit.ui.chat.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.message.TestMessage;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

/**
 * 测试消息：在气泡里显示消息文字
 */
@ProviderTag(messageContent = TestMessage.class, showReadState = true)
public class TestMessageItemProvider extends IContainerItemProvider.MessageProvider<TestMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        // The layout is inflated without a parent, and its holder is stored in the tag for
        // bindView.
        View view = LayoutInflater.from(context).inflate(R.layout.rce_item_test_message, null);
        ViewHolder holder = new ViewHolder();
        holder.content = (TextView) view.findViewById(R.id.rce_content);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, TestMessage content, UIMessage message) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // The bubble is set directly on the text view, which serves as the whole bubble.
        holder.content.setBackgroundResource(message.getMessageDirection() == Message.MessageDirection.SEND
                ? R.drawable.rc_ic_bubble_no_right : R.drawable.rc_ic_bubble_no_left);
        holder.content.setText(content.getContent());
    }

    @Override
    public Spannable getContentSummary(TestMessage data) {
        // The context-free summary returns null; the overload below builds the text.
        return null;
    }

    @Override
    public Spannable getContentSummary(Context context, TestMessage data) {
        // A null text gives a null summary; otherwise the text is used unchanged.
        return data.getContent() == null ? null : new SpannableString(data.getContent());
    }

    @Override
    public void onItemClick(View view, int position, TestMessage content, UIMessage message) {
    }

    private static class ViewHolder {
        TextView content;
    }
}
