/*
 * Parcelable holder for one picked staff id, so the id can travel through an Intent or Bundle. The
 * Parcel constructor reads exactly the one string that writeToParcel writes. Any added field must
 * be written and read in the same order in both places.
 */
package cn.rongcloud.rce.kit.ui.picker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 单选员工信息
 *
 */
public class SinglePickStaffModel implements Parcelable {
    private String staffId;

    public SinglePickStaffModel() {
    }

    public String getStaffId() {
        return staffId;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }


    protected SinglePickStaffModel(Parcel in) {
        staffId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(staffId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SinglePickStaffModel> CREATOR = new Creator<SinglePickStaffModel>() {
        @Override
        public SinglePickStaffModel createFromParcel(Parcel in) {
            return new SinglePickStaffModel(in);
        }

        @Override
        public SinglePickStaffModel[] newArray(int size) {
            return new SinglePickStaffModel[size];
        }
    };
}
