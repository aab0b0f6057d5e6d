/*
 * Lets a visitor change their display name. The name field is filled from the cached StaffInfo,
 * and the keyboard opens a moment after creation. A TextWatcher ties the clear icon and the Save
 * option to whether the field is empty. tvSave is created in onCreateActionBar, so the watcher
 * relies on that having run before the text changes. On a valid save, the server is updated first,
 * and then the local visitor name, the IM user cache and the caller's result are updated.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.LoadingDialog;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

/**
 * 访客登录状态下, 修改姓名Activity
 */
public class VisitorModifyNameActivity extends BaseActivity {

    private EditText etName;
    private TextView tvSave;
    private ImageView ivClear;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_visitor_modify_name);
        etName = (EditText) findViewById(R.id.edit_text_content);
        ivClear = (ImageView) findViewById(R.id.iv_clear);
        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
        String name = staffInfo.getName();
        // The text is set before the watcher is added below, so prefilling does not run
        // onTextChanged.
        etName.setText(name);
        // Puts the cursor after the last character of the current name.
        etName.setSelection(name.length());

        // Waits 100 ms before focusing and asking for the keyboard, so the request runs after the
        // layout has been set up.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboard(etName);
            }
        }, 100);

        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etName.setText("");
            }
        });

        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text shows the clear icon and enables Save in the primary colour;
                // empty text hides the icon and disables Save in gray.
                if (s.length() > 0) {
                    ivClear.setVisibility(View.VISIBLE);
                    tvSave.setEnabled(true);
                    tvSave.setTextColor(getResources().getColor(R.color.color_primary));
                } else {
                    ivClear.setVisibility(View.GONE);
                    tvSave.setEnabled(false);
                    tvSave.setTextColor(getResources().getColor(R.color.color_gray_text));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void showSoftKeyboard(View view) {
        // The keyboard is requested only if the view actually took focus, and only when the input
        // method service is available.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        View view = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ImageButton backImageButton = (ImageButton) view.findViewById(R.id.imgbtn_custom_nav_back);
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTextView = (TextView) view.findViewById(R.id.tv_custom_nav_title);
        titleTextView.setText(R.string.rce_visitor_modify_name);

        tvSave = (TextView) view.findViewById(R.id.tv_custom_nav_option);
        tvSave.setText(R.string.rce_visitor_modify_name_save);
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String newName = etName.getText().toString();
                // The loading dialog is shown before validation, so every branch below must
                // dismiss it.
                loadingDialog = LoadingDialog.create(VisitorModifyNameActivity.this).show();
                // Invalid names never reach the server; they show a hint toast instead.
                if (isValidName(newName)) {
                    UserTask.getInstance().visitorModifyName(CacheTask.getInstance().getUserId(), newName, new BooleanResultCallback() {
                        @Override
                        public void onTrueOnUiThread() {
                            Toast.makeText(VisitorModifyNameActivity.this, "修改姓名成功", Toast.LENGTH_SHORT).show();
                            // The local visitor name and the IM cache are updated only after the
                            // server accepts the change. The caller then receives the new name
                            // under Const.NAME with RESULT_OK.
                            UserTask.getInstance().updateCurrentVisitorName(newName);
                            refreshUserInfo(newName);
                            Intent intent = new Intent();
                            intent.putExtra(Const.NAME, newName);
                            setResult(RESULT_OK, intent);
                            finish();
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                        }

                        @Override
                        public void onFalseOnUiThread(RceErrorCode errorCode) {
                            super.onFalseOnUiThread(errorCode);
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                            // Shows the raw error code so that failures can be told apart.
                            Toast.makeText(VisitorModifyNameActivity.this, "errorcode = " + errorCode, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(VisitorModifyNameActivity.this, R.string.rce_visitor_modify_name_valid, Toast.LENGTH_SHORT).show();
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Rebuilds the IM user entry with the new name and a generated default avatar, so IM views
     * show the change without a fresh fetch.
     */
    private void refreshUserInfo(String newName) {
        String userId = CacheTask.getInstance().getUserId();
        String portraitUri = DefaultPortraitGenerate.generateDefaultAvatar(CacheTask.getInstance().getMyStaffInfo());
        UserInfo userInfo = new UserInfo(userId, newName, Uri.parse(portraitUri));
        RongIM.getInstance().refreshUserInfoCache(userInfo);
    }

    /**
     * Accepts one or more ASCII letters, digits or characters in U+4E00 to U+9FA5, and nothing
     * else. "Tom123" passes; "Tom Lee" fails on the space, and "" fails because + needs at least
     * one character.
     */
    private boolean isValidName(String name){
        return name.matches("^[a-z0-9A-Z\u4e00-\u9fa5]+$");
    }
}
