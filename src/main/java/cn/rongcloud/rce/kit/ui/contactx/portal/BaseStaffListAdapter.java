/*
 * Base RecyclerView adapter for staff lists. It wraps each StaffInfo in an ItemWrapper whose
 * layout id also serves as the view type. Subclasses create and bind the view holders, while this
 * class holds the items and picks a checkable or plain row layout from the enablePick flag. The
 * watermark flag is read once, at construction.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.ItemWrapper;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseStaffListAdapter extends RecyclerView.Adapter<BaseItemViewHolder> {

    /**
     * One wrapper per row; getItemViewType returns each wrapper's layout id.
     */
    protected List<ItemWrapper> items = new ArrayList<>();
    protected Fragment fragment;
    protected boolean isShowWaterMark;
    private boolean enablePick;

    public BaseStaffListAdapter(Fragment fragment, boolean enablePick) {
        this.fragment = fragment;
        this.enablePick = enablePick;
        isShowWaterMark = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public abstract BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    @Override
    public abstract void onBindViewHolder(BaseItemViewHolder holder, int position);

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    /**
     * Replaces every row, and null leaves the list empty. No notify call is made here, so the
     * caller must refresh the view.
     */
    public void setStaffList(List<StaffInfo> staffList) {
        items.clear();
        if (staffList != null) {
            for (StaffInfo staffInfo : staffList) {
                ItemWrapper<StaffInfo> item = (enablePick ? new ItemWrapper<>(R.layout.rce_contactx_contact_check_star_staff_item, staffInfo) : new ItemWrapper<>(R.layout.rce_contactx_contact_star_staff_item, staffInfo));
                items.add(item);
            }
        }
    }

}
