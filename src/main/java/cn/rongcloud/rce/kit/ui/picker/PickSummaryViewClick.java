package cn.rongcloud.rce.kit.ui.picker;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The web picker's "picked" summary was tapped: the ids it holds, posted on the event bus so the
 * native pick screen shows the picked list. context is the screen that posted it.
 */
public class PickSummaryViewClick {

    private List<String> staffIds;
    private List<String> groupIds;
    private transient Context context;

    public List<String> getStaffIds() {
        return staffIds;
    }

    public void setStaffIds(List<String> staffIds) {
        this.staffIds = staffIds == null ? null : new ArrayList<>(staffIds);
    }

    public List<String> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<String> groupIds) {
        this.groupIds = groupIds == null ? null : new ArrayList<>(groupIds);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
