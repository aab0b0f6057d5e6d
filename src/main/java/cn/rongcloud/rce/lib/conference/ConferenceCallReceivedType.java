/*
 * Passed to the received listener: RECEIVED comes from invite signals, and STARTED comes from
 * local starts.
 */
package cn.rongcloud.rce.lib.conference;

/**
 * 会议电话到达界面的方式：RECEIVED 为别人邀请我；STARTED 为我刚发起（界面显示进行中的会议）。
 */
public enum ConferenceCallReceivedType {
    RECEIVED,
    STARTED
}
