/*
 * Singleton task that, on init, registers a speech-recognition extension module with
 * ProviderConfig. It does so only when the feature config enables voice input; otherwise nothing
 * is registered.
 */
package cn.rongcloud.rce.kit.ui;

import android.content.Context;

import cn.rongcloud.rce.kit.provider.ProviderConfig;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.TaskDispatcher;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;

import io.rong.recognizer.RecognizeExtensionModule;

public class RecognizerTask extends ITask {

    private static final RecognizerTask sInstance = new RecognizerTask();

    public static RecognizerTask getInstance() {
        return sInstance;
    }

    @Override
    protected void onInit(Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        // The flag is read once per init, so a later change takes effect only on the next init.
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_VOICE_INPUT)) {
            ProviderConfig.setRecognizeExtensionModule(new RecognizeExtensionModule());
        }
    }
}
