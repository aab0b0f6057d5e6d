/*
 * Integer event codes used as android.os.Message what values posted to RongRemoteControlManager.
 * The 1xx codes come from this side's public calls, the 2xx codes and 301 from incoming messages
 * in transferMessage, and 302 to 305 and the 4xx codes cover connection and error states.
 */
package io.rong.wrapper;

/**
 * <pre>
 *     desc   : 远程控制事件
 * </pre>
 */
public class RongRemoteControlEvent {

    public static final int EVENT_REQUEST = 101;                                //请求控制
    public static final int EVENT_ACCEPT = 102;                                 //接受对方远程控制请求


    /**
     * Posted by hangupRemoteControl with the session id as the message object.
     */
    public static final int EVENT_HANG_UP = 103;
    public static final int EVENT_REMOTE_INVITE = 201;                          //收到对方控制请求
    public static final int EVENT_REMOTE_ACCEPT = 202;                          //对方已接受指令，接下来，开始远程控制请求
    public static final int EVENT_REMOTE_RING = 203;                            //对方收到远程控制邀请消息，回复应答， 显示播放铃声动画
    public static final int EVENT_REMOTE_HANG_UP = 204;                         //对方拒绝了远程控制

    public static final int EVENT_CONFIG_UP = 301;                              //对方配置信息

    public static final int EVENT_CONNECTING = 302;                             //远程连接中
    public static final int EVENT_CONNECTED = 303;                              //远程链接成功
    public static final int EVENT_ON_NEW_FRAME = 304;                           //收到新帧
    public static final int EVENT_DISCONNECTED = 305;                           //远程断开

    public static final int EVENT_SIGNAL_ERROR = 401;

    public static final int EVENT_TIMEOUT = 402;
}
