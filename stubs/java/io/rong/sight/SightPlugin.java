// Stand-in for the short-video plug-in of the input bar. Recording needs the camera, a device this
// stand-in does not have: a click says so and records nothing.
package io.rong.sight;

import io.rong.imkit.R;
import io.rong.imkit.plugin.DeviceUnavailablePlugin;

public class SightPlugin extends DeviceUnavailablePlugin {

    public SightPlugin() {
        super(R.drawable.rc_ext_plugin_sight, R.string.rc_plugins_sight, R.string.rc_camera_unavailable);
    }
}
