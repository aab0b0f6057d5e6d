// Stand-in for the contact-card module's hook that opens the app's contact picker.
package io.rong.contactcard;

import android.support.v4.app.Fragment;

import io.rong.imkit.RongExtension;
import io.rong.imkit.plugin.IPluginModule;

public interface IContactCardSelectListProvider {

    /** Start the picker with extension.startActivityForPluginResult(intent, requestCode, pluginModule). */
    void onContactPluginClick(int requestCode, Fragment currentFragment, RongExtension extension, IPluginModule pluginModule);
}
