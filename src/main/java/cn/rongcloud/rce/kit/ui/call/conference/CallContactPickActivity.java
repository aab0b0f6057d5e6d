/*
 * Confirms a multi-pick of contacts for a new conference call. The confirmed ids, minus the
 * current user, go back to the caller as the RESULT_OK result under PICKED_IDS. If any ids remain,
 * ConferenceCallActivity is opened as initiator with them. The static starter only forwards its
 * arguments to BasePickActivity.startPickActivityForResult, so the caller chooses which picker
 * class to open.
 */
package cn.rongcloud.rce.kit.ui.call.conference;

import android.app.Activity;
import android.content.Intent;

import cn.rongcloud.rce.kit.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.kit.ui.picker.BasePickActivity;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.portal.ContactMultiPickActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.CacheTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 发起会议：picks the members of a new conference call and starts it. The picked ids are also
 * returned to the caller as "pickedIds".
 */
public class CallContactPickActivity extends ContactMultiPickActivity {

    public static void startCallContactPickActivityForResult(Activity activity, Class<? extends BasePickActivity> clazz,
                                                             int requestCode, ArrayList<String> checkedContactList,
                                                             ArrayList<String> unCheckableContactList,
                                                             ArrayList<SelectedContactInfo> selectedContacts,
                                                             int limit, int selfCheckFlag) {
        BasePickActivity.startPickActivityForResult(activity, clazz, requestCode, checkedContactList,
                unCheckableContactList, selectedContacts, limit, selfCheckFlag);
    }

    @Override
    protected void onClickConfirmButton(List<String> checkedContactList) {
        ArrayList<String> members = new ArrayList<>(checkedContactList);
        // The initiator is in the call anyway; only the others are invited.
        members.remove(CacheTask.getInstance().getUserId());
        Intent result = new Intent();
        result.putStringArrayListExtra(PICKED_IDS, members);
        setResult(RESULT_OK, result);
        PickManager.getInstance().shutdownPick();
        // With an empty list the caller still gets RESULT_OK with an empty PICKED_IDS, but no
        // conference is started.
        if (!members.isEmpty()) {
            Intent intent = new Intent(this, ConferenceCallActivity.class);
            intent.putStringArrayListExtra(Const.ADD_MEMBERS, members);
            intent.putExtra(Const.CONFERENCE_ACTION, ConferenceAction.ACTION_CONFERENCE_INITIATOR.getValue());
            startActivity(intent);
        }
        finish();
    }
}
