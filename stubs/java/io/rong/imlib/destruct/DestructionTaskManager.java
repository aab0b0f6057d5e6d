// Stand-in for the IM SDK's burn-after-reading countdowns, written from this app's calls. A
// self-destructing message's countdown runs from its read time (the IM service's clock) for its
// destruct time in seconds; each second the listeners hear the time left, and at the end the message
// is deleted from the local history and the listeners hear that it is gone. Listeners are kept
// under a tag, dropped when the screen that added them goes away.
package io.rong.imlib.destruct;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

public class DestructionTaskManager {
    private static final DestructionTaskManager INSTANCE = new DestructionTaskManager();
    private final Map<String, List<DestructListener>> listeners = new LinkedHashMap<>();
    private final Set<Integer> running = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface DestructListener {
        void onTick(Message message, long secondsLeft);

        void onStop(Message message);
    }

    public static DestructionTaskManager getInstance() {
        return INSTANCE;
    }

    public void addListener(String tag, DestructListener listener) {
        List<DestructListener> list = listeners.get(tag);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(tag, list);
        }
        list.add(listener);
    }

    public void removeListeners(String tag) {
        listeners.remove(tag);
    }

    /** Starts the countdown of a self-destructing message that has its read time, unless it runs already. */
    public void start(Message message) {
        if (message.getContent() == null || !message.getContent().isDestruct() || message.getReadTime() <= 0
                || !running.add(message.getMessageId())) {
            return;
        }
        tick(message);
    }

    private void tick(final Message message) {
        long now = System.currentTimeMillis() - RongIMClient.getInstance().getDeltaTime();
        long left = message.getContent().getDestructTime() - (now - message.getReadTime()) / 1000;
        List<DestructListener> all = new ArrayList<>();
        for (List<DestructListener> list : listeners.values()) {
            all.addAll(list);
        }
        if (left > 0) {
            for (DestructListener listener : all) {
                listener.onTick(message, left);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tick(message);
                }
            }, 1000);
            return;
        }
        running.remove(message.getMessageId());
        RongIMClient.getInstance().deleteMessages(new int[]{message.getMessageId()}, null);
        for (DestructListener listener : all) {
            listener.onStop(message);
        }
    }
}
