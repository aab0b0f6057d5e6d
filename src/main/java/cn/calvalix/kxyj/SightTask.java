/*
 * Registers a new SightExtensionModule with ProviderConfig when the task initialises, after the
 * base ITask init has run.
 */
package cn.calvalix.kxyj;

import android.content.Context;

import cn.rongcloud.rce.kit.provider.ProviderConfig;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.TaskDispatcher;

import io.rong.sight.SightExtensionModule;

public class SightTask extends ITask {
    @Override
    protected void onInit(Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        ProviderConfig.setSightExtensionModule(new SightExtensionModule());
    }
}
