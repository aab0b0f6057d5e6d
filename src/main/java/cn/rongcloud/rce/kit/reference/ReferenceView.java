/*
 * Provides the quote bar above the input box, plus static helpers that turn a message into a
 * ReferenceMessage and describe it. setMessageContent builds the reference with createReference,
 * fills the bar through getDisplayName and getReferSummary, and returns the reference for the
 * caller to send with the reply. clearReference empties and hides the bar, and the cancel button
 * only notifies the registered CancelListener. The static helpers are package-visible and shared
 * with ReferenceMessageItemProvider, which draws sent references the same way.
 */
package cn.rongcloud.rce.kit.reference;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

/**
 * 输入框上方的引用条：显示“作者: 被引用内容”和一个取消按钮
 */
public class ReferenceView extends RelativeLayout {
    private TextView contentTextView;
    private CancelListener cancelListener;

    public ReferenceView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.rce_view_reference, this, true);
        // Full width with wrap-content height, so the bar spans the input area when it is added to
        // a RelativeLayout.
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentTextView = (TextView) findViewById(R.id.rce_reference_content);
        findViewById(R.id.rce_reference_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button does nothing until setCancelListener is called. Hiding the bar
                // is left to the listener, for example through clearReference.
                if (cancelListener != null) {
                    cancelListener.cancelClick();
                }
            }
        });
    }

    /**
     * 引用一条消息。只有文字、图片、文件、图文（接龙除外）和引用消息能被引用，其余返回 null。
     */
    public ReferenceMessage setMessageContent(UIMessage message) {
        ReferenceMessage referenceMessage = createReference(message);
        // For an unsupported message the bar keeps its previous text, so the caller must check for
        // null before showing it.
        if (referenceMessage != null) {
            String name = getDisplayName(message.getConversationType(), message.getTargetId(), referenceMessage.getUserId());
            contentTextView.setText(name + ": " + getReferSummary(getContext(), referenceMessage));
        }
        return referenceMessage;
    }

    public void clearReference() {
        contentTextView.setText(null);
        // This hides the whole bar, not just its text. setMessageContent never makes it visible
        // again, so the caller must do that before showing a new quote.
        setVisibility(GONE);
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    static ReferenceMessage createReference(UIMessage message) {
        MessageContent content = message.getContent();
        // The quoted author is the original sender, not the person who is now replying.
        String userId = message.getSenderUserId();
        if (content instanceof TextMessage) {
            return ReferenceMessage.obtain(userId, ReferenceMessage.TYPE_TEXT, ((TextMessage) content).getContent(), null, 0);
        } else if (content instanceof ReferenceMessage) {
            // Quoting a reference keeps only its reply text, as a plain TEXT reference, so quotes
            // never nest and the inner quote is dropped.
            return ReferenceMessage.obtain(userId, ReferenceMessage.TYPE_TEXT, ((ReferenceMessage) content).getEditSendText(), null, 0);
        } else if (content instanceof ImageMessage) {
            ImageMessage image = (ImageMessage) content;
            // The URL is chosen as remote first, then local, then thumbnail. An image with no
            // remote URI yet therefore uses its local one.
            Uri uri = image.getRemoteUri() != null ? image.getRemoteUri() : image.getLocalUri();
            if (uri == null) {
                uri = image.getThumUri();
            }
            // Image references carry no text, and getReferSummary shows a fixed label for them
            // instead.
            return ReferenceMessage.obtain(userId, ReferenceMessage.TYPE_IMAGE, null, uri == null ? null : uri.toString(), 0);
        } else if (content instanceof FileMessage) {
            FileMessage file = (FileMessage) content;
            Uri uri = file.getMediaUrl();
            // File references keep the file name as their text, along with the file's URL and
            // size.
            return ReferenceMessage.obtain(userId, ReferenceMessage.TYPE_FILE, file.getName(), uri == null ? null : uri.toString(), file.getSize());
        } else if (content instanceof RichContentMessage) {
            RichContentMessage rich = (RichContentMessage) content;
            // Rich messages whose extra contains jielongId are refused. The check is a plain
            // substring test on the raw extra string.
            if (rich.getExtra() != null && rich.getExtra().contains("jielongId")) {
                return null;
            }
            return ReferenceMessage.obtain(userId, ReferenceMessage.TYPE_RICH, rich.getTitle(), null, 0);
        }
        // Any other content type, including null content, cannot be quoted.
        return null;
    }

    /**
     * 被引用内容的一行文字描述
     */
    static String getReferSummary(Context context, ReferenceMessage message) {
        String type = message.getReferType();
        // IMAGE gives only the label, and FILE and RICH give their label followed by referText.
        // Every other type gives referText, or empty when that is null.
        if (ReferenceMessage.TYPE_IMAGE.equals(type)) {
            return context.getString(R.string.rce_reference_image);
        } else if (ReferenceMessage.TYPE_FILE.equals(type)) {
            return context.getString(R.string.rce_reference_file) + message.getReferText();
        } else if (ReferenceMessage.TYPE_RICH.equals(type)) {
            return context.getString(R.string.rce_reference_rich) + message.getReferText();
        }
        return message.getReferText() == null ? "" : message.getReferText();
    }

    /**
     * 被引用消息作者的显示名：群里优先用群昵称，其次用户名，最后是用户 id
     */
    static String getDisplayName(Conversation.ConversationType type, String targetId, String userId) {
        // An empty user id gives an empty name, so the quote line then starts with ": ".
        if (TextUtils.isEmpty(userId)) {
            return "";
        }
        // The group nickname is looked up only for GROUP conversations, with targetId used as the
        // group id. A missing entry or empty nickname falls through to the user name.
        if (type == Conversation.ConversationType.GROUP) {
            GroupUserInfo groupUserInfo = RongUserInfoManager.getInstance().getGroupUserInfo(targetId, userId);
            if (groupUserInfo != null && !TextUtils.isEmpty(groupUserInfo.getNickname())) {
                return groupUserInfo.getNickname();
            }
        }
        UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(userId);
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getName())) {
            return userInfo.getName();
        }
        // As a last resort the raw id is returned, so a non-empty userId never yields null or
        // empty.
        return userId;
    }

    /**
     * Implemented by the screen that hosts the bar and called when the cancel button is clicked.
     */
    public interface CancelListener {
        void cancelClick();
    }
}
