/*
 * Builds a flat RecyclerView list of companies, each followed by its department rows and a
 * divider, and lets each company's departments collapse and expand in place. setData reads the
 * user's organization memberships from the local database and keeps those whose path starts at
 * each company. For each company it records both its department wrappers and an expanded flag.
 * expandCompany reuses those stored wrappers to insert or remove rows right after the company
 * header, notifying only the changed range. Every row's view type is its layout resource id, which
 * onCreateViewHolder maps to a holder class.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.DividerItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.ItemWrapper;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.CompanyCategoryItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.OrganizationItemViewHolder;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.CompanyType;
import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;
import cn.rongcloud.rce.lib.model.OrganizationPathInfo;
import cn.rongcloud.rce.lib.model.OrganizationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtherCompanyAdapter extends RecyclerView.Adapter<BaseItemViewHolder> {
    /**
     * The rows in display order; each row's view type is its layout id.
     */
    protected List<ItemWrapper> items;
    protected Fragment fragment;
    private OnOrganizationItemClickListener onOrganizationItemClickListener;
    private OnCompanyCategoryItemClickListener onCompanyCategoryItemClickListener;
    protected boolean enablePick;

    /**
     * Maps a company id to the wrappers shown under that company, meaning the organization row and
     * its department rows but not the divider; expandCompany inserts and removes exactly these.
     */
    private Map<String, List<ItemWrapper>> companyDepartMap;
    /**
     * Maps a company id to whether its rows are currently in items; setData sets it to true for
     * every company, and it is read when binding headers.
     */
    private Map<String, Boolean> companyExpandStatusMap;

    protected boolean isShowWaterMark;

    public OtherCompanyAdapter(Fragment fragment, boolean enablePick) {
        this.items = new ArrayList<>();
        this.companyDepartMap = new HashMap<>();
        this.companyExpandStatusMap = new HashMap<>();
        this.fragment = fragment;
        this.enablePick = enablePick;
        // Read once here, so a feature change after construction does not affect this adapter.
        isShowWaterMark = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE);
    }

    public void setOnOrganizationItemClickListener(OnOrganizationItemClickListener onOrganizationItemClickListener) {
        this.onOrganizationItemClickListener = onOrganizationItemClickListener;
    }

    public void setOnCompanyCategoryItemClickListener(OnCompanyCategoryItemClickListener onCompanyCategoryItemClickListener) {
        this.onCompanyCategoryItemClickListener = onCompanyCategoryItemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void expandCompany(String companyId, boolean expand) {
        // In pick mode the call does nothing, so the list stays as setData built it, fully
        // expanded.
        if (enablePick) {
            return;
        }

        int position;
        if (expand) {
            position = -1;
            // Finds the header row by matching the id of a CompanyInfo row.
            for (int i = 0; i < items.size(); i++) {
                if ((items.get(i).getItemValue() instanceof CompanyInfo) &&
                        (companyId.equals(((CompanyInfo) items.get(i).getItemValue()).getId()))) {
                    position = i;
                    break;
                }
            }

            List<ItemWrapper> itemList = companyDepartMap.get(companyId);
            // Inserting in reverse at the same index keeps the stored order: for [org, A, B], B
            // then A then org go in at position+1, giving header, org, A, B.
            for (int i = itemList.size() - 1; i >= 0; i--) {
                items.add(position + 1, itemList.get(i));
            }
        } else {
            position = -1;
            for (int i = 0; i < items.size(); i++) {
                if ((items.get(i).getItemValue() instanceof CompanyInfo) &&
                        (companyId.equals(((CompanyInfo) items.get(i).getItemValue()).getId()))) {
                    position = i;
                    break;
                }
            }

            List<ItemWrapper> itemList = companyDepartMap.get(companyId);
            // Removes as many rows after the header as the company owns; this lines up because
            // those same wrappers were inserted there contiguously. Example: a header at 4 with 3
            // wrappers removes rows 5 to 7.
            items.subList(position + 1, position + 1 + itemList.size()).clear();
        }

        companyExpandStatusMap.put(companyId, expand);

        // Rebinds the header so it picks up the new flag from companyExpandStatusMap.
        notifyItemChanged(position);
        if (expand) {
            notifyItemRangeInserted(position + 1, companyDepartMap.get(companyId).size());
        } else {
            notifyItemRangeRemoved(position + 1, companyDepartMap.get(companyId).size());
        }
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseItemViewHolder itemViewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // View types are layout ids, so they are compared against the same ids used when building
        // each ItemWrapper.
        if (viewType == R.layout.rce_contactx_contact_company_category_item) {
            View view = inflater.inflate(R.layout.rce_contactx_contact_company_category_item,
                    parent, false);
            CompanyCategoryItemViewHolder viewHolder = new CompanyCategoryItemViewHolder(view, !enablePick);
            viewHolder.setOnCompanyCategoryItemClickListener(onCompanyCategoryItemClickListener);
            itemViewHolder = viewHolder;
        } else if (viewType == R.layout.rce_contactx_contact_depart_item) {
            View view = inflater.inflate(R.layout.rce_contactx_contact_depart_item, parent, false);
            OrganizationItemViewHolder viewHolder = new OrganizationItemViewHolder(view);
            viewHolder.setOnOrganizationItemClickListener(onOrganizationItemClickListener);
            itemViewHolder = viewHolder;
        } else if (viewType == R.layout.rce_item_divider_20) {
            View view = inflater.inflate(R.layout.rce_item_divider_20, parent, false);
            itemViewHolder = new DividerItemViewHolder(view);
        } else {
            // Any layout id that setData does not produce is rejected here.
            throw new IllegalStateException("unknown view type");
        }
        // With the water mark on, every row except dividers gets the transparent hover selector as
        // its background; dividers keep their own.
        if (isShowWaterMark) {
            boolean isDivider = itemViewHolder instanceof DividerItemViewHolder;
            if (!isDivider) {
                itemViewHolder.itemView.setBackground(fragment.getActivity().getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
            }
        }
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        ItemWrapper wrapper = items.get(position);
        if (holder instanceof CompanyCategoryItemViewHolder) {
            CompanyInfo companyInfo = (CompanyInfo) wrapper.getItemValue();
            ((CompanyCategoryItemViewHolder) holder).update((CompanyInfo) wrapper.getItemValue(),
                    companyExpandStatusMap.get(companyInfo.getId()));
        } else if (holder instanceof OrganizationItemViewHolder) {
            // The flag is true for the last department row of a run, where the next row has
            // another type or there is none. For header, org, A, B, divider, only B gets true.
            if (position >= getItemCount() - 1 || getItemViewType(position) != getItemViewType(position + 1)) {
                ((OrganizationItemViewHolder) holder).update((ContactDepartItemInfo) wrapper.getItemValue(), true);
            } else {
                ((OrganizationItemViewHolder) holder).update((ContactDepartItemInfo) wrapper.getItemValue(), false);
            }
        } else {
            // Divider rows are bound with their null value.
            holder.update(wrapper.getItemValue());
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    /**
     * Replaces the rows with the given companies; memberships are read once and matched against
     * every company.
     */
    public void setData(List<CompanyInfo> companies) {
        items.clear();
        String userId = CacheTask.getInstance().getUserId();
        List<OrganizationMemberInfo> organizationMemberInfoListFromDb =
                OrganizationTask.getInstance().getAllOrganizationInfoFromDb(userId, false);
        for (CompanyInfo companyInfo : companies) {
            List<ItemWrapper> wrapperList = new ArrayList<>();

            // Per company: a header row, then the fixed organization row, then department rows,
            // then a divider.
            ItemWrapper companyItem = new ItemWrapper<CompanyInfo>(R.layout.rce_contactx_contact_company_category_item, companyInfo);
            items.add(companyItem);

            // The organization row carries the company id together with the company-organization
            // label.
            ContactDepartItemInfo companyOrganizationInfo = new ContactDepartItemInfo(companyInfo.getId(),
                    fragment.getString(R.string.rce_company_organization));
            ItemWrapper organizationItem = new ItemWrapper<ContactDepartItemInfo>(
                    R.layout.rce_contactx_contact_depart_item, companyOrganizationInfo);
            wrapperList.add(organizationItem);
            items.add(organizationItem);

            List<OrganizationMemberInfo> memberList = new ArrayList<>();
            for (OrganizationMemberInfo info : organizationMemberInfoListFromDb) {
                // A membership belongs to this company when the first element of its path is this
                // company.
                if (isInCompany(info.getPath(), companyInfo)) {
                    memberList.add(info);
                }
            }
            for (OrganizationMemberInfo mi : memberList) {
                ContactDepartItemInfo info;
                List<OrganizationPathInfo> pathList = mi.getPath();
                // The row points at the deepest organization on the membership path.
                OrganizationPathInfo lastPath = pathList.get(pathList.size() - 1);
                // A lone membership in the company is labelled with the my-department string
                // instead of its own name.
                if (memberList.size() == 1) {
                    info = new ContactDepartItemInfo(lastPath.getId(), fragment.getString(R.string.rce_contact_my_department));
                } else if (companyInfo.getCompanyType() == CompanyType.INDEPENDENT) {
                    info = new ContactDepartItemInfo(lastPath.getId(), lastPath.getName());
                } else {
                    String finalName;
                    // Example: the path [X, Y (NORMAL_COMPANY), Z] has size 3, so the row reads "Y
                    // - Z". A path of size 2, or one whose second level is not a company, shows
                    // just "Z".
                    if (pathList.size() > 2 && pathList.get(1).getType() == OrganizationType.NORMAL_COMPANY) {
                        // prefix the department with the company found at the second path level
                        StringBuilder nameBuilder = new StringBuilder(pathList.get(1).getName());
                        nameBuilder.append(" - ").append(lastPath.getName());
                        finalName = nameBuilder.toString();
                    } else {
                        finalName = lastPath.getName();
                    }
                    info = new ContactDepartItemInfo(lastPath.getId(), finalName);
                }
                ItemWrapper memberItem = new ItemWrapper<ContactDepartItemInfo>(
                        R.layout.rce_contactx_contact_depart_item, info);
                items.add(memberItem);
                wrapperList.add(memberItem);
            }

            companyDepartMap.put(companyInfo.getId(), wrapperList);
            // Every company starts expanded, matching the rows just appended.
            companyExpandStatusMap.put(companyInfo.getId(), true);

            // Dividers hold null and stay out of companyDepartMap, so collapsing never removes
            // them.
            ItemWrapper divider = new ItemWrapper<Object>(R.layout.rce_item_divider_20, null);
            items.add(divider);
        }

        notifyDataSetChanged();
    }

    private boolean isInCompany(List<OrganizationPathInfo> organizationInfos, CompanyInfo companyInfo) {
        // A null or empty path belongs to no company.
        if (organizationInfos == null || organizationInfos.size() <= 0) {
            return false;
        }

        if (organizationInfos.get(0).getId().equals(companyInfo.getId())) {
            return true;
        }
        return false;
    }
}
