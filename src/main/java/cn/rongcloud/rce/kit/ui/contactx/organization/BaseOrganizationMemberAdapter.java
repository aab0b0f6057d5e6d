/*
 * Keeps the shared row list of an organization member screen and answers the count and view-type
 * queries from it, while subclasses fill the rows and create and bind the holders. A caller hands
 * the member infos to setOrganizationMemberInfos, the subclass's updateAdapterItems turns them
 * into ItemWrappers in items, and the caller then refreshes the adapter. The two listeners are
 * only stored here, for subclasses to pass on to their holders.
 */
package cn.rongcloud.rce.kit.ui.contactx.organization;

import android.support.v7.widget.RecyclerView;

import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnSubCompanyItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.ItemWrapper;
import cn.rongcloud.rce.lib.model.BaseOrgMemberInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one organization's direct members; subclasses turn the member list into rows in
 * updateAdapterItems.
 */
public abstract class BaseOrganizationMemberAdapter extends RecyclerView.Adapter<BaseItemViewHolder> {

    /**
     * Filled by updateAdapterItems; its order is the display order, and each wrapper's view type
     * picks the holder kind.
     */
    protected List<ItemWrapper> items = new ArrayList<>();
    protected OnOrganizationItemClickListener onOrganizationItemClickListener;
    protected OnSubCompanyItemClickListener onSubCompanyItemClickListener;

    public void setOnOrganizationItemClickListener(OnOrganizationItemClickListener onOrganizationItemClickListener) {
        this.onOrganizationItemClickListener = onOrganizationItemClickListener;
    }

    public void setOnSubCompanyItemClickListener(OnSubCompanyItemClickListener onSubCompanyItemClickListener) {
        this.onSubCompanyItemClickListener = onSubCompanyItemClickListener;
    }

    /**
     * Rebuilds the rows; the caller refreshes the adapter.
     */
    public void setOrganizationMemberInfos(List<BaseOrgMemberInfo> memberInfos) {
        updateAdapterItems(memberInfos);
    }

    protected abstract void updateAdapterItems(List<BaseOrgMemberInfo> memberInfos);

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is whatever the wrapper carries, so a subclass's onCreateViewHolder
        // receives that value to choose and inflate the row.
        return items.get(position).getViewType();
    }
}
