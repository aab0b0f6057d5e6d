/*
 * Holds a single flag, needJoinPermit, which Gson reads from the key of the same name under
 * default naming; it is false when the key is absent.
 */
package cn.rongcloud.rce.lib.model;

/**
 * 邀请入群的结果：是否需要群主审批。
 */
public class GroupInviteInfo {
    private boolean needJoinPermit;

    public GroupInviteInfo() {
    }

    public boolean getNeedJoinPermit() {
        return needJoinPermit;
    }

    public void setNeedJoinPermit(boolean needJoinPermit) {
        this.needJoinPermit = needJoinPermit;
    }
}
