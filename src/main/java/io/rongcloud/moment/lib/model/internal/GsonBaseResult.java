/*
 * Gson fills code by reflection; it reads 0 when the reply has no code.
 */
package io.rongcloud.moment.lib.model.internal;

/**
 * 工作圈服务器应答的外层 {code}，10000 表示成功。
 */
public class GsonBaseResult {
    private int code;

    public int getCode() {
        return code;
    }
}
