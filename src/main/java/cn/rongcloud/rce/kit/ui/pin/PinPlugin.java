/*
 * Adds the pin item to a conversation's input panel. A click opens PinCommonActionbarActivity on
 * the create page, with type=1 and the conversation's type value and target id in the URL. It also
 * passes extras that dealWithIntent copies into the page's init data. No result comes back, so
 * onActivityResult is empty.
 */
package cn.rongcloud.rce.kit.ui.pin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;

import io.rong.imkit.RongExtension;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

/**
 * "寻呼" item of the input panel: opens the pin page to create a pin to this conversation's
 * members.
 */
public class PinPlugin implements IPluginModule {

    public PinPlugin() {
    }

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.rce_ic_plugin_pin);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rce_pin_title);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        Conversation.ConversationType type = extension.getConversationType();
        String targetId = extension.getTargetId();
        Intent intent = new Intent(currentFragment.getActivity(), PinCommonActionbarActivity.class);
        // This holds the name of the conversation type, which becomes conversation_name in the
        // page's init data.
        intent.putExtra("conversationName", type.getName());
        intent.putExtra("targetId", targetId);
        intent.putExtra("url", RceApp.appHostHttps + "/mobile/#/pin/create?type=1&from=1&conversation_type="
                + type.getValue() + "&id=" + targetId);
        currentFragment.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
