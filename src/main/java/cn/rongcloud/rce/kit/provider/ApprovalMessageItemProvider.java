/*
 * Shows an approval message as a card and opens its page when tapped. newView keeps the three text
 * views in a ViewHolder tag that bindView reads back. The summary puts a fixed prefix before the
 * title, and a tap starts RceWebViewActivity with the message URL under Const.URL.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.oa.RceWebViewActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.message.ApprovalMessage;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 审批消息卡片：标题、内容、起止时间和“查看详情”，点击在内置浏览器打开审批页
 */
@ProviderTag(messageContent = ApprovalMessage.class, showReadState = false)
public class ApprovalMessageItemProvider extends IContainerItemProvider.MessageProvider<ApprovalMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.rce_item_approval_message, null);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.rce_approval_title);
        holder.content = (TextView) view.findViewById(R.id.rce_approval_content);
        holder.time = (TextView) view.findViewById(R.id.rce_approval_time);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, ApprovalMessage content, UIMessage message) {
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.title.setText(content.getTitle());
        holder.content.setText(content.getContent());
        // The time range shows only when both times are above zero; otherwise the line is hidden,
        // which also clears it on a reused view. Times are epoch milliseconds passed to Date.
        if (content.getStartTime() > 0 && content.getEndTime() > 0) {
            // Year-month-day hour:minute in the default locale, with a new formatter built on each
            // bind.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(v.getContext().getString(R.string.rce_approval_time_range,
                    format.format(new Date(content.getStartTime())), format.format(new Date(content.getEndTime()))));
        } else {
            holder.time.setVisibility(View.GONE);
        }
    }

    @Override
    public Spannable getContentSummary(ApprovalMessage data) {
        // Returns null; the Context overload below builds the real summary.
        return null;
    }

    @Override
    public Spannable getContentSummary(Context context, ApprovalMessage data) {
        // An empty or null title falls back to the content, and if both are null only the prefix
        // is left.
        String title = TextUtils.isEmpty(data.getTitle()) ? data.getContent() : data.getTitle();
        return new SpannableString(context.getString(R.string.rce_approval_summary) + (title == null ? "" : title));
    }

    @Override
    public void onItemClick(View view, int position, ApprovalMessage content, UIMessage message) {
        // Without a URL the tap does nothing.
        if (TextUtils.isEmpty(content.getUrl())) {
            return;
        }
        Intent intent = new Intent(view.getContext(), RceWebViewActivity.class);
        intent.putExtra(Const.URL, content.getUrl());
        view.getContext().startActivity(intent);
    }

    private static class ViewHolder {
        TextView title;
        TextView content;
        TextView time;
    }
}
