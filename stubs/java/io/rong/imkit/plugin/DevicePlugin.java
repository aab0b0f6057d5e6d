// Part of the IM kit stand-in: a plug-in that hands its work over through the platform (the system
// picker, an app that answers a device's intent, or the location service) and sends what comes
// back; without such an app or device, a click says it is missing.
package io.rong.imkit.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import io.rong.imkit.RongExtension;
import io.rong.imlib.model.Conversation;

public abstract class DevicePlugin implements IPluginModule {
    private static final int REQUEST_DEVICE = 1;
    private final int iconRes;
    private final int titleRes;
    private final int unavailableRes;
    protected Conversation.ConversationType conversationType;
    protected String targetId;
    protected RongExtension extension;

    protected DevicePlugin(int iconRes, int titleRes, int unavailableRes) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.unavailableRes = unavailableRes;
    }

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(iconRes);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(titleRes);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        this.extension = extension;
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();
        try {
            extension.startActivityForPluginResult(deviceIntent(), REQUEST_DEVICE, this);
        } catch (ActivityNotFoundException e) {
            unavailable(currentFragment.getActivity());
        }
    }

    /** The intent the picker or the device's app answers. */
    protected abstract Intent deviceIntent();

    /** What the picker or the device's app gave back. */
    protected abstract void onDeviceResult(Intent data);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DEVICE && resultCode == Activity.RESULT_OK && data != null) {
            onDeviceResult(data);
        }
    }

    protected void unavailable(Context context) {
        Toast.makeText(context, unavailableRes, Toast.LENGTH_SHORT).show();
    }

    /** A recording's length in whole seconds (at least 1), as the media file says. */
    public static int durationSeconds(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 1 : Math.max(1, Math.round(Long.parseLong(ms) / 1000f));
        } catch (RuntimeException e) {
            return 1;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing held
            }
        }
    }
}
