/*
 * First step of the phone change flow. The user types a new number, and the button is enabled only
 * while the field is non-empty. A click stores the text on the activity, checks the format, and
 * rejects a number equal to the current one. Otherwise it requests an SMS code through UserTask.
 * On success, currentPhone records the number and the activity switches to the validation step.
 * When the back stack later returns here, onResume refills the field from currentPhone.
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
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.kit.ui.widget.GeneralDialog;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.internal.InternalCommonSimpleModel;

import java.util.regex.Pattern;

public class ChangePhoneFragment extends Fragment {

    private ClearWriteEditText editText;
    private Button btn;
    /**
     * Stays null until a code is sent successfully. It holds the number that code was sent to.
     */
    private String currentPhone;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_phone_change_fragment, container,false);
        editText = (ClearWriteEditText) view.findViewById(R.id.rce_phone_change_main_edittext);
        editText.getCwtUnderline().setVisibility(View.VISIBLE);
        editText.getImgLeft().setVisibility(View.GONE);
        editText.getColorWhiteLine().setVisibility(View.GONE);
        ((ChangePhoneActivity)getActivity()).getPhone();
        // The watcher is registered before btn is assigned at the next assignment below. That
        // works because onTextChanged fires only on later edits, and btn is set by then.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                        // Full alpha marks the button as active. Alpha 100 dims it while it is
                        // disabled.
                        btn.getBackground().setAlpha(255);
                        btn.setEnabled(true);
                    } else {
                        btn.getBackground().setAlpha(100);
                        btn.setEnabled(false);
                    }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        btn = (Button) view.findViewById(R.id.rce_phone_change_main_btn);
        btn.setBackgroundColor(Color.parseColor("#178df0"));
        // The watcher only reacts to changes, so the button state is set once here to match the
        // text already in the field.
        if (TextUtils.isEmpty(editText.getText())) {
            btn.getBackground().setAlpha(100);
            btn.setEnabled(false);
        } else {
            btn.getBackground().setAlpha(255);
            btn.setEnabled(true);
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChangePhoneActivity)getActivity()).setNewphone(editText.getText());
                String phone= ((ChangePhoneActivity)getActivity()).getPhone();
                // Format is checked before the same-number check. A badly formed entry gets the
                // format toast even when it equals the current number.
                if(validateMobilePhone(editText.getText())) {
                    // An empty or null current number skips this check, so any valid number goes
                    // on to sendCode.
                    if(!TextUtils.isEmpty(phone)&&phone.equals(editText.getText())) {
                        Toast.makeText(getActivity(),"请输入新的手机号",Toast.LENGTH_SHORT).show();
                    } else {
                        sendCode();
                    }
                } else {
                    Toast.makeText(getActivity(),"手机号格式不正确",Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    public static boolean validateMobilePhone(String value) {
        // Needs exactly 11 characters: a leading 1 and then ten digits. Ten digits, or eleven
        // digits that start with 2, both fail.
        String mobilePhone =  "^[1]\\d{10}$";
        Pattern MOBILEPHONE = Pattern.compile(mobilePhone);
        return MOBILEPHONE.matcher(value).matches();
    }

    private void sendCode(){
        // The button is disabled while the request is in flight, which blocks repeated sends. Both
        // callbacks enable it again.
        btn.getBackground().setAlpha(100);
        btn.setEnabled(false);
        // The code goes to the entered number, along with the cached id of the signed-in user.
        UserTask.getInstance().sendSmsCode(CacheTask.getInstance().getUserId(), editText.getText(), new SimpleResultCallback<InternalCommonSimpleModel>() {
            @Override
            public void onSuccessOnUiThread(final InternalCommonSimpleModel model) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                       btn.getBackground().setAlpha(255);
                        btn.setEnabled(true);
                        // currentPhone is recorded before the switch to the validation step, so
                        // onResume can restore this number after a back press.
                        currentPhone = editText.getText();
                        ((ChangePhoneActivity)getActivity()).addValidatePhone();

                    }
                });
            }
            @Override
            public void onFailOnUiThread(final RceErrorCode errorCode) {
                // super.onFailOnUiThread runs first. Then the button is re-enabled and a message
                // is chosen by error code value.
                super.onFailOnUiThread(errorCode);
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btn.getBackground().setAlpha(255);
                        btn.setEnabled(true);
                        // Codes 10130 and 10161 show a dialog that cannot be cancelled. Its
                        // negative button is hidden and its title is shown, so only the confirm
                        // button remains.
                        if (errorCode.getValue() == RceErrorCode.USER_PHONE_ALREADY_BOUND.getValue()||errorCode.getValue() == RceErrorCode.USER_PHONE_BOUND_BY_OTHER.getValue()) {
                            String message = String.format("该手机号已被其他账号绑定，如仍需绑定请联系管理员，电话010-12345678 内线 10000");
                            GeneralDialog dialog = new GeneralDialog(getActivity(), message, "确定");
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
                            // Code 10120 clears the input, which also disables the button through
                            // the watcher, and shows a toast.
                            editText.setText("");
                            Toast.makeText(getActivity(),"验证码错误",Toast.LENGTH_SHORT).show();
                        } else {
                            // Any other code shows a toast that includes the error code's
                            // toString.
                            Toast.makeText(getActivity(), "发送验证码错误:" + errorCode.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This also runs when the fragment first appears, and then leaves the field as it is. After a
        // successful send, a back press restores the number into an empty field, and the watcher
        // re-enables the button.
        if (currentPhone != null && TextUtils.isEmpty(editText.getText())) {
            editText.setText(currentPhone);
        }
    }
}
