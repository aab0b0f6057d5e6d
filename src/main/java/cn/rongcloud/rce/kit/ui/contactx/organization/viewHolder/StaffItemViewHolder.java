/*
 * Shows one staff row under a parent node and reports clicks on it. update stores the item's id in
 * staffId and asks UserTask for the staff details. A reply is dropped if staffId has changed since
 * the request. The name shown is the alias when one exists and the real name otherwise. The duty
 * defaults to the staff's general duty but is replaced by the entry for this parent found in
 * extra3. The portrait comes from the URL, or is built from the user id and name when the URL is
 * empty.
 */
package cn.rongcloud.rce.kit.ui.contactx.organization.viewHolder;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.BaseOrgMemberInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.imkit.widget.AsyncImageView;

public class StaffItemViewHolder extends BaseItemViewHolder<BaseOrgMemberInfo> implements View.OnClickListener {
    protected AsyncImageView portrait;
    protected TextView name;
    protected TextView duty;
    private String staffId;

    private OnStaffItemClickListener onStaffItemClickListener;

    public StaffItemViewHolder(View itemView) {
        super(itemView);

        portrait = itemView.findViewById(R.id.staff_portrait);
        name = itemView.findViewById(R.id.staff_name);
        duty = itemView.findViewById(R.id.staff_duty);

        itemView.setOnClickListener(this);

    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }

    @Override
    public void update(BaseOrgMemberInfo baseOrgMemberInfo) {
        // Set before the request returns, so clicks work at once and the callback can detect that
        // the holder has been rebound.
        staffId = baseOrgMemberInfo.getId();
        // Captured per request so it can be compared with staffId, which changes when the holder
        // is rebound.
        final String requestedId = staffId;
        // Picks which per-parent duty entry applies to this row.
        String parentId = baseOrgMemberInfo.getParentId();
        UserTask.getInstance().getStaffInfo(staffId, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                // TextUtils.equals treats two nulls as equal. Rebinding the holder to the same id
                // lets both replies through.
                if (!TextUtils.equals(requestedId, staffId)) {
                    return;
                }
                String portraitUrl = staffInfo.getPortraitUrl();
                // isEmpty covers both a null alias and an empty one.
                if (TextUtils.isEmpty(staffInfo.getAlias())) {
                    name.setText(staffInfo.getName());
                    duty.setVisibility(View.VISIBLE);
                    duty.setText(staffInfo.getDuty());
                    // extra3 lists comma-separated "parentId:duty" entries; show the duty for this parent
                    String staffPosition = staffInfo.getExtra3();
                    if (staffPosition != null) {
                        if (staffPosition.equals("")) {
                            duty.setText(staffInfo.getDuty());
                        } else {
                            // Worked example: extra3 "d1:Manager,d2:Engineer" with parentId "d2"
                            // splits into two entries. The second starts with "d2:", splits into
                            // ["d2","Engineer"], and dutycontent becomes "Engineer".
                            String dutycontent = "";
                            String[] pos = staffPosition.split(",");
                            for (String position : pos) {
                                // Matching requires the entry's id before ':' to equal the parent
                                // id; the last matching entry with a value after ':' wins.
                                if (position.trim().startsWith(parentId + ":")) {
                                    // The split runs on the untrimmed entry, so " d2:Engineer"
                                    // still yields "Engineer". "d2:" splits into just ["d2"]
                                    // because trailing empties are dropped, so it is skipped.
                                    // "d2:A:B" keeps only "A". A null parentId matches entries
                                    // starting with "null:".
                                    String[] entryParts = position.split(":");
                                    if (entryParts.length >= 2) {
                                        dutycontent = entryParts[1];
                                    }
                                }
                            }
                            // With no matching entry, the general duty set above stays.
                            if (!dutycontent.equalsIgnoreCase("")) {
                                duty.setText(dutycontent);
                            }
                        }
                    } else {
                        duty.setText(staffInfo.getDuty());
                    }
                } else {
                    // Same duty selection as the branch without an alias; only the displayed name
                    // differs.
                    name.setText(staffInfo.getAlias());
                    duty.setVisibility(View.VISIBLE);
                    duty.setText(staffInfo.getDuty());
                    String staffPosition = staffInfo.getExtra3();
                    if (staffPosition != null) {
                        if (staffPosition.equals("")) {
                            duty.setText(staffInfo.getDuty());
                        } else {
                            String dutycontent = "";
                            String[] pos = staffPosition.split(",");
                            for (String position : pos) {
                                if (position.trim().startsWith(parentId + ":")) {
                                    String[] entryParts = position.split(":");
                                    if (entryParts.length >= 2) {
                                        dutycontent = entryParts[1];
                                    }
                                }
                            }
                            if (!dutycontent.equalsIgnoreCase("")) {
                                duty.setText(dutycontent);
                            }
                        }
                    } else {
                        duty.setText(staffInfo.getDuty());
                    }

                }
                // The generated avatar uses the real name, even when the alias is shown.
                if (TextUtils.isEmpty(portraitUrl)) {
                    portrait.setAvatar(staffInfo.getUserId(), staffInfo.getName(), R.drawable.rce_default_portrait);
                } else {
                    portrait.setAvatar(portraitUrl, R.drawable.rce_default_portrait);
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Uses the id stored at bind time, so a click does not wait for the details to load.
        if (onStaffItemClickListener != null && !TextUtils.isEmpty(staffId)) {
            onStaffItemClickListener.onStaffItemClick(staffId);
        }
    }
}
