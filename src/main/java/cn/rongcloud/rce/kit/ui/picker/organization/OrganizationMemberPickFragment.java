/*
 * Shows one level of the organization tree as a checkable list and keeps every row and the
 * select-all box in step with the shared PickManager singleton. Row check callbacks from
 * OrganizationMemberPickAdapter and taps on the select-all row go into PickManager. PickManager
 * then calls onCheckStatusUpdate, which refreshes the rows and recomputes the select-all state on
 * a background thread before drawing it on the UI thread. The fragment registers with PickManager
 * in onCreateView and removes itself in onDestroyView. While its view exists it hides the title of a
 * BasePickActivity host, and it shows that title again on teardown.
 */
package cn.rongcloud.rce.kit.ui.picker.organization;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.gongzuoquan.FragmentBackHandler;
import cn.rongcloud.rce.kit.ui.contactx.organization.BaseOrganizationMemberAdapter;
import cn.rongcloud.rce.kit.ui.contactx.organization.BaseOrganizationMemberFragment;
import cn.rongcloud.rce.kit.ui.picker.BasePickActivity;
import cn.rongcloud.rce.kit.ui.picker.CheckedStaffChangedCallback;
import cn.rongcloud.rce.kit.ui.picker.OnCheckDepartItemListener;
import cn.rongcloud.rce.kit.ui.picker.OnCheckStaffItemListener;
import cn.rongcloud.rce.kit.ui.picker.OnCheckSubCompanyItemListener;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.searchx.common.ActionBarTitleProvider;
import cn.rongcloud.rce.lib.model.BaseOrgMemberInfo;
import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>列表的勾选状态自动更新</p>
 * <p>不参与更新的提供相应的方法，供子组件访问
 * {@link #getOrganizationMemberCheckStatus(OrganizationMemberInfo)}</p>
 */
public class OrganizationMemberPickFragment extends BaseOrganizationMemberFragment implements
        FragmentBackHandler, OnCheckStaffItemListener, OnCheckDepartItemListener, OnCheckSubCompanyItemListener, CheckedStaffChangedCallback, PickManager.OnCheckStatusUpdateListener, View.OnClickListener, ActionBarTitleProvider, View.OnTouchListener {

    private static final String TAG = "OrganizationMemberPickFragment";

    private OrganizationMemberPickAdapter organizationMemberPickAdapter;
    private PickManager pickManager;

    private ImageView checkAllImageView;
    /**
     * Last select-all state drawn; onClick reads it to choose between checking and unchecking
     * everything. It stays null until the first status has been computed.
     */
    private CheckStatus checkAllStatus;
    /**
     * Time in milliseconds of the last check-all tap, or 0 after an uncheck-all; used to ignore
     * repeated check-all taps within 3 seconds.
     */
    private long time = 0;
    /**
     * Adapter position of the most recent row check; onClick sets -1 to mark a select-all action.
     */
    private int currentCheckPosition;

    /**
     * Builds the fragment for a given department id, passing both values through the argument
     * bundle.
     */
    public static OrganizationMemberPickFragment newFragment(String departId, boolean showParentOnBackPressed) {
        OrganizationMemberPickFragment fragment = new OrganizationMemberPickFragment();
        Bundle bundle = new Bundle();
        bundle.putString("departId", departId);
        bundle.putBoolean("showParentOnBackPressed", showParentOnBackPressed);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same as the factory above, but the bundle carries no departId.
     */
    public static OrganizationMemberPickFragment newFragment(boolean showParentOnBackPressed) {
        OrganizationMemberPickFragment fragment = new OrganizationMemberPickFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("showParentOnBackPressed", showParentOnBackPressed);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is registered in onCreateView, once per view;
        // the matching unregister is in onDestroyView.
        pickManager = PickManager.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_contactx_pick_organization_member_fragment, container, false);
        checkAllImageView = (ImageView) view.findViewById(R.id.selectAllCheckBox);
        LinearLayout selectAllLinearLayout = (LinearLayout) view.findViewById(R.id.selectAllLinearLayout);
        selectAllLinearLayout.setOnClickListener(this);
        setWaterMark(view);
        initBaseView(view);

        // Returning true from onTouch consumes touches on the root view, so they don't fall
        // through to views behind this fragment.
        view.setOnTouchListener(this);
        // Hides the host's title while this list is visible; onDestroyView shows it again.
        if (getActivity() instanceof BasePickActivity) {
            ((BasePickActivity) getActivity()).setActionBarHidden(false);
        }
        pickManager.registerOnCheckStatusUpdateListener(this);
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pickManager.unRegisterOnCheckStatusUpdateListener(this);

        if (getActivity() instanceof BasePickActivity) {
            ((BasePickActivity) getActivity()).setActionBarHidden(true);
        }
    }

    /**
     * Creates the adapter and wires all its callbacks to this fragment through initAdapter;
     * subclasses override this to supply another adapter but reuse initAdapter.
     */
    @Override
    protected BaseOrganizationMemberAdapter onResolveAdapter() {
        OrganizationMemberPickAdapter adapter = new OrganizationMemberPickAdapter(this);
        initAdapter(adapter);
        return adapter;
    }

    /**
     * Routes staff, department and sub-company checks plus item clicks back here, and keeps the
     * adapter so onCheckStatusUpdate can refresh it.
     */
    protected void initAdapter(OrganizationMemberPickAdapter organizationMemberPickAdapter) {
        organizationMemberPickAdapter.setOnCheckStaffItemListener(this);
        organizationMemberPickAdapter.setOnCheckDepartItemListener(this);
        organizationMemberPickAdapter.setOnCheckSubCompanyItemListener(this);
        organizationMemberPickAdapter.setOnOrganizationItemClickListener(this);
        organizationMemberPickAdapter.setOnSubCompanyItemClickListener(this);
        this.organizationMemberPickAdapter = organizationMemberPickAdapter;
    }

    @Override
    protected void showInitialData() {
        showCurrentOrganizationMembers();
        //将公司id作为key,处理之前勾选过的人员或部门在选人页面的勾选状态
        initCompanyIds(organizationPathNodes.get(0).getId());
    }

    //将公司id作为key,处理之前勾选过的人员或部门在选人页面的勾选状态
    public void initCompanyIds(String companyId) {
        // When called from showInitialData, the key is the first node of organizationPathNodes,
        // the root of the shown path.
        pickManager.setCompanyCheckedStaffIds(companyId, pickManager.getCheckedStaffIds());
    }

    @Override
    public void onCheckStaff(String staffId, boolean checked, int position) {
        // Only records the row position; PickManager performs the check and reports back through
        // onCheckStatusUpdate.
        currentCheckPosition = position;
        pickManager.checkStaff(staffId, checked);
    }

    @Override
    public void onCheckDepart(String departId, boolean checked, int position) {
        currentCheckPosition = position;
        toCheckDepart(departId, checked, true);
    }

    @Override
    public void onCheckSubCompany(String subCompanyId, boolean checked, int position) {
        currentCheckPosition = position;
        // Sub-companies are checked the same way as departments, through onCheckDepart.
        onCheckDepart(subCompanyId, checked, position);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.selectAllLinearLayout) {
            // When the box shows checked or partly checked, a tap unchecks the whole current
            // organization and clears the timer. Otherwise it checks everything, but only if more
            // than 3000 ms have passed since the last check-all. A tap at 10000 ms sets time to
            // 10000, and a second tap at 11500 ms is ignored even if the box still reads unchecked
            // because the background status update hasn't landed yet.
            currentCheckPosition = -1;
            if (checkAllStatus == CheckStatus.CHECKED || checkAllStatus == CheckStatus.PART_CHECKED) {
                checkAllInCurrentOrganization(false);
                time = 0;
            } else if (System.currentTimeMillis() - time > 3000) {
                checkAllInCurrentOrganization(true);
                time = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void updateCheckedStaffIds(List<String> checkedStaffIds) {
        // Null or empty lists are ignored, so this never clears the stored ids.
        if (checkedStaffIds == null || checkedStaffIds.isEmpty()) {
            return;
        }
        // Duplicates collapse in the set; the ids are stored under the root company id, the first
        // node of organizationPathNodes.
        Set<String> staffIds = new HashSet<>(checkedStaffIds);
        String rootCompanyId = organizationPathNodes.get(0).getId();
        pickManager.setCompanyCheckedStaffIds(rootCompanyId, staffIds);
    }

    /**
     * Lets adapter rows ask PickManager for their own check status; the fragment doesn't cache it.
     */
    public CheckStatus getOrganizationMemberCheckStatus(OrganizationMemberInfo organizationMemberInfo) {
        return pickManager.getOrganizationMemberCheckStatus(organizationMemberInfo);
    }

    private void checkAllInCurrentOrganization(boolean checked) {
        // With no path there is no current organization, so select-all does nothing.
        if (null == organizationPathNodes || organizationPathNodes.size() == 0) {
            return;
        }
        // The last path node is the organization currently shown.
        toCheckDepart(organizationPathNodes.get(organizationPathNodes.size() - 1).getId(), checked, false);
    }

    private void toCheckDepart(String organizationUid, boolean checked, boolean recursively) {
        // For a row uncheck (recursively true) the select-all box is cleared at once, since the
        // shown organization can no longer be fully checked. Select-all passes false and waits for
        // onCheckStatusUpdate instead.
        if (recursively && !checked) {
            updateCheckAllStatusDirect(CheckStatus.UN_CHECKED);
        }
        pickManager.checkOrganization(organizationUid, checked);
    }

    @Override
    protected void onLoadCurrentOrganizationMembers(final List<BaseOrgMemberInfo> baseOrganizationMemberInfos) {
        super.onLoadCurrentOrganizationMembers(baseOrganizationMemberInfos);
        // Recomputes the select-all box whenever a new organization level has loaded.
        updateCheckAllStatus();
    }

    @Override
    public void onCheckStatusUpdate(String checkId) {
        // Refreshes the rows through the adapter and then the select-all box. PickManager calls
        // this after any check change, including changes this fragment started.
        organizationMemberPickAdapter.notifyItemChangedByItemId("");
        updateCheckAllStatus();
    }


    @Override
    public String getTitle() {
        return getString(R.string.rce_contact_card_list_title_name);
    }

    /**
     * Reads the aggregate status of the shown organization off the UI thread, then maps it to the
     * three states the box uses here. DISABLED or UN_CHECKABLE become DISABLED, CHECKED stays
     * CHECKED, and anything else, such as PART_CHECKED, becomes UN_CHECKED. An organization with a
     * member count of 0 always shows UN_CHECKED.
     */
    private void updateCheckAllStatus() {
        if (currentOrganizationMemberInfo != null) {
            new Thread() {
                @Override
                public void run() {
                    final CheckStatus status = pickManager.getOrganizationMemberCheckStatus(currentOrganizationMemberInfo);
                    // If the fragment has lost its activity by the time the status is ready, the
                    // result is dropped.
                    final Activity activity = getActivity();
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CheckStatus displayStatus = CheckStatus.UN_CHECKED;
                                if (status == CheckStatus.DISABLED || status == CheckStatus.UN_CHECKABLE) {
                                    displayStatus = CheckStatus.DISABLED;

                                } else if (status != CheckStatus.CHECKED) {
                                    displayStatus = CheckStatus.UN_CHECKED;
                                } else {
                                    displayStatus = status;
                                }
                                if (currentOrganizationMemberInfo != null && currentOrganizationMemberInfo.getMemberCount() == 0) {
                                    displayStatus = CheckStatus.UN_CHECKED;
                                }
                                updateCheckAllStatusDirect(displayStatus);
                            }
                        });
                }
            }.start();

        }
    }


    private void updateCheckAllStatusDirect(CheckStatus status) {
        this.checkAllStatus = status;
        // Alpha is reset first because DISABLED dims the icon to 128; without the reset a later
        // state would stay dimmed.
        checkAllImageView.setImageAlpha(255);
        switch (status) {
            case CHECKED:
                checkAllImageView.setImageResource(R.drawable.rce_ic_checkbox_full);
                break;
            case PART_CHECKED:
                checkAllImageView.setImageResource(R.drawable.rce_ic_checkbox_part);
                break;
            case UN_CHECKABLE:
                checkAllImageView.setImageResource(R.drawable.rce_ic_checkbox_full_gray);
                break;
            case DISABLED:
                checkAllImageView.setImageResource(R.drawable.rce_ic_checkbox_none);
                checkAllImageView.setImageAlpha(128);
                break;
            case PART_UNCHECKABLE:
                checkAllImageView.setImageResource(R.drawable.rce_ic_checkbox_part_gray);
                break;
            case UN_CHECKED:
            default:
                checkAllImageView.setImageResource(R.drawable.rce_ic_checkbox_none);
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

}
