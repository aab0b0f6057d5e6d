/*
 * Shows the "me" page as a standalone screen by hosting the MeFragment instance that MainActivity
 * owns. A simple action bar offers a back button and a cancel label, and both close the screen.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.utils.SystemUtil;

public class MeActivity extends BaseActivity {
    private TextView leftTextView;
    private TextView middleTextView;
    private MeFragment meFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_me_activity);
        // The fragment is taken from MainActivity's static instance, so MainActivity must already
        // exist. The same fragment object is reused rather than created here.
        meFragment = MainActivity.instance.getMeFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction beginTransaction = manager.beginTransaction();
        beginTransaction.add(R.id.me_root, meFragment, "meFragment");
        // commitAllowingStateLoss lets the add go through even after state has been saved, but the
        // transaction is then not kept in that saved state.
        beginTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View view = actionBar.setActionBar(R.layout.rce_actionbar_option_text_simple);
        View backButton = view.findViewById(R.id.imgbtn_custom_nav_back);
        backButton.setVisibility(View.VISIBLE);
        View optionButton = view.findViewById(R.id.imgbtn_custom_nav_option);
        // The option button is hidden, leaving back and the left text as the only actions, and
        // both call finish.
        optionButton.setVisibility(View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        leftTextView = (TextView) view.findViewById(R.id.tv_custom_nav_left);
        // The left label ("Cancel") and the middle title ("Mine") below are hardcoded rather than
        // read from string resources.
        leftTextView.setText("取消");
        leftTextView.setPadding(SystemUtil.dp2px(this, 4), 0, 0, 0);
        leftTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        middleTextView = (TextView) view.findViewById(R.id.tv_custom_nav_middle_title);
        middleTextView.setText("我的");
    }
}
