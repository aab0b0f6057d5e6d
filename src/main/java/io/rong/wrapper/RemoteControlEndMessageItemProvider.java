/*
 * Renders RemoteControlSummaryMessage items in the chat list and handles taps on them. newView
 * inflates a text-message layout and stores its text view in a ViewHolder tag. bindView later
 * reads that tag, so it depends on views built by newView. bindView picks the bubble side from the
 * message's send direction, the text from the disconnect reason, and the colour and icon side from
 * the summary's direction code. The conversation-list summary comes from the control type. A tap
 * on an outgoing summary starts a new outgoing request, and a long press offers deletion.
 */
package io.rong.wrapper;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imkit.widget.AutoLinkTextView;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;
import io.rong.message.RemoteControlSummaryMessage;
import io.rong.remotecontrol.R;

/**
 * Ties this provider to RemoteControlSummaryMessage and turns off the progress, read-state,
 * warning and name-prefixed summary displays for it.
 */
@ProviderTag(messageContent = RemoteControlSummaryMessage.class, showProgress = false, showSummaryWithName = false, showReadState = false, showWarning = false)
public class RemoteControlEndMessageItemProvider extends IContainerItemProvider.MessageProvider<RemoteControlSummaryMessage> {

    public RemoteControlEndMessageItemProvider() {
    }

    /**
     * Caches the text view so bindView does not look it up again for each recycled row.
     */
    private static class ViewHolder {
        AutoLinkTextView message;
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        // Inflated without a parent, so the root's XML layout parameters are not applied here.
        View view = LayoutInflater.from(context).inflate(R.layout.rc_item_text_message, null);
        RemoteControlEndMessageItemProvider.ViewHolder holder = new RemoteControlEndMessageItemProvider.ViewHolder();

        holder.message = (AutoLinkTextView) view.findViewById(android.R.id.text1);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, int i, RemoteControlSummaryMessage remoteControlSummaryMessage, UIMessage msg) {
        RemoteControlEndMessageItemProvider.ViewHolder holder = (RemoteControlEndMessageItemProvider.ViewHolder) view.getTag();

        // If either the UI message or its content is null, nothing is bound.
        if (msg != null && remoteControlSummaryMessage != null) {
            // Bubble side follows whether this device sent the message. This is separate from the
            // summary's own direction code, which controls the colour and icon below.
            if (msg.getMessageDirection() == Message.MessageDirection.SEND) {
                holder.message.setBackgroundResource(R.drawable.rc_ic_bubble_right);
            } else {
                holder.message.setBackgroundResource(R.drawable.rc_ic_bubble_left);
            }

            String direction = remoteControlSummaryMessage.getDirection();
            String txtMessage = "";
            // Maps each reason to one string, with several reasons sharing text. For example,
            // REMOTE_NETWORK_ERROR and DESKTOP_CONNECT_FAILED both show the terminated text, and
            // BUSY_LINE shows the same text as NO_RESPONSE. Any reason not listed leaves the text
            // empty.
            switch (remoteControlSummaryMessage.getReason()) {
                case CANCEL:
                    txtMessage = view.getResources().getString(R.string.rc_remote_control_mo_cancel);
                    break;
                case REMOTE_CANCEL:
                    txtMessage = view.getResources().getString(R.string.rc_remote_contro_mt_cancel);
                    break;
                case REJECT:
                    txtMessage = view.getResources().getString(R.string.rc_remote_control_mo_reject);
                    break;
                case REMOTE_REJECT:
                    txtMessage = view.getResources().getString(R.string.rc_remote_contro_mt_reject);
                    break;
                case HANGUP:
                case REMOTE_HANGUP:
                case NETWORK_ERROR:
                case REMOTE_NETWORK_ERROR:
                case DESKTOP_CONNECT_FAILED:
                    txtMessage = view.getResources().getString(R.string.rc_remote_contro_terminalted);
                    break;
                case REMOTE_NO_RESPONSE:
                    txtMessage = view.getResources().getString(R.string.rc_remote_contro_mt_no_response);
                    break;
                case BUSY_LINE:
                case NO_RESPONSE:
                    txtMessage = view.getResources().getString(R.string.rc_remote_control_mo_no_response);
                    break;
                case REMOTE_BUSY_LINE:
                    txtMessage = view.getResources().getString(R.string.rc_remote_contro_mt_busy);
                    break;
                case OTHER_DEVICE_HAD_ACCEPTED:
                    txtMessage = view.getResources().getString(R.string.rc_remote_control_other);
                    break;
                default:
                    break;
            }

            holder.message.setText(txtMessage);
            // The value is in pixels: 15 px between the text and the icon.
            holder.message.setCompoundDrawablePadding(15);
            Drawable iconDrawable;
            // Only the outgoing code gets right-side styling. Null, "", the incoming code or any
            // other value falls to the left-side branch.
            if (direction != null && direction.equals(Constant.SUMMARY_MESSAGE_DIRECTION_OUTGOING)) {
                holder.message.setTextColor(view.getResources().getColor(R.color.rc_remote_control_voice_color_right));
                iconDrawable = view.getResources().getDrawable(R.drawable.rc_remote_control_right);

                // setCompoundDrawables uses the drawable's current bounds. Without this setBounds
                // call the icon would have empty bounds and not appear.
                iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
                holder.message.setCompoundDrawables(null, null, iconDrawable, null);
            } else {
                holder.message.setTextColor(view.getResources().getColor(R.color.rc_remote_control_color_left));
                iconDrawable = view.getResources().getDrawable(R.drawable.rc_remote_control_left);

                iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
                holder.message.setCompoundDrawables(iconDrawable, null, null, null);
            }
        }
    }

    @Override
    public Spannable getContentSummary(RemoteControlSummaryMessage data) {
        // Gives no summary here. The overload that takes a Context below builds the text.
        return null;
    }

    @Override
    public Spannable getContentSummary(Context context, RemoteControlSummaryMessage remoteControlSummaryMessage) {
        // equals is called on the constant, so a null control type is handled safely and ends in
        // the empty summary.
        if (RongRemoteControlCommon.ControlType.REQUEST_CONTROL.equals(remoteControlSummaryMessage.getControlType())) {
            return new SpannableString(context.getString(R.string.rc_remote_control_summary_request));
        } else if (RongRemoteControlCommon.ControlType.INVITE_CONTROL.equals(remoteControlSummaryMessage.getControlType())) {
            return new SpannableString(context.getString(R.string.rc_remote_control_summary_invite));
        } else {
            return new SpannableString("");
        }
    }

    /**
     * Taps do nothing when another device accepted the request. Otherwise only a summary with the
     * outgoing direction code starts a new outgoing request to this message's target. It uses the
     * same intent as RemoteControlPlugin.
     */
    @Override
    public void onItemClick(View view, int i, RemoteControlSummaryMessage content, final UIMessage message) {
        String direction = content.getDirection();

        RongRemoteControlCommon.DisconnectedReason reason = content.getReason();
        if (reason == RongRemoteControlCommon.DisconnectedReason.OTHER_DEVICE_HAD_ACCEPTED) {
            return;
        }

        if (Constant.SUMMARY_MESSAGE_DIRECTION_OUTGOING.equals(direction)) {
            Intent intent = new Intent(Constant.RONG_INTENT_ACTION_REMOTE_CONTROL_MAIN);
            intent.putExtra(Constant.REMOTE_TARGET_ID, message.getTargetId());
            intent.putExtra(Constant.REMOTE_CONTROL_ACTION, RongRemoteControlCommon.ControlAction.ACTION_OUTGOING_CONTROL.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(view.getContext().getPackageName());
            view.getContext().getApplicationContext().startActivity(intent);
        }
    }

    @Override
    public void onItemLongClick(View view, int position, RemoteControlSummaryMessage content, final UIMessage message) {
        // The dialog has exactly one option, so index 0 is the delete action.
        String[] items = {view.getContext().getResources().getString(R.string.rc_dialog_item_message_delete)};
        OptionsPopupDialog dialog = OptionsPopupDialog.newInstance(view.getContext(), items);
        dialog.setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            @Override
            public void onOptionsItemClicked(int which) {
                if (which == 0) {
                    // Deletes by local message id and passes no callback, so the result is not
                    // observed.
                    RongIM.getInstance().deleteMessages(new int[]{message.getMessageId()}, null);
                }
            }
        }).show();
    }
}
