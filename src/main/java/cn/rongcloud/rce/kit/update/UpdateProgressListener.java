package cn.rongcloud.rce.kit.update;

/**
 * Progress of the APK download of UpdateService; calls may come from the download thread.
 */
public interface UpdateProgressListener {
    void start();

    /**
     * @param progress 0..100
     */
    void update(int progress);

    void success();

    void error();
}
