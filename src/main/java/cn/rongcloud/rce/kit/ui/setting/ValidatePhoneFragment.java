/*
 * Second step of a phone change. It shows that a code was sent to the new number held by
 * ChangePhoneActivity, collects the code, and submits it through UserTask.changePhone, finishing
 * the activity on success. A DownTimer started when the view is created counts down 60 seconds and
 * drives the resend button through onTick and onFinish. sendCode asks for a fresh SMS and restarts
 * the timer when that succeeds. The submit button is enabled only while the code field has text,
 * and failures from both requests are mapped by error code to a dialog, a toast with the field
 * cleared, or a generic toast.
 */
package cn.rongcloud.rce.kit.ui.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.utils.downtime.DownTimer;
import cn.rongcloud.rce.kit.ui.utils.downtime.DownTimerListener;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.kit.ui.widget.GeneralDialog;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.internal.GsonResultInfo;
import cn.rongcloud.rce.lib.model.internal.InternalCommonSimpleModel;

public class ValidatePhoneFragment extends Fragment implements DownTimerListener {
    private Button btn;
    private ClearWriteEditText editText;
    /**
     * Replaced on every successful resend and stopped in onDestroy only if it is still counting.
     */
    private DownTimer downTimer;
    private TextView below;
    private Button getBtn;
    /**
     * New number, read once in onCreate; it is used both for the sent-to text and for both
     * requests.
     */
    private String phone;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the fragment to be hosted by ChangePhoneActivity; any other host
        // throws ClassCastException.
        phone = ((ChangePhoneActivity) getActivity()).getNewphone();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_phone_validate_fragment, container, false);
        below = (TextView) view.findViewById(R.id.rce_validate_phone_main_below_tip);
        getBtn = (Button) view.findViewById(R.id.get_validate_code);
        // Initial state only; the timer started below makes the button unclickable again on each
        // tick until onFinish.
        getBtn.setClickable(true);
        getBtn.setText("重新获取");
        getBtn.setTextColor(Color.parseColor("#178df0"));
        getBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });
        downTimer = new DownTimer();
        downTimer.setListener(this);
        // 60000 ms gives a 60-second wait before a resend; onTick shows the whole seconds that
        // remain.
        downTimer.startDown(60000);
        // A null phone prints an empty string instead of "null".
        below.setText(String.format("验证码已发送至您的手机%s", phone == null ? "" : phone));
        editText = (ClearWriteEditText) view.findViewById(R.id.rce_phone_validate_main_edittext);
        editText.getCwtUnderline().setVisibility(View.VISIBLE);
        editText.getImgLeft().setVisibility(View.GONE);
        editText.getColorWhiteLine().setVisibility(View.GONE);
        // This listener only runs on later edits, by which point btn has been assigned below.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    // An alpha of 0xff shows the button fully; 0x64 (100 of 255) dims it while it
                    // is disabled.
                    btn.getBackground().setAlpha(0xff);
                    btn.setEnabled(true);
                } else {
                    btn.getBackground().setAlpha(0x64);
                    btn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        btn = (Button) view.findViewById(R.id.rce_validate_phone_main_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submits the cached user id, the new phone and the typed code; on success the
                // whole host activity is closed.
                UserTask.getInstance().changePhone(CacheTask.getInstance().getUserId(), phone, editText.getText(), new SimpleResultCallback<GsonResultInfo>() {
                    @Override
                    public void onSuccessOnUiThread(GsonResultInfo result) {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().finish();
                    }

                    @Override
                    public void onFailOnUiThread(final RceErrorCode errorCode) {
                        super.onFailOnUiThread(errorCode);
                        if (getActivity() == null) {
                            return;
                        }
                        // Both branches post the handling onto the UI thread through the host
                        // activity before touching views.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // For error codes 10130 and 10161, a non-cancelable dialog is
                                // shown with its title visible and the negative button hidden, so
                                // the user can only confirm.
                                if (errorCode.getValue() == RceErrorCode.USER_PHONE_ALREADY_BOUND.getValue() || errorCode.getValue() == RceErrorCode.USER_PHONE_BOUND_BY_OTHER.getValue()) {
                                    String message = String.format("该手机号已被其他账号绑定，如仍需绑定请联系管理员，电话010-55550100 内线 1000");
                                    final GeneralDialog dialog = new GeneralDialog(getActivity(), message, "确定");
                                    dialog.setPositiveClickListener(new GeneralDialog.OnPositiveClickListener() {
                                        @Override
                                        public void onPositiveClick() {
                                        }
                                    });
                                    dialog.setCancelable(false);
                                    dialog.show();
                                    dialog.getTvNegative().setVisibility(View.GONE);
                                    dialog.getTvTitle().setText("提示");
                                    dialog.getTvTitleBottomLine().setVisibility(View.VISIBLE);
                                    dialog.getTvTitle().setVisibility(View.VISIBLE);
                                } else if (errorCode.getValue() == RceErrorCode.USER_VERIFY_CODE_ERROR.getValue()) {
                                    editText.setText("");
                                    Toast.makeText(getActivity(), "验证码错误", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), "修改失败:" + errorCode.toString(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });
        btn.setBackgroundColor(Color.parseColor("#178df0"));
        // Sets the starting submit state from the field, so an empty field begins dimmed and
        // disabled.
        if (TextUtils.isEmpty(editText.getText())) {
            btn.getBackground().setAlpha(0x64);
            btn.setEnabled(false);
        } else {
            btn.setEnabled(true);
            btn.getBackground().setAlpha(0xff);

        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A timer that has already finished is neither stopped nor cleared here.
        if (downTimer != null && downTimer.isDowning()) {
            downTimer.stopDown();
            downTimer = null;
        }
    }

    private void sendCode() {
        // Requests a new SMS for the same user id and phone used by changePhone.
        UserTask.getInstance().sendSmsCode(CacheTask.getInstance().getUserId(), phone, new SimpleResultCallback<InternalCommonSimpleModel>() {
            @Override
            public void onSuccessOnUiThread(InternalCommonSimpleModel result) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh timer is needed because the resend button is clickable only
                        // after onFinish, by which time the previous timer has ended.
                        downTimer = new DownTimer();
                        downTimer.setListener(ValidatePhoneFragment.this);
                        downTimer.startDown(60000);
                        below.setText(String.format("验证码已发送至您的手机%s", phone == null ? "" : phone));
                    }
                });
            }

            @Override
            public void onFailOnUiThread(final RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same error-code mapping as the submit path; only the generic toast text
                        // differs.
                        if (errorCode.getValue() == RceErrorCode.USER_PHONE_ALREADY_BOUND.getValue() || errorCode.getValue() == RceErrorCode.USER_PHONE_BOUND_BY_OTHER.getValue()) {
                            String message = String.format("该手机号已被其他账号绑定，如仍需绑定请联系管理员，电话010-55550100 内线 1000");
                            final GeneralDialog dialog = new GeneralDialog(getActivity(), message, "确定");
                            dialog.setPositiveClickListener(new GeneralDialog.OnPositiveClickListener() {
                                @Override
                                public void onPositiveClick() {
                                }
                            });
                            dialog.setCancelable(false);
                            dialog.show();
                            dialog.getTvNegative().setVisibility(View.GONE);
                            dialog.getTvTitle().setText("提示");
                            dialog.getTvTitleBottomLine().setVisibility(View.VISIBLE);
                            dialog.getTvTitle().setVisibility(View.VISIBLE);
                        } else if (errorCode.getValue() == RceErrorCode.USER_VERIFY_CODE_ERROR.getValue()) {
                            editText.setText("");
                            Toast.makeText(getActivity(), "验证码错误", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "发送验证码错误:" + errorCode.toString(), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        });
    }


    @Override
    public void onTick(long leftTime) {
        // leftTime is in milliseconds and integer division drops the fraction, so 45500 ms shows
        // 45.
        String time = String.format("%dS后可重发", leftTime / 1000);
        getBtn.setText(time);
        getBtn.setClickable(false);
        getBtn.setTextColor(Color.parseColor("#d7d4d4"));
    }

    @Override
    public void onFinish() {
        // Restores the clickable resend state that onCreateView set at the start.
        getBtn.setClickable(true);
        getBtn.setText("重新获取");
        getBtn.setTextColor(Color.parseColor("#178df0"));
    }
}
