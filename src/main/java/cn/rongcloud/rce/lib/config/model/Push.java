/*
 * Gson model of the push switch; a missing "enable" key reads as false.
 */
package cn.rongcloud.rce.lib.config.model;

/**
 * 推送配置。
 */
public class Push {
    private boolean enable;

    public boolean isEnable() {
        return enable;
    }
}
