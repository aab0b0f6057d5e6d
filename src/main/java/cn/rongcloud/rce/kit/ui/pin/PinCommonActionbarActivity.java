/*
 * Shows a PinCommonH5Fragment full screen: it reads the "url" extra, registers itself as the
 * fragment's pin-count observer, and passes the intent and address to the fragment before adding
 * it to pin_common_root. The last created instance is kept in a static field, and the action bar
 * is hidden.
 */
package cn.rongcloud.rce.kit.ui.pin;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;

/**
 * 简单封装WebActivity
 */

public class PinCommonActionbarActivity extends BaseActivity implements
        PinH5Fragment.NewPinCountObserver {
    private PinCommonH5Fragment pinH5Fragment;
    private String url;
    private final String TAG = getClass().getSimpleName();
    /**
     * Points to the last created activity; onDestroy clears it only when it still points to that
     * activity.
     */
    public static PinCommonActionbarActivity instance;

    public PinCommonH5Fragment getPinH5Fragment() {
        return pinH5Fragment;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_pin_common_activity);
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        pinH5Fragment = new PinCommonH5Fragment();
        pinH5Fragment.setNewPinCountObserver(this);
        pinH5Fragment.dealWithIntent(intent);
        pinH5Fragment.setmUrl(url);
        pinH5Fragment.getView();
        // commitAllowingStateLoss lets the add go through even after state was saved, at the risk
        // of this transaction being lost on restore.
        getSupportFragmentManager().beginTransaction().add(R.id.pin_common_root, pinH5Fragment, "pinH5Fragment").commitAllowingStateLoss();
        instance = this;

    }

    @Override
    protected void onDestroy() {
        // This check stops an older activity's destroy from clearing a newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * The counts are ignored on this screen.
     */
    @Override
    public void onUpdateNewPinInfo(int unreadPinCount, int sectionCount) {

    }

    @Override
    public void onCreateActionBar(ActionBar actionbar) {
        super.onCreateActionBar(actionbar);
        // A layout is set on the action bar, which is then hidden.
        actionbar.setActionBar(R.layout.rce_actionbar_option_text_simple);
        actionbar.setActionBarVisibility(View.GONE);
    }

}
