/*
 * Unannotated page holder filled through setters. No field is derived from another: count is not
 * computed from pinMessageInfos.size(), and the list may be null while count is nonzero.
 */
package cn.rongcloud.rce.lib.model;

import java.util.List;

/**
 * 一页 Ding 消息（收件箱或发件箱），附分页信息。
 */
public class PinMessageBoxInfo {
    /**
     * Kept by reference, so callers share the list with this object.
     */
    private List<PinMessageInfo> pinMessageInfos;
    private int count;
    private int offset;
    private int totalCount;
    /**
     * Starts false and changes only through setFromServer; nothing in this class sets it.
     */
    private boolean fromServer;

    public PinMessageBoxInfo() {
    }

    public List<PinMessageInfo> getPinMessageInfos() {
        return pinMessageInfos;
    }

    public void setPinMessageInfos(List<PinMessageInfo> pinMessageInfos) {
        this.pinMessageInfos = pinMessageInfos;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public boolean isFromServer() {
        return fromServer;
    }

    public void setFromServer(boolean fromServer) {
        this.fromServer = fromServer;
    }
}
