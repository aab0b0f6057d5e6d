/*
 * Lets the user edit a group's name and submit it through GroupTask for the group whose id is in
 * the TARGET_ID extra. The original name comes from the GROUP_NAME extra and is kept for change
 * detection. onCreate fills the editor and attaches a watcher that enables the action bar's save
 * label only while the trimmed text is non-empty. Saving checks the length and skips the request
 * when nothing changed. On success it returns the new name as RESULT_OK data. Leaving by the back
 * button or the system back key goes through checkPromptSave, which offers to save unsaved edits
 * first.
 */
package cn.rongcloud.rce.kit.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.kit.ui.widget.PromptDialog;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.RceErrorCode;

import io.rong.imkit.emoticon.AndroidEmoji;

public class ChangeGroupNameActivity extends BaseActivity {
    private ClearWriteEditText groupNameText;
    /**
     * Original name from the intent, possibly null; both the save handler and checkPromptSave
     * compare against it to decide whether anything changed.
     */
    private String groupName;

    private TextView optionsTextView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_change_group_name);
        groupNameText = (ClearWriteEditText) findViewById(R.id.changeGroupName);
        groupName = getIntent().getStringExtra(cn.rongcloud.rce.kit.ui.utils.Const.GROUP_NAME);
        if (!TextUtils.isEmpty(groupName)) {
            // The text is set before the watcher is attached, so filling in the initial name never
            // calls into optionsTextView from the watcher.
            groupNameText.setText(groupName);
        }
        groupNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means whitespace-only input counts as empty, which greys out the save
                // label and makes it not clickable.
                String typedName = s.toString().trim();
                optionsTextView.setTextColor(typedName.length() >= 1 ? getResources().getColor(R.color.color_primary) : getResources().getColor(R.color.color_gray_text));
                optionsTextView.setClickable(typedName.length() >= 1);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        View customView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ImageButton backImageButton = (ImageButton) customView.findViewById(R.id.imgbtn_custom_nav_back);
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkPromptSave returns true when it has shown the save dialog, and the dialog
                // then decides whether to close; the activity finishes here only when there is
                // nothing unsaved.
                if (!checkPromptSave()){
                    ChangeGroupNameActivity.this.finish();
                }
            }
        });
        TextView titleTextView = (TextView) customView.findViewById(R.id.tv_custom_nav_title);
        titleTextView.setText(R.string.rce_group_name);
        optionsTextView = (TextView) customView.findViewById(R.id.tv_custom_nav_option);
        optionsTextView.setText(R.string.rce_save);
        optionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores rapid repeat taps so that one edit cannot send two update requests.
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                final String newGroupName = AndroidEmoji.ensure(groupNameText.getText().trim()).toString();
                // Names shorter than two characters are rejected, the empty one too. For example,
                // "A" has length 1 and shows the toast, while "AB" passes.
                if (newGroupName.length() < 2) {
                    Toast.makeText(ChangeGroupNameActivity.this, R.string.rce_group_name_length_error, Toast.LENGTH_SHORT).show();
                    return;
                } else if(newGroupName.equals(groupName)){
                      ChangeGroupNameActivity.this.finish();
                    return;
                }
                updateGroupName(newGroupName);
            }
        });
    }

    /**
     * Sends the name to the server; the activity closes on both outcomes, but only success sets
     * RESULT_OK with the new name.
     */
    private void updateGroupName(final String newGroupName) {
        String groupId = getIntent().getStringExtra(Const.TARGET_ID);
        GroupTask.getInstance().updateGroupName(groupId, newGroupName, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                Intent intent = new Intent();
                intent.putExtra(cn.rongcloud.rce.kit.ui.utils.Const.GROUP_NAME, newGroupName);
                ChangeGroupNameActivity.this.setResult(RESULT_OK, intent);
                ChangeGroupNameActivity.this.finish();
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                // Lets the base callback handle the error code, then closes without a result, so
                // the caller keeps the old name.
                super.onFalseOnUiThread(errorCode);
                ChangeGroupNameActivity.this.finish();

            }
        });
    }

    /**
     * Compares the trimmed, emoji-converted text with the original name and returns true only when
     * it has shown the dialog. The positive button applies the same length check as the save label.
     */
    private boolean checkPromptSave() {
        final String name = AndroidEmoji.ensure(groupNameText.getText().trim()).toString();
        if (!TextUtils.isEmpty(name) && !name.equals(groupName)) {
            PromptDialog promptDialog = PromptDialog.newInstance(this, "", getString(R.string.rce_prompt_save));
            promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    if (name.length() < 2) {
                        Toast.makeText(ChangeGroupNameActivity.this, R.string.rce_group_name_length_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    updateGroupName(name);
                }

                @Override
                public void onNegativeButtonClicked() {
                    ChangeGroupNameActivity.this.finish();
                }
            });

            promptDialog.show();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
         // Same rule as the back button: the default back behaviour runs only when no save prompt
         // was needed.
         if (!checkPromptSave()){
             super.onBackPressed();
         }

    }
}
