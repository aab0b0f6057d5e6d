package cn.rongcloud.rce.lib.model.internal;

/**
 * Gson model with no annotations, so it reads version and id from keys of those names.
 */
public class InternalUpdateResultInfo {

    private int version;

    public int getVersion() {
        return version;
    }

    private String id;

    public String getId() {
        return id;
    }
}
