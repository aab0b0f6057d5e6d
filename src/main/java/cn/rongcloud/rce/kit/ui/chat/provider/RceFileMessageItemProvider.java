/*
 * Draws a file message in a bubble with a file-type icon, the file name, a formatted size and an
 * upload progress bar. It also supplies the summary text used for the message. newView builds a
 * holder and stores it in the view's tag, and bindView fills that holder every time the view is
 * reused. onItemClick has an empty body.
 */
package cn.rongcloud.rce.kit.ui.chat.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utils.FileTypeUtils;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

/**
 * 文件消息：文件类型图标、文件名、大小，发送中显示上传进度。点击由 ProviderConfig 打开文件预览。
 */
@ProviderTag(messageContent = FileMessage.class, showProgress = false, showReadState = true)
public class RceFileMessageItemProvider extends IContainerItemProvider.MessageProvider<FileMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        // The layout is inflated without a parent, so its root layout params are not applied from
        // a container.
        View view = LayoutInflater.from(context).inflate(R.layout.rce_item_file_message, null);
        ViewHolder holder = new ViewHolder();
        holder.layout = view.findViewById(R.id.rce_file_layout);
        holder.icon = (ImageView) view.findViewById(R.id.rce_file_icon);
        holder.name = (TextView) view.findViewById(R.id.rce_file_name);
        holder.size = (TextView) view.findViewById(R.id.rce_file_size);
        holder.progress = (ProgressBar) view.findViewById(R.id.rce_file_progress);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, FileMessage content, UIMessage message) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // The bubble faces right for sent messages and left for received ones.
        holder.layout.setBackgroundResource(message.getMessageDirection() == Message.MessageDirection.SEND
                ? R.drawable.rc_ic_bubble_no_right : R.drawable.rc_ic_bubble_no_left);
        // The icon is chosen by FileTypeUtils from the file name.
        holder.icon.setImageResource(FileTypeUtils.fileTypeImageId(content.getName()));
        holder.name.setText(content.getName());
        // The size is formatted by FileTypeUtils for display.
        holder.size.setText(FileTypeUtils.formatFileSize(content.getSize()));
        // The progress bar shows only while the message is sending and below 100. A send at 100
        // and any non-sending status hide it, and a reused view does not keep an old bar.
        if (message.getSentStatus() == Message.SentStatus.SENDING && content.progress < 100) {
            holder.progress.setVisibility(View.VISIBLE);
            holder.progress.setProgress(content.progress);
        } else {
            holder.progress.setVisibility(View.GONE);
        }
    }

    @Override
    public Spannable getContentSummary(FileMessage data) {
        // The context-free summary returns null; the overload below builds the text.
        return null;
    }

    @Override
    public Spannable getContentSummary(Context context, FileMessage data) {
        // The summary is a fixed prefix followed by the file name.
        return new SpannableString(context.getString(R.string.rce_search_file_prefix) + data.getName());
    }

    @Override
    public void onItemClick(View view, int position, FileMessage content, UIMessage message) {
    }

    /**
     * Holds the views found in newView so bindView does not look them up again.
     */
    private static class ViewHolder {
        View layout;
        ImageView icon;
        TextView name;
        TextView size;
        ProgressBar progress;
    }
}
