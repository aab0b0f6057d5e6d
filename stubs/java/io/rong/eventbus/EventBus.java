// Stand-in for the IM SDK's event bus, written from this app's calls; hands on to greenrobot
// EventBus 2.4 (subscribers are public onEventMainThread(X) methods).
package io.rong.eventbus;

public class EventBus extends de.greenrobot.event.EventBus {
    private static volatile EventBus defaultInstance;

    public static EventBus getDefault() {
        if (defaultInstance == null) {
            synchronized (EventBus.class) {
                if (defaultInstance == null) {
                    defaultInstance = new EventBus();
                }
            }
        }
        return defaultInstance;
    }
}
