/*
 * H5 variant of the pin recipient picker. On an InitPickModule event it first runs the base
 * handling. When the event carries staff IDs, it resolves them and closes with RESULT_OK,
 * returning the staff list and the event itself. Over-limit events show the pin maximum in a
 * toast.
 */
package cn.rongcloud.rce.kit.ui.pin;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contact.RceSelectContactH5Activity;
import cn.rongcloud.rce.kit.ui.picker.InitPickModule;
import cn.rongcloud.rce.kit.ui.picker.PickStaffOverLimitModel;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PinSelectContactH5Activity extends RceSelectContactH5Activity {

    @Override
    public void onEventMainThread(InitPickModule initPickModule) throws JSONException {
        super.onEventMainThread(initPickModule);
        final List<String> uids = new ArrayList<>();
        if (initPickModule.getStaffIds() != null){
            uids.addAll(initPickModule.getStaffIds());
        }
        // With no staff IDs, only the base handling runs and the screen stays open.
        if (uids.size() > 0) {
            UserTask.getInstance().getStaffInfoList(uids, new SimpleResultCallback<List<StaffInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<StaffInfo> list) {
                    RceLog.e("hehh", list.toString());
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("selectedContacts", (ArrayList<? extends Parcelable>) list);
                    // The triggering event is returned under "InitPickModule" next to the resolved
                    // staff.
                    intent.putExtra("InitPickModule",initPickModule);
                    RceLog.e("hehh222", list.toString());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }

    }

    public void onPickStaffOverLimit(int maxLimit) {
        // The message uses PinConstant's maximum rather than the limit carried by the event.
        Toast.makeText(this, getString(R.string.rce_pin_max_receiver_number, PinConstant.getMaxSelectCount()), Toast.LENGTH_SHORT).show();
    }

    public void onEventMainThread(PickStaffOverLimitModel model) {
        onPickStaffOverLimit(model.getLimit());
    }

}
