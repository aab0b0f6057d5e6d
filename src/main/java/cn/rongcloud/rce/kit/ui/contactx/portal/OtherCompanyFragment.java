/*
 * Lists the companies other than the user's own, with their department rows, through
 * OtherCompanyAdapter. newInstance stores a pick flag in the arguments; onCreate reads it and
 * builds the adapter once. onCreateView attaches the adapter and starts loading root companies
 * from the local database. Header clicks come back here and become expand or collapse calls, while
 * department clicks go to an outside listener or to the organization member screen. Inside a
 * BasePickActivity, the host's title is hidden while this view exists and shown again when it is
 * destroyed.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberActivity;
import cn.rongcloud.rce.kit.ui.picker.BasePickActivity;
import cn.rongcloud.rce.kit.ui.widget.WaterMark;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.CompanyTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.CompanyInfo;

import java.util.Iterator;
import java.util.List;

public class OtherCompanyFragment extends Fragment
        implements OnOrganizationItemClickListener, OnCompanyCategoryItemClickListener {
    private OnOrganizationItemClickListener onOrganizationItemClickListener;
    protected RecyclerView recyclerView;
    protected OtherCompanyAdapter adapter;

    public static OtherCompanyFragment newInstance(boolean isPick) {
        OtherCompanyFragment fragment = new OtherCompanyFragment();
        Bundle bundle = new Bundle();
        // Read back in onCreate; without arguments, pick mode defaults to false.
        bundle.putBoolean("enablePick", isPick);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        boolean enablePick = false;
        if (args != null) {
            enablePick = args.getBoolean("enablePick", false);
        }
        // The adapter lives as long as the fragment, and this fragment is its click listener for
        // both row kinds.
        adapter = new OtherCompanyAdapter(this, enablePick);
        adapter.setOnOrganizationItemClickListener(this);
        adapter.setOnCompanyCategoryItemClickListener(this);
    }

    /**
     * When set, this listener takes department clicks instead of the default member screen.
     */
    public void setOnOrganizationItemClickListener(OnOrganizationItemClickListener clickListener) {
        onOrganizationItemClickListener = clickListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.rce_contactx_contact_fragment, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        setWaterMark(root);
        // Loading runs on every view creation, and setData replaces the adapter's rows.
        loadData();

        // Paired with onDestroyView, which shows the title again.
        if (getActivity() instanceof BasePickActivity) {
            ((BasePickActivity) getActivity()).setActionBarHidden(false);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


        if (getActivity() instanceof BasePickActivity) {
            ((BasePickActivity) getActivity()).setActionBarHidden(true);
        }
    }

    private void loadData() {
        CompanyTask.getInstance().getAllRootCompaniesFromDb(new SimpleResultCallback<List<CompanyInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<CompanyInfo> companyInfoList) {
                // Results that arrive after the fragment is detached are ignored.
                if (!isAdded()) {
                    return;
                }
                Iterator<CompanyInfo> iterator = companyInfoList.iterator();
                // Removing through the iterator avoids a ConcurrentModificationException while
                // dropping the user's own company, so only other companies reach the adapter.
                while (iterator.hasNext()) {
                    CompanyInfo info = iterator.next();
                    if (info.getId().equals(CacheTask.getInstance().getMyStaffInfo().getCompanyId())) {
                        iterator.remove();
                    }
                }
                adapter.setData(companyInfoList);
            }
        });
    }

    private void setWaterMark(View contentView) {
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE) == true) {
            Drawable waterMarker = new WaterMark.Builder(getActivity()).build().getBitmapDrawable();
            contentView.setBackground(waterMarker);
        }
    }

    @Override
    public void onCompanyCategoryItemClick(String companyId, boolean expand) {
        // In pick mode the adapter ignores this call.
        adapter.expandCompany(companyId, expand);
    }

    @Override
    public void onDepartItemClick(String organizationId, String organizationName) {
        // An outside listener takes precedence; otherwise the member screen opens with only the
        // organization id, and the name goes unused.
        if (onOrganizationItemClickListener != null) {
            onOrganizationItemClickListener.onDepartItemClick(organizationId, organizationName);
        } else {
            Intent intent = new Intent(getActivity(), OrganizationMemberActivity.class);
            intent.putExtra("organizationId", organizationId);
            startActivity(intent);
        }
    }
}
