/*
 * BaseActivity screen whose only change is a fixed title on its action bar.
 */
package cn.rongcloud.rce.kit.ui;

public class QRCodeActivity extends BaseActivity {

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle("二维码");
    }
}
