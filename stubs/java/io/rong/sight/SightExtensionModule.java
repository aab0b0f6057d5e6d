// Stand-in for the short-video extension module of the IM kit. Its message type and item provider
// are built in (RongIM.init); the app adds the SightPlugin to the input bar itself.
package io.rong.sight;

import io.rong.imkit.BaseExtensionModule;

public class SightExtensionModule extends BaseExtensionModule {

    public SightExtensionModule() {
    }
}
