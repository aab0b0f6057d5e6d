// Stand-in for the voice-input (speech to text) plug-in: the platform's speech recognizer listens
// (RecognizerIntent.ACTION_RECOGNIZE_SPEECH), and the text it heard goes into the input box.
package io.rong.recognizer;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import java.util.List;

import io.rong.imkit.R;
import io.rong.imkit.plugin.DevicePlugin;

public class RecognizePlugin extends DevicePlugin {

    public RecognizePlugin() {
        super(R.drawable.rc_ext_plugin_recognize, R.string.rc_plugins_voice_input, R.string.rc_voice_unavailable);
    }

    @Override
    protected Intent deviceIntent() {
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    }

    @Override
    protected void onDeviceResult(Intent data) {
        List<String> heard = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (heard != null && !heard.isEmpty() && extension != null) {
            EditText input = extension.getInputEditText();
            input.getText().insert(Math.max(0, input.getSelectionStart()), heard.get(0));
        }
    }
}
