/*
 * Adds a remote-control button to the chat input area. Its icon and title come from resources.
 * onClick records the calling activity, the conversation type and the target id, then
 * startRemoteControlActivity uses those three fields. It checks network connectivity and media
 * permission, and for private conversations only it launches the remote-control screen for an
 * outgoing control request.
 */
package io.rong.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import io.rong.imkit.RongExtension;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.utils.RongOperationPermissionUtils;
import io.rong.imlib.model.Conversation;
import io.rong.remotecontrol.R;
import io.rong.wrapper.Constant;
import io.rong.wrapper.RongRemoteControlCommon;

public class RemoteControlPlugin implements IPluginModule {

    /**
     * Overwritten on every onClick and read only by startRemoteControlActivity, so that method
     * depends on onClick having run first.
     */
    private Context context;
    private Conversation.ConversationType conversationType;
    private String targetId;

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.rc_ic_remote_control_selector);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rc_remote_control);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        // The fragment's activity supplies the system services, strings and package name used
        // below.
        context = currentFragment.getActivity();
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();
        startRemoteControlActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void startRemoteControlActivity() {
        // Uses the currently active network. No active network counts as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        // Stops with a short toast when there is no network, or the network is not both connected
        // and available.
        if (activeNetInfo == null || !activeNetInfo.isConnected() || !activeNetInfo.isAvailable()) {
            Toast.makeText(context, context.getString(R.string.rc_remote_control_network_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // Returns without any message of its own when media operations are not permitted. Any user
        // feedback is left to the permission helper.
        if (!RongOperationPermissionUtils.isMediaOperationPermit(context)) {
            return;
        }

        // Does nothing for any conversation type other than PRIVATE.
        if (conversationType.equals(Conversation.ConversationType.PRIVATE)) {
            Intent intent = new Intent(Constant.RONG_INTENT_ACTION_REMOTE_CONTROL_MAIN);
            intent.putExtra(Constant.REMOTE_TARGET_ID, targetId);
            intent.putExtra(Constant.REMOTE_CONTROL_ACTION, RongRemoteControlCommon.ControlAction.ACTION_OUTGOING_CONTROL.getName());
            // The activity is started from the application context, which is not an Activity, so
            // Android requires FLAG_ACTIVITY_NEW_TASK. setPackage limits the intent to this app.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(context.getPackageName());
            context.getApplicationContext().startActivity(intent);
        }
    }
}
