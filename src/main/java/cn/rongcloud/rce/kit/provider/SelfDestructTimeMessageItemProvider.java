/*
 * Shows a change of the self-destruct (burn-after-reading) timer. The chat line names who changed
 * it, while the conversation summary gives only the new duration. Both pass the timer through
 * formatTime, which renders the seconds in its largest whole unit.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.message.SelfDestructTimeMessage;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.model.UserInfo;

/**
 * 阅后即焚时长变更提示：“你/某人将阅后即焚时间设为 30秒”
 */
@ProviderTag(messageContent = SelfDestructTimeMessage.class, centerInHorizontal = true, showPortrait = false, showProgress = false, showSummaryWithName = false)
public class SelfDestructTimeMessageItemProvider extends AbsGroupNotifyMessageProvider<SelfDestructTimeMessage> {

    @Override
    public void bindView(View v, int position, SelfDestructTimeMessage content, UIMessage message) {
        // The holder is the one the base provider stored as the view's tag.
        ViewHolder holder = (ViewHolder) v.getTag();
        Context context = v.getContext();
        String name;
        String senderId = message.getSenderUserId();
        // A null sender is treated as the current user and shown as "you".
        if (senderId == null || senderId.equals(IMTask.IMKitApi.getCurrentUserId())) {
            name = context.getString(io.rong.imkit.R.string.rc_item_you);
        } else {
            UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(senderId);
            // Falls back to the raw sender id when the user cache has no entry or no name.
            name = userInfo != null && userInfo.getName() != null ? userInfo.getName() : senderId;
        }
        holder.contentTextView.setText(context.getString(R.string.rce_secret_timer_changed, name,
                formatTime(context, content.getSelfDestructTime())));
    }

    @Override
    public Spannable getContentSummary(Context context, SelfDestructTimeMessage data) {
        return new SpannableString(context.getString(R.string.rce_secret_timer_summary, formatTime(context, data.getSelfDestructTime())));
    }

    /**
     * Picks the largest unit and truncates by integer division: 45 gives 45 seconds, 90 gives 1
     * minute, 7200 gives 2 hours, and 100000 gives 1 day. Values below 60, including negative
     * ones, stay in seconds.
     */
    static String formatTime(Context context, long seconds) {
        if (seconds < 60) {
            return context.getString(R.string.rce_secret_timer_seconds, seconds);
        } else if (seconds < 3600) {
            return context.getString(R.string.rce_secret_timer_minutes, seconds / 60);
        } else if (seconds < 86400) {
            return context.getString(R.string.rce_secret_timer_hours, seconds / 3600);
        }
        return context.getString(R.string.rce_secret_timer_days, seconds / 86400);
    }
}
