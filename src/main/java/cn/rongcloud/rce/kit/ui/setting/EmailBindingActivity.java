/*
 * Shows and changes the user's bound email address and its verification state, starting from the
 * cached staff record. onCreate picks one of four screens from the email state and address, and
 * the action bar's option text and the bottom button then drive binding, editing, resending and
 * unbinding through UserTask calls. Which click branch runs depends only on the current label text
 * of the button, option view and title, so those strings act as the screen's state. A verification
 * event from the event bus moves the screen to the verified view, and a DownTimer limits how often
 * the verification email can be resent.
 */
package cn.rongcloud.rce.kit.ui.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.SystemUtil;
import cn.rongcloud.rce.kit.ui.utils.downtime.DownTimer;
import cn.rongcloud.rce.kit.ui.utils.downtime.DownTimerListener;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.kit.ui.widget.GeneralDialog;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.EmailConfirmMessage;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;

import io.rong.eventbus.EventBus;

/**
 * Acts as its own countdown listener, so onTick and onFinish relabel the bottom button while a
 * resend cooldown runs.
 */
public class EmailBindingActivity extends BaseActivity implements DownTimerListener {

    private final String TAG = getClass().getSimpleName();

    private ClearWriteEditText editText;
    private TextView tips;
    private Button op_btn;
    private TextView optionTextView;
    private TextView leftTextView;
    private TextView middleTextView;
    /**
     * Only one dialog is tracked; handlers that would open a new one return early if this one is
     * still showing, so dialogs never stack.
     */
    private GeneralDialog dialog;
    /**
     * Null until a countdown starts; each start replaces it with a new timer, and the verified
     * view sets it back to null.
     */
    private DownTimer downTimer;

    /**
     * Cached record read once in onCreate; it supplies the user id checked against events and the
     * address used by resend, unbind and revert.
     */
    private StaffInfo staffInfo;

    /**
     * Address treated as currently bound, or an empty string when there is none; the done handler
     * compares input against it to reject resubmitting the same address.
     */
    private String originalEmail;

    /**
     * Integer division gives whole seconds, e.g. 59500 ms left shows "(59s)"; the button stays
     * greyed and unclickable until onFinish.
     */
    public void onTick(long millisUntilFinished) {
        String text = String.format("(%ds)", millisUntilFinished / 1000);
        op_btn.setText("重新发送验证邮件" + text);
        op_btn.setBackgroundColor(Color.parseColor("#d7d4d4"));
        op_btn.setTextColor(Color.GRAY);
        op_btn.setClickable(false);
    }

    /**
     * Puts back the exact resend label, which the button's click handler must match to enter its
     * resend branch again.
     */
    public void onFinish() {
        op_btn.setClickable(true);
        op_btn.setText("重新发送验证邮件");
        op_btn.setBackgroundColor(Color.parseColor("#178df0"));
        op_btn.setTextColor(Color.WHITE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so the bus stops delivering events to a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        if (downTimer != null) {
            downTimer.stopDown();
        }
    }

    /**
     * Called by the event bus for every confirmation message; only a message whose staff uid
     * equals the cached user id changes the screen.
     */
    public void onEventMainThread(EmailConfirmMessage message) {
        RceLog.e("EmailConfirmMessage", "uid:" + message.getStaffUid());
        if (staffInfo.getUserId().equals(message.getStaffUid())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Closes any open dialog, such as the sent-email notice, before switching to
                    // the verified view.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(EmailBindingActivity.this, "验证成功", Toast.LENGTH_SHORT).show();
                    tips.setVisibility(View.VISIBLE);
                    tips.setTextColor(Color.BLACK);
                    tips.setGravity(Gravity.NO_GRAVITY);
                    tips.setText("已完成验证,如果您绑定的是示例企业邮箱,现在就可使用\n工作台的邮件系统了.");
                    optionTextView.setVisibility(View.GONE);
                    op_btn.setVisibility(View.VISIBLE);
                    op_btn.setText("解除绑定");
                    op_btn.setBackgroundColor(Color.parseColor("#d7d4d4"));
                    op_btn.setTextColor(Color.BLACK);
                    op_btn.setClickable(true);
                    editText.setText(staffInfo.getEmail());
                    // Updating originalEmail here means a later done click with this address is
                    // rejected as a duplicate.
                    originalEmail = staffInfo.getEmail();
                    editText.setClearButtonVisibility(View.GONE);
                    editText.disableEdit();
                    // A running countdown must be stopped, otherwise onFinish would later relabel
                    // the button to resend and overwrite the unbind label.
                    if (downTimer != null && downTimer.isDowning()) {
                        downTimer.stopDown();
                        downTimer = null;
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_email_binding_main);
        // Registered here and unregistered in onDestroy, so confirmation events are only handled
        // while the activity exists.
        EventBus.getDefault().register(this);

        editText = (ClearWriteEditText) findViewById(R.id.rce_email_binding_main_edittext);
        tips = (TextView) findViewById(R.id.rce_email_binding_main_tip);
        op_btn = (Button) findViewById(R.id.rce_email_binding_main_btn);

        op_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text alone decides the action: the unbind label asks for confirmation,
                // the resend label starts a cooldown and resends.
                if (op_btn.getText().equals("解除绑定")) {
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    }
                    String message = String.format("确定要解除当前邮箱的绑定吗?");
                    dialog = new GeneralDialog(EmailBindingActivity.this, message, "确定");
                    dialog.setPositiveClickListener(new GeneralDialog.OnPositiveClickListener() {
                        @Override
                        public void onPositiveClick() {
                            // Unbinds the cached address, not the text in the field, so edits in
                            // the field do not affect what is unbound.
                            unBindEmail(staffInfo.getEmail());
                        }
                    });
                    dialog.setNegativeClickListener(new GeneralDialog.OnNegativeClickListener() {
                        @Override
                        public void onNegativeClick() {
                            // Declining the unbind closes the whole screen rather than only the
                            // dialog.
                            finish();
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                } else if (op_btn.getText().equals("重新发送验证邮件")) {
                    // The cooldown starts before the request, so the button is disabled for 60
                    // seconds whether the send succeeds or fails.
                    downTimer = new DownTimer();
                    downTimer.setListener(EmailBindingActivity.this);
                    downTimer.startDown(60 * 1000);
                    UserTask.getInstance().reSendEmail(CacheTask.getInstance().getUserId(), staffInfo.getEmail(), new SimpleResultCallback<GsonBaseInfo>() {
                        @Override
                        public void onSuccessOnUiThread(GsonBaseInfo info) {
                            // Only a response code of 10000 counts as sent; any other code is
                            // shown in the failure toast.
                            if (info.getCode() == RceErrorCode.SUCCESS.getValue()) {
                                Toast.makeText(EmailBindingActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(EmailBindingActivity.this, String.format("发送失败:%d", info.getCode()), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode errorCode) {
                            super.onFailOnUiThread(errorCode);
                            Toast.makeText(EmailBindingActivity.this, "发送失败:" + errorCode.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });


        staffInfo = CacheTask.getInstance().getMyStaffInfo();

        // Email state 0 or 2 with an empty address shows the entry view: button hidden, field
        // editable, and originalEmail empty so any valid address can be submitted.
        if ((staffInfo.getEmail_state() == 0 || staffInfo.getEmail_state() == 2) && staffInfo.getEmail().equals("")) {
            op_btn.setVisibility(View.GONE);
            tips.setText("你填写的邮件地址,需要验证\n 请放心填写,我们已对你的邮箱加密处理");
            editText.canEdit();
            originalEmail = "";
        } else if (staffInfo.getEmail_state() == 0 && !TextUtils.isEmpty(staffInfo.getEmail())) {
            tips.setTextColor(Color.RED);
            tips.setText("该邮箱还未验证,请登录你的邮箱查收邮件并验证");
            editText.setText(staffInfo.getEmail());
            originalEmail = staffInfo.getEmail();
            editText.setClearButtonVisibility(View.GONE);
            op_btn.setText("重新发送验证邮件");
            op_btn.setBackgroundColor(Color.parseColor("#178df0"));
            op_btn.setTextColor(Color.WHITE);
            op_btn.setClickable(true);
            optionTextView.setText("修改");
            editText.disableEdit();
        } else if (staffInfo.getEmail_state() == 1) {
            tips.setVisibility(View.VISIBLE);
            tips.setTextColor(Color.BLACK);
            tips.setGravity(Gravity.NO_GRAVITY);
            tips.setText("已完成验证,如果您绑定的是示例企业邮箱,现在就可使用\n工作台的邮件系统了.");
            optionTextView.setVisibility(View.GONE);
            op_btn.setVisibility(View.VISIBLE);
            op_btn.setText("解除绑定");
            op_btn.setBackgroundColor(Color.parseColor("#d7d4d4"));
            op_btn.setTextColor(Color.BLACK);
            op_btn.setClickable(true);
            editText.setText(staffInfo.getEmail());
            originalEmail = staffInfo.getEmail();
            editText.setClearButtonVisibility(View.GONE);
            editText.disableEdit();
        } else {
            op_btn.setVisibility(View.GONE);
            tips.setText("你填写的邮件地址,需要验证");
            optionTextView.setText("完成");
            originalEmail = "";
        }

    }

    /**
     * Validates the address locally first, so an empty or malformed one only gives a toast and no
     * request is sent.
     */
    private void unBindEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            // 邮箱为空
            Toast.makeText(this, String.format("%s", "邮箱为空"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isEmail(email)) {
            // 邮箱格式有误
            Toast.makeText(this, String.format("%s", "邮箱格式有误!"), Toast.LENGTH_SHORT).show();
            return;
        }
        UserTask.getInstance().unBindEmail(CacheTask.getInstance().getUserId(), email, new SimpleResultCallback<GsonBaseInfo>() {
            @Override
            public void onSuccessOnUiThread(final GsonBaseInfo gsonBaseInfo) {
                // A code of 10000 is success; other codes are reported with their number and the
                // screen stays open.
                if (gsonBaseInfo.getCode() == RceErrorCode.SUCCESS.getValue()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EmailBindingActivity.this, "解绑成功", Toast.LENGTH_SHORT).show();
                            // Clears the address on the cached record and pushes the updated
                            // record before closing the screen.
                            staffInfo.setEmail("");
                            UserTask.getInstance().updateCurrentUserInfo(staffInfo);
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EmailBindingActivity.this, String.format("解绑失败:%d", gsonBaseInfo.getCode()), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFailOnUiThread(final RceErrorCode errorCode) {
                // Calls the base failure handling first, then shows the error message in a toast.
                super.onFailOnUiThread(errorCode);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EmailBindingActivity.this, String.format("解绑失败:%s", errorCode.getMessage()), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // Builds a custom action bar; the option, title and left views kept here are the same
        // views whose text the rest of the class reads as state.
        super.onCreateActionBar(actionBar);
        RceLog.e("MyCookie", "present:" + !TextUtils.isEmpty(CacheTask.getInstance().getCookie()));
        View viewActionBar = actionBar.setActionBar(R.layout.rce_actionbar_option_text_simple);

        viewActionBar.findViewById(R.id.imgbtn_custom_nav_back).setVisibility(View.VISIBLE);
        // Hides the image option so the text option view is the only action on the right.
        viewActionBar.findViewById(R.id.imgbtn_custom_nav_option).setVisibility(View.GONE);

        viewActionBar.findViewById(R.id.imgbtn_custom_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackClick();
            }
        });
        leftTextView = (TextView) viewActionBar.findViewById(R.id.tv_custom_nav_left);
        leftTextView.setText("取消");
        // Converts 4 dp to pixels for the current screen density before setting the left padding.
        leftTextView.setPadding(SystemUtil.dp2px(this, 4), 0, 0, 0);
        leftTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
        middleTextView = (TextView) viewActionBar.findViewById(R.id.tv_custom_nav_middle_title);
        middleTextView.setText("邮箱地址");


        optionTextView = (TextView) viewActionBar.findViewById(R.id.tv_custom_nav_option);
        // Done is the default label; the state branches in onCreate may change it to the edit
        // label.
        optionTextView.setText("完成");
        optionTextView.setClickable(true);

        optionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done submits the field's address; the edit label only switches the screen into
                // editing.
                if (optionTextView.getText().equals("完成")) {
                    final String email = editText.getText();
                    if (TextUtils.isEmpty(email)) {
                        // 邮箱为空
                        Toast.makeText(EmailBindingActivity.this, String.format("%s", "邮箱为空"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!isEmail(email)) {
                        // 邮箱格式有误
                        Toast.makeText(EmailBindingActivity.this, String.format("%s", "邮箱格式有误!"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Resubmitting the address already held in originalEmail is refused before any
                    // request is made.
                    if (originalEmail.equals(email)) {
                        // 邮箱重复
                        Toast.makeText(EmailBindingActivity.this, String.format("%s", "邮箱重复!"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    UserTask.getInstance().changeBindEmail(CacheTask.getInstance().getUserId(), email, new SimpleResultCallback<GsonBaseInfo>() {
                        @Override
                        public void onSuccessOnUiThread(final GsonBaseInfo gsonResultInfo) {
                            RceLog.e("changeBindEmail", gsonResultInfo.getCode() + "--" + gsonResultInfo.getMsg());
                            if (gsonResultInfo.getCode() == RceErrorCode.SUCCESS.getValue()) {
                                // On success the new address is written to the cached record and
                                // to originalEmail, so the screen and later duplicate checks both
                                // use it.
                                final StaffInfo info = CacheTask.getInstance().getMyStaffInfo();
                                info.setEmail(email);
                                originalEmail = email;
                                UserTask.getInstance().updateCurrentUserInfo(info);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideSoftKeyboard();
                                        RceLog.e("getMyStaffInfo", info.getName() + "--" + info.getEmail() + "===" + info.getEmail_state());
                                        // If a dialog is already open the whole follow-up,
                                        // including the notice and the countdown, is skipped for
                                        // this success.
                                        if (dialog != null && dialog.isShowing()) {
                                            return;
                                        }
                                        String message = String.format("一封验证邮件已发送至%s,请登录你的邮箱查找,并通过验证.", email);
                                        dialog = new GeneralDialog(EmailBindingActivity.this, message, "确定");
                                        dialog.setPositiveClickListener(new GeneralDialog.OnPositiveClickListener() {
                                            @Override
                                            public void onPositiveClick() {
                                                // Confirming the notice switches to the pending view
                                                // and starts a fresh 60-second cooldown on the
                                                // resend button.
                                                tips.setTextColor(Color.RED);
                                                tips.setText("该邮箱还未验证,请登录你的邮箱查收邮件并验证");
                                                middleTextView.setText("邮箱地址");
                                                editText.setText(staffInfo.getEmail());
                                                editText.setClearButtonVisibility(View.GONE);
                                                editText.disableEdit();
                                                op_btn.setVisibility(View.VISIBLE);
                                                op_btn.setClickable(false);
                                                optionTextView.setText("修改");
                                                // A countdown still running is stopped first so two
                                                // timers never drive the button at the same time.
                                                if (downTimer != null && downTimer.isDowning()) {
                                                    downTimer.stopDown();   //正在倒计时，先取消
                                                }
                                                downTimer = new DownTimer();
                                                downTimer.setListener(EmailBindingActivity.this);
                                                downTimer.startDown(60 * 1000);
                                            }
                                        });
                                        dialog.setCancelable(false);
                                        dialog.show();
                                        // Hiding the negative view leaves the notice with a single
                                        // confirm action.
                                        dialog.getTvNegative().setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(EmailBindingActivity.this, String.format("绑定失败:%d", gsonResultInfo.getCode()), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailOnUiThread(final RceErrorCode errorCode) {
                            super.onFailOnUiThread(errorCode);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Error value 10129 gets a dialog naming the address as
                                    // already bound to another account; every other failure gets a
                                    // toast and a log entry.
                                    if (errorCode.getValue() == RceErrorCode.USER_EMAIL_ALREADY_BOUND.getValue()) {
                                        hideSoftKeyboard();
                                        if (dialog != null && dialog.isShowing()) {
                                            return;
                                        }
                                        String message = String.format("邮箱%s已绑定示例应用账号，请解绑原账号或更换邮箱", email);
                                        dialog = new GeneralDialog(EmailBindingActivity.this, message, "确定");
                                        dialog.setPositiveClickListener(new GeneralDialog.OnPositiveClickListener() {
                                            @Override
                                            public void onPositiveClick() {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.setCancelable(false);
                                        dialog.show();
                                        dialog.getTvNegative().setVisibility(View.GONE);
                                    } else {
                                        Toast.makeText(EmailBindingActivity.this, String.format("绑定失败:%s", errorCode.getMessage()), Toast.LENGTH_SHORT).show();
                                        RceLog.e("changeBindEmail-onFailOnUiThread", errorCode.toString());
                                    }
                                }
                            });
                        }
                    });

                } else if (optionTextView.getText().equals("修改")) {
                    // Edit mode: title changes to the edit title, the option goes back to done,
                    // and the field is unlocked with its clear button shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            middleTextView.setText("修改邮箱地址");
                            optionTextView.setText("完成");
                            editText.setClearButtonVisibility(View.VISIBLE);
                            editText.canEdit();
                            tips.setTextColor(Color.BLACK);
                            tips.setText("如果你更改了邮箱地址,将需要重新验证邮箱");
                            op_btn.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * The edit title marks edit mode; back there returns to the pending view instead of closing
     * the screen.
     */
    @Override
    public void onBackClick() {
        if (middleTextView.getText().equals("修改邮箱地址")) {
            tips.setTextColor(Color.RED);
            tips.setText("该邮箱还未验证,请登录你的邮箱查收邮件并验证");
            middleTextView.setText("邮箱地址");
            // The field is reset to the cached address, dropping whatever was typed during
            // editing.
            editText.setText(staffInfo.getEmail());
            editText.setClearButtonVisibility(View.GONE);
            editText.disableEdit();
            op_btn.setVisibility(View.VISIBLE);
            optionTextView.setText("修改");
        } else {
            // Hides the keyboard before finishing when back is used outside edit mode.
            hideSoftKeyboard();
            finish();
        }
    }

    /**
     * 判断email的合法性
     */
    private boolean isEmail(String email) {
        String regex = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
        if (TextUtils.isEmpty(regex))
            return false;
        return email.matches(regex);
    }

    /**
     * Works only when a view currently has focus with a window token, because the keyboard is
     * hidden through that view's window.
     */
    private void hideSoftKeyboard() {
        // 隐藏软件盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
