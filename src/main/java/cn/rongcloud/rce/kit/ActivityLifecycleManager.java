/*
 * Registers the singleton as the Application's lifecycle callbacks on the first init that finds an
 * Application context. From then on, onActivityCreated and onActivityDestroyed add and remove
 * entries in one shared list, and getActivities and getActivity read that list. onActivityStopped
 * forwards each stop to every stopped callback. Activities created before init never enter the
 * list.
 */
package cn.rongcloud.rce.kit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's live activities in creation order (bottom of the stack first) and tells the
 * registered callbacks when an activity stops.
 */
public class ActivityLifecycleManager implements Application.ActivityLifecycleCallbacks {

    public interface IActivityStoppedCallback {
        void onActivityStopped(Activity activity);
    }

    /**
     * Created eagerly when the class loads; the private constructor makes getInstance the only way
     * to reach it.
     */
    private static final ActivityLifecycleManager sInstance = new ActivityLifecycleManager();

    /**
     * Ordered by creation, so the last element is the newest live activity; the list is filled
     * only after init has registered.
     */
    private final List<Activity> activities = new ArrayList<>();
    private final List<IActivityStoppedCallback> stoppedCallbacks = new ArrayList<>();
    /**
     * Set only when registration happened, so an init given a context without an Application
     * leaves it false and a later call can try again.
     */
    private boolean registered;

    private ActivityLifecycleManager() {
    }

    public static ActivityLifecycleManager getInstance() {
        return sInstance;
    }

    /**
     * Registers with the application once; later calls do nothing.
     */
    public synchronized void init(Context context) {
        if (registered) {
            return;
        }
        // Falls back to the given context when getApplicationContext returns null; registration
        // needs an Application instance either way.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(this);
            registered = true;
        }
    }

    public void registerActivityStoppedCallback(IActivityStoppedCallback callback) {
        // Null is ignored, and a callback already present by equals is not added twice, so it is
        // notified once per stop.
        if (callback != null && !stoppedCallbacks.contains(callback)) {
            stoppedCallbacks.add(callback);
        }
    }

    public List<Activity> getActivities() {
        // Returns a copy, so callers can neither change the internal list nor see it change while
        // they iterate.
        return new ArrayList<>(activities);
    }

    /**
     * The live activity of that class, or null.
     */
    public <T extends Activity> T getActivity(Class<T> cls) {
        // Scans from the newest entry, so when two instances match, the most recently created one
        // is returned; subclasses also match through isInstance.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (cls.isInstance(activity)) {
                return cls.cast(activity);
            }
        }
        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Dispatches over a copy, so a callback that registers another callback during dispatch
        // does not disturb the loop.
        for (IActivityStoppedCallback callback : new ArrayList<>(stoppedCallbacks)) {
            callback.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removal goes by equals; an activity that was never added is simply not found.
        activities.remove(activity);
    }
}
