// Stand-in for the voice-input plug-in. Speech recognition needs the microphone, a device this
// stand-in does not have: a click says so and types nothing.
package io.rong.recognizer;

import io.rong.imkit.R;
import io.rong.imkit.plugin.DeviceUnavailablePlugin;

public class RecognizePlugin extends DeviceUnavailablePlugin {

    public RecognizePlugin() {
        super(R.drawable.rc_ext_plugin_recognize, R.string.rc_plugins_voice_input, R.string.rc_voice_unavailable);
    }
}
