package io.rong.wrapper;

/**
 * Callbacks that follow one remote control call from ringing through to disconnect.
 */
public interface IRongRemoteControlListener {

    /**
     * 发起远程协助，对方待接听时的回调。
     *
     * Make a remote call and the other party is waiting for the call.
     *
     * @param userId 被控端用户 ID。Remote user ID.
     */
    void onRemoteControlledRinging(String userId);

    /**
     * Invoked when an outgoing remote control call is started.
     */
    void onRemoteControlOutgoing(RongRemoteControlSession session);

    /**
     * 接听远程协助的回调。
     *
     * Accept remote assistance call callback.
     *
     * @param session 远程协助会话对象。Remote assistance conversation object.
     */
    void onRemoteControlAccept(RongRemoteControlSession session);

    /**
     * 远程协助呼叫连接成功的回调。
     *
     * Remote assistance call connection successful callback.
     *
     * @param session 远程协助会话对象。Remote assistance conversation object.
     */
    void onRemoteControlConnected(RongRemoteControlSession session);

    /**
     * 远程协助呼叫断开连接的回调。
     *
     * Remote assistance call disconnection callback.
     *
     * @param session 远程协助会话对象。Remote assistance conversation object.
     * @param reason  断开远程协助原因。Reason for disconnecting remote assistance.
     */
    void onRemoteControlDisconnected(RongRemoteControlSession session, RongRemoteControlCommon.DisconnectedReason reason);

    /**
     * Reports failures that are not delivered as a disconnect reason.
     */
    void onError(RongRemoteControlCommon.ErrorCode errorCode);
}
