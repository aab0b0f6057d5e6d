// Stand-in for the IM kit's picture plug-in: picks pictures with the system picker and sends them.
package io.rong.imkit.plugin;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.R;
import io.rong.imkit.manager.SendImageManager;

/**
 * Collects the picked URIs from the clip data, else the single data URI, and sends them in one
 * call.
 */
public class ImagePlugin extends DevicePlugin {

    public ImagePlugin() {
        super(R.drawable.rc_ext_plugin_image, R.string.rc_plugins_image, R.string.rc_picker_unavailable);
    }

    @Override
    protected Intent deviceIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }

    @Override
    protected void onDeviceResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        SendImageManager.getInstance().sendImages(conversationType, targetId, uris, false);
    }
}
