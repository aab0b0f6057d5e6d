/*
 * Subclasses SelectedContactInfo without adding fields: the parcel constructor leaves all reading
 * to the parent, and the CREATOR lets Android rebuild these objects as ForwardContactInfo, not the
 * parent type, when they come back from an Intent or Bundle.
 */
package cn.rongcloud.rce.kit.ui.forward;

import android.os.Parcel;

import cn.rongcloud.rce.kit.ui.group.SelectedContactInfo;

/**
 * 转发页面中选中的最近会话（联系人或群组）
 */
public class ForwardContactInfo extends SelectedContactInfo {

    public ForwardContactInfo() {
    }

    protected ForwardContactInfo(Parcel in) {
        super(in);
    }

    public static final Creator<ForwardContactInfo> CREATOR = new Creator<ForwardContactInfo>() {
        @Override
        public ForwardContactInfo createFromParcel(Parcel in) {
            return new ForwardContactInfo(in);
        }

        @Override
        public ForwardContactInfo[] newArray(int size) {
            return new ForwardContactInfo[size];
        }
    };
}
