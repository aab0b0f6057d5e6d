// Part of the IM kit stand-in: a plug-in whose work needs a device this stand-in does not have
// (location, camera, microphone). A click says so and nothing is sent.
package io.rong.imkit.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import io.rong.imkit.RongExtension;

public abstract class DeviceUnavailablePlugin implements IPluginModule {
    private final int iconRes;
    private final int titleRes;
    private final int unavailableRes;

    protected DeviceUnavailablePlugin(int iconRes, int titleRes, int unavailableRes) {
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
        Toast.makeText(currentFragment.getActivity(), unavailableRes, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
