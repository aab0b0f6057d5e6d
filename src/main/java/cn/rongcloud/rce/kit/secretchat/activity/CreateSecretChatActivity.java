package cn.rongcloud.rce.kit.secretchat.activity;

import android.content.Intent;

import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.portal.ContactMultiPickActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

/**
 * 发起密聊：pick one contact (the ids in "uncheckable_ids" can't be picked), ask for an encrypted
 * session with that person and open the secret chat, which waits until the peer answers.
 */
public class CreateSecretChatActivity extends ContactMultiPickActivity {
    public static final String UNCHECKABLE_IDS = "uncheckable_ids";

    @Override
    protected void initPickManager(ArrayList<String> initialCheckedIds, List<String> uncheckableIds, int limit) {
        super.initPickManager(initialCheckedIds, getIntent().getStringArrayListExtra(UNCHECKABLE_IDS), 1);
    }

    @Override
    protected void onClickConfirmButton(List<String> checkedContactList) {
        if (checkedContactList == null || checkedContactList.isEmpty()) {
            return;
        }
        String targetId = checkedContactList.get(0);
        PickManager.getInstance().shutdownPick();
        RongIM.getInstance().startEncryptedSession(this, targetId);
        Intent intent = new Intent(this, SecretChatActivity.class);
        intent.putExtra(Const.TARGET_ID, targetId);
        startActivity(intent);
        finish();
    }
}
