// Stand-in for the IM kit's file message provider: name, size and type icon; a click opens the
// kit's file preview.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.activity.FilePreviewActivity;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utils.FileTypeUtils;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

@ProviderTag(messageContent = FileMessage.class, showProgress = false, showReadState = true)
public class FileMessageItemProvider extends IContainerItemProvider.MessageProvider<FileMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        return LayoutInflater.from(context).inflate(R.layout.rc_item_file_message, null);
    }

    @Override
    public void bindView(View v, int position, FileMessage content, UIMessage message) {
        ((TextView) v.findViewById(R.id.rc_msg_tv_file_name)).setText(content.getName());
        ((TextView) v.findViewById(R.id.rc_msg_tv_file_size)).setText(FileTypeUtils.formatFileSize(content.getSize()));
        ((ImageView) v.findViewById(R.id.rc_msg_iv_file_type_image)).setImageResource(FileTypeUtils.fileTypeImageId(content.getName()));
        v.setBackgroundResource(message.getMessageDirection() == Message.MessageDirection.SEND
                ? R.drawable.rc_ic_bubble_right : R.drawable.rc_ic_bubble_left);
    }

    @Override
    public Spannable getContentSummary(FileMessage data) {
        return new SpannableString(RongContext.getInstance().getString(R.string.rc_message_content_file)
                + (data == null || data.getName() == null ? "" : data.getName()));
    }

    @Override
    public void onItemClick(View view, int position, FileMessage content, UIMessage message) {
        Intent intent = new Intent(view.getContext(), FilePreviewActivity.class);
        intent.putExtra(FilePreviewActivity.EXTRA_FILE_MESSAGE, content);
        intent.putExtra(FilePreviewActivity.EXTRA_MESSAGE, message.getMessage());
        view.getContext().startActivity(intent);
    }
}
