/*
 * Gson model for a feature that has only an "enable" key; it reads false when the key is missing.
 */
package cn.rongcloud.rce.lib.config.model;

/**
 * 只有一个开关的功能配置项（红包、好友、注册、语音输入、位置、表情、短信、水印、远程控制）。
 */
public class FeatureSwitch {
    private boolean enable;

    public boolean getEnable() {
        return enable;
    }
}
