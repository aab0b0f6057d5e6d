package cn.rongcloud.rce.kit.ui.utils.downtime;

import android.os.CountDownTimer;

/**
 * Counts down once a second, e.g. the wait before a verification code may be sent again.
 */
public class DownTimer {

    private DownTimerListener listener;
    private CountDownTimer timer;
    private boolean downing;

    public void setListener(DownTimerListener listener) {
        this.listener = listener;
    }

    /**
     * Starts counting down from the given number of milliseconds; a running count is restarted.
     */
    public void startDown(long totalMillis) {
        stopDown();
        downing = true;
        timer = new CountDownTimer(totalMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (listener != null) {
                    listener.onTick(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                downing = false;
                if (listener != null) {
                    listener.onFinish();
                }
            }
        };
        timer.start();
    }

    /**
     * Stops the count without telling the listener.
     */
    public void stopDown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        downing = false;
    }

    public boolean isDowning() {
        return downing;
    }
}
