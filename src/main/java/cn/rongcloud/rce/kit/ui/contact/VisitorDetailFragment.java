/*
 * Renders a profile for a visitor target, or for a staff target viewed by a visitor, on top of the
 * base detail layout from UserDetailBaseFragment. onCreateView appends an extra detail block,
 * which stays hidden until updateUIWithFriendState decides what to show. That decision uses the
 * viewer's type, the friend relationship and how the screen was reached. Each branch sets the
 * shown name, the chat button and the detail rows, and decides whether the host's option button
 * may appear; that choice is reported through the option observer. A friend update for this user
 * copies in the new phone number and reruns the decision.
 */
package cn.rongcloud.rce.kit.ui.contact;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.widget.ListItemTextView;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.FriendInfo;
import cn.rongcloud.rce.lib.model.FriendStatus;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;

public class VisitorDetailFragment extends UserDetailBaseFragment {
    private static final String TAG = "VisitorDetailFragment";
    /**
     * Extra block of name, phone and organization rows appended to detailInfoLayout; it is
     * revealed only by the own-profile and updateVisitorUI paths.
     */
    private View detailView;

    /**
     * Stores the record in the fragment arguments under the key "staffInfo".
     */
    public static VisitorDetailFragment newInstance(StaffInfo staffInfo) {

        Bundle args = new Bundle();
        VisitorDetailFragment fragment = new VisitorDetailFragment();
        args.putParcelable("staffInfo", staffInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //此行代码用来加载父类的视图
        super.onCreateView(inflater, container, savedInstanceState);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent so that it can be added to detailInfoLayout, which the base
        // view supplies.
        detailView = LayoutInflater.from(getActivity()).inflate(R.layout.rce_view_user_detail_info, null);
        detailInfoLayout.addView(detailView);
        momentLayout.setVisibility(View.GONE);
        // Moments and the detail block start hidden; updateUIWithFriendState reveals them case by
        // case.
        detailView.setVisibility(View.GONE);
        return view;
    }

    @Override
    protected void updateUIWithFriendState() {
        // Every pass first hides the divider, the moments and the detail block, so a rerun from
        // updateFriendInfo does not keep views from an earlier state.
        detailView.findViewById(R.id.detail_divider).setVisibility(View.GONE);
        momentLayout.setVisibility(View.GONE);
        detailView.setVisibility(View.GONE);
        // isAddOption starts true and is cleared in each branch that withholds the edit option;
        // its final value goes to the option observer.
        boolean isVisitor = UserType.VISITOR.equals(myStaffInfo.getUserType());
        boolean isAddOption = true;
        if (isVisitor) {
            // A visitor viewing their own profile takes a separate path, which reports the option
            // itself and returns early.
            if (userId.equals(myStaffInfo.getUserId())) {
                showVisitorOwnUI(myStaffInfo);
                return;
            } else if (getFriendRelationship().isFriend()) {
                llChatButton.setVisibility(View.VISIBLE);
                updateVisitorUI();
            } else {
                // For a non-friend viewed by a visitor with hideFullName set, the last character
                // becomes an asterisk, so a four-character name keeps its first three. A non-empty
                // alias then replaces either form.
                String name = staffInfo.getName();
                if (!hideFullName) {
                    showName.setText(name);
                } else {
                    String hideName = staffInfo.getName().substring(0, (name.length()) - 1) + "*";
                    showName.setText(hideName);
                }
                isAddOption = false;
                llChatButton.setVisibility(View.GONE);
                momentLayout.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(alias)) {
                    showName.setText(alias);
                }
                setVisitorViewVisibility();
                // The request view receives true only when the relationship status is INVITED.
                initFriendRequestView(getFriendRelationship().getStatus() != null && getFriendRelationship().getStatus().equals(FriendStatus.INVITED));
            }
        } else if (isFromFriendRequestList() && !getFriendRelationship().isFriend()) {
            isAddOption = false;
            initFriendRequestView(getFriendRelationship().getStatus() != null && getFriendRelationship().getStatus().equals(FriendStatus.INVITED));
            updateFriendUI();
        } else if (getFriendRelationship().isFriend()) {
            llChatButton.setVisibility(View.VISIBLE);
            updateVisitorUI();
        } else if (UserType.STAFF.equals(staffInfo.getUserType())) {
            llChatButton.setVisibility(View.VISIBLE);
            if (!myStaffInfo.isExecutive() && staffInfo.isExecutive()) {
                llChatButton.setVisibility(View.GONE);
            }
            updateVisitorUI();
        } else {
            isAddOption = false;
            initFriendRequestView(getFriendRelationship().getStatus() != null && getFriendRelationship().getStatus().equals(FriendStatus.INVITED));
            momentLayout.setVisibility(View.GONE);
            showName.setText(!TextUtils.isEmpty(alias) ? alias : name);
            setVisitorViewVisibility();
        }
        // Arriving from search selection overrides every branch above: chat and moments are hidden
        // and the option is withheld.
        if (isFromSearchSelect()) {
            llChatButton.setVisibility(View.GONE);
            momentLayout.setVisibility(View.GONE);
            isAddOption = false;
        }
        if (optionShowObserver != null) {
            optionShowObserver.showOption(isAddOption);
        }
    }

    /**
     * Own visitor profile: no option, chat or friend button, and the phone row appears only when a
     * mobile number is set.
     */
    private void showVisitorOwnUI(StaffInfo staffInfo) {
        if (optionShowObserver != null) {
            optionShowObserver.showOption(false);
        }
        detailView.setVisibility(View.VISIBLE);
        llChatButton.setVisibility(View.GONE);
        btFriend.setVisibility(View.GONE);
        setVisitorViewVisibility();
        showName.setText(staffInfo.getName());
        ListItemTextView liv_name = (ListItemTextView) detailView.findViewById(R.id.liv_name);
        ListItemTextView liv_cellphone = (ListItemTextView) detailView.findViewById(R.id.liv_cellphone);
        if (!TextUtils.isEmpty(staffInfo.getMobile())) {
            liv_cellphone.setDetail(staffInfo.getMobile());
            initCellPhoneAction(detailView);
        } else {
            detailView.findViewById(R.id.view_divider_phone).setVisibility(View.GONE);
            liv_cellphone.setVisibility(View.GONE);
        }
        liv_name.setDetail(staffInfo.getName());
    }

    /**
     * Hides every organization row and divider; of these, only the staff number row can remain,
     * and only for a non-empty staff number.
     */
    private void setVisitorViewVisibility() {
        detailView.findViewById(R.id.liv_enterprise_name).setVisibility(View.GONE);
        detailView.findViewById(R.id.liv_phone).setVisibility(View.GONE);
        detailView.findViewById(R.id.liv_email).setVisibility(View.GONE);
        detailView.findViewById(R.id.layout_department_Info).setVisibility(View.GONE);
        detailView.findViewById(R.id.liv_post).setVisibility(View.GONE);
        detailView.findViewById(R.id.liv_superior).setVisibility(View.GONE);
        detailView.findViewById(R.id.view_divider_name).setVisibility(View.GONE);
        detailView.findViewById(R.id.view_divider_tel).setVisibility(View.GONE);
        detailView.findViewById(R.id.view_divider_email).setVisibility(View.GONE);
        detailView.findViewById(R.id.view_divider_depart).setVisibility(View.GONE);
        detailView.findViewById(R.id.view_divider_post).setVisibility(View.GONE);
        detailView.findViewById(R.id.view_divider_superior).setVisibility(View.GONE);
        ListItemTextView liv_staff_number = (ListItemTextView) detailView.findViewById(R.id.liv_staff_number);
        View view_divider_staff_number = detailView.findViewById(R.id.view_divider_staff_number);
        String staffNo = staffInfo.getStaffNo();
        if (!TextUtils.isEmpty(staffNo)) {
            liv_staff_number.setVisibility(View.VISIBLE);
            view_divider_staff_number.setVisibility(View.VISIBLE);
            liv_staff_number.setBackground(getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
            liv_staff_number.setDetail(staffNo);
        } else {
            liv_staff_number.setVisibility(View.GONE);
            view_divider_staff_number.setVisibility(View.GONE);
        }
    }

    /**
     * The name row shows the real name even when the title shows an alias. The phone row needs
     * both the privacy feature flag and a non-empty mobile; otherwise the row and its divider are
     * hidden.
     */
    private void updateVisitorUI() {
        detailView.setVisibility(View.VISIBLE);
        showName.setText(!TextUtils.isEmpty(alias) ? alias : name);
        setVisitorViewVisibility();
        ListItemTextView liv_name = (ListItemTextView) detailView.findViewById(R.id.liv_name);
        liv_name.setVisibility(View.VISIBLE);
        liv_name.setDetail(staffInfo.getName());
        ListItemTextView liv_cellphone = (ListItemTextView) detailView.findViewById(R.id.liv_cellphone);
        View view_divider_phone = detailView.findViewById(R.id.view_divider_phone);
        boolean showPrivacy = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_PRIVACY)
                && !TextUtils.isEmpty(staffInfo.getMobile());
        if (showPrivacy) {
            liv_cellphone.setDetail(staffInfo.getMobile());
            initCellPhoneAction(detailView);
            liv_cellphone.setVisibility(View.VISIBLE);
        } else {
            view_divider_phone.setVisibility(View.GONE);
            liv_cellphone.setVisibility(View.GONE);
        }
    }

    /**
     * Trimmed layout for request-list entries: the name and phone rows and the phone divider are
     * hidden, and the detail block stays hidden from the reset at the start of
     * updateUIWithFriendState.
     */
    private void updateFriendUI() {
        showName.setText(!TextUtils.isEmpty(alias) ? alias : name);
        setVisitorViewVisibility();
        ListItemTextView liv_name = (ListItemTextView) detailView.findViewById(R.id.liv_name);
        ListItemTextView liv_cellphone = (ListItemTextView) detailView.findViewById(R.id.liv_cellphone);
        View view_divider_phone = detailView.findViewById(R.id.view_divider_phone);
        liv_name.setVisibility(View.GONE);
        liv_cellphone.setVisibility(View.GONE);
        view_divider_phone.setVisibility(View.GONE);
        detailView.findViewById(R.id.view_divider_phone).setVisibility(View.GONE);
    }

    @Override
    protected void updateFriendInfo(FriendInfo friendInfo) {
        if (userId.equals(friendInfo.getId())) {
            staffInfo.setMobile(friendInfo.getTel());
            setFriendRequestContentVisible(false);
            btFriend.setVisibility(View.GONE);
            updateUIWithFriendState();
        }
    }
}
