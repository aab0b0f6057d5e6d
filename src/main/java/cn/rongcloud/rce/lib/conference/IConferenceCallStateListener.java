/*
 * Updated fires on signal changes and server replies; ended fires on hangup, an END signal or a
 * failed start.
 */
package cn.rongcloud.rce.lib.conference;

import cn.rongcloud.rce.lib.conference.model.ConferenceCallInfo;

/**
 * 当前会议电话的状态变化（成员加入、离开，会议结束）；可能在非主线程回调。
 */
public interface IConferenceCallStateListener {
    void onConferenceCallUpdated(ConferenceCallInfo info);

    void onConferenceCallEnded();
}
