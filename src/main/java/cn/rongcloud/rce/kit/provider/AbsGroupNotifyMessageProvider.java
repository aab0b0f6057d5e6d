/*
 * Base class for group notices shown as one centred line of text. newView inflates the
 * notification layout and keeps its TextView in a ViewHolder tag. bindView reads that tag and
 * fills the TextView with the subclass's getContentSummary(Context, T).
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.MessageContent;

/**
 * 群通知类消息的公共展示：居中的一行灰色文字。子类给出文字（getContentSummary），默认即显示这段文字；
 * 需要别的填充方式时再覆盖 bindView。
 */
public abstract class AbsGroupNotifyMessageProvider<T extends MessageContent> extends IContainerItemProvider.MessageProvider<T> {

    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.rc_item_information_notification_message, null);
        ViewHolder holder = new ViewHolder();
        holder.contentTextView = (TextView) view.findViewById(R.id.rc_msg);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, T content, UIMessage message) {
        if (content != null) {
            // Null content leaves the row unbound.
            bindView(v, content);
        }
    }

    public void bindView(View v, T content) {
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.contentTextView.setText(getContentSummary(v.getContext(), content));
    }

    @Override
    public abstract Spannable getContentSummary(Context context, T data);

    @Override
    public Spannable getContentSummary(T data) {
        return null;
    }

    @Override
    public void onItemClick(View view, int position, T content, UIMessage message) {
    }

    /**
     * Protected so that a subclass overriding bindView can reach the TextView through the view's
     * tag.
     */
    protected static class ViewHolder {
        TextView contentTextView;
    }
}
