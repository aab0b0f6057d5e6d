/*
 * Builds and shows the rows for one level of the organization tree. A member list is split into
 * staff, departments and companies, and divider and category rows are added between the groups.
 * Each row's layout id is also its view type. onCreateViewHolder inflates that id and picks the
 * matching holder, attaching the click listeners the adapter holds. onBindViewHolder passes the
 * wrapped value to that holder. Alias and portrait updates look up the staff row and re-bind it,
 * and every method works on the shared items list that updateAdapterItems fills.
 */
package cn.rongcloud.rce.kit.ui.contactx.organization;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.CategoryLabelItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.DividerItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.ItemWrapper;
import cn.rongcloud.rce.kit.ui.contactx.organization.viewHolder.DepartmentItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.organization.viewHolder.StaffItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.organization.viewHolder.SubCompanyItemViewHolder;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.BaseOrgMemberInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 部门下级联系人adapter
 */

public class OrganizationMemberAdapter extends BaseOrganizationMemberAdapter {

    private Context mContext;
    /**
     * Read once in the constructor from the feature config, so a later change to the setting does
     * not reach this adapter.
     */
    private boolean isShowWaterMark;
    /**
     * Given to each staff holder as it is created, so it must be set before rows are created for
     * the listener to reach them.
     */
    private OnStaffItemClickListener onStaffItemClickListener;

    public OrganizationMemberAdapter(Context context) {
        mContext = context;
        isShowWaterMark = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is itself a layout resource id, so it is inflated directly, and only the
        // five layouts checked below get a holder.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        BaseItemViewHolder viewHolder = null;
        if (viewType == R.layout.rce_item_divider_20) {
            viewHolder = new DividerItemViewHolder(itemView);
        } else if (viewType == R.layout.rce_contactx_staff_item) {
            viewHolder = new StaffItemViewHolder(itemView);
            ((StaffItemViewHolder) viewHolder).setOnStaffItemClickListener(onStaffItemClickListener);
        } else if (viewType == R.layout.rce_item_contact_category) {
            viewHolder = new CategoryLabelItemViewHolder(itemView);
        } else if (viewType == R.layout.rce_contactx_organization_department_item) {
            viewHolder = new DepartmentItemViewHolder(itemView);
            ((DepartmentItemViewHolder) viewHolder).setOnOrganizationItemClickListener(onOrganizationItemClickListener);
        } else if (viewType == R.layout.rce_contactx_sub_company_item) {
            viewHolder = new SubCompanyItemViewHolder(itemView);
            ((SubCompanyItemViewHolder) viewHolder).setOnSubCompanyItemClickListener(onSubCompanyItemClickListener);
        }
        // When the watermark feature is on, every row except dividers has its background replaced
        // by the transparent hover selector, and dividers keep the background from their layout.
        if(isShowWaterMark && !(viewHolder instanceof DividerItemViewHolder)){
            viewHolder.itemView.setBackground(mContext.getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        // Holders receive the raw wrapped value: a BaseOrgMemberInfo for member rows, the label
        // string for category rows and null for dividers.
        holder.update(items.get(position).getItemValue());
    }

    @Override
    protected void updateAdapterItems(List<BaseOrgMemberInfo> memberInfos) {
        // A null list leaves the current rows untouched, while an empty list goes on and clears
        // them all.
        if (memberInfos == null) {
            return;
        }

        List<BaseOrgMemberInfo> staffList = new ArrayList<>();
        List<BaseOrgMemberInfo> departmentList = new ArrayList<>();
        List<BaseOrgMemberInfo> subCompanyList = new ArrayList<>();

        items.clear();

        for (BaseOrgMemberInfo item : memberInfos) {
            // Independent companies are listed with the sub-companies.
            switch (item.getType()) {
                // Member types other than the four named cases fall through the switch and get no
                // row.
                case DEPARTMENT:
                    departmentList.add(item);
                    break;
                case INDEPENDENT_COMPANY:
                case NORMAL_COMPANY:
                    subCompanyList.add(item);
                    break;
                case STAFF:
                    staffList.add(item);
                    break;
            }
        }
        // Groups always come out in the order staff, departments, sub-companies, and each
        // non-empty group starts with a divider. Only departments and sub-companies also get a
        // category label. For example, 2 staff and 1 department give divider, staff, staff,
        // divider, label, department: six rows.
        if (staffList.size() > 0) {
            items.add(new ItemWrapper<>(R.layout.rce_item_divider_20, null));
            for (BaseOrgMemberInfo item : staffList) {
                items.add(new ItemWrapper<>(R.layout.rce_contactx_staff_item, item));
            }
        }

        if (departmentList.size() > 0) {
            items.add(new ItemWrapper<>(R.layout.rce_item_divider_20, null));
            items.add(new ItemWrapper<>(R.layout.rce_item_contact_category, mContext.getResources().getString(R.string.rce_group_type)));
            for (BaseOrgMemberInfo item : departmentList) {
                items.add(new ItemWrapper<>(R.layout.rce_contactx_organization_department_item, item));
            }

        }

        if (subCompanyList.size() > 0) {
            items.add(new ItemWrapper<>(R.layout.rce_item_divider_20, null));
            items.add(new ItemWrapper<>(R.layout.rce_item_contact_category, mContext.getResources().getString(R.string.rce_sub_company)));
            for (BaseOrgMemberInfo item : subCompanyList
                    ) {
                items.add(new ItemWrapper<>(R.layout.rce_contactx_sub_company_item, item));
            }
        }


    }

    /**
     * 联系人改备注
     */
    public void updateStaffAlias(String userId, String alias) {
        updateStaffDisplayInfo(userId, alias, null);

    }

    /**
     * 联系人头像更新
     */
    public void updateStaffPortrait(String userId, String portraitUrl) {
        updateStaffDisplayInfo(userId, null, portraitUrl);
    }

    /**
     * Scans the rows in order and notifies a change for only the first staff row whose id equals
     * userId, so the adapter re-binds that holder with its wrapped value. Non-staff rows are
     * skipped without reading their value.
     */
    private void updateStaffDisplayInfo(String userId, String alias, String portraitUrl) {
        if (items == null || items.size() < 1) {
            return;
        }
        for (int position = 0; position < items.size(); position++) {
            ItemWrapper item = items.get(position);
            if (item.getViewType() == R.layout.rce_contactx_staff_item) {
                // A null userId matches nothing, since equals(null) is false, and then no row is
                // refreshed.
                if (((BaseOrgMemberInfo) item.getItemValue()).getId().equals(userId)) {
                    notifyItemChanged(position);
                    break;
                }
            }

        }
    }
}
