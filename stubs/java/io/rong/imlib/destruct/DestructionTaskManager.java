// Stand-in for the IM SDK's burn-after-reading countdowns, written from this app's calls: each
// message UId may have countdown listeners, dropped when the screen that showed them goes away.
package io.rong.imlib.destruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DestructionTaskManager {
    private static final DestructionTaskManager INSTANCE = new DestructionTaskManager();
    private final Map<String, List<Object>> listeners = new HashMap<>();

    public static DestructionTaskManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addListener(String uId, Object listener) {
        List<Object> list = listeners.get(uId);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(uId, list);
        }
        list.add(listener);
    }

    public synchronized void removeListeners(String uId) {
        listeners.remove(uId);
    }
}
