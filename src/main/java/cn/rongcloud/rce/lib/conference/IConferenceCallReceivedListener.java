/*
 * ConferenceCallClient invokes this on IM invites, and LibCallContext invokes it right after each
 * local start.
 */
package cn.rongcloud.rce.lib.conference;

import cn.rongcloud.rce.lib.conference.model.ConferenceCallInfo;

/**
 * 有会议电话需要显示（被邀请或自己发起）。
 */
public interface IConferenceCallReceivedListener {
    void onConferenceCallReceived(ConferenceCallReceivedType type, ConferenceCallInfo info);
}
