/*
 * Shows a staff member's profile details, with one swipeable page per company the person belongs
 * to and a tab strip to switch between companies when there is more than one. On view creation it
 * starts two requests: a fresh staff record from the server and the friend relationship with this
 * user. A two-count latch makes the page build wait until both callbacks have called updateUI. The
 * page build groups the person's organization memberships by the first node of each path and fills
 * each page with contact rows and department rows. It also resizes the pager to the current page's
 * row count and sets chat and friend controls from the relationship.
 */
package cn.rongcloud.rce.kit.ui.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberActivity;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberH5Activity;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.CustomViewPager;
import cn.rongcloud.rce.kit.ui.widget.ListItemTextView;
import cn.rongcloud.rce.kit.ui.widget.TabCrumbView;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.CompanyTask;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.CompanyType;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.FriendInfo;
import cn.rongcloud.rce.lib.model.FriendRelationship;
import cn.rongcloud.rce.lib.model.FriendStatus;
import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;
import cn.rongcloud.rce.lib.model.OrganizationPathInfo;
import cn.rongcloud.rce.lib.model.OrganizationType;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.utils.IAM;

import io.rong.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class StaffDetailFragment extends UserDetailBaseFragment {
    private static final String TAG = "StaffDetailFragment";
    private View detailView;
    private TabCrumbView tabCrumbView;
    /**
     * Holds the name row of the page built last by updateStaffUI, so a later name-change event
     * updates that row only.
     */
    ListItemTextView mulName;
    private CustomViewPager multipleDetailInfoPager;
    /**
     * Memberships grouped by top-level company, filled in the server callback and read by
     * updateCompanyDetail. Two memberships share a list only when HashMap treats their CompanyInfo
     * keys as equal.
     */
    private HashMap<CompanyInfo, List<OrganizationMemberInfo>> map;
    /**
     * Pages backing the pager, in the same order as companyInfoList, so a page index, a tab
     * CrumbNode id and a list index all point to the same company.
     */
    private List<ViewGroup> viewContainer = new ArrayList<>();
    /**
     * Replaced on every initCompanyDetailInfo call with a count of two, one for each of the two
     * async callbacks that must finish before the pages are built.
     */
    private CountDownLatch countDownLatch;

    /**
     * 设置显示详情
     */
    PagerAdapter mPagerAdapter = new PagerAdapter() {

        //获取当前窗体界面数
        @Override
        public int getCount() {
            return viewContainer.size();
        }

        //判断是否由对象生成界面
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        //使从ViewGroup中移出当前View
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the view stays in viewContainer so it can be added again
            // when the user pages back.
            container.removeView(viewContainer.get(position));
        }

        //返回一个对象，这个对象表明了PagerAdapter适配器选择哪个对象放在当前的ViewPager中
        public Object instantiateItem(ViewGroup container, int position) {
            // The returned page view is the key object, which is why isViewFromObject can compare
            // with ==.
            container.addView(viewContainer.get(position));
            return viewContainer.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // The default reports positions as unchanged, so a rebuild has to detach and re-attach
            // the adapter, as updateCompanyDetail does.
            return super.getItemPosition(object);
        }

    };
    /**
     * Companies shown as tabs, derived from map's key set; empty until the server callback runs,
     * which yields the single placeholder page.
     */
    private List<CompanyInfo> companyInfoList = new ArrayList<>();

    /**
     * Stores the staff record as a Parcelable argument under the "staffInfo" key, so it is kept in
     * the fragment's arguments across re-creation.
     */
    public static StaffDetailFragment newInstance(StaffInfo staffInfo) {
        Bundle bundle = new Bundle();
        StaffDetailFragment fragment = new StaffDetailFragment();
        bundle.putParcelable("staffInfo", staffInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base fragment builds the outer layout. Its detailInfoLayout receives the company
        // detail view inflated below.
        View parent = super.onCreateView(inflater, container, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so name-change events arrive only
        // while the view exists.
        EventBus.getDefault().register(this);

        detailView = LayoutInflater.from(getActivity()).inflate(R.layout.rce_fragment_company_info_detail, null);
        detailInfoLayout.addView(detailView);

        // Starts the async loads; the pages appear later, once both callbacks have counted down
        // the latch.
        initCompanyDetailInfo(staffInfo);

        // With neither a mobile number nor a staff number, the chat button, detail area and
        // moments are all hidden.
        if (TextUtils.isEmpty(staffInfo.getMobile()) && TextUtils.isEmpty(staffInfo.getStaffNo())) {
            hideView();
        }
        return parent;
    }

    /**
     * 多公司时，初始化公司切换的 tab crumb
     */
    private void initMultipleCompanyTabView() {
        // Called only when there are at least two companies, so the crumb is empty for a single
        // company.
        tabCrumbView = (TabCrumbView) detailView.findViewById(R.id.tab_crumb_view);
        if (isOpenWaterMark) {
            tabCrumbView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        tabCrumbView.setVisibility(View.VISIBLE);
        if (companyInfoList != null) {
            for (int i = 0; i < companyInfoList.size(); i++) {
                // The first company becomes the root piece and the rest are appended, each
                // carrying its list index as the CrumbNode id.
                if (i == 0) {
                    tabCrumbView.setRootPiece(companyInfoList.get(i).getName(),
                            new TabCrumbView.CrumbNode(companyInfoList.get(i).getName(), i));
                } else {
                    tabCrumbView.addPiece(companyInfoList.get(i).getName(),
                            new TabCrumbView.CrumbNode(companyInfoList.get(i).getName(), i));
                }
            }
        }
        tabCrumbView.setOnPieceClickListener(new TabCrumbView.OnPieceClickListener() {
            @Override
            public void onPieceClick(@NonNull Object data) {
                TabCrumbView.CrumbNode crumbNode = (TabCrumbView.CrumbNode) data;
                // The node id is the company's list index, which equals its page index because
                // pages are built in the same order. Paging without animation still triggers
                // PageChangeListener, which updates the highlight and height.
                multipleDetailInfoPager.setCurrentItem(crumbNode.id, false);

            }
        });

        // Index 0 is the user's own company when moveMainCompanyToFirst found it, matching the
        // page the pager opens on.
        setSelectedTabCrumbView(0);

    }

    /**
     * 高亮选中的公司 tab，其余恢复为未选中样式
     */
    private void setSelectedTabCrumbView(int index) {
        if (companyInfoList != null) {
            for (int i = 0; i < companyInfoList.size(); i++) {
                // Expects each piece view to hold the underline at child 0 and the label at child
                // 1; another piece layout would break these casts.
                ViewGroup viewGroup = (ViewGroup) tabCrumbView.getPieceView(i);
                View underLine = viewGroup.getChildAt(0);
                TextView textView = (TextView) viewGroup.getChildAt(1);
                TextPaint paint = textView.getPaint();
                // The selected tab gets the primary underline, normal text color and fake bold;
                // all others get the gray style. Calling this again for a new index fully resets
                // the earlier selection.
                if (i == index) {
                    underLine.setBackgroundColor(getResources().getColor(R.color.color_primary));
                    textView.setTextColor(getResources().getColor(R.color.color_normal_text));
                    paint.setFakeBoldText(true);
                } else {
                    underLine.setBackgroundColor(getResources().getColor(R.color.rce_tab_crumb_unselected_point_color));
                    textView.setTextColor(getResources().getColor(R.color.color_gray_text));
                    paint.setFakeBoldText(false);
                }
            }
        }
    }

    private boolean isMultipleCompany() {
        // A single company still counts as not multiple, so no tab strip is shown and the page
        // shows the company name row instead.
        return companyInfoList != null && companyInfoList.size() > 1;
    }

    private void initCompanyDetailInfo(StaffInfo staffInfo) {

        if (staffInfo != null) {
            // The name is shown at once from the passed record, before either network call
            // returns.
            initName(staffInfo);
            countDownLatch = new CountDownLatch(2);
            // Loads a fresh record for this user. Only its orgs_info is used for grouping; the
            // fields shown on each page still come from the staffInfo field.
            UserTask.getInstance().getStaffInfoFromServer(staffInfo.getUserId(), new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {

                    // When orgs_info is null or empty, nothing is grouped, but updateUI is still
                    // called so the latch counts down and the placeholder page is built.
                    if (staffInfo.getOrgs_info() != null && staffInfo.getOrgs_info().size() > 0) {

                        HashMap<CompanyInfo, List<OrganizationMemberInfo>> map = new HashMap<>();

                        for (OrganizationMemberInfo organizationMemberInfo : staffInfo.getOrgs_info()) {
                            // Memberships with a null or empty path are skipped and appear on no
                            // page.
                            List<OrganizationPathInfo> path = organizationMemberInfo.getPath();

                            if (path != null && path.size() > 0) {
                                // The company key is built from path[0], the top of the hierarchy.
                                // For paths [A, Sales] and [A, HR] both memberships land under
                                // company A.
                                CompanyInfo companyInfo = new CompanyInfo();
                                OrganizationPathInfo organizationPathInfo = path.get(0);
                                companyInfo.setId(organizationPathInfo.getId());
                                companyInfo.setName(organizationPathInfo.getName());

                                if (map.get(companyInfo) == null) {
                                    map.put(companyInfo, new ArrayList<OrganizationMemberInfo>());
                                }
                                map.get(companyInfo).add(organizationMemberInfo);

                            }
                        }
                        // The inner local shares the field's name, so the field is set explicitly
                        // through the outer instance.
                        StaffDetailFragment.this.map = map;
                        companyInfoList = new ArrayList<>(map.keySet());
                        // HashMap key order is unspecified, so with two or more companies the
                        // user's own company is moved to the front to make it the first tab and
                        // page.
                        if (isMultipleCompany()) {
                            moveMainCompanyToFirst(companyInfoList);
                        }


                    }
                    updateUI();
                }
            });

            // The relationship result is kept in the shared field because
            // updateUiWithFriendRelation and the phone masking in updateStaffUI read it.
            FriendTask.getInstance().getFriendRelationShip(userId, new SimpleResultCallback<FriendRelationship>() {
                @Override
                public void onSuccessOnUiThread(FriendRelationship friendRelationship) {
                    StaffDetailFragment.this.friendRelationship = friendRelationship;
                    // updateUI only counts down when userId is non-empty. With an empty userId the
                    // latch never reaches zero.
                    if (!TextUtils.isEmpty(userId)) {
                        updateUI();
                    }
                }
            });
        }
    }

    private void initName(StaffInfo staffInfo) {
        // The alias takes priority over the real name when it is non-empty.
        showName.setText(TextUtils.isEmpty(staffInfo.getAlias()) ? staffInfo.getName() : staffInfo.getAlias());
        // Provided by the base fragment and run on each load, including the reloads triggered by
        // updateFriendInfo.
        initStarContactInfo();
    }


    private void updateUI() {
        // The callbacks run in any order; whichever arrives second brings the count from 1 to 0
        // and triggers the single page build for this load.
        countDownLatch.countDown();
        if (countDownLatch.getCount() == 0) {
            updateCompanyDetail();
        }

    }

    /**
     * 将自己所在公司的架构信息放到最前面
     *
     * @param companyInfoList
     */
    private void moveMainCompanyToFirst(List<CompanyInfo> companyInfoList) {
        // Finds the first company whose id equals the staff's companyId and moves it to index 0.
        // For [B, A, C] with companyId A, index is 1, remove(1) returns A, and add(0, A) gives [A,
        // B, C], keeping the others in order.
        int index = 0;
        boolean find = false;
        for (int i = 0; i < companyInfoList.size(); i++) {
            CompanyInfo companyInfo = companyInfoList.get(i);
            // Calling equals on staffInfo.getCompanyId() means a null companyId would throw here;
            // it is reached only with two or more companies.
            if (staffInfo.getCompanyId().equals(companyInfo.getId())) {
                index = i;
                find = true;
                break;
            }
        }

        // When nothing matches, or the company is already first, the list is left as it came from
        // the key set.
        if (!find || index == 0)
            return;
        companyInfoList.add(0, companyInfoList.remove(index));
    }

    /**
     * 设置多架构显示
     */
    private void updateCompanyDetail() {
        // Old pages and listeners are dropped first, so running again after updateFriendInfo
        // rebuilds the pages instead of adding to them.
        multipleDetailInfoPager = (CustomViewPager) detailView.findViewById(R.id.multipleDetailInfo);
        multipleDetailInfoPager.setAdapter(null);
        multipleDetailInfoPager.clearOnPageChangeListeners();
        viewContainer.clear();

        // The tab strip is added before the pages, so its pieces exist when onPageSelected
        // highlights them.
        if (isMultipleCompany()) {
            initMultipleCompanyTabView();
        }

        // Chat, friend-request and moment controls are set up on every rebuild, after both the
        // relationship and the staff record have arrived.
        updateUiWithFriendRelation();

        // With no grouped companies a single placeholder page is built. Its enterprise name,
        // department block and divider are hidden, and updateStaffUI is not run on it.
        if (companyInfoList == null || companyInfoList.size() == 0) {
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.rce_view_user_detail_info_fragment, null);
            ListItemTextView liv_enterprise_name = (ListItemTextView) viewGroup.findViewById(R.id.liv_enterprise_name);
            // Watermark mode makes every layer transparent so the watermark behind shows through;
            // the same steps repeat for each company page below.
            if (isOpenWaterMark) {
                viewGroup.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                LinearLayout linearLayout = (LinearLayout) viewGroup.findViewById(R.id.layout_user_detail_info);
                linearLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                liv_enterprise_name.setBackground(getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
            }
            liv_enterprise_name.setVisibility(View.GONE);
            viewContainer.add(viewGroup);
            viewGroup.findViewById(R.id.layout_department_Info).setVisibility(View.GONE);
            viewGroup.findViewById(R.id.detail_divider).setVisibility(View.GONE);
        } else {
            for (int i = 0; i < companyInfoList.size(); i++) {

                // A detached fragment has no activity to inflate with, so no page is made for that
                // company.
                if (getActivity() == null) {
                    continue;
                }
                ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.rce_view_user_detail_info_fragment, null);
                ListItemTextView liv_enterprise_name = (ListItemTextView) viewGroup.findViewById(R.id.liv_enterprise_name);
                if (isOpenWaterMark) {
                    viewGroup.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    LinearLayout linearLayout = (LinearLayout) viewGroup.findViewById(R.id.layout_user_detail_info);
                    linearLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    liv_enterprise_name.setBackground(getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
                }
                // With several companies the tab strip already names each one, so the per-page
                // company row is hidden. A single company shows its name in that row.
                if (isMultipleCompany()) {
                    liv_enterprise_name.setVisibility(View.GONE);
                } else {
                    liv_enterprise_name.setVisibility(View.VISIBLE);
                    CompanyInfo companyInfo = companyInfoList.get(0);
                    if (companyInfo != null && !TextUtils.isEmpty(companyInfo.getName())) {
                        liv_enterprise_name.setTitle(companyInfo.getName());
                    }
                }
                viewContainer.add(viewGroup);

                // Department rows are added only when this company has memberships; each company
                // page otherwise gets the same contact rows.
                List<OrganizationMemberInfo> organizationMemberInfos = map.get(companyInfoList.get(i));
                if (organizationMemberInfos != null && organizationMemberInfos.size() > 0) {
                    initDepartmentView(organizationMemberInfos, companyInfoList.get(i), viewGroup, i);
                }
                viewGroup.findViewById(R.id.detail_divider).setVisibility(View.GONE);
                // Contact rows come from the fragment's staffInfo, so every company page shows the
                // same phone, email and duty values.
                updateStaffUI(viewGroup);
            }
        }

        multipleDetailInfoPager.setVisibility(View.VISIBLE);
        // Attaching the adapter after viewContainer is full lets the pager read the final page
        // count.
        multipleDetailInfoPager.setAdapter(mPagerAdapter);
        multipleDetailInfoPager.addOnPageChangeListener(new PageChangeListener());
        // Opens on page 0 without animation, which is the own company after reordering. The height
        // is then set for that page.
        multipleDetailInfoPager.setCurrentItem(0, false);
        resizeViewPager();
    }

    @Override
    protected void setSuperiorVisibility(boolean superiorVisibility, View view) {
        super.setSuperiorVisibility(superiorVisibility, view);
        resizeViewPager();

    }

    /**
     * 重置ViewPager的高度
     */
    private void resizeViewPager() {
        // Guards against running before the pager exists or after the fragment is detached, since
        // getResources needs an attached fragment.
        if (multipleDetailInfoPager != null && isAdded() && getActivity() != null) {
            // Page height is the count of visible rows times one 48 dimen row. For example, 5
            // visible rows and 2 departments give 7 × 48dp. The current page is measured here, and
            // onPageSelected re-measures other pages.
            multipleDetailInfoPager.setCurrentPositionHeight((int) (getViewCount(multipleDetailInfoPager.getCurrentItem()) * getResources().getDimension(R.dimen.rce_dimen_size_48)));
        }
    }

    /**
     * Adds one clickable row per membership in this company to the page's department block. Each
     * row is 48 dimen tall, the same unit getViewCount uses to size the page.
     */
    private void initDepartmentView(List<OrganizationMemberInfo> organizationMemberInfos, CompanyInfo companyInfo, View viewGroup, int index) {
        LinearLayout layout_department_Info = (LinearLayout) viewGroup.findViewById(R.id.layout_department_Info);
        for (int i = 0; i < organizationMemberInfos.size(); i++) {
            View view = getLayoutInflater().inflate(R.layout.rce_text_muti_company_list_item, null);
            TextView detailTextView = (TextView) view.findViewById(R.id.detail);
            layout_department_Info.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.rce_dimen_size_48)));
            if (isOpenWaterMark) {
                view.setBackground(getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
            }
            // In search-select mode rows are display-only: the click is disabled, the arrow
            // hidden, and the text pinned to the right edge with a 5 dimen margin to fill the
            // arrow's space.
            if (isFromSearchSelect()) {
                view.setClickable(false);
                view.findViewById(R.id.iv_arrow).setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) detailTextView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.rce_dimen_size_5);
            }

            // The last department row drops its divider only when a duty exists, since the post
            // row then follows.
            if (i == organizationMemberInfos.size() - 1 && !TextUtils.isEmpty(staffInfo.getDuty())) {
                view.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            // Captures the loop index for the click listener, which looks up its own membership
            // when tapped.
            final int finalI = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    List<OrganizationPathInfo> path = organizationMemberInfos.get(finalI).getPath();
                    if (path != null && path.size() > 0) {
                        // The last path node is the deepest unit the person belongs to. For [Corp,
                        // Sales, East] the member list opened is for East.
                        String orgId = path.get(path.size() - 1).getId();
                        // RceApp.isH5 chooses between the native member list and the H5 member
                        // list for the same org id.
                        if (!RceApp.isH5) {
                            OrganizationMemberActivity.start(getActivity(), orgId);
                        } else {
                            OrganizationMemberH5Activity.start(getActivity(), orgId);
                        }
                    }
                }
            });
            // The row's text is worked out from the membership path and this company by
            // updateDepartmentInfo.
            updateDepartmentInfo(view, organizationMemberInfos.get(i), companyInfo);

        }
    }

    /**
     * Sets the chat button, friend-request view, moments and option menu from who is viewing and
     * how the page was opened. Viewing oneself shows chat outside the request list. Viewing a
     * friend shows chat. For a non-friend staff member, chat shows when a mobile or staff number
     * exists, but is hidden when the target is an executive and the viewer is not. Any other
     * non-friend user type gets the friend-request view.
     */
    private void updateUiWithFriendRelation() {
        //是自己就不需要好友关系的判断：
        boolean isSelf = userId.equals(myStaffInfo.getUserId());
        boolean isFromFriendRequestList = isFromFriendRequestList();
        boolean shouldChatShow = true;
        boolean hasMoment = true;
        boolean isFriend = getFriendRelationship().isFriend();
        // Opened from the friend-request list for someone not yet a friend: chat and moments are
        // turned off. The request view shows whether this user's status is INVITED.
        if (isFromFriendRequestList && !isFriend) {
            if (isSelf) {
                //是自己，隐藏好友按钮
                btFriend.setVisibility(View.GONE);
            } else {
                boolean isRequest = getFriendRelationship().getStatus() != null && getFriendRelationship().getStatus().equals(FriendStatus.INVITED);
                initFriendRequestView(isRequest);
            }
            shouldChatShow = false;
            hasMoment = false;

        } else {
            if (isSelf) {
                llChatButton.setVisibility(View.VISIBLE);
            } else if (isFriend) {
                llChatButton.setVisibility(View.VISIBLE);
            } else {
                if (UserType.STAFF.equals(staffInfo.getUserType())) {
                    if (!TextUtils.isEmpty(staffInfo.getMobile()) || !TextUtils.isEmpty(staffInfo.getStaffNo())) {
                        llChatButton.setVisibility(View.VISIBLE);
                    }
                    if (myStaffInfo.isExecutive() || !staffInfo.isExecutive()) {
                    } else {
                        llChatButton.setVisibility(View.GONE);
                    }
                } else {
                    boolean isRequest = getFriendRelationship().getStatus() != null && getFriendRelationship().getStatus().equals(FriendStatus.INVITED);
                    initFriendRequestView(isRequest);
                }
            }
        }
        // Search-select mode hides chat and moments whatever the relationship says.
        if (isFromSearchSelect()) {
            llChatButton.setVisibility(View.GONE);
            momentLayout.setVisibility(View.GONE);
            hasMoment = false;
        }
        if (optionShowObserver != null) {
            // Precedence makes this (no mobile and no staff number) || !hasMoment ? false :
            // shouldChatShow. A friend with a mobile gives true. Entry from the request list gives
            // false through hasMoment.
            optionShowObserver.showOption(TextUtils.isEmpty(staffInfo.getMobile()) && TextUtils.isEmpty(staffInfo.getStaffNo()) || !hasMoment
                    ? false : shouldChatShow);
        }
    }


    /**
     * Fills one page's contact rows from the fragment's staffInfo. Each row and its divider is
     * shown only when its value is non-empty.
     */
    private void updateStaffUI(View viewGroup) {
        mulName = (ListItemTextView) viewGroup.findViewById(R.id.liv_name);
        ListItemTextView mulCellphone = (ListItemTextView) viewGroup.findViewById(R.id.liv_cellphone);
        ListItemTextView mulPhone = (ListItemTextView) viewGroup.findViewById(R.id.liv_phone);
        ListItemTextView mulEmail = (ListItemTextView) viewGroup.findViewById(R.id.liv_email);
        ListItemTextView mulPost = (ListItemTextView) viewGroup.findViewById(R.id.liv_post);
        mulPost.setDetailMultiLine();
        if (isOpenWaterMark) {
            //////水印设置✨
            mulName.setBackground(getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
            mulCellphone.setBackground(getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
            mulPhone.setBackground(getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
            mulEmail.setBackground(getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
            mulPost.setBackground(getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
        }
        //姓名
        mulName.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        mulName.setDetail(name);

        //手机号码
        boolean isShow = false;
        // The mobile row needs a non-empty number and either the privacy feature flag or cached
        // mobile access. Otherwise the row and its divider are hidden.
        if (!TextUtils.isEmpty(staffInfo.getMobile())) {//非隐藏权限
            if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_PRIVACY) || CacheTask.getInstance().getMobileAccess()) {
                isShow = true;
            }
        }
        mulCellphone.setVisibility(isShow ? View.VISIBLE : View.GONE);
        viewGroup.findViewById(R.id.view_divider_phone).setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (isShow) {
            // IAM.granted uses the target's executive flag and friendship. When it returns false
            // the number is masked with asterisks and no call action is attached.
            boolean granted = IAM.granted(staffInfo.isExecutive(), getFriendRelationship().isFriend());
            if (!granted) {
                mulCellphone.setDetail("***********");
            } else {
                initCellPhoneAction(viewGroup);
                mulCellphone.setDetail(staffInfo.getMobile());
            }
        } else {
            viewGroup.findViewById(R.id.view_divider_phone).setVisibility(View.GONE);
        }
        //座机号
        isShow = !TextUtils.isEmpty(staffInfo.getTel());
        mulPhone.setVisibility(isShow ? View.VISIBLE : View.GONE);
        viewGroup.findViewById(R.id.view_divider_tel).setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (isShow) {
            // The landline uses the same grant check as the mobile, masked with a shorter asterisk
            // string.
            boolean granted = IAM.granted(staffInfo.isExecutive(), getFriendRelationship().isFriend());
            if (!granted) {
                mulPhone.setDetail("********");
            } else {
                mulPhone.setDetail(staffInfo.getTel());
                mulPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dial(staffInfo.getTel());
                    }
                });
            }
        } else {
            viewGroup.findViewById(R.id.view_divider_tel).setVisibility(View.GONE);
        }
        //Email
        mulEmail.setVisibility(TextUtils.isEmpty(staffInfo.getEmail()) ? View.GONE : View.VISIBLE);
        viewGroup.findViewById(R.id.view_divider_email).setVisibility(TextUtils.isEmpty(staffInfo.getEmail()) ? View.GONE : View.VISIBLE);
        mulEmail.setDetail(staffInfo.getEmail());

        // The click opens a mailto: SENDTO intent. When Utils.checkIntent rejects it, for example
        // with no mail app, a toast is shown instead.
        if (!TextUtils.isEmpty(staffInfo.getEmail())) {
            mulEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(staffInfo.getEmail())) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:" + staffInfo.getEmail()));
                        if (Utils.checkIntent(getActivity(), intent)) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.rce_not_found_email), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } else {
            viewGroup.findViewById(R.id.view_divider_email).setVisibility(View.GONE);
        }

        //职务
        mulPost.setVisibility(TextUtils.isEmpty(staffInfo.getDuty()) ? View.GONE : View.VISIBLE);
        viewGroup.findViewById(R.id.view_divider_post).setVisibility(TextUtils.isEmpty(staffInfo.getDuty()) ? View.GONE : View.VISIBLE);
        mulPost.setDetail(staffInfo.getDuty());
        if (TextUtils.isEmpty(staffInfo.getDuty())) {
            viewGroup.findViewById(R.id.view_divider_post).setVisibility(View.GONE);
        }
        //未开启组织架构时隐藏相关信息
        if (!FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_ORG_STRUCTURE)) {
            viewGroup.findViewById(R.id.liv_enterprise_name).setVisibility(View.GONE);
            viewGroup.findViewById(R.id.layout_department_Info).setVisibility(View.GONE);
            viewGroup.findViewById(R.id.liv_superior).setVisibility(View.GONE);
            viewGroup.findViewById(R.id.liv_post).setVisibility(View.GONE);
        }
        ListItemTextView mulStaffCode = (ListItemTextView) viewGroup.findViewById(R.id.liv_staff_number);
        View codeDivider = viewGroup.findViewById(R.id.view_divider_staff_number);
        // The staff number row and its divider are always hidden on these pages.
        mulStaffCode.setVisibility(View.GONE);
        codeDivider.setVisibility(View.GONE);

        // The superior row is filled by the base fragment from the supervisor id; its visibility
        // changes go through setSuperiorVisibility, which resizes the pager.
        updateManagerInfo(staffInfo.getSupervisorId(), viewGroup);
    }

    //所在部门
    private void updateDepartmentInfo(View departmentView, OrganizationMemberInfo organizationMemberInfo, CompanyInfo companyInfo) {
        // Chooses the department label from the membership path. A one-node path equal to this
        // company shows that node's name; a one-node path for another id shows an empty string.
        // When path[1] is a normal company, two nodes show path[1]. Longer paths show just the
        // last node for an independent company and "path[1] - last" otherwise; other path[1] types
        // show the last node.
        TextView detailTextView = (TextView) departmentView.findViewById(R.id.detail);
        List<OrganizationPathInfo> path = organizationMemberInfo.getPath();
        if (path != null && path.size() > 0) {
            String s = "";
            if (path.size() == 1 && path.get(0).getId().equals(companyInfo.getId())) {
                s = path.get(path.size() - 1).getName();
            } else if (path.size() > 1) {
                // For [Group, Sub, Dept] with Sub a normal, non-independent company the label is
                // "Sub - Dept". For [Corp, Sales, East] with Sales of another type it is "East".
                if (path.get(1).getType() == OrganizationType.NORMAL_COMPANY) {
                    if (path.size() == 2) {
                        //显示公司名
                        s = path.get(1).getName();
                    } else {
                        //是独立公司:仅显示部门名
                        CompanyInfo info = CompanyTask.getInstance().getCompanyInfoFromDb(organizationMemberInfo.getPath().get(1).getId());
                        if (info != null && info.getCompanyType() == CompanyType.INDEPENDENT) {
                            s = path.get(organizationMemberInfo.getPath().size() - 1).getName();
                        } else {
                            s = path.get(1).getName() + " - " + path.get(organizationMemberInfo.getPath().size() - 1).getName();
                        }
                    }
                } else {
                    s = path.get(path.size() - 1).getName();
                }
            }
            detailTextView.setText(s);
        } else {
            // An empty or null path falls back to the company's own name.
            if (companyInfo != null) {
                detailTextView.setText(companyInfo.getName());
            }

        }
    }


    /**
     * Returns the rows on a page for sizing: visible ListItemTextView children of the info block
     * plus every department row, visible or not. Five visible rows and two departments give 7. An
     * empty pager gives 0; otherwise position must be a valid index into viewContainer.
     */
    private int getViewCount(int position) {
        if (viewContainer.size() == 0) {
            return 0;
        }
        ViewGroup viewGroup = viewContainer.get(position);
        viewGroup = (ViewGroup) viewGroup.findViewById(R.id.layout_user_detail_info);
        int viewCount = 0;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i) instanceof ListItemTextView
                    && viewGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
                viewCount++;
            }
        }
        viewGroup = (ViewGroup) viewContainer.get(position).findViewById(R.id.layout_department_Info);
        viewCount += viewGroup.getChildCount();
        return viewCount;
    }

    @Override
    protected void updateFriendInfo(FriendInfo friendInfo) {
        // Only an update for the user shown here changes the request state. Any friend update
        // still reloads the page below.
        if (userId.equals(friendInfo.getId())) {
            //如果是游客升为自己的外跟，则需要改变手机号码显示
            if (UserType.VISITOR.equals(myStaffInfo.getUserType())) {
                // A visitor viewer gets the mobile from the friend record's tel, since a new
                // friendship can reveal the number.
                staffInfo.setMobile(friendInfo.getTel());
            }
            setFriendRequestContentVisible(false);
            btFriend.setVisibility(View.GONE);
        }
        // Re-runs both requests with a fresh latch; the rebuild clears the old pages, so they are
        // replaced rather than added to.
        initCompanyDetailInfo(staffInfo);
    }

    /**
     * Null checks let this run before the base views or the detail view exist.
     */
    public void hideView() {
        if (llChatButton != null) {
            llChatButton.setVisibility(View.GONE);
        }
        if (detailView != null) {
            detailView.setVisibility(View.GONE);
        }
        if (momentLayout != null) {
            momentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 修改姓名刷新UI
     *
     * @param staffInfoUpdateEvent
     */
    public void onEventMainThread(Event.StaffInfoUpdateEvent staffInfoUpdateEvent) {
        // Both the visible name row and the name field are updated, so a later rebuild in
        // updateStaffUI shows the new name too.
        StaffInfo staffInfo = staffInfoUpdateEvent.getStaffInfo();
        if (mulName != null) {
            mulName.setDetail(staffInfo.getName());
        }
        this.name = staffInfo.getName();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This unregisters in onDestroyView, matching registration in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Keeps the tab highlight, crumb scroll position and pager height in step with the page the
     * user lands on, whether by swipe or tab tap.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int state) {
        }


        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
            setSelectedTabCrumbView(position);
            tabCrumbView.scrollToChildByPosition(position);
            // Each page has its own row count, so the height is recomputed for the newly selected
            // page with the same 48 dimen row unit as resizeViewPager.
            multipleDetailInfoPager.setCurrentPositionHeight((int) (getViewCount(position) * getResources().getDimension(R.dimen.rce_dimen_size_48)));
        }
    }
}
