/*
 * Runs a contact picker backed by a web page and hands the picked staff ids back to the caller.
 * startPickForResult puts the limit, the over-limit prompt and the page address in the intent,
 * along with an InitPickModule holding the initial, uncheckable and limit settings. onCreate reads
 * the prompt back. When an InitPickModule event carries a non-empty staff id list, onClickConfirm
 * returns it as "pickedIds" with RESULT_OK and finishes. Both over-limit hooks show the stored
 * prompt as a toast.
 */
package cn.rongcloud.rce.kit.ui.picker.portal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.contact.RceSelectContactH5Activity;
import cn.rongcloud.rce.kit.ui.picker.InitPickModule;
import cn.rongcloud.rce.kit.ui.picker.PickStaffOverLimitModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SimpleContactH5MultiPickActivity extends RceSelectContactH5Activity {
    private String overLimitPrompt;

    public static void startPickForResult(Activity activity,
            int requestCode,
            ArrayList<String> initialCheckedIds,
            ArrayList<String> unCheckableIds,
            int maxLimit,int selfCheckFlag,String overLimitPrompt) {
        Intent intent = new Intent(activity, SimpleContactH5MultiPickActivity.class);
        intent.putExtra("limit", maxLimit);
        intent.putExtra("overLimitPrompt", overLimitPrompt);
        intent.putExtra("showGroup", false);
        // The page address is the HTTPS host from RceApp with a fixed member-select route
        // appended.
        intent.putExtra("base_web_url", RceApp.appHostHttps+"/mobile/#/org/member-select");
        intent.putExtra("jsName", "org");
        // The module gives the page its starting state: group display off (0), the pre-checked
        // ids, the ids that cannot be checked, and the same limit as the "limit" extra.
        InitPickModule module = new InitPickModule();
        module.setIsShowGroup(0);
        module.setStaffIds(initialCheckedIds);
        module.setUncheckedIds(unCheckableIds);
        module.setLimit(maxLimit);
        intent.putExtra("InitPickModule", module);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overLimitPrompt = getIntent().getStringExtra("overLimitPrompt");
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onEventMainThread(InitPickModule pickModule) throws JSONException {
        List<String> ids = new ArrayList<>();
        if(pickModule.getStaffIds()!=null){
            ids.addAll(pickModule.getStaffIds());
        }

        // A null or empty id list sets no result, so the activity stays open.
        if(ids.size()>0){
            onClickConfirm(ids);
        }
    }


    void onClickConfirm(List<String> checkedIdList) {
        Intent intent = new Intent();
        // The only caller in this file passes an ArrayList, so the cast holds.
        intent.putStringArrayListExtra("pickedIds", (ArrayList<String>) checkedIdList);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onPickStaffOverLimit(int limit) {
        Toast.makeText(this, overLimitPrompt, Toast.LENGTH_SHORT).show();
    }

    public void onEventMainThread(PickStaffOverLimitModel event) {
        Toast.makeText(this, overLimitPrompt, Toast.LENGTH_SHORT).show();
    }






}
