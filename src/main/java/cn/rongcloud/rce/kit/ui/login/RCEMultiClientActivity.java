package cn.rongcloud.rce.kit.ui.login;

import android.os.Bundle;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseNoActionbarActivity;

/**
 * 电脑端登录提示。
 * Told when the account has logged in on a computer (with the computer's lock-screen setting on):
 * shows that the desktop client is online; the button closes the notice.
 */
public class RCEMultiClientActivity extends BaseNoActionbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_multi_client);
        findViewById(R.id.btn_multi_client_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
