package cn.rongcloud.rce.kit.ui.picker;

import cn.rongcloud.rce.kit.ui.group.SelectedContactInfo;

/**
 * 选择群组时的事件监听
 */
public interface PickMyGroupListener {
	/**
	 * 选中群组事件
	 *
	 * @param pickedStaff
	 * @param checked 选择状态
	 */
	void onPickMyGroups(SelectedContactInfo pickedStaff, boolean checked);
}
