// Stand-in for the IM kit's input-bar callbacks to the conversation screen.
package io.rong.imkit;

import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.plugin.IPluginModule;

public interface IExtensionClickListener {

    void onSendToggleClick(View v, String text);

    void onSwitchToggleClick(View v, ViewGroup inputLayout);

    void onPluginClicked(IPluginModule pluginModule, int position);
}
