/*
 * Shows the user's starred contacts in a RecyclerView and keeps that list current. onCreate
 * registers with the event bus and the star-contact observer list and asks the subclass for the
 * adapter. onCreateView attaches that adapter, and onActivityCreated starts the first load. A load
 * is skipped for visitor users; otherwise it reads root companies from the database, then runs two
 * independent fetch chains, and hands the starred staff list to the adapter only once both have
 * reported back. Star-contact changes and staff-company events start a fresh load, friend-request
 * events only redraw, and onDestroy undoes both registrations.
 */
package cn.rongcloud.rce.kit.gongzuoquan.mycollect;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.portal.BaseContactAdapter;
import cn.rongcloud.rce.kit.ui.widget.WaterMark;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.CompanyTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.RceErrorCode;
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

/**
 * 星标联系人碎片
 */
public abstract class BaseFocusFragment extends Fragment implements UserTask.StarContactChangedObserver {
    /**
     * Assigned in onCreateView, so subclasses can only use it after the view has been created.
     */
    protected RecyclerView recyclerView;
    /**
     * Created once in onCreate and reused by every load, so repeated loads update the same adapter
     * instance instead of replacing it.
     */
    protected BaseContactAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both registrations are undone in onDestroy; without that pairing the bus and UserTask
        // would keep calling a destroyed fragment.
        RongContext.getInstance().getEventBus().register(this);
        UserTask.getInstance().addStarContactChangedObserver(this);

        // Built before onCreateView runs, so setAdapter there and the callbacks in loadData never
        // see a null adapter.
        adapter = onResolveAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_contactx_contact_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Applied to the fragment's root view, so the watermark sits behind all list rows.
        setWaterMark(view);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load happens only after the view and adapter are in place; later loads come
        // from the event and observer callbacks below.
        loadData();
    }

    /**
     * Each call builds its own latch and result lists, so loads started in quick succession share
     * no counters, and each ends with its own setFocusData call once both of its branches finish.
     */
    private void loadData() {
        // Visitor accounts load nothing, and the adapter keeps whatever it last showed.
        if (!UserType.VISITOR.equals(CacheTask.getInstance().getMyStaffInfo().getUserType())) {
            final String companyId = CacheTask.getInstance().getMyStaffInfo().getCompanyId();
            // The count of 2 matches the two branches below: the company-then-organization chain
            // and the star-contact fetch. Example: if the star list arrives first, the count drops
            // to 1 and nothing is shown; when the organization result arrives, it drops to 0 and
            // that callback delivers the list.
            final CountDownLatch latch = new CountDownLatch(2);
            final CompanyInfo[] mainCompanyInfo = new CompanyInfo[1];
            final List<StaffInfo> starStaffInfos = new ArrayList<>();
            final List<OrganizationMemberInfo> organizationMemberInfos = new ArrayList<>();
            // Both fetch branches start only inside this callback, so if the root-company read
            // never succeeds, the latch stays at 2 and the list is left unchanged.
            CompanyTask.getInstance().getAllRootCompaniesFromDb(new SimpleResultCallback<List<CompanyInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<CompanyInfo> results) {
                    if (results != null) {
                        Iterator<CompanyInfo> iterator = results.iterator();
                        // 移除主公司
                        while (iterator.hasNext()) {
                            // Iterator.remove is used because removing from the list inside a
                            // for-each loop would throw ConcurrentModificationException.
                            if (iterator.next().getId().equals(CacheTask.getInstance().getMyStaffInfo().getCompanyId())) {
                                iterator.remove();
                            }
                        }
                    }

                    final int relatedCount = results == null ? 0 : results.size();

                    // First branch: fetch the company info, then the user's organizations under
                    // it; the innermost callback, or the first failure, counts down, so this
                    // branch finishes after both requests or a failed one.
                    CompanyTask.getInstance().getCompanyInfo(companyId, new SimpleResultCallback<CompanyInfo>() {
                        @Override
                        public void onSuccessOnUiThread(CompanyInfo result) {


                            mainCompanyInfo[0] = result;
                            OrganizationTask.getInstance().getOrganizationInfoUnderCompany(
                                    CacheTask.getInstance().getUserId(), result, new SimpleResultCallback<List<OrganizationMemberInfo>>() {
                                        @Override
                                        public void onSuccessOnUiThread(List<OrganizationMemberInfo> results) {

                                            organizationMemberInfos.addAll(results);
                                            latch.countDown();
                                            // isAdded skips the update if the fragment was
                                            // detached while requests were in flight; only the
                                            // starred staff list is passed to the adapter.
                                            if (latch.getCount() == 0 && isAdded()) {
                                                adapter.setFocusData(starStaffInfos);
                                            }
                                        }

                                        // A failed request counts as no organizations.
                                        @Override
                                        public void onFailOnUiThread(RceErrorCode errorCode) {
                                            onSuccessOnUiThread(new ArrayList<OrganizationMemberInfo>());
                                        }
                                    });
                        }

                        // A failed branch still counts down, so the starred contacts are shown.
                        @Override
                        public void onFailOnUiThread(RceErrorCode errorCode) {
                            latch.countDown();
                            if (latch.getCount() == 0 && isAdded()) {
                                adapter.setFocusData(starStaffInfos);
                            }
                        }
                    });

                    // Second branch, started alongside the first; its results are appended to the
                    // list that setFocusData receives.
                    UserTask.getInstance().getStarContactList(new SimpleResultCallback<List<StaffInfo>>() {
                        @Override
                        public void onSuccessOnUiThread(List<StaffInfo> results) {
                            starStaffInfos.addAll(results);
                            latch.countDown();
                            if (latch.getCount() == 0 && isAdded()) {
                                adapter.setFocusData(starStaffInfos);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Subclass hook called once from onCreate; the returned adapter must be usable at once, since
     * it is attached before any data arrives.
     */
    protected abstract BaseContactAdapter onResolveAdapter();



    /**
     * Needs both the watermark feature flag and a cached staff record; otherwise the background
     * stays as the layout defines it.
     */
    protected void setWaterMark(View view) {
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE)) {
            if (CacheTask.getInstance().getMyStaffInfo() != null) {
                BitmapDrawable drawable = new WaterMark.Builder(getActivity())
                        .build().getBitmapDrawable();
                view.setBackground(drawable);
            }
        }
    }

    /**
     * A company membership change reloads everything, because both the company branch and the star
     * list may differ.
     */
    public void onEventMainThread(Event.StaffCompanyUpdateEvent event) {
        loadData();
    }

    /**
     * The star list changed elsewhere, so a full reload rebuilds the list from scratch.
     */
    @Override
    public void onStarContactChanged() {
        loadData();
    }

    /**
     * Only redraws the current rows without fetching; the adapter's data stays as last loaded.
     */
    public void onEventMainThread(Event.FriendRequestEvent event) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Mirrors the registrations made in onCreate.
        RongContext.getInstance().getEventBus().unregister(this);
        UserTask.getInstance().removeStarContactChangedObserver(this);
    }
}
