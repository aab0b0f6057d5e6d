/*
 * A conversation-extension plugin for the IM kit. It supplies an icon and a fixed title. When
 * tapped, it starts RceWebViewActivity with the URL from the url_feedback string resource, passed
 * under Const.URL. It handles no results, and it returns false for every permission result.
 */
package cn.rongcloud.rce.kit.ui.pin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.oa.RceWebViewActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;

import io.rong.imkit.RongExtension;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.IPluginRequestPermissionResultCallback;

/**
 * 投诉建议插件，点击后打开反馈网页
 */
public class ReportPlugin implements IPluginModule, IPluginRequestPermissionResultCallback {

    public ReportPlugin() {

    }

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.rc_cs_admin_plugin);
    }

    @Override
    public String obtainTitle(Context context) {
        return "投诉建议";
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        // The web screen is started from the conversation fragment's activity, and the fragment
        // itself launches it.
        Intent intent = new Intent(currentFragment.getActivity(), RceWebViewActivity.class);
        intent.putExtra(Const.URL, currentFragment.getString(R.string.url_feedback));
        currentFragment.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean onRequestPermissionResult(Fragment fragment, RongExtension extension, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        return false;
    }
}
