package io.rong.wrapper;

/**
 * Callback raised when a remote control call arrives.
 */
public interface IRongReceivedRemoteControlListener {

    /**
     * 收到远程协助呼叫时的回调。
     *
     * When receiving a remote assistance call callback.
     *
     * @param session 远程协助会话对象。Remote assistance conversation object.
     */
    void onReceivedRemoteControl(RongRemoteControlSession session);
}
