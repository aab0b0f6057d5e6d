/*
 * Runs the native contact multi-picker and hands the picked staff ids back to the caller.
 * startPickForResult passes the initial ids, uncheckable ids, limit, self-check flag and prompt as
 * extras. The activity is registered on the EventBus from onCreate until onDestroy. A tap on the
 * summary view opens the checked-staff list. Confirming, either through the parent's button or
 * through an InitPickModule event with ids, returns "pickedIds", closes the PickManager session
 * and finishes.
 */
package cn.rongcloud.rce.kit.ui.picker.portal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import cn.rongcloud.rce.kit.ui.picker.InitPickModule;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.PickSummaryViewClick;
import cn.rongcloud.rce.kit.ui.picker.organization.PickedStaffListActivity;

import io.rong.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SimpleContactMultiPickActivity extends ContactMultiPickActivity {
    private String overLimitPrompt;

    public static void startPickForResult(Activity activity,
            int requestCode,
            ArrayList<String> initialCheckedIds,
            ArrayList<String> unCheckableIds,
            int maxLimit,int selfCheckFlag,String overLimitPrompt) {
        Intent intent = new Intent(activity, SimpleContactMultiPickActivity.class);
        intent.putExtra("initialCheckedIds", initialCheckedIds);
        intent.putExtra("uncheckableIds", unCheckableIds);
        intent.putExtra("limit", maxLimit);
        intent.putExtra("selfCheckFlag", selfCheckFlag);
        intent.putExtra("overLimitPrompt", overLimitPrompt);
        intent.putExtra("showGroup", false);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The EventBus delivers the onEventMainThread handlers only while the activity is
        // registered, and the unregister in onDestroy stops the bus from holding a finished
        // activity.
        EventBus.getDefault().register(SimpleContactMultiPickActivity.this);
        overLimitPrompt = getIntent().getStringExtra("overLimitPrompt");
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(SimpleContactMultiPickActivity.this);
    }

    @Override protected void onClickConfirmButton(List<String> checkedIdList) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("pickedIds", (ArrayList<String>) checkedIdList);
        setResult(RESULT_OK, intent);
        // The shared PickManager session is shut down before finish, so the checked state does not
        // carry over into the next pick.
        PickManager.getInstance().shutdownPick();
        finish();
    }

    @Override public void onPickStaffOverMaxLimit(int limit) {
        // A null or empty prompt falls back to the parent's over-limit handling. Otherwise the
        // custom text is shown.
        if(TextUtils.isEmpty(overLimitPrompt)) {
            super.onPickStaffOverMaxLimit(limit);
        }else {
            Toast.makeText(this, overLimitPrompt, Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(PickSummaryViewClick event) {
        startCheckedContactListActivity();
    }

    private void startCheckedContactListActivity() {
        // The list screen opens only when at least one staff id is checked.
        Set<String> checkedList = pickManager.getCheckedStaffIds();
        pickManager.getInitialCheckedStaffIds();
        if (checkedList != null && !checkedList.isEmpty()) {
            Intent intent = new Intent(this, PickedStaffListActivity.class);
            // The list is opened with deletion turned off, so it can be viewed but not edited.
            intent.putExtra("forbidDelete", true);

            // Request code 0. onActivityResult only hands the result to the parent.
            startActivityForResult(intent, 0);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onEventMainThread(InitPickModule pickModule)  {
        List<String> ids = new ArrayList<>();
        if(pickModule.getStaffIds()!=null){
            ids.addAll(pickModule.getStaffIds());
        }

        // As in the confirm path, a null or empty list does nothing, and any ids confirm at once.
        if(ids.size()>0){
            onClickConfirmButton(ids);
        }
    }
}
