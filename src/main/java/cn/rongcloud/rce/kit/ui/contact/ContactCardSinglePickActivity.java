/*
 * When a staff item is clicked, fetches that staff member's info and builds a UserInfo from its
 * user id, name and portrait. Returns that UserInfo to the calling activity under Const.CONTACT
 * with RESULT_OK, then closes the pick screen.
 */
package cn.rongcloud.rce.kit.ui.contact;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import cn.rongcloud.rce.kit.ui.picker.portal.ContactSinglePickActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.imlib.model.UserInfo;

public class ContactCardSinglePickActivity extends ContactSinglePickActivity {


    @Override public void onStaffItemClick(String id) {
        UserTask.getInstance().getStaffInfo(id, new SimpleResultCallback<StaffInfo>() {
            @Override public void onSuccessOnUiThread(StaffInfo result) {
                Log.e("buyao", result.getName());
                String imageUrl = result.getPortraitUrl();
                // Uri.parse does not accept null, so a missing portrait URL becomes an empty
                // string and the UserInfo always gets a Uri.
                if (null == imageUrl) {
                    imageUrl = "";
                }
                UserInfo info = new UserInfo(result.getUserId(), result.getName(),
                        Uri.parse(imageUrl));
                Intent intent = new Intent();
                intent.putExtra(Const.CONTACT, info);
                ContactCardSinglePickActivity.this.setResult(Activity.RESULT_OK, intent);
                ContactCardSinglePickActivity.this.finish();
            }
        });
    }

}
