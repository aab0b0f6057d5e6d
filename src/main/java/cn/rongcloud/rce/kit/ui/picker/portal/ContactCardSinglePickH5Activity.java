/*
 * Single-pick contact screen that returns the chosen staff member as a contact card. A pick can
 * come from a SinglePickStaffModel event or from a direct staff click. Both paths fetch the full
 * StaffInfo asynchronously, build an IM UserInfo from it, set it as an OK result under
 * Const.CONTACT and finish.
 */
package cn.rongcloud.rce.kit.ui.picker.portal;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import cn.rongcloud.rce.kit.ui.picker.SinglePickStaffModel;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.imlib.model.UserInfo;

public class ContactCardSinglePickH5Activity extends ContactSinglePickH5Activity {

    /**
     * Replaces the parent's handling of the picked-staff event: the id is resolved to full staff
     * info before anything is returned.
     */
    @Override
    public void onEventMainThread(SinglePickStaffModel singlePickStaffModel) {
        UserTask.getInstance().getStaffInfo(singlePickStaffModel.getStaffId(), new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                Log.e("buyao",staffInfo.getName());
                String portrait = staffInfo.getPortraitUrl();
                // A missing portrait becomes an empty-string Uri, so Uri.parse never gets null.
                UserInfo u = new UserInfo(staffInfo.getUserId(), staffInfo.getName(),
                        Uri.parse(portrait == null ? "" : portrait));
                Intent i = new Intent();
                i.putExtra(Const.CONTACT, u);
                // The result is set and the activity closed only in the success callback, on the
                // UI thread.
                setResult(RESULT_OK, i);
                ContactCardSinglePickH5Activity.this.finish();
            }
        });
    }

    /**
     * A direct click runs the same lookup and return as the event path, starting from the clicked
     * user id.
     */
    @Override
    public void onStaffClick(String userId) {
        UserTask.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                Log.e("buyao",staffInfo.getName());
                String portrait = staffInfo.getPortraitUrl();
                UserInfo u = new UserInfo(staffInfo.getUserId(), staffInfo.getName(),
                        Uri.parse(portrait == null ? "" : portrait));
                Intent i = new Intent();
                i.putExtra(Const.CONTACT, u);
                setResult(RESULT_OK, i);
                ContactCardSinglePickH5Activity.this.finish();
            }
        });
    }
}
