// Stand-in for the IM kit's recalled-message provider: a centred note saying who recalled it.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;
import io.rong.message.RecallNotificationMessage;

@ProviderTag(messageContent = RecallNotificationMessage.class, centerInHorizontal = true, showPortrait = false,
        showProgress = false, showSummaryWithName = false, showWarning = false)
public class RecallMessageItemProvider extends IContainerItemProvider.MessageProvider<RecallNotificationMessage> {

    public RecallMessageItemProvider() {
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        return LayoutInflater.from(context).inflate(R.layout.rc_item_information_notification_message, null);
    }

    @Override
    public void bindView(View v, int position, RecallNotificationMessage content, UIMessage message) {
        ((TextView) v.findViewById(R.id.rc_msg)).setText(getContentSummary(v.getContext(), content));
    }

    @Override
    public Spannable getContentSummary(RecallNotificationMessage data) {
        return getContentSummary(RongContext.getInstance(), data);
    }

    @Override
    public Spannable getContentSummary(Context context, RecallNotificationMessage data) {
        if (data == null) {
            return null;
        }
        String operatorId = data.getOperatorId();
        if (operatorId != null && operatorId.equals(RongIMClient.getInstance().getCurrentUserId())) {
            return new SpannableString(context.getString(R.string.rc_you_recalled_a_message));
        }
        UserInfo info = operatorId == null ? null : RongUserInfoManager.getInstance().getUserInfo(operatorId);
        String name = info != null && info.getName() != null ? info.getName() : operatorId;
        return new SpannableString(name + context.getString(R.string.rc_recalled_a_message));
    }

    @Override
    public void onItemClick(View view, int position, RecallNotificationMessage content, UIMessage message) {
    }

    @Override
    public void onItemLongClick(View view, int position, RecallNotificationMessage content, UIMessage message) {
    }
}
