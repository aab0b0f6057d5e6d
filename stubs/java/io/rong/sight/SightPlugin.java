// Stand-in for the short-video plug-in of the input bar: the camera app records the video
// (MediaStore.ACTION_VIDEO_CAPTURE), and the clip it gives back is sent as a sight message.
package io.rong.sight;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.DevicePlugin;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imlib.model.Message;
import io.rong.message.SightMessage;

public class SightPlugin extends DevicePlugin {

    public SightPlugin() {
        super(R.drawable.rc_ext_plugin_sight, R.string.rc_plugins_sight, R.string.rc_camera_unavailable);
    }

    @Override
    protected Intent deviceIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    @Override
    protected void onDeviceResult(Intent data) {
        Uri local = data.getData() == null ? null : RongUtils.copyToCache(RongContext.getInstance(), data.getData());
        if (local == null) {
            return;
        }
        SightMessage sight = SightMessage.obtain(local, durationSeconds(RongContext.getInstance(), local));
        RongIM.getInstance().sendMediaMessage(Message.obtain(targetId, conversationType, sight), null, null, null);
    }
}
