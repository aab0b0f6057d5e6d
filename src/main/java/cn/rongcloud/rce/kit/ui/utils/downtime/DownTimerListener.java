package cn.rongcloud.rce.kit.ui.utils.downtime;

/**
 * Hears a DownTimer: each second the time left in milliseconds, then the end.
 */
public interface DownTimerListener {
    void onTick(long leftTime);

    void onFinish();
}
