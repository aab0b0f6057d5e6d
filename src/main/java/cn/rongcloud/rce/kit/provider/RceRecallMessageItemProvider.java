/*
 * Renders recall notifications in a chat as one centered line of text naming who recalled the
 * message, and supplies a plain summary of the recall for the conversation list. bindView picks a
 * display name for the operator: the current user gets a "you recalled" string, a group chat tries
 * the group nickname first, and otherwise the user name or the raw operator id is used. When the
 * original text of the recalled message is stored and the group is not muted, bindView appends a
 * clickable re-edit link, and tapping it posts that text on EventBus. newView must create the row
 * first, because bindView reads its ViewHolder from the view tag.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import cn.rongcloud.rce.kit.ui.chat.ReeditRecallMsgPref;
import cn.rongcloud.rce.lib.model.Event;

import io.rong.eventbus.EventBus;
import io.rong.imkit.R;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.provider.RecallMessageItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;
import io.rong.message.RecallNotificationMessage;

@ProviderTag(centerInHorizontal = true, messageContent = RecallNotificationMessage.class,
    showPortrait = false, showProgress = false, showSummaryWithName = false, showWarning = false)
public class RceRecallMessageItemProvider extends RecallMessageItemProvider {
  /**
   * Caches the row's text view so bindView can reach it through the view tag without calling
   * findViewById again.
   */
  private static class ViewHolder {
    TextView contentTextView;
    Drawable contentBackground;
  }

  @Override public View newView(Context context, ViewGroup group) {
    View view = LayoutInflater.from(context)
        .inflate(R.layout.rc_item_information_notification_message, null);
    ViewHolder holder = new ViewHolder();
    holder.contentTextView = (TextView) view.findViewById(io.rong.imkit.R.id.rc_msg);
    holder.contentBackground = holder.contentTextView.getBackground();
    // Without LinkMovementMethod the re-edit span would be drawn but taps would never reach
    // ReeditClickableSpan.onClick.
    holder.contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
    // bindView casts getTag back to ViewHolder, so it only works on views built here.
    view.setTag(holder);
    return view;
  }

  @Override public void bindView(View v, int position, RecallNotificationMessage content,
      UIMessage message) {
    final ViewHolder holder = (ViewHolder) v.getTag();
    String html;

    Context context =v.getContext();

    // If content, message or operator id is missing, nothing is set, so a recycled row keeps
    // whatever text it showed before.
    if (content != null && message != null && !TextUtils.isEmpty(content.getOperatorId())) {
      if (content.getOperatorId().equals(RongIM.getInstance().getCurrentUserId())) {
        // A recall by an admin produces an empty string here, and that empty string later clears
        // the row.
        if (content.isAdmin()) {// 管理员撤回不显示
          html = "";
        } else {
          html = context.getString(io.rong.imkit.R.string.rc_you_recalled_a_message);
        }
      } else {
        UserInfo userInfo =
            RongUserInfoManager.getInstance().getUserInfo(content.getOperatorId());
        // In groups the per-group nickname wins over the global user name, and the raw operator id
        // is the last fallback.
        if (message.getConversationType() == Conversation.ConversationType.GROUP) {
          GroupUserInfo groupUser = RongUserInfoManager.getInstance()
              .getGroupUserInfo(message.getTargetId(), content.getOperatorId());
          if (groupUser != null && !TextUtils.isEmpty(groupUser.getNickname())) {
            if (content.isAdmin()){// 管理员撤回不显示
              html = "";
            } else {
              html = groupUser.getNickname() + context.getString(R.string.rc_recalled_a_message);
            }
          } else if (userInfo != null && userInfo.getName() != null) {
            if (content.isAdmin()) {// 管理员撤回不显示
              html = "";
            } else {
              html = userInfo.getName() + context.getString(R.string.rc_recalled_a_message);
            }
          } else {
            // Example: an operator id "u1" with no cached info shows as "u1" followed by the
            // recalled-a-message string.
            html = content.getOperatorId()
                + context.getString(io.rong.imkit.R.string.rc_recalled_a_message);
          }
        } else {
          if (userInfo != null && userInfo.getName() != null) {
            if (content.isAdmin()) {// 管理员撤回不显示
              html = "";
            } else {
              html = userInfo.getName() + context.getString(R.string.rc_recalled_a_message);
            }
          } else {
            html = content.getOperatorId()
                + context.getString(io.rong.imkit.R.string.rc_recalled_a_message);
          }
        }
      }


      // 取出撤回消息的原内容
      String msg = ReeditRecallMsgPref.getMsg(message.getUId());

      SpannableStringBuilder ssb = new SpannableStringBuilder(html);
      boolean isMute = false;
      // Mute state is only known when the row is hosted by ChatActivity; any other context counts
      // as not muted, so the link can appear.
      if (context instanceof ChatActivity) {
        isMute = ((ChatActivity) context).isGroupMute();
      }


      if (!TextUtils.isEmpty(msg) && !isMute){
        String reeditStr = context.getString(cn.rongcloud.rce.kit.R.string.rce_recall_reedit);
        ssb.append(" ").append(reeditStr);
        // The span starts after the space and covers only reeditStr. Example: with html of length
        // 10 and reeditStr of length 4, the builder length is 15 and the span covers 11 to 15.
        ssb.setSpan(new ReeditClickableSpan(msg), ssb.length() - reeditStr.length(), ssb.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      // An empty html clears both the background and the text, so any appended re-edit link is
      // dropped as well.
      if (TextUtils.isEmpty(html)){
        holder.contentTextView.setBackground(null);
        holder.contentTextView.setText(null);
      } else {
        holder.contentTextView.setBackground(holder.contentBackground);
        holder.contentTextView.setText(ssb);
      }
    }
  }

  /**
   * Follows bindView's naming but never looks up group nicknames. It returns null when input is
   * missing or when the text is empty, as it is for an admin recall by the current user.
   */
  @Override public Spannable getContentSummary(Context context,
                                               RecallNotificationMessage recallNotificationMessage) {
    UserInfo userInfo;
    String operator;

    if (recallNotificationMessage != null && !TextUtils.isEmpty(recallNotificationMessage.getOperatorId())) {
      if (recallNotificationMessage.getOperatorId()
              .equals(RongIM.getInstance().getCurrentUserId())) {
        if (recallNotificationMessage.isAdmin()) {
          operator = "";
        } else {
          operator = context.getString(io.rong.imkit.R.string.rc_you_recalled_a_message);
        }

      } else {
        userInfo =
                RongUserInfoManager.getInstance().getUserInfo(recallNotificationMessage.getOperatorId());
        if (userInfo != null && userInfo.getName() != null) {
          if (recallNotificationMessage.isAdmin()) {
            operator = "";
          } else {
            operator = userInfo.getName()
                    + context.getString(io.rong.imkit.R.string.rc_recalled_a_message);
          }

        } else {
          operator = recallNotificationMessage.getOperatorId()
                  + context.getString(io.rong.imkit.R.string.rc_recalled_a_message);
        }
      }
    } else {
      return null;
    }
    if (!TextUtils.isEmpty(operator)){
      return new SpannableString(operator);
    } else {
      return null;
    }
  }

  /**
   * Row clicks and long clicks do nothing here; only the re-edit span reacts to taps.
   */
  @Override public void onItemClick(View view, int position, RecallNotificationMessage content,
      UIMessage message) {
  }

  @Override public void onItemLongClick(View view, int position, RecallNotificationMessage content,
      UIMessage message) {

  }

  /**
   * Holds the recalled message's original text so that a tap can hand it on.
   */
  private class ReeditClickableSpan extends ClickableSpan {
    private String msgText;

    ReeditClickableSpan(String msgText) {
      this.msgText = msgText;
    }

    @Override public void onClick(@NonNull View view) {
      // The text goes to any Event.ReeditEvent subscriber; this class never fills an input field
      // itself.
      EventBus.getDefault().post(new Event.ReeditEvent(msgText));
    }
  }
}
