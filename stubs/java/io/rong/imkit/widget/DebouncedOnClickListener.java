// Stand-in for the IM kit's click listener that drops repeated clicks, written from this app's calls.
package io.rong.imkit.widget;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedOnClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 500;
    private long lastClick;

    public abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (lastClick == 0 || now - lastClick > MIN_INTERVAL) {
            lastClick = now;
            onDebouncedClick(v);
        }
    }
}
