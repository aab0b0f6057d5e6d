/*
 * Puts a group-solitaire entry in the conversation's plugin panel: its icon and title come from
 * resources. A click opens the work-circle web screen on the create page for the current
 * conversation.
 */
package cn.rongcloud.rce.kit.jielong;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.gongzuoquan.CalvalixYunWebActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;

import io.rong.imkit.RongExtension;
import io.rong.imkit.plugin.IPluginModule;

/**
 * 群聊扩展栏里的“接龙”：打开发起接龙的网页。网页发起后经 JS sendMessage 把接龙卡片发回本群
 * （ChatActivity 收到 SendMessageModel 后发送），点击卡片再进入接龙详情页。
 */
public class JieLongPlugin implements IPluginModule {

    /**
     * Public no-argument constructor, so the plugin can be created without arguments.
     */
    public JieLongPlugin() {
    }

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.rce_ic_plugin_jielong);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rce_jielong);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        Intent intent = new Intent(currentFragment.getActivity(), CalvalixYunWebActivity.class);
        // The page URL joins appHostHttps with the create path and the conversation's target id;
        // target g1 gives appHostHttps + /mobile/#/jielong/create?groupId=g1.
        intent.putExtra("jielongUrl", RceApp.appHostHttps + "/mobile/#/jielong/create?groupId=" + extension.getTargetId());
        // The plugin title is also handed to the web screen under PUBLIC_SERVICE_NAME.
        intent.putExtra(Const.PUBLIC_SERVICE_NAME, currentFragment.getString(R.string.rce_jielong));
        currentFragment.startActivity(intent);
    }

    /**
     * Empty because onClick uses startActivity rather than startActivityForResult, so no result is
     * expected here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
