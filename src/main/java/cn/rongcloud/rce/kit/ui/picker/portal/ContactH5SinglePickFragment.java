/*
 * Contact portal page for single-pick mode. It implements the portal's click listener interfaces
 * and forwards each tap to its host ContactSinglePickActivity, which decides what to open. Every
 * forwarding method casts getActivity(), so the fragment must be hosted by that activity.
 * Company-category and star-contact category taps are accepted but have no effect.
 */
package cn.rongcloud.rce.kit.ui.picker.portal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.gongzuoquan.mycollect.OnMycollectCategoryItemClicklistener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.BaseContactH5Fragment;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyFriendItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyOriganItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnOtherCompanyItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnStarContactCategoryItemClickListener;
import cn.rongcloud.rce.lib.log.RceLog;

public class ContactH5SinglePickFragment extends BaseContactH5Fragment
        implements OnOrganizationItemClickListener,
        OnMycollectCategoryItemClicklistener,
        OnOtherCompanyItemClickListener, OnMyOriganItemClickListener, OnMyFriendItemClickListener,
        OnCompanyCategoryItemClickListener,
        OnStarContactCategoryItemClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        RceLog.e("nunu", "");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Both department overloads open the same organization view, and the department name is
     * ignored.
     */
    @Override
    public void onDepartItemClick(String departId, String departName) {
        ((ContactSinglePickActivity) getActivity()).onOrganizationItemClick(departId);

    }

    /**
     * Here the company id is passed on directly as the organization to open.
     */
    @Override
    public void onMyOriganItemClick(String companyId) {
        ((ContactSinglePickActivity) getActivity()).onOrganizationItemClick(companyId);
    }

    @Override
    public void onOtherCompanyItemClick() {
        ((ContactSinglePickActivity) getActivity()).onOtherCompanyItemClick();
    }

    @Override
    public void onMyFriendItemClick() {
        ((ContactSinglePickActivity) getActivity()).onMyFriendItemClick();
    }


    @Override
    public void onCompanyCategoryItemClick(String companyId, boolean isAll) {

    }

    @Override
    public void onDistributionGroupClick() {
        ((ContactSinglePickActivity) getActivity()).onDistributionGroupClick();
    }

    @Override
    public void onStarContactCategoryItemClick(boolean isAll) {

    }

    /**
     * The category text is passed through unchanged, so the host's matching rules decide what
     * opens.
     */
    @Override
    public void onMycollectCategoryItemClick(String title) {
        ((ContactSinglePickActivity) getActivity()).onMycollectCategoryItemClick(title);
    }

    @Override
    public void onDepartItemClick(String departId) {
        ((ContactSinglePickActivity) getActivity()).onOrganizationItemClick(departId);
    }

    /**
     * Search is handled by the host activity, not by this fragment.
     */
    @Override
    public void onSearchClick() {
        ((ContactSinglePickActivity) getActivity()).onSearchClick();
    }
}
