/*
 * Parcelable wrapper that carries one int pick limit. writeToParcel writes it, and CREATOR
 * rebuilds the object through the Parcel constructor.
 */
package cn.rongcloud.rce.kit.ui.picker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 联系人选择超过上限对应数据结构
 */

public class PickStaffOverLimitModel implements Parcelable {
	private int limit;

	public PickStaffOverLimitModel() {
	}

	protected PickStaffOverLimitModel(Parcel in) {
		// Must read in the same order and type that writeToParcel writes, one int.
		limit = in.readInt();
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(limit);
	}

	public static final Creator<PickStaffOverLimitModel> CREATOR = new Creator<PickStaffOverLimitModel>() {
		@Override
		public PickStaffOverLimitModel createFromParcel(Parcel in) {
			return new PickStaffOverLimitModel(in);
		}

		@Override
		public PickStaffOverLimitModel[] newArray(int size) {
			return new PickStaffOverLimitModel[size];
		}
	};
}
