// Stand-in for the IM SDK's burn-after-reading countdowns, written from this app's calls. The app
// counts the time left down itself (RceMessageListAdapter, from the read time), so no countdown
// listener is ever registered here, and a screen that goes away has none to drop.
package io.rong.imlib.destruct;

public class DestructionTaskManager {
    private static final DestructionTaskManager INSTANCE = new DestructionTaskManager();

    public static DestructionTaskManager getInstance() {
        return INSTANCE;
    }

    /** Drops the countdown listeners kept under the key; there are none (see above). */
    public void removeListeners(String uId) {
    }
}
