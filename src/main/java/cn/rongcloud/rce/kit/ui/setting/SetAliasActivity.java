/*
 * Edits the alias of one contact; the current alias, user id and name come in as intent extras,
 * and the text field is prefilled with the alias. Saving unchanged text just closes; otherwise the
 * new alias is sent through UserTask, and on success the screen returns RESULT_OK with the alias
 * under Const.ALIAS. Leaving through the action bar back or the system back asks whether to save
 * when the text has changed.
 */
package cn.rongcloud.rce.kit.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.pin.PinEvent;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.kit.ui.widget.PromptDialog;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.eventbus.EventBus;

public class SetAliasActivity extends BaseActivity {

    private ClearWriteEditText aliasText;
    /**
     * Original alias, display name and user id from the intent; alias and name are compared
     * against the edited text.
     */
    private String alias;
    private String name;
    private String uid;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_alias);
        // If the extra is absent alias is null, so equals on save is false and any text, even
        // empty, is sent as an update.
        alias = getIntent().getStringExtra(Const.USER_ALIAS);
        uid = getIntent().getStringExtra(Const.USER_ID);
        name = getIntent().getStringExtra(Const.USER_NAME);
        aliasText = (ClearWriteEditText) findViewById(R.id.setAlias);
        if (!TextUtils.isEmpty(alias)) {
            aliasText.setText(alias);
        }
        aliasText.setClearButtonVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        View customView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ImageButton back = (ImageButton) customView.findViewById(R.id.imgbtn_custom_nav_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkPromptSave returns true when it showed a dialog; finishing is then left to
                // that dialog.
                if (!checkPromptSave())
                    finish();
            }
        });

        TextView title = (TextView) customView.findViewById(R.id.tv_custom_nav_title);
        title.setText(R.string.rce_alias);

        TextView submit = (TextView) customView.findViewById(R.id.tv_custom_nav_option);
        submit.setText(R.string.rce_save);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String aliasString = aliasText.getText();
                // Unchanged text finishes without setResult, so the caller gets the default
                // RESULT_CANCELED.
                if (aliasString.equals(alias)) {
                    finish();
                    return;
                }else {
                    updateContactAlias(aliasString);
                }

            }
        });
    }

    private void updateContactAlias(final String alias) {
        // The event is posted before the update request, whether or not it succeeds.
        EventBus.getDefault().post(new PinEvent.PinUserInfoChangeEvent());
        UserTask.getInstance().updateStaffAlias(uid, alias, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                // The launching intent is reused as result data, so it still holds the original
                // extras plus the new alias.
                Intent intent = getIntent();
                intent.putExtra(Const.ALIAS, alias);
                RceLog.e("jdoeSetAlias", alias);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                super.onFalseOnUiThread(errorCode);
                // On failure the screen stays open with the text intact, so the user can retry.
                Toast.makeText(SetAliasActivity.this, getString(R.string.rce_network_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Prompts only when the text differs from both the original alias and the name; with alias
     * null, name "abc" and text "abc", no prompt appears and back closes directly.
     */
    private boolean checkPromptSave(){
        final String newAlias = aliasText.getText();
        RceLog.e("jdoenewAlias", newAlias);
        if (newAlias != null && !newAlias.equals(alias) && !newAlias.equals(name)){
            PromptDialog dialog = PromptDialog.newInstance(this, "", getString(R.string.rce_prompt_save));
            dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                        updateContactAlias(newAlias);
                }

                @Override
                public void onNegativeButtonClicked() {
                    // Declining closes the screen after a 200 ms delay without saving.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    },200);
                }
            });
            dialog.show();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The system back key follows the same rule as the action bar back button.
        if (!checkPromptSave())
            super.onBackPressed();
    }
}
