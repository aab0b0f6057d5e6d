/*
 * Binds a starred staff row showing the alias if one is set, otherwise the name, along with the
 * duty and a portrait. A tap sends the user id to the click listener, and a long press sends it to
 * the long-click listener.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnStarContactItemLongClickListener;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.StaffInfo;

public class StarContactItemViewHolder extends ContactBaseItemViewHolder<StaffInfo> implements View.OnLongClickListener {

    private OnStaffItemClickListener clickListener;
    private OnStarContactItemLongClickListener onStarContactItemLongClickListener;
    private StaffInfo staffInfo;
    protected TextView duty;

    /**
     * Read once when the holder is built; it may be null, and the portrait check allows for that.
     */
    private String fileRobotId;

    public StarContactItemViewHolder(View itemView) {
        super(itemView);
        // The holder registers itself so that onLongClick receives long presses on the whole row.
        itemView.setOnLongClickListener(this);
        fileRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
    }

    public void setClickListener(OnStaffItemClickListener clickListener) {
        this.clickListener = clickListener;
    }
    public void setOnStarContactItemLongClickListener(OnStarContactItemLongClickListener listener) {
        onStarContactItemLongClickListener = listener;
    }

    @Override
    public void update(StaffInfo data) {
        staffInfo = data;
        // Looked up on every bind rather than once in the constructor.
        duty = (TextView) itemView.findViewById(R.id.staff_duty);
        String portrait = data.getPortraitUrl();

        if (TextUtils.isEmpty(data.getAlias())) {
            titleTextView.setText(data.getName());
        }else {
            titleTextView.setText(data.getAlias());
        }
        duty.setText(staffInfo.getDuty());

        int defaultRes = R.drawable.rce_default_portrait;
        // A non-empty URL is used directly. With no URL, the file-transfer robot's id gets its own
        // drawable, and any other user gets an avatar built from id and name, falling back to
        // rce_default_portrait.
        if (TextUtils.isEmpty(portrait)) {
            if(fileRobotId != null && fileRobotId.equals(data.getUserId())){
                portraitImageView.setImageResource(R.drawable.common_file_robot);
            }else{
                portraitImageView.setAvatar(data.getUserId(), data.getName(), defaultRes);
            }
        } else {
            portraitImageView.setAvatar(portrait, defaultRes);
        }

    }

    @Override
    public void onClick(View v) {
        if (clickListener != null){
            RceLog.e("nununu", staffInfo.getName());
            clickListener.onStaffItemClick(staffInfo.getUserId());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (onStarContactItemLongClickListener != null){
            onStarContactItemLongClickListener.onStarContactLongClick(staffInfo.getUserId());
        }
        // Returning true consumes the long press, so a normal click does not also fire.
        return true;
    }
}
