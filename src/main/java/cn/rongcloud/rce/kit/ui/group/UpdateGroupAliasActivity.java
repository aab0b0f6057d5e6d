/*
 * Edits the current user's alias in one group. The group id, the old alias and the user's real
 * name come from intent extras; the real name appears in the hint. Save trims the input, checks
 * its length and closes at once if nothing changed. Otherwise updateAlias sends the new alias to
 * the server. Only after the server confirms does it write the alias to the local member table and
 * refresh the IM user cache, then returns the alias to the caller.
 */
package cn.rongcloud.rce.kit.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;

import io.rong.imkit.emoticon.AndroidEmoji;
import io.rong.imkit.model.GroupUserInfo;

/**
 * 修改“我在本群的昵称”。留空表示清除群昵称，之后群里显示本名。成功后以 Const.GROUP_ALIAS 返回新昵称。
 */
public class UpdateGroupAliasActivity extends BaseActivity {
    /**
     * Compared with the text's length() after trimming and AndroidEmoji.ensure; for example, 17
     * characters show the too-long toast and nothing is sent.
     */
    private static final int MAX_ALIAS_LENGTH = 16;

    private ClearWriteEditText aliasEditText;
    private String groupId;
    /**
     * May be null; the save handler treats null as "" when checking for a change.
     */
    private String oldAlias;
    /**
     * Used in the hint, and as the display name cached for the user when the alias is cleared.
     */
    private String userName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_update_group_alias);
        Intent intent = getIntent();
        groupId = intent.getStringExtra(Const.TARGET_ID);
        oldAlias = intent.getStringExtra(Const.GROUP_ALIAS);
        userName = intent.getStringExtra(Const.USER_NAME);
        aliasEditText = (ClearWriteEditText) findViewById(R.id.updateGroupAlias);
        // With no old alias the field stays empty, so the hint is visible.
        if (!TextUtils.isEmpty(oldAlias)) {
            aliasEditText.setText(oldAlias);
        }
        TextView hintTextView = (TextView) findViewById(R.id.tv_group_alias_hint);
        // A missing name is replaced by "" so the hint does not print "null".
        hintTextView.setText(getString(R.string.rce_group_alias_hint, userName == null ? "" : userName));
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // A custom action bar layout is used, so back, title and Save are wired here by hand.
        View customView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ImageButton backImageButton = (ImageButton) customView.findViewById(R.id.imgbtn_custom_nav_back);
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) customView.findViewById(R.id.tv_custom_nav_title)).setText(R.string.rce_group_my_alias);
        TextView optionsTextView = (TextView) customView.findViewById(R.id.tv_custom_nav_option);
        optionsTextView.setText(R.string.rce_save);
        optionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that come too fast are dropped, so one save cannot send two requests.
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                String alias = AndroidEmoji.ensure(aliasEditText.getText().trim()).toString();
                if (alias.length() > MAX_ALIAS_LENGTH) {
                    Toast.makeText(UpdateGroupAliasActivity.this, getString(R.string.rce_group_alias_too_long, MAX_ALIAS_LENGTH), Toast.LENGTH_SHORT).show();
                    return;
                }
                // An unchanged alias, including empty input when there was no alias, closes
                // without a request and without RESULT_OK.
                if (alias.equals(oldAlias == null ? "" : oldAlias)) {
                    finish();
                    return;
                }
                updateAlias(alias);
            }
        });
    }

    private void updateAlias(final String alias) {
        // An empty alias is sent as is, which clears the group alias.
        GroupTask.getInstance().updateMyGroupAlias(groupId, alias, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                String userId = IMTask.IMKitApi.getCurrentUserId();
                // The local store and the IM cache change only after the server accepts, so a
                // failed request leaves both as they were.
                GroupTask.getInstance().saveGroupMemberNickName2DB(groupId, userId, alias);
                IMTask.IMKitApi.refreshGroupUserInfoCache(new GroupUserInfo(groupId, userId,
                        TextUtils.isEmpty(alias) ? userName : alias));
                Intent data = new Intent();
                data.putExtra(Const.GROUP_ALIAS, alias);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                // Every failure is shown as a network error; the screen stays open with the text,
                // so Save can be tried again.
                Toast.makeText(UpdateGroupAliasActivity.this, R.string.rce_group_network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
