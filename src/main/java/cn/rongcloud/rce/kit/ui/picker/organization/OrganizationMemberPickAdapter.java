/*
 * Turns an organization node's children into a checkable picker list. updateAdapterItems groups
 * members into staff, department and company sections with dividers and labels. onCreateViewHolder
 * uses each layout id as the view type and wires checkable holders to the listeners set
 * beforehand. onBindViewHolder fills checkable rows from two per-adapter caches and fetches
 * missing entries asynchronously. Organization check states come from the owning fragment, and
 * staff check states come from PickManager. notifyItemChangedByItemId refreshes a single row after
 * a check change and otherwise falls back to a full refresh.
 */
package cn.rongcloud.rce.kit.ui.picker.organization;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.CategoryLabelItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.DividerItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.ItemWrapper;
import cn.rongcloud.rce.kit.ui.contactx.organization.BaseOrganizationMemberAdapter;
import cn.rongcloud.rce.kit.ui.picker.OnCheckDepartItemListener;
import cn.rongcloud.rce.kit.ui.picker.OnCheckStaffItemListener;
import cn.rongcloud.rce.kit.ui.picker.OnCheckSubCompanyItemListener;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.organization.viewHolder.CheckableDepartmentItemViewHolder;
import cn.rongcloud.rce.kit.ui.picker.organization.viewHolder.CheckableStaffItemViewHolder;
import cn.rongcloud.rce.kit.ui.picker.organization.viewHolder.CheckableSubCompanyItemViewHolder;
import cn.rongcloud.rce.kit.ui.picker.organization.viewHolder.SearchCheckStaffItemViewHolder;
import cn.rongcloud.rce.kit.ui.picker.viewHolder.CheckableItemViewHolder;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.BaseOrgMemberInfo;
import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 组织结构多选适配器
 *
 */
public class OrganizationMemberPickAdapter extends BaseOrganizationMemberAdapter {
    /**
     * The three check listeners are handed to holders only when holders are created, so they must
     * be set before the list first creates rows.
     */
    protected OnCheckStaffItemListener onCheckStaffItemListener;
    private OnCheckDepartItemListener onCheckDepartItemListener;
    private OnCheckSubCompanyItemListener onCheckSubCompanyItemListener;

    private OrganizationMemberPickFragment fragment;
    /**
     * Read once at construction, so a feature change afterwards does not affect this adapter.
     */
    private boolean isShowWaterMark;

    /**
     * Caches are keyed by member id and are not cleared in this class. A null fetch result is
     * stored too, but get then returns null, so that id is fetched again on its next bind.
     */
    private HashMap<String, OrganizationMemberInfo> organizationMemberInfoCache = new HashMap<>();
    private HashMap<String, StaffInfo> staffInfoCache = new HashMap<>();

    public OrganizationMemberPickAdapter(OrganizationMemberPickFragment fragment) {
        super();
        this.fragment = fragment;
        isShowWaterMark = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    public void setOnCheckStaffItemListener(OnCheckStaffItemListener onCheckStaffItemListener) {
        this.onCheckStaffItemListener = onCheckStaffItemListener;
    }

    public void setOnCheckDepartItemListener(OnCheckDepartItemListener onCheckDepartItemListener) {
        this.onCheckDepartItemListener = onCheckDepartItemListener;
    }

    public void setOnCheckSubCompanyItemListener(OnCheckSubCompanyItemListener onCheckSubCompanyItemListener) {
        this.onCheckSubCompanyItemListener = onCheckSubCompanyItemListener;
    }


    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is itself a layout resource id, so it can be inflated directly.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        BaseItemViewHolder itemViewHolder = null;
        if (viewType == R.layout.rce_item_divider_20) {
            itemViewHolder = new DividerItemViewHolder(itemView);
        } else if (viewType == R.layout.rce_contactx_check_staff_item) {
            // The cast below relies on SearchCheckStaffItemViewHolder being a
            // CheckableStaffItemViewHolder.
            itemViewHolder = new SearchCheckStaffItemViewHolder(itemView);
            ((CheckableStaffItemViewHolder) itemViewHolder).setOnCheckStaffItemListener(onCheckStaffItemListener);
        } else if (viewType == R.layout.rce_item_contact_category) {
            itemViewHolder = new CategoryLabelItemViewHolder(itemView);
        } else if (viewType == R.layout.rce_contactx_check_organization_department_item) {
            itemViewHolder = new CheckableDepartmentItemViewHolder(itemView);
            ((CheckableDepartmentItemViewHolder) itemViewHolder).setOnCheckDepartItemListener(onCheckDepartItemListener);
            ((CheckableDepartmentItemViewHolder) itemViewHolder).setOnOrganizationItemClickListener(onOrganizationItemClickListener);
        } else if (viewType == R.layout.rce_contactx_check_sub_company_item) {
            itemViewHolder = new CheckableSubCompanyItemViewHolder(itemView);
            ((CheckableSubCompanyItemViewHolder) itemViewHolder).setOnSubCompanyItemClickListener(onSubCompanyItemClickListener);
            ((CheckableSubCompanyItemViewHolder) itemViewHolder).setOnCheckOrganizationMemberListener(onCheckSubCompanyItemListener);
        }

        // With the watermark feature on, every row except dividers gets the transparent hover
        // selector as its background. This needs the fragment to be attached to an activity at
        // creation time.
        if (isShowWaterMark && !(itemViewHolder instanceof DividerItemViewHolder)) {
            itemViewHolder.itemView.setBackground(fragment.getActivity().getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
        }
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(final BaseItemViewHolder holder, int position) {
        // 类型为员工和组织架构类型的，需要单独从缓存读取数据，缓存没有的数据需要请求接口
        if (holder instanceof CheckableItemViewHolder) {
            // Only checkable rows reach here, and each of them holds a BaseOrgMemberInfo as its
            // item value. Member types not listed in the switch leave the holder untouched.
            final BaseOrgMemberInfo info = (BaseOrgMemberInfo) items.get(position).getItemValue();
            switch (info.getType()) {
                case DEPARTMENT:
                case INDEPENDENT_COMPANY:
                case NORMAL_COMPANY:
                    //从缓存中获取组织架构数据，如果没有数据，则单独发送请求
                    OrganizationMemberInfo data = organizationMemberInfoCache.get(info.getId());
                    final CheckableItemViewHolder organizationHolder = (CheckableItemViewHolder) holder;
                    if (data != null) {
                        // Cached organizations are shown at once, with their check state computed
                        // by the owning fragment.
                        organizationHolder.update(data, fragment.getOrganizationMemberCheckStatus(data));
                    } else {
                        // While loading, a placeholder carrying only the id is shown as DISABLED,
                        // so the row cannot be checked before its real data arrives.
                        OrganizationMemberInfo placeHolderData = new OrganizationMemberInfo();
                        placeHolderData.setId(info.getId());
                        organizationHolder.update(placeHolderData, CheckStatus.DISABLED);
                        OrganizationTask.getInstance().getOrganizationInfo(info.getId(), new SimpleResultCallback<OrganizationMemberInfo>() {
                            @Override
                            public void onSuccessOnUiThread(OrganizationMemberInfo organizationMemberInfo) {
                                organizationMemberInfoCache.put(info.getId(), organizationMemberInfo);
                                // The recycled-holder guard works like this. A holder bound to
                                // department A is scrolled and rebound to B before A's response
                                // arrives. A's id no longer equals the holder's bound id B, so A's
                                // data is only cached and not shown on the wrong row.
                                if (organizationMemberInfo != null && organizationMemberInfo.getId().equals(organizationHolder.getBindItemId())) {
                                    organizationHolder.update(organizationMemberInfo, fragment.getOrganizationMemberCheckStatus(organizationMemberInfo));
                                }
                            }
                        });
                    }
                    break;
                case STAFF:
                    // The cache is keyed by the member id, while the check state below is looked
                    // up by the staff's user id.
                    StaffInfo staffInfo = staffInfoCache.get(info.getId());
                    final CheckableItemViewHolder staffItemViewHolder = (CheckableItemViewHolder) holder;
                    if (staffInfo != null) {
                        staffItemViewHolder.update(staffInfo, PickManager.getInstance().getStaffCheckStatus(staffInfo.getUserId()));
                    } else {
                        StaffInfo placeHolderStaff = new StaffInfo();
                        placeHolderStaff.setId(info.getId());
                        staffItemViewHolder.update(placeHolderStaff, CheckStatus.DISABLED);
                        UserTask.getInstance().getStaffInfo(info.getId(), new SimpleResultCallback<StaffInfo>() {
                            @Override
                            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                                staffInfoCache.put(info.getId(), staffInfo);
                                // The same guard as for organizations: the fetched staff is drawn
                                // only if the holder is still bound to that id.
                                if (staffInfo != null && staffInfo.getUserId().equals(staffItemViewHolder.getBindItemId())) {
                                    staffItemViewHolder.update(staffInfo, PickManager.getInstance().getStaffCheckStatus(staffInfo.getUserId()));
                                }
                            }
                        });
                    }
                    break;
            }

        } else {
            // Non-checkable rows, such as dividers (whose value is null) and category labels, get
            // their raw item value.
            holder.update(items.get(position).getItemValue());
        }
    }

    @Override
    protected void updateAdapterItems(List<BaseOrgMemberInfo> baseOrgMemberInfos) {
        // A null list returns before items are cleared, so the current rows stay as they are.
        if (baseOrgMemberInfos == null) {
            return;
        }
        // Sections are collected first so the output order is fixed (staff, then departments, then
        // companies) whatever the input order. No notify is issued in this method.
        List<BaseOrgMemberInfo> staffs = new ArrayList<>();
        List<BaseOrgMemberInfo> organizations = new ArrayList<>();
        List<BaseOrgMemberInfo> subCompanies = new ArrayList<>();
        // Rebuilds from scratch, so each call replaces the whole row list.
        items.clear();
        for (BaseOrgMemberInfo info : baseOrgMemberInfos) {
            Log.e("info-id", info.getId());
            // 过滤掉没有员工的中间节点
            if (PickManager.getInstance().getZeroMemberInOrg() != null &&
                    PickManager.getInstance().getZeroMemberInOrg().contains(info.getId())) {
                continue;
            }
            // INDEPENDENT_COMPANY entries are listed together with the sub-companies.
            switch (info.getType()) {
                case STAFF:
                    staffs.add(info);
                    break;
                case DEPARTMENT:
                    organizations.add(info);
                    break;
                case INDEPENDENT_COMPANY:
                case NORMAL_COMPANY:
                    subCompanies.add(info);
                    break;
            }
        }
        // 添加员工
        if (staffs.size() > 0) {
            ItemWrapper divider = new ItemWrapper<>(R.layout.rce_item_divider_20, (String) null);
            items.add(divider);
            for (BaseOrgMemberInfo staff : staffs) {
                items.add(getStaffItemWrapper(R.layout.rce_contactx_check_staff_item, staff));
            }
        }
        // 添加组织
        if (organizations.size() > 0) {
            ItemWrapper divider = new ItemWrapper<>(R.layout.rce_item_divider_20, (String) null);
            items.add(divider);
            ItemWrapper category = new ItemWrapper<>(R.layout.rce_item_contact_category, fragment.getString(R.string.rce_group_type));
            items.add(category);
            for (BaseOrgMemberInfo organization : organizations) {
                items.add(getDepartmentItemWrapper(R.layout.rce_contactx_check_organization_department_item, organization));
            }
        }
        // 添加公司
        if (subCompanies.size() > 0) {
            ItemWrapper divider = new ItemWrapper<>(R.layout.rce_item_divider_20, (String) null);
            items.add(divider);
            ItemWrapper category = new ItemWrapper<>(R.layout.rce_item_contact_category, fragment.getString(R.string.rce_sub_company));
            items.add(category);
            for (BaseOrgMemberInfo subCompany : subCompanies) {
                items.add(getCompanyItemWrapper(R.layout.rce_contactx_check_sub_company_item, subCompany));
            }
        }
    }

    /**
     * Finds the first row whose member id matches and notifies only that position. An empty list
     * does nothing. An empty id, or an id with no matching row, triggers a full refresh instead.
     */
    public void notifyItemChangedByItemId(String itemId) {
        if (items == null || items.size() == 0) {
            return;
        }
        if (TextUtils.isEmpty(itemId)) {
            notifyDataSetChanged();
            return;
        }
        int size = items.size();
        for (int i = 0; i < size; i++) {
            ItemWrapper item = items.get(i);
            // Dividers and labels are skipped because their values are not BaseOrgMemberInfo.
            if (item.getItemValue() instanceof BaseOrgMemberInfo &&
                    ((BaseOrgMemberInfo) item.getItemValue()).getId().equals(itemId)) {
                notifyItemChanged(i);
                return;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The three wrapper methods are protected and overridable, so a subclass can change how staff,
     * department and company rows are wrapped while keeping the section layout.
     */
    protected ItemWrapper getStaffItemWrapper(int layout, BaseOrgMemberInfo staff) {
        return new ItemWrapper<>(layout, staff);
    }

    protected ItemWrapper getDepartmentItemWrapper(int layout, BaseOrgMemberInfo department) {
        return new ItemWrapper<>(layout, department);
    }

    protected ItemWrapper getCompanyItemWrapper(int layout, BaseOrgMemberInfo company) {
        return new ItemWrapper<>(layout, company);
    }
}
