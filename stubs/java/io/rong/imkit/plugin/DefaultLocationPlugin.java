// Stand-in for the IM kit's location plug-in: the place is the device's last known location from
// the platform's location service (no map to pick from); it is sent as a location message. Without
// a known location, a click says so.
package io.rong.imkit.plugin;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;

import java.util.Locale;

import io.rong.imkit.R;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;
import io.rong.message.LocationMessage;

public class DefaultLocationPlugin extends DevicePlugin {

    public DefaultLocationPlugin() {
        super(R.drawable.rc_ext_plugin_location, R.string.rc_plugins_location, R.string.rc_location_unavailable);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        Context context = currentFragment.getActivity();
        Location last = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location l = manager == null ? null : manager.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime())) {
                    last = l;
                }
            }
        } catch (SecurityException e) {
            last = null;
        }
        if (last == null) {
            unavailable(context);
            return;
        }
        String poi = String.format(Locale.US, "%.5f, %.5f", last.getLatitude(), last.getLongitude());
        LocationMessage location = LocationMessage.obtain(last.getLatitude(), last.getLongitude(), poi, null);
        RongIM.getInstance().sendLocationMessage(Message.obtain(extension.getTargetId(), extension.getConversationType(), location),
                null, null, null);
    }

    /** None: onClick asks the location service itself. */
    @Override
    protected Intent deviceIntent() {
        return null;
    }

    @Override
    protected void onDeviceResult(Intent data) {
    }
}
