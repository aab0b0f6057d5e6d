package io.rong.engine.oray.remotedesktop;

import android.app.Activity;

/**
 * remote desktop constant
 */
public class CNTS {
    /** 端口转发，p2p模式 */ public static final int P2P = 0x00;
    /** 端口转发，转发模式 */ public static final int FORWARD = 0x01;
    /** 端口转发，登录 */   public static final int LOGIN = 0x02;
    /**
     * 媒体通道已连接
     **/
    public static final int CONNECTED = 0x03;
    /**
     * 媒体通道断开
     **/
    public static final int DISCONNECTED = 0x04;

    /* 成功收到第一帧 */
    public static final int FIRSTFRAME = 0x05;
    /** 第一次 P2P 检测成功 */     public static final int P2P_CONNECTED = 0x06;
    /** P2P 检测成功后的 收到 SHAKEHANDLE 信号 */     public static final int P2P_SHAKEHANDLE = 0x07;
    /** 第一次 FWD 检测成功 */     public static final int FWD_CONNECTED = 0x08;
    /** FWD 检测成功后的收到 SHAKEHANDLE 信号 */     public static final int FWD_SHAKEHANDLE = 0x09;
    /** 第一次FWD检测失败 */     public static final int FWD_DISCONNECT = 0x0a;


    /**
     * Always returns null whatever the status code, so callers must handle null.
     */
    public static String getStatusString(int statusCode, Activity activity){
        return null;
    }
}
