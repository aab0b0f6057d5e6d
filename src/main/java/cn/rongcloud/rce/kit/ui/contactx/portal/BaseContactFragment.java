/*
 * Shows the signed-in user's contact portal in a RecyclerView, using an adapter that the subclass
 * supplies. onCreate registers with the event bus and the star-contact observer list and obtains
 * the adapter. onCreateView attaches that adapter, and onActivityCreated starts loadData. loadData
 * reads the other root companies, then fetches two branches side by side: the main company with
 * its organization members, and the starred contacts. Whichever branch finishes second pushes
 * everything into the adapter. Company-update and star-contact events reload the data, friend
 * requests only redraw the list, and onDestroy undoes both registrations.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.widget.WaterMark;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.CompanyTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;

import io.rong.imkit.RongContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public abstract class BaseContactFragment extends Fragment implements UserTask.StarContactChangedObserver {

    /**
     * Set in onCreateView; the layout must contain a RecyclerView with id recyclerView.
     */
    protected RecyclerView recyclerView;
    /**
     * Created once in onCreate, before onCreateView runs, so setAdapter below never receives null.
     */
    protected BaseContactAdapter adapter;

    @Override
    @CallSuper
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RongContext.getInstance().getEventBus().register(this);
        UserTask.getInstance().addStarContactChangedObserver(this);
        adapter = onResolveAdapter();

    }

    @Override
    @CallSuper
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.rce_contactx_contact_fragment, container, false);

        recyclerView = convertView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        setWaterMark(convertView);
        return convertView;
    }

    @Override
    @CallSuper
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only once the activity exists, because the callbacks use isAdded and the
        // adapter bound to the view.
        loadData();
    }

    private void loadData() {
        // Visitors get no contact data, so the adapter keeps whatever it held before.
        if (UserType.VISITOR.equals(CacheTask.getInstance().getMyStaffInfo().getUserType())) {
            return;
        }
        final String companyId = CacheTask.getInstance().getMyStaffInfo().getCompanyId();
        // waits for both the organization list and the star contact list
        CountDownLatch latch = new CountDownLatch(2);
        // The callbacks can only capture effectively final locals, so the main company is passed
        // out through a one-element array.
        final CompanyInfo[] mainCompanyInfo = new CompanyInfo[1];
        final List<StaffInfo> starStaffInfos = new ArrayList<>();
        final List<OrganizationMemberInfo> organizationMemberInfos = new ArrayList<>();
        CompanyTask.getInstance().getAllRootCompaniesFromDb(new SimpleResultCallback<List<CompanyInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<CompanyInfo> companyInfos) {
                if (companyInfos != null) {
                    Iterator<CompanyInfo> iterator = companyInfos.iterator();
                    while (iterator.hasNext()) {
                        // Compares each root company against the user's own company id and drops
                        // every match. For example, three roots that include the user's own
                        // company leave otherCompanyCount at 2.
                        if (iterator.next().getId().equals(CacheTask.getInstance().getMyStaffInfo().getCompanyId())) {
                            iterator.remove();  // 过滤主企业
                        }
                    }
                }
                final int otherCompanyCount = (companyInfos == null ? 0 : companyInfos.size());
                // The organization request is nested inside this callback, so mainCompanyInfo[0]
                // is always set before the organization branch counts down.
                CompanyTask.getInstance().getCompanyInfo(companyId, new SimpleResultCallback<CompanyInfo>() {
                    @Override
                    public void onSuccessOnUiThread(CompanyInfo companyInfo) {
                        mainCompanyInfo[0] = companyInfo;
                        OrganizationTask.getInstance().getOrganizationInfoUnderCompany(CacheTask.getInstance().getUserId(), companyInfo, new SimpleResultCallback<List<OrganizationMemberInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(List<OrganizationMemberInfo> organizations) {
                                organizationMemberInfos.addAll(organizations);
                                // The latch starts at 2 and each branch counts down once, so only
                                // the branch finishing second sees 0 and calls setData. isAdded
                                // stops a late result from reaching a detached fragment.
                                latch.countDown();
                                if (latch.getCount() == 0 && isAdded()) {
                                    adapter.setData(mainCompanyInfo[0], organizationMemberInfos, starStaffInfos, otherCompanyCount);
                                }
                            }
                        });
                    }
                });

                // Started right after the company request is issued, so the star list loads in
                // parallel with the company-then-organization chain.
                UserTask.getInstance().getStarContactList(new SimpleResultCallback<List<StaffInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                        starStaffInfos.addAll(staffInfos);
                        latch.countDown();
                        if (latch.getCount() == 0 && isAdded()) {
                            adapter.setData(mainCompanyInfo[0], organizationMemberInfos, starStaffInfos, otherCompanyCount);
                        }
                    }
                });
            }
        });
    }

    @CallSuper
    protected void setWaterMark(View convertView) {
        // The watermark needs both the feature flag and cached staff info; otherwise the default
        // background stays.
        boolean isWatermarkShow = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE) && CacheTask.getInstance().getMyStaffInfo() != null;
        if (isWatermarkShow) {
            WaterMark waterMark = new WaterMark.Builder(getActivity()).build();
            convertView.setBackground(waterMark.getBitmapDrawable());
        }
    }

    @CallSuper
    public void onEventMainThread(Event.StaffCompanyUpdateEvent event) {
        // A company change can alter the main company, the other-company count and the
        // organization list, so everything is fetched again.
        loadData();
    }

    @CallSuper
    @Override
    public void onStarContactChanged() {
        loadData();
    }

    @CallSuper
    public void onEventMainThread(Event.FriendRequestEvent event) {
        // Only redraws the existing rows; nothing is reloaded.
        adapter.notifyDataSetChanged();
    }


    @Override
    @CallSuper
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registrations in onCreate; without this the event bus and UserTask would
        // keep calling into a destroyed fragment.
        RongContext.getInstance().getEventBus().unregister(this);
        UserTask.getInstance().removeStarContactChangedObserver(this);
    }

    /**
     * Called once from onCreate; the returned adapter is shared by setData and
     * notifyDataSetChanged for the fragment's lifetime.
     */
    protected abstract BaseContactAdapter onResolveAdapter();
}
