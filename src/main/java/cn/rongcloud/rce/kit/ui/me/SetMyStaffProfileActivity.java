/*
 * Shows a staff member's own profile split by company. After the base detail setup, it loads the
 * user's companies asynchronously and moves the main company to the front. It then builds one
 * pre-inflated detail page per company into viewContainer, and a ViewPager shows these pages
 * through mPagerAdapter. With more than one company, a TabCrumbView lists the company names; tab
 * clicks switch pages, and page changes re-highlight and scroll the tabs. Each page's department
 * rows are created by initDepartmentView and filled with text by updateDepartmentInfo, reached
 * through displayViewByStaffInfo. companyInfoList and viewContainer are index-aligned, so page i
 * and tab i always belong to company i.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberActivity;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberH5Activity;
import cn.rongcloud.rce.kit.ui.widget.CustomViewPagerOlder;
import cn.rongcloud.rce.kit.ui.widget.ListItemTextView;
import cn.rongcloud.rce.kit.ui.widget.TabCrumbView;
import cn.rongcloud.rce.lib.CompanyTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.CompanyType;
import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;
import cn.rongcloud.rce.lib.model.OrganizationPathInfo;
import cn.rongcloud.rce.lib.model.OrganizationType;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;

import java.util.ArrayList;
import java.util.List;

public class SetMyStaffProfileActivity extends SetMyBaseProfileActivity {


    /**
     * Pre-inflated page views, one per company in companyInfoList order; the adapter serves these
     * directly, and displayViewByStaffInfo finds a page's company from its index here.
     */
    private List<View> viewContainer = new ArrayList<View>();
    /**
     * Replaced wholesale by the server result; index 0 is the main company once
     * moveMainCompanyToFirst has run.
     */
    private List<CompanyInfo> companyInfoList = new ArrayList<>();
    private TabCrumbView tabCrumbView;
    private CustomViewPagerOlder multipleDetailInfoPager;

    @Override
    protected void initDetailInfo() {
        super.initDetailInfo();
        // The company info block is inflated without a parent and appended to the base detail
        // layout, then made visible; its crumb bar and pager are kept for the company pages.
        View view = LayoutInflater.from(this).inflate(R.layout.rce_fragment_company_info, null);
        detailInfoLayout.addView(view);
        detailInfoLayout.setVisibility(View.VISIBLE);
        tabCrumbView = (TabCrumbView) view.findViewById(R.id.tab_crumb_view);
        multipleDetailInfoPager = (CustomViewPagerOlder) view.findViewById(R.id.multipleDetailInfo);
        findViewById(R.id.liv_nickname).setVisibility(View.GONE);

        // Companies are only fetched for STAFF users; for any other user type no pages or tabs are
        // built.
        if (staffInfo.getUserType() == UserType.STAFF ) {
            CompanyTask.getInstance().getStaffCompanyInfos(staffInfo.getUserId(), new SimpleResultCallback<List<CompanyInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<CompanyInfo> companyInfos) {
                    // The callback runs on the UI thread, so the list and views can be touched
                    // directly. Reordering happens before upDateCompanyUI so that page 0 and tab 0
                    // are the main company.
                    companyInfoList = companyInfos;
                    if(isMultiCompany(companyInfos)){
                        moveMainCompanyToFirst();
                    }
                    upDateCompanyUI();
                }
            });
        }
    }

    /**
     * True only for a non-null list with at least two entries; a single company needs no
     * reordering or tabs.
     */
    private boolean isMultiCompany(List<CompanyInfo> companyInfos){
        if(companyInfos != null && companyInfos.size() > 1){
            return true;
        }
        return false;
    }

    /**
     * 把主公司提到第一个
     */
    private void moveMainCompanyToFirst(){
        // position stays 0 when no id matches, so an unknown main company leaves the order
        // untouched. Example: for [A, B, C] with main company C, position becomes 2, and remove
        // then add(0) gives [C, A, B], keeping the others' relative order.
        int position = 0;
        for(int i = 0; i < companyInfoList.size(); i++){
            if(staffInfo.getCompanyId().equals(companyInfoList.get(i).getId())){
                position = i;
                break;
            }
        }
        if(position != 0){
            CompanyInfo companyInfo = companyInfoList.remove(position);
            companyInfoList.add(0, companyInfo);
        }
    }

    private void upDateCompanyUI() {
        // Nothing is shown for a null or empty list. One company hides the tab bar; several build
        // it.
        if (companyInfoList != null && companyInfoList.size() > 0) {
            if (companyInfoList.size() == 1) {
                tabCrumbView.setVisibility(View.GONE);
            } else {
                tabCrumbView.setVisibility(View.VISIBLE);
                initMultipleCompanyTabView();
            }
            multipleDetailInfoPager.setVisibility(View.VISIBLE);
            for (int i = 0; i < companyInfoList.size(); i++) {
                View view = LayoutInflater.from(this).inflate(R.layout.rce_view_user_detail_info, null);
                // Added before displayViewByStaffInfo runs below, because that method looks the
                // view up in viewContainer to find its company; a view not yet added would fall
                // back to index 0.
                viewContainer.add(view);
                // With several companies the tab bar already names the company, so the per-page
                // enterprise row is hidden.
                if (companyInfoList.size() > 1) {
                    view.findViewById(R.id.liv_enterprise_name).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.liv_enterprise_name).setVisibility(View.VISIBLE);
                }
                List<OrganizationMemberInfo> memberInfoList = OrganizationTask.getInstance().getOrganizationInfoUnderCompany(staffInfo.getUserId(), companyInfoList.get(i));
                if (memberInfoList != null && memberInfoList.size() > 0) {
                    // Rows are only created when the user has memberships in this company;
                    // updateDepartmentInfo later fills them by child index.
                    initDepartmentView(memberInfoList, view, i);
                }
                view.findViewById(R.id.detail_divider).setVisibility(View.GONE);
                // The page is first drawn from the locally held staffInfo. It is redrawn from the
                // server copy only if that copy has a higher version, so an equal or older copy
                // never overwrites it.
                displayViewByStaffInfo(staffInfo, view);
                UserTask.getInstance().getStaffInfoFromServer(staffInfo.getUserId(), new SimpleResultCallback<StaffInfo>() {
                    @Override
                    public void onSuccessOnUiThread(StaffInfo staffInfo) {
                        if(SetMyStaffProfileActivity.this.staffInfo.getVersion() < staffInfo.getVersion()){
                            displayViewByStaffInfo(staffInfo, view);
                        }
                    }
                });

            }
            // The adapter is attached only after all pages exist, since getCount reads
            // viewContainer's size; page 0, the main company, is then shown without animation.
            multipleDetailInfoPager.setAdapter(mPagerAdapter);
            multipleDetailInfoPager.addOnPageChangeListener(new PageChangeListener());
            multipleDetailInfoPager.setCurrentItem(0, false);
        }
    }

    private void initMultipleCompanyTabView() {
        // Looks the crumb bar up again from the activity layout. Each node carries its company
        // index as id, which is the pager page it opens; index 0 becomes the root piece and the
        // rest are appended in list order.
        tabCrumbView = (TabCrumbView) findViewById(R.id.tab_crumb_view);
        tabCrumbView.setVisibility(View.VISIBLE);
        for (int i = 0; i < companyInfoList.size(); i++) {
            if(i == 0){
                TabCrumbView.CrumbNode node = new TabCrumbView.CrumbNode(companyInfoList.get(i).getName(), i);
                tabCrumbView.setRootPiece(companyInfoList.get(i).getName() ,node);
            }else {
                TabCrumbView.CrumbNode node = new TabCrumbView.CrumbNode(companyInfoList.get(i).getName(), i);
                tabCrumbView.addPiece(companyInfoList.get(i).getName(), node);
            }
        }
        tabCrumbView.setOnPieceClickListener(new TabCrumbView.OnPieceClickListener() {
            @Override
            public void onPieceClick(@NonNull Object tag) {
                TabCrumbView.CrumbNode node = (TabCrumbView.CrumbNode) tag;
                // Switches page without animation; when the page actually changes, the pager's
                // page change listener updates the tab highlight.
                multipleDetailInfoPager.setCurrentItem(node.id, false);

            }
        });

        // Highlights the first tab to match page 0, which upDateCompanyUI selects afterwards.
        setSelectedTabCrumbView(0);
    }

    private void initDepartmentView(List<OrganizationMemberInfo> memberInfoList, View view, int position) {
        List<String> departmentNameList = new ArrayList<>();
        final LinearLayout departmentLayout = (LinearLayout) view.findViewById(R.id.layout_department_Info);
        // One row per membership, each with a fixed height from a dimension resource, added in the
        // same order that updateDepartmentInfo later reads them back with getChildAt.
        for (int i = 0; i < memberInfoList.size(); i++) {
            View rowView = getLayoutInflater().inflate(R.layout.rce_text_muti_company_list_item, null);
            departmentLayout.addView(rowView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.rce_dimen_size_48)));
            // The last row's divider is hidden only when the staff member has a non-empty duty.
            if (i == memberInfoList.size() - 1 && !TextUtils.isEmpty(staffInfo.getDuty())) {
                rowView.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            List<OrganizationPathInfo> pathInfoList = memberInfoList.get(i).getPath();
            String departmentId = null;
            // The deepest path entry, the last one, gives the department id opened on click; an
            // empty or missing path leaves it null.
            if (pathInfoList != null && pathInfoList.size() > 0) {
                departmentId = pathInfoList.get(pathInfoList.size() - 1).getId();
            }
            final String finalDepartmentId = departmentId;
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // RceApp.isH5 picks the H5 or the native member list screen for that
                    // department.
                    if(!RceApp.isH5){
                        OrganizationMemberActivity.start(SetMyStaffProfileActivity.this, finalDepartmentId);
                    }else{
                        OrganizationMemberH5Activity.start(SetMyStaffProfileActivity.this, finalDepartmentId);
                    }
                }
            });
        }
    }

    @Override
    protected void displayViewByStaffInfo(StaffInfo staffInfo, View view) {
        super.displayViewByStaffInfo(staffInfo, view);
        if (staffInfo != null) {
            // The company is found by matching this page view in viewContainer; if no view
            // matches, index 0 (the main company) is used.
            int companyIndex = 0;
            for (int i = 0; i < viewContainer.size(); i++) {
                if (viewContainer.get(i).equals(view)) {
                    companyIndex = i;
                    break;
                }
            }
            String companyId = companyInfoList.get(companyIndex).getId();
            updateDepartmentInfo(companyId, view, companyIndex);
            ((ListItemTextView) view.findViewById(R.id.liv_enterprise_name)).setTitle(companyInfoList.get(companyIndex).getName());
            ListItemTextView staffNoLayout = (ListItemTextView) view.findViewById(R.id.liv_staff_number);
            View staffNoDividerView = view.findViewById(R.id.view_divider_staff_number);
            String staffNo = staffInfo.getStaffNo();
            // The staff number row and its divider are always hidden, whatever getStaffNo returns.
            staffNoLayout.setVisibility(View.GONE);
            staffNoDividerView.setVisibility(View.GONE);

        }
    }

    /**
     * 根据公司 id 更新部门信息
     * @param companyId
     * @param view
     */
    private void updateDepartmentInfo(String companyId, View view, int companyIndex) {
        // Memberships are looked up again using the company read from the database. Their text is
        // written into row i of the department layout, which assumes initDepartmentView created at
        // least as many rows from the same data. A null view falls back to the layout found in the
        // activity.
        CompanyInfo companyInfo = CompanyTask.getInstance().getCompanyInfoFromDb(companyId);
        List<OrganizationMemberInfo> organizationMemberInfoList = OrganizationTask.getInstance().
                getOrganizationInfoUnderCompany(staffInfo.getUserId(), companyInfo);
        if (organizationMemberInfoList != null && organizationMemberInfoList.size() > 0) {
            int size = organizationMemberInfoList.size();
            LinearLayout departmentLayout = null;
            if (view != null) {
                departmentLayout = (LinearLayout) view.findViewById(R.id.layout_department_Info);
            } else {
                departmentLayout = (LinearLayout) findViewById(R.id.layout_department_Info);
            }
            for (int i = 0; i < size; i++) {
                TextView textView = ((TextView) departmentLayout.getChildAt(i).findViewById(R.id.detail));
                OrganizationMemberInfo memberInfo = organizationMemberInfoList.get(i);
                List<OrganizationPathInfo> pathInfoList = memberInfo.getPath();
                if (organizationMemberInfoList != null &&
                        pathInfoList != null && pathInfoList.size() > 0) {
                    String departmentInfo = "";
                    // A single path entry that matches the current company shows that entry's
                    // name; a single entry for another company leaves the text empty.
                    if (pathInfoList.size() == 1 && pathInfoList.get(0).getId().equals(companyInfoList.get(companyIndex).getId())) {
                        departmentInfo = pathInfoList.get(pathInfoList.size() - 1).getName();
                    } else if (pathInfoList.size() > 1) {
                        // For longer paths, entry 1 decides. A NORMAL_COMPANY there shows its name
                        // alone for a two-entry path. Deeper paths show "entry1 - last", unless
                        // the stored company is INDEPENDENT, in which case only the last name is
                        // shown. Example: [Group, SubCo, Sales] gives "SubCo - Sales", or just
                        // "Sales" if SubCo is independent.
                        OrganizationPathInfo pathInfo = pathInfoList.get(1);
                        if (pathInfo.getType() == OrganizationType.NORMAL_COMPANY) {
                            if (pathInfoList.size() == 2) {
                                departmentInfo = pathInfoList.get(1).getName();
                            } else {
                                String pathCompanyId = memberInfo.getPath().get(1).getId();
                                CompanyInfo pathCompanyInfo = CompanyTask.getInstance().getCompanyInfoFromDb(pathCompanyId);
                                if (pathCompanyInfo != null) {
                                    if (pathCompanyInfo.getCompanyType() == CompanyType.INDEPENDENT) {
                                        departmentInfo = pathInfoList.get(memberInfo.getPath().size() - 1).getName();
                                    } else {
                                        departmentInfo = pathInfoList.get(1).getName() + " - "
                                                + pathInfoList.get(memberInfo.getPath().size() - 1).getName();
                                    }
                                } else {
                                    // A company missing from the database is treated like a
                                    // non-independent one.
                                    departmentInfo = pathInfoList.get(1).getName() + " - "
                                            + pathInfoList.get(memberInfo.getPath().size() - 1).getName();
                                }
                            }
                        } else {
                            // When entry 1 is not a company, only the deepest department name is
                            // shown.
                            departmentInfo = pathInfoList.get(pathInfoList.size() - 1).getName();
                        }
                    }
                    textView.setText(departmentInfo);
                } else {
                    // With no path, the row shows the current company's name.
                    CompanyInfo info = companyInfoList.get(companyIndex);
                    if (info != null) {
                        textView.setText(companyInfoList.get(companyIndex).getName());
                    }
                }
            }
        }
    }

    /**
     * Each crumb piece is expected to hold a point view at child 0 and a TextView at child 1. The
     * selected index gets the primary point colour, the normal text colour and fake bold; all
     * other pieces get the unselected colours and plain text.
     */
    private void setSelectedTabCrumbView(int position) {
        TextPaint tp;
        for (int i = 0; i < companyInfoList.size(); i++) {
            ViewGroup pieceView = (ViewGroup) tabCrumbView.getPieceView(i);
            View pointView = pieceView.getChildAt(0);
            TextView textView = ((TextView) pieceView.getChildAt(1));
            tp = textView.getPaint();
            if (i == position) {
                pointView.setBackgroundColor(getResources().getColor(R.color.color_primary));
                textView.setTextColor(getResources().getColor(R.color.color_normal_text));
                tp.setFakeBoldText(true);
            } else {
                pointView.setBackgroundColor(getResources().getColor(R.color.rce_tab_crumb_unselected_point_color));
                textView.setTextColor(getResources().getColor(R.color.color_gray_text));
                tp.setFakeBoldText(false);
            }
        }
    }
    private class PageChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the tab highlight and the crumb scroll position in step with both swipes and
            // tab clicks.
            setSelectedTabCrumbView(position);
            tabCrumbView.scrollToChildByPosition(position);

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }
    /**
     * Serves the pre-inflated views. instantiateItem adds the stored view and returns it as its
     * own key, so isViewFromObject is a plain identity check. destroyItem only detaches the view,
     * and viewContainer keeps it for later reuse.
     */
    PagerAdapter mPagerAdapter = new PagerAdapter() {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return viewContainer.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(viewContainer.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewContainer.get(position));
            return viewContainer.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Keeps the PagerAdapter default, which reports every page as unchanged, so existing
            // pages are not re-created on a data change.
            return super.getItemPosition(object);
        }
    };
}
