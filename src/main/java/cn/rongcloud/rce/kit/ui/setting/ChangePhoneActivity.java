/*
 * Hosts a two-step phone change flow. onCreate reads the current number from the intent extra
 * "phone" and shows ChangePhoneFragment. addValidatePhone then swaps in ValidatePhoneFragment on
 * the back stack. The activity keeps phone and newphone as shared state, which the fragments read
 * and write through the getters and setters. The action bar back and cancel buttons both hide the
 * soft keyboard and then offer the press to BackHandlerHelper, finishing only when it is not
 * handled. Any touch-down anywhere also hides the keyboard.
 */
package cn.rongcloud.rce.kit.ui.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.BackHandlerHelper;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.SystemUtil;

public class ChangePhoneActivity extends BaseActivity {

    private ChangePhoneFragment changePhoneFragment;
    private ValidatePhoneFragment validatePhoneFragment;
    /**
     * Number before the change. It comes from the intent and is null when the extra is absent,
     * which ChangePhoneFragment treats as no current number.
     */
    private String phone;
    /**
     * New number entered in ChangePhoneFragment. It is stored each time its button is clicked,
     * even before format validation.
     */
    private String newphone;
    private TextView leftTextView;
    private TextView middleTextView;

    public void setPhone(String s){
        phone = s;
    }

    public void setNewphone(String s){
        newphone = s;
    }

    public String getPhone(){
        return phone;
    }

    public String getNewphone(){
        return newphone;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_phone_change_main);
        phone= getIntent().getStringExtra("phone");
        changePhoneFragment = new ChangePhoneFragment();
        // Added without addToBackStack, so this first step is the base screen. Pressing back here
        // leaves the activity instead of showing an empty container.
        getSupportFragmentManager().beginTransaction().add(R.id.change_phone_root,changePhoneFragment,"changePhoneFragment").commit();
    }

    public void addValidatePhone() {
        validatePhoneFragment = new ValidatePhoneFragment();
        // Putting this on the back stack lets a back press pop to ChangePhoneFragment. Its
        // onResume then refills the last number a code was sent to.
        getSupportFragmentManager().beginTransaction().replace(R.id.change_phone_root,validatePhoneFragment,"validatePhoneFragment").addToBackStack(null).commit()  ;

    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View view =  actionBar.setActionBar(R.layout.rce_actionbar_option_text_simple);
        view.findViewById(R.id.imgbtn_custom_nav_back).setVisibility(View.VISIBLE);
        view.findViewById(R.id.imgbtn_custom_nav_option).setVisibility(View.GONE);
        view.findViewById(R.id.imgbtn_custom_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Both checks are needed because getCurrentFocus is null when no view has focus.
                // The focused view's window token can also be null, and hideSoftInputFromWindow
                // needs a token.
                if(imm.isActive()&&getCurrentFocus()!=null){
                    if (getCurrentFocus().getWindowToken()!=null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                // The activity finishes only when BackHandlerHelper returns false. A true result
                // leaves the activity open.
                if (!BackHandlerHelper.handleBackPress(ChangePhoneActivity.this)) {
                    finish();
                }
            }
        });
        leftTextView = (TextView) view.findViewById(R.id.tv_custom_nav_left);
        leftTextView.setText("取消");
        leftTextView.setPadding(SystemUtil.dp2px(this,4),0,0,0);
        // Cancel runs the same steps as the back arrow, so it also steps back through the fragment
        // flow before it closes the screen.
        leftTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if(imm.isActive()&&getCurrentFocus()!=null){
                    if (getCurrentFocus().getWindowToken()!=null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                if (!BackHandlerHelper.handleBackPress(ChangePhoneActivity.this)) {
                    finish();
                }
            }
        });
        middleTextView = (TextView)view.findViewById(R.id.tv_custom_nav_middle_title);
        middleTextView.setText("更换手机号");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN hides the keyboard, so this runs once per gesture. The event is always
        // passed on to super, so taps still reach the views underneath.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if(imm.isActive()&&getCurrentFocus()!=null){
                if (getCurrentFocus().getWindowToken()!=null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
