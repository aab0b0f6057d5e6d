package cn.rongcloud.rce.kit.ui.picker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection state passed between the native pickers and the web member-select page: handed to the
 * page as JSON (initSelectedContact) and read back from it (doSelectContactConfirm), then posted
 * on the event bus to the screen that asked for the pick.
 */
public class InitPickModule implements Parcelable {

    /** picked staff ids */
    private List<String> staffIds;
    /** picked favourite group ids */
    private List<String> groupIds;
    /** picked contact group (通讯组) ids */
    private List<String> txgIds;
    /** ids shown checked that may not be unchecked */
    private List<String> uncheckedIds;
    /** 1 shows "my groups" on the page */
    private int isShowGroup;
    /** most contacts that may be picked */
    private int limit;
    /** 1 once the page has confirmed the pick */
    private int status;

    public InitPickModule() {
    }

    protected InitPickModule(Parcel in) {
        staffIds = in.createStringArrayList();
        groupIds = in.createStringArrayList();
        txgIds = in.createStringArrayList();
        uncheckedIds = in.createStringArrayList();
        isShowGroup = in.readInt();
        limit = in.readInt();
        status = in.readInt();
    }

    public static final Creator<InitPickModule> CREATOR = new Creator<InitPickModule>() {
        @Override
        public InitPickModule createFromParcel(Parcel in) {
            return new InitPickModule(in);
        }

        @Override
        public InitPickModule[] newArray(int size) {
            return new InitPickModule[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(staffIds);
        dest.writeStringList(groupIds);
        dest.writeStringList(txgIds);
        dest.writeStringList(uncheckedIds);
        dest.writeInt(isShowGroup);
        dest.writeInt(limit);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<String> getStaffIds() {
        return staffIds;
    }

    public void setStaffIds(List<String> staffIds) {
        this.staffIds = copy(staffIds);
    }

    public List<String> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<String> groupIds) {
        this.groupIds = copy(groupIds);
    }

    public List<String> getTxgIds() {
        return txgIds;
    }

    public void setTxgIds(List<String> txgIds) {
        this.txgIds = copy(txgIds);
    }

    public List<String> getUncheckedIds() {
        return uncheckedIds;
    }

    public void setUncheckedIds(List<String> uncheckedIds) {
        this.uncheckedIds = copy(uncheckedIds);
    }

    public int getIsShowGroup() {
        return isShowGroup;
    }

    public void setIsShowGroup(int isShowGroup) {
        this.isShowGroup = isShowGroup;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** Kept as ArrayLists, which callers cast getStaffIds() to. */
    private static List<String> copy(List<String> ids) {
        return ids == null ? null : new ArrayList<>(ids);
    }
}
