// Stand-in for the IM kit's file plug-in: picks a file with the system picker and sends it.
package io.rong.imkit.widget.provider;

import android.content.Intent;
import android.net.Uri;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.DevicePlugin;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

public class FilePlugin extends DevicePlugin {

    public FilePlugin() {
        super(R.drawable.rc_ext_plugin_file, R.string.rc_plugins_files, R.string.rc_picker_unavailable);
    }

    @Override
    protected Intent deviceIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
    }

    @Override
    protected void onDeviceResult(Intent data) {
        Uri local = data.getData() == null ? null : RongUtils.copyToCache(RongContext.getInstance(), data.getData());
        if (local == null) {
            return;
        }
        FileMessage content = FileMessage.obtain(local);
        RongIM.getInstance().sendMediaMessage(Message.obtain(targetId, conversationType, content), null, null, null);
    }
}
