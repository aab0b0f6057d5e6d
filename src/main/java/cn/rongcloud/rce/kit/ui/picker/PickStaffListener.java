package cn.rongcloud.rce.kit.ui.picker;

import java.util.List;

/**
 * Told by PickManager when the picked staff change.
 */
public interface PickStaffListener {

    void onPickStaff(List<String> pickedStaffIds, boolean checked);

    void onPickStaffOverMaxLimit(int limit);
}
