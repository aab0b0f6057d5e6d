package cn.rongcloud.rce.kit.ui.picker;

import java.util.List;

/**
 * Told the ids of the staff that are checked now.
 */
public interface CheckedStaffChangedCallback {

    void updateCheckedStaffIds(List<String> checkedStaffIds);

}
