// Stand-in for the IM kit's location plug-in. Picking a place needs the map and location devices,
// which this stand-in does not have: a click says so and sends nothing.
package io.rong.imkit.plugin;

import io.rong.imkit.R;

public class DefaultLocationPlugin extends DeviceUnavailablePlugin {

    public DefaultLocationPlugin() {
        super(R.drawable.rc_ext_plugin_location, R.string.rc_plugins_location, R.string.rc_location_unavailable);
    }
}
