/*
 * Shows and edits the details of one group conversation identified by the inherited targetId:
 * name, owning company or department, portrait, a short row of member portraits, my alias in the
 * group, the group QR code, favourite status, management and quitting. onCreate binds the views
 * and starts the async loads; initGroupInfo then fills the header, calls setGroupManager to work
 * out the admin flags, and calls initGroupMemberContainer, which draws the member row via
 * updateGroupMemberListUI. Results from child screens come back through onActivityResult by
 * request code, and EventBus events rebuild the same state while the screen is open. Fields such
 * as mGroupInfo, isOfficialGroup and isAdministrator are written by these async callbacks and read
 * by later ones, so the order of the callbacks matters.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.qrcode.QRCodeGenerateActivity;
import cn.rongcloud.rce.kit.qrcode.qrcodemanager.QRCodeManager;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.group.ChangeGroupNameActivity;
import cn.rongcloud.rce.kit.ui.group.ConversationMessageSearchActivity;
import cn.rongcloud.rce.kit.ui.group.GroupManagementActivity;
import cn.rongcloud.rce.kit.ui.group.GroupNoticeActivity;
import cn.rongcloud.rce.kit.ui.group.UpdateGroupAliasActivity;
import cn.rongcloud.rce.kit.ui.group.search.activities.GroupMemberListEditActivity;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.portal.SimpleContactH5MultiPickActivity;
import cn.rongcloud.rce.kit.ui.picker.portal.SimpleContactMultiPickActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.PhotoUtils;
import cn.rongcloud.rce.kit.ui.utils.UploadPortraitUtil;
import cn.rongcloud.rce.kit.ui.widget.IconTextView;
import cn.rongcloud.rce.kit.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.kit.ui.widget.ListItemTextView;
import cn.rongcloud.rce.kit.ui.widget.LoadingDialog;
import cn.rongcloud.rce.kit.ui.widget.PromptDialog;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.CompanyTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupInviteInfo;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.model.GroupSingleMemberInfo;
import cn.rongcloud.rce.lib.model.OrganizationPathInfo;
import cn.rongcloud.rce.lib.model.OrganizationType;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.PortraitUtils;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.RichContentMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class GroupChatDetailActivity extends ChatDetailActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private static final String TAG = GroupChatDetailActivity.class.getSimpleName();
    /**
     * Bundle key for the saved portrait-upload permission flag, read back in onCreate so the
     * upload helper can be rebuilt after the activity is recreated.
     */
    public static final String HAVE_UPLOAD_PORTRAIT_AUTHORITY = "HAVE_UPLOAD_PORTRAIT_AUTHORITY";
    /**
     * Bundle key for the file Uri held by the upload helper, saved so that a photo result arriving
     * after recreation can still find its file.
     */
    public static final String UPLOAD_URI = "UPLOAD_URI";

    /**
     * Request code passed with the camera and storage permission request made when the group
     * portrait is tapped.
     */
    private static final int REQUEST_CODE_PERMISSION_CAMERA_STORAGE = 101;
    private String groupName;
    private String groupPortraitUrl;
    private TextView subNameTextView;
    private TextView userNameTextView;
    private ListItemTextView livGroupMembers;
    private ListItemTextView livGroupName;
    private ListItemTextView livGroupAlias;
    private ListItemTextView livGroupAdmin;
    private ListItemTextView livGroupQrcode;
    private IconTextView itvMessageSearch;
    private IconTextView itvGroupNotice;
    private LinearLayout groupMemberContainer;
    private LinearLayout layoutGroupManage;
    private AsyncImageView groupPortraitImageView;
    private Button btnQuitGroup;
    private ListItemSwitchButton saveToContact;
    private TextView departmentType;
    /**
     * How many member portraits the row may show; updateGroupMemberListUI sets it to 5, 6 or 7 so
     * that members plus invite/remove buttons fill seven slots.
     */
    private int displayGroupMemberCount;
    /**
     * True for every group type except CUSTOM; official groups get a type tag, and lose the quit
     * button, the favourite switch and the invite/remove buttons.
     */
    private boolean isOfficialGroup;
    /**
     * Set by setGroupManager when the group's manager id equals the current user id; it decides
     * the remove button, the name arrow and whether invite is always offered.
     */
    private boolean isAdministrator = false;
    /**
     * Whether tapping the portrait may start an upload; it is saved across recreation and is also
     * true for groups that have no manager id.
     */
    private boolean haveUpdatePortraitAuthority = false;

    /**
     * Marks that the group was renamed here, so setBackResult hands the new title back to the
     * caller.
     */
    private boolean chatTitleChanged = false;
    /**
     * Marks that members were added or removed here, so setBackResult hands the new member count
     * back to the caller.
     */
    private boolean memberCountChanged = false;
    /**
     * Member count last shown; it starts from GroupInfo and is then replaced by the size of each
     * member list drawn, and is sent to the QR code screen and back to the caller.
     */
    private int memberCount;

    private UploadPortraitUtil uploadPortrait;
    private LoadingDialog updatePortraitLoading;
    /**
     * Latest GroupInfo, written by setGroupManager and syncGroupInfoFromServer; the member sort
     * and the manager-only invite check read it.
     */
    private GroupInfo mGroupInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The inherited setup runs first because targetId and conversationType, used throughout,
        // come from the parent activity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_group_chat_detail);
        // Registers for the onEventMainThread handlers below; onDestroy unregisters, so
        // registration lasts exactly as long as the activity.
        EventBus.getDefault().register(this);
        livGroupMembers = (ListItemTextView) findViewById(R.id.moreGroupMember);
        livGroupName = (ListItemTextView) findViewById(R.id.groupName);
        livGroupAlias = (ListItemTextView) findViewById(R.id.myGroupAlias);
        layoutGroupManage = (LinearLayout) findViewById(R.id.layoutGroupManagement);
        userNameTextView = (TextView) findViewById(R.id.tv_user_name);
        subNameTextView = (TextView) findViewById(R.id.tv_sub_name);
        livGroupAdmin = (ListItemTextView) findViewById(R.id.groupAdmin);
        livGroupQrcode = (ListItemTextView) findViewById(R.id.groupQrcode);
        itvMessageSearch = (IconTextView) findViewById(R.id.itv_msg_search);
        itvGroupNotice = (IconTextView) findViewById(R.id.itv_group_announcement);
        departmentType = (TextView) this.findViewById(R.id.departmentType);
        groupMemberContainer = (LinearLayout) findViewById(R.id.groupMemberContainer);
        groupPortraitImageView = (AsyncImageView) findViewById(R.id.groupPortrait);
        btnQuitGroup = (Button) findViewById(R.id.btnQuitGroup);
        // Shows a count of 0 until the member list loads and updateGroupMemberListUI writes the
        // real size into the same title.
        String membersText = String.format(getResources().getString(R.string.rce_group_members), 0);
        livGroupMembers.setTitle(membersText);
        livGroupMembers.setOnClickListener(this);
        itvMessageSearch.setOnClickListener(this);
        itvGroupNotice.setOnClickListener(this);
        livGroupQrcode.setOnClickListener(this);
        livGroupQrcode.setDetail(R.drawable.rce_small_qrcode);
        // After recreation the upload helper must exist again before its file Uri is restored, so
        // the authority flag is read and the helper rebuilt first.
        if (savedInstanceState != null) {
            haveUpdatePortraitAuthority = savedInstanceState.getBoolean(HAVE_UPLOAD_PORTRAIT_AUTHORITY);
            if (haveUpdatePortraitAuthority) {
                initUploadPortrait();
            }
            String uriString = savedInstanceState.getString(UPLOAD_URI);
            if (!TextUtils.isEmpty(uriString)) {
                uploadPortrait.setUploadFileUri(Uri.parse(uriString));
            }
        }
        // The order of these calls sets only the order in which the async loads start; each one
        // fills its own views when its callback arrives on the UI thread.
        initCommonView();
        initGroupInfo();
        initMyGroupAlias();
        Intent intent = getIntent();
        // Shows the name passed by the caller at once, until initGroupInfo replaces it with the
        // stored group name.
        userNameTextView.setText(intent.getStringExtra(Const.NAME));
        saveToContact = (ListItemSwitchButton) findViewById(R.id.saveToContact);
        // The switch gets its initial state before its listener is attached, so setting the
        // current favourite state does not fire onCheckedChanged and re-add or delete the
        // favourite.
        GroupTask.getInstance().isFavGroup(targetId, new SimpleResultCallback<Boolean>() {
            @Override
            public void onSuccessOnUiThread(Boolean result) {
                saveToContact.setCheckedImmediately(result);
                saveToContact.setSwitchButtonChangedListener(GroupChatDetailActivity.this);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (uploadPortrait != null) {
            Uri uri = uploadPortrait.getUploadFileUri();
            if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                outState.putString(UPLOAD_URI, uri.toString());
            }
        }
        outState.putBoolean(HAVE_UPLOAD_PORTRAIT_AUTHORITY, haveUpdatePortraitAuthority);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(getResources().getString(R.string.rce_group_chat_detail_title));
    }

    /**
     * Loads my nickname in this group from the server for the alias row; if that fails it falls
     * back to the locally stored member record, and if neither has a nickname the row keeps its
     * layout default.
     */
    private void initMyGroupAlias() {
        GroupTask.getInstance().getGroupMemberNickNameFromServer(targetId, IMTask.IMKitApi.getCurrentUserId(), new SimpleResultCallback<GroupSingleMemberInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupSingleMemberInfo memberInfo) {
                // The first argument is null, so the nickname comes only from the server member
                // record.
                String nickname = GroupTask.getInstance().getGroupMemberNickName(null, memberInfo);
                if (!TextUtils.isEmpty(nickname)) livGroupAlias.setDetail(nickname);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                GroupMemberInfo memberInfo = GroupTask.getInstance().getGroupMemberFromDb(targetId, IMTask.IMKitApi.getCurrentUserId());
                if (memberInfo != null && !TextUtils.isEmpty(memberInfo.getNickName())) {
                    livGroupAlias.setDetail(memberInfo.getNickName());
                }
            }
        });
        // The click listener is attached at once, without waiting for the nickname; onClick then
        // reads the member from the local database.
        livGroupAlias.setOnClickListener(this);
    }

    /**
     * Fills everything that depends on GroupInfo: name, company line, type tag, portrait, manager
     * rights, the management entry and the member row. It is also called again after an ownership
     * transfer from the management screen.
     */
    private void initGroupInfo() {
        GroupTask.getInstance().getGroupInfo(targetId, new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInfo groupInfo) {
                groupName = groupInfo.getName();
                userNameTextView.setText(groupInfo.getName());
                // The detail text of the name row is reached directly so it can be held to one
                // line with an ellipsis for long names.
                TextView titleTv = (TextView) livGroupName.findViewById(R.id.tv_detail);
                titleTv.setMaxLines(1);
                titleTv.setEllipsize(TextUtils.TruncateAt.END);
                titleTv.setText(groupInfo.getName(), TextView.BufferType.NORMAL);
                if (groupInfo.getType() == GroupInfo.GroupType.ALL ||
                        groupInfo.getType().equals(GroupInfo.GroupType.COMPANY)) {
                    // 全员群与公司群显示所属公司
                    CompanyInfo companyInfo = CompanyTask.getInstance().getCompanyInfoFromDb(groupInfo.getOrganizationId());
                    // The full company name wins; the short name is used only when the full name
                    // is empty, and with neither the sub line is left unchanged.
                    if (companyInfo != null && !TextUtils.isEmpty(companyInfo.getFullName())) {
                        subNameTextView.setText(companyInfo.getFullName());
                        subNameTextView.setVisibility(View.VISIBLE);
                    } else if (companyInfo != null && !TextUtils.isEmpty(companyInfo.getName())) {
                        subNameTextView.setText(companyInfo.getName());
                        subNameTextView.setVisibility(View.VISIBLE);
                    }
                } else if (groupInfo.getType().equals(GroupInfo.GroupType.DEPARTMENT)) {
                    // 部门群显示所属公司
                    OrganizationTask.getInstance().getOrganizationChiefPath(groupInfo.getOrganizationId(), OrganizationType.DEPARTMENT, new SimpleResultCallback<List<OrganizationPathInfo>>() {
                        @Override
                        public void onSuccessOnUiThread(List<OrganizationPathInfo> result) {
                            Collections.reverse(result);
                            for (OrganizationPathInfo item : result) {
                                if (item.getType() == OrganizationType.INDEPENDENT_COMPANY || item.getType().equals(OrganizationType.NORMAL_COMPANY)) {
                                    String key = item.getId();
                                    CompanyInfo companyInfo = CompanyTask.getInstance().getCompanyInfoFromDb(key);
                                    if (companyInfo != null) {
                                        subNameTextView.setText(companyInfo.getName());
                                        subNameTextView.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                }
                            }
                        }
                    });
                } else {
                    subNameTextView.setVisibility(View.GONE);
                }
                // Provisional count from GroupInfo; updateGroupMemberListUI overwrites it with the
                // real list size.
                memberCount = groupInfo.getMemberCnt();
                // This flag must be set before setGroupManager and initGroupMemberContainer run
                // below, because both read it.
                isOfficialGroup = !groupInfo.getType().equals(GroupInfo.GroupType.CUSTOM);
                if (isOfficialGroup) {
                    departmentType.setVisibility(View.VISIBLE);
                    if (groupInfo.getType().equals(GroupInfo.GroupType.DEPARTMENT)) {
                        departmentType.setText(R.string.rce_group_tag_department);
                    } else if (groupInfo.getType().equals(GroupInfo.GroupType.COMPANY)) {
                        departmentType.setText(R.string.rce_group_tag_company);
                    } else if (groupInfo.getType().equals(GroupInfo.GroupType.ALL)) {
                        departmentType.setText(R.string.rce_group_tag_all);
                    }
                    // Quit and favourite are hidden for official groups only; custom groups keep
                    // both.
                    btnQuitGroup.setVisibility(View.GONE);
                    saveToContact.setVisibility(View.GONE);
                } else {
                    departmentType.setVisibility(View.GONE);
                    // For custom groups the QR row depends on the manager-only invite setting; the
                    // server copy is then fetched so that setting is current, and the member row
                    // is drawn again with it.
                    setQRCodeButtonVisibleIfManagerOnlyEnabled(groupInfo);
                    syncGroupInfoFromServer();
                }
                groupPortraitUrl = groupInfo.getPortraitUrl();
                // With no portrait URL, a locally generated portrait file is used if one exists
                // and is written back to the local group record; otherwise a new one is generated
                // and shown asynchronously by generatePortrait.
                if (TextUtils.isEmpty(groupPortraitUrl)) {
                    Uri uri = PortraitUtils.getGroupPortraitUri(targetId);
                    groupPortraitUrl = uri != null ? uri.toString() : null;
                    if (groupPortraitUrl != null) {
                        GroupTask.getInstance().updateLocalGroupPortrait(targetId, groupPortraitUrl);
                    } else {
                        generatePortrait();
                    }
                }
                if (!TextUtils.isEmpty(groupPortraitUrl)) {
                    groupPortraitImageView.setResource(Uri.parse(groupPortraitUrl));
                }
                setGroupManager(groupInfo);
                // The management entry appears only for the current user as manager of a CUSTOM
                // group; its result comes back as request code 90.
                if (groupInfo.getManagerId().equals(IMTask.IMKitApi.getCurrentUserId()) && groupInfo.getType() == GroupInfo.GroupType.CUSTOM) {
                    layoutGroupManage.setVisibility(View.VISIBLE);
                    layoutGroupManage.setOnClickListener(GroupChatDetailActivity.this);
                } else {
                    layoutGroupManage.setVisibility(View.GONE);
                }
                // Called last so that isOfficialGroup, isAdministrator and mGroupInfo are already
                // set when the row decides its buttons and ordering.
                initGroupMemberContainer();
            }
        });
    }

    /**
     * Fetches GroupInfo from the server for custom groups, stores it in mGroupInfo and redraws the
     * member row and QR row, since the invite setting may differ from the local copy.
     */
    private void syncGroupInfoFromServer() {
        GroupTask.getInstance().getGroupInfoFromServer(targetId, null, new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInfo result) {
                mGroupInfo = result;
                initGroupMemberContainer();
                setQRCodeButtonVisibleIfManagerOnlyEnabled(result);
            }
        });
    }

    /**
     * The QR row is hidden only when the current user is not the manager and manager-only
     * invitation is on; the manager always sees it.
     */
    private void setQRCodeButtonVisibleIfManagerOnlyEnabled(GroupInfo groupInfo) {
        if (!groupInfo.getManagerId().equals(CacheTask.getInstance().getUserId())) {
            if (GroupTask.getInstance().checkIfManagerOnlyEnabled(groupInfo)) {
                livGroupQrcode.setVisibility(View.GONE);
            } else {
                livGroupQrcode.setVisibility(View.VISIBLE);
            }
        } else {
            livGroupQrcode.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Admins get a clickable name row and a tappable portrait for upload; others get both made
     * unclickable.
     */
    private void initGroupAuthority(boolean haveAdminAuthority) {
        if (haveAdminAuthority) {
            livGroupName.setClickable(true);
            livGroupName.setOnClickListener(this);
            initUploadPortrait();
        } else {
            groupPortraitImageView.setClickable(false);
            livGroupName.setClickable(false);
        }
    }

    /**
     * Stores the group, decides the admin flags by comparing the manager id with the cached user
     * id, applies the rights, and shows the manager's alias or name. With an empty manager id
     * anyone may change the portrait and isAdministrator keeps its previous value.
     */
    private void setGroupManager(GroupInfo groupInfo) {
        mGroupInfo = groupInfo;
        String creatorId = groupInfo.getManagerId();
        if (!TextUtils.isEmpty(creatorId)) {
            if (creatorId.equals(CacheTask.getInstance().getUserId())) {
                isAdministrator = true;
                haveUpdatePortraitAuthority = true;
            } else {
                isAdministrator = false;
                haveUpdatePortraitAuthority = false;
            }
            initGroupAuthority(haveUpdatePortraitAuthority);
            UserTask.getInstance().getStaffInfo(creatorId, new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                    if (staffInfo != null){
                        // The alias is preferred; the real name is used when the alias is empty.
                        livGroupAdmin.setDetail(TextUtils.isEmpty(staffInfo.getAlias()) ? staffInfo.getName() : staffInfo.getAlias());
                    }
                }
            });
        } else {
            haveUpdatePortraitAuthority = true;
            initGroupAuthority(haveUpdatePortraitAuthority);
        }
        // The arrow on the name row is shown only to the admin of a non-official group, matching
        // who gets a click listener.
        if (isOfficialGroup || !isAdministrator) {
            livGroupName.setArrowVisibility(View.GONE);
        } else {
            livGroupName.setArrowVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws the row twice: once straight from the local member list, then again after a server
     * refresh, re-reading the list. The second pass has refresh set, so members still without a
     * name are looked up one by one.
     */
    private void initGroupMemberContainer() {
        GroupTask.getInstance().getGroupMemberList(targetId, new SimpleResultCallback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<GroupMemberInfo> memberList) {
                updateGroupMemberListUI(memberList, false);
                GroupTask.getInstance().getGroupMembersFromServer(targetId, new SimpleResultCallback<List<GroupMemberInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<GroupMemberInfo> result) {
                        GroupTask.getInstance().getGroupMemberList(targetId, new SimpleResultCallback<List<GroupMemberInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(List<GroupMemberInfo> memberList) {
                                updateGroupMemberListUI(memberList, true);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the member row from scratch. The row is split into seven equal slots across the
     * screen minus the side margins; the gap between icons is a slot width minus the icon size.
     * For example, with a 1080 px screen, 42 px side margins and 108 px icons: (1080 - 84) / 7 =
     * 142, and 142 - 108 = 34 px gap.
     */
    private void updateGroupMemberListUI(List<GroupMemberInfo> memberList, boolean refresh) {
        // Old views are removed first because this method runs on every refresh and would
        // otherwise stack duplicate icons.
        groupMemberContainer.removeAllViews();
        final int imageWidthAndHeight = (int) getResources().getDimension(R.dimen.rce_dimen_size_36);
        final int marginLeftOrRight = (int) getResources().getDimension(R.dimen.rce_dimen_size_14);
        final int itemMargin = (RongUtils.getScreenWidth() - marginLeftOrRight * 2) / 7 - imageWidthAndHeight;
        // The counts keep the total at seven slots. An admin gets invite plus remove plus 5
        // members; a non-admin gets the invite button and 6 members, or 6 members alone when only
        // the manager may invite. Official groups show 7 members and no buttons.
        if (!isOfficialGroup) {
            if (!isAdministrator && GroupTask.getInstance().checkIfManagerOnlyEnabled(mGroupInfo)) {
                // 如果群内仅创建者能邀请，并且我不是群管理员，在群成员列表的头上不显示添加群成员按钮
                displayGroupMemberCount = 6;
            } else {
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(imageWidthAndHeight, imageWidthAndHeight);
                linearParams.setMargins(itemMargin, 0, 0, 0);
                addInviteMemberView(linearParams);
                displayGroupMemberCount = 6;
            }
            // Admins always reach this after the invite button has been added, because the first
            // branch tests !isAdministrator, so the remove button always follows invite.
            if (isAdministrator) {
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(imageWidthAndHeight, imageWidthAndHeight);
                linearParams.setMargins(itemMargin, 0, 0, 0);
                addRemoveMemberView(linearParams);
                displayGroupMemberCount = 5;
            }
        } else {
            displayGroupMemberCount = 7;
        }
        String moreMembers = String.format(getResources().getString(R.string.rce_group_members), memberList.size());
        // The field takes the full list size.
        memberCount = memberList.size();
        livGroupMembers.setTitle(moreMembers);
        int memberIndex = 0;
        // The manager is moved to the front so their portrait comes first in the row.
        List<GroupMemberInfo> members = sortGroupMemberInfos(memberList);
        List<UserInfo> userInfos = new ArrayList<>();
        for (GroupMemberInfo item : members) {
            // Member icons are inserted at their index, ahead of the invite/remove buttons already
            // added. With [invite, remove] present, member 0 gives [m0, invite, remove], and
            // member 1 gives [m0, m1, invite, remove].
            if (memberIndex < displayGroupMemberCount) {
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(imageWidthAndHeight, imageWidthAndHeight);
                // Only the first member has no left margin; each later icon, including the buttons
                // that follow the members, is separated by itemMargin.
                if (memberIndex > 0) {
                    linearParams.setMargins(itemMargin, 0, 0, 0);
                }
                addMemberView(item, memberIndex, linearParams);
            }
            // The display name falls back from group nickname to name to member id. Only in the
            // refresh pass is a member with neither name looked up on the server, and the result
            // goes into the IM user info cache rather than into this row.
            String name = "";
            if (!TextUtils.isEmpty(item.getNickName())) {
                name = item.getNickName();
            } else if (!TextUtils.isEmpty(item.getName())) {
                name = item.getName();
            } else {
                name = item.getMemberId();
                if (refresh) {
                    GroupTask.getInstance().getGroupMemberFromServer(targetId, item.getMemberId(), new SimpleResultCallback<GroupSingleMemberInfo>() {
                        @Override
                        public void onSuccessOnUiThread(GroupSingleMemberInfo result) {
                            String username;
                            if (!TextUtils.isEmpty(result.getNickName())){
                                username = result.getNickName();
                            } else if (!TextUtils.isEmpty(result.getName())){
                                username = result.getName();
                            } else {
                                username = result.getMemberId();
                            }
                            UserInfo userInfo = new UserInfo(result.getMemberId(), username,
                                    TextUtils.isEmpty(result.getPortraitUrl()) ? null : Uri.parse(result.getPortraitUrl()));
                            IMTask.IMKitApi.refreshUserInfoCache(userInfo);
                        }
                    });
                }
            }
            UserInfo userInfo = new UserInfo(item.getMemberId(), name, TextUtils.isEmpty(item.getPortraitUrl()) ? null : Uri.parse(item.getPortraitUrl()));
            userInfos.add(userInfo);
            memberIndex++;
            // Counting reaches 8 after the eighth member, so the loop stops there; later members
            // are neither named nor looked up on the server.
            if (memberIndex > 7) {
                break;
            }
        }
    }

    /**
     * Builds a new list with the manager first and everyone else in their original order; for
     * example [a, b, m, c] with manager m gives [m, a, b, c]. It reads mGroupInfo, so
     * setGroupManager or syncGroupInfoFromServer must have run first.
     */
    private List<GroupMemberInfo> sortGroupMemberInfos(List<GroupMemberInfo> memberList) {
        List<GroupMemberInfo> members = new ArrayList<>();
        for (GroupMemberInfo memberInfo : memberList) {
            if (memberInfo.getMemberId().equals(mGroupInfo.getManagerId())) {
                members.add(0, memberInfo);
            } else {
                members.add(memberInfo);
            }
        }
        return members;
    }

    /**
     * Adds the "+" icon. On tap it reads the current member list so that existing members are
     * passed to the picker as already chosen, and it limits new picks to the room left under 3000.
     */
    private void addInviteMemberView(LinearLayout.LayoutParams linearParams) {
        ImageView image = new ImageView(this);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupTask.getInstance().getGroupMemberList(targetId, new SimpleResultCallback<List<GroupMemberInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<GroupMemberInfo> groupMemberInfoList) {
                        boolean isH5 = RceApp.isSelectContactH5;
                        final int maximumGroupMemberCount = 3000;
                        ArrayList<String> groupMemberIds = null;
                        if (groupMemberInfoList != null && groupMemberInfoList.size() > 0) {
                            groupMemberIds = new ArrayList<>(groupMemberInfoList.size());
                            for (GroupMemberInfo memberInfo : groupMemberInfoList) {
                                groupMemberIds.add(memberInfo.getMemberId());
                            }
                        }
                        // Room left under the cap; for example 120 members gives 2880 picks, while
                        // 3000 or more gives 0 or less, which shows the limit toast instead of
                        // opening a picker.
                        int pickLimit = maximumGroupMemberCount - ((groupMemberIds != null) ? groupMemberIds.size() : 0);
                        String hintForReachLimit = getString(R.string.rce_group_member_maximum, maximumGroupMemberCount);
                        Log.d("原有人數", "onSuccessOnUiThread: " + ((groupMemberIds != null) ? groupMemberIds.size() : 0));
                        if (pickLimit <= 0) {
                            Toast.makeText(GroupChatDetailActivity.this, hintForReachLimit, Toast.LENGTH_SHORT).show();
                        } else {
                            // Either picker returns through request code 32 in onActivityResult;
                            // the native picker's shared pick state is shut down before it is
                            // opened.
                            if (!isH5) {
                                PickManager.getInstance().shutdownPick();
                                SimpleContactMultiPickActivity.startPickForResult(GroupChatDetailActivity.this, 32, null, groupMemberIds, pickLimit, 1, hintForReachLimit);
                            } else {
                                SimpleContactH5MultiPickActivity.startPickForResult(GroupChatDetailActivity.this, 32, groupMemberIds, groupMemberIds, pickLimit, 1, hintForReachLimit);
                            }
                        }
                    }
                });
            }
        });
        image.setLayoutParams(linearParams);
        image.setImageResource(R.drawable.rce_ic_add_group_member);
        groupMemberContainer.addView(image);
    }

    /**
     * Adds the remove icon, shown to admins only. It opens the member list in selection mode with
     * request code 30, and its result redraws the row.
     */
    private void addRemoveMemberView(LinearLayout.LayoutParams linearParams) {
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.rce_ic_kick_group_member);
        image.setLayoutParams(linearParams);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupChatDetailActivity.this, GroupMemberListEditActivity.class);
                intent.putExtra(Const.TARGET_ID, targetId);
                intent.putExtra(Const.IS_SELECT, true);
                startActivityForResult(intent, 30);
            }
        });
        groupMemberContainer.addView(image);
    }

    @SuppressWarnings({"SuspiciousNameCombination", "WeakerAccess"})
    private void addMemberView(GroupMemberInfo memberInfo, int addIndex, LinearLayout.LayoutParams linearParams) {
        AsyncImageView image = new AsyncImageView(this);
        image.setCornerRadius((int) getResources().getDimension(R.dimen.rce_dimen_size_4));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setLayoutParams(linearParams);
        image.setTag(memberInfo.getMemberId());
        if (TextUtils.isEmpty(memberInfo.getPortraitUrl())) {
            image.setAvatar(memberInfo.getMemberId(), memberInfo.getName(), R.drawable.rc_default_portrait);
        } else {
            image.setAvatar(memberInfo.getPortraitUrl(), R.drawable.rc_default_portrait);
        }
        groupMemberContainer.addView(image, addIndex);
    }

    /**
     * Shows a new portrait and records its URL, which is later sent with the QR code screen and
     * with invite messages.
     */
    private void updatePortrait(Uri uri) {
        groupPortraitImageView.setAvatar(uri.toString(), R.drawable.rce_ic_group_portrait);
        groupPortraitUrl = uri.toString();
    }

    /**
     * Creates the portrait upload helper for this group and makes the portrait tappable. A tap
     * opens the photo dialog when camera and storage permissions are held, and otherwise asks for
     * them with REQUEST_CODE_PERMISSION_CAMERA_STORAGE.
     */
    private void initUploadPortrait() {
        uploadPortrait = new UploadPortraitUtil(this);
        uploadPortrait.getPhotoUtils().setTargetId(targetId);
        groupPortraitImageView.setClickable(true);
        groupPortraitImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onClick(View v) {
                String[] permission = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
                boolean granted = PermissionCheckUtil.checkPermissions(GroupChatDetailActivity.this, permission);
                if (granted) {
                    uploadPortrait.showPhotoDialog();
                } else {
                    PermissionCheckUtil.requestPermissions(GroupChatDetailActivity.this, permission, REQUEST_CODE_PERMISSION_CAMERA_STORAGE);
                }
            }
        });
        uploadPortrait.setUploadPortraitListener(new UploadPortraitUtil.onUploadPortraitListener() {
            @Override
            public void onUploadSuccess(final String thumbUrl, final String largeUrl) {
                RceLog.i(TAG, "onUploadSuccess : " + largeUrl);
                GroupTask.getInstance().updateGroupPortrait(targetId, thumbUrl, new BooleanResultCallback() {
                    @Override
                    public void onTrueOnUiThread() {
                        if (!TextUtils.isEmpty(thumbUrl)) {
                            groupPortraitImageView.setAvatar(Uri.parse(thumbUrl));
                            groupPortraitUrl = thumbUrl;
                        } else if (!TextUtils.isEmpty(largeUrl)) {
                            groupPortraitImageView.setAvatar(Uri.parse(largeUrl));
                            groupPortraitUrl = largeUrl;
                        }

                        // The loading dialog is created in onActivityResult for request code 2;
                        // every outcome dismisses it if it exists.
                        if (updatePortraitLoading != null) {
                            updatePortraitLoading.dismiss();
                        }
                    }

                    @Override
                    public void onFalseOnUiThread(RceErrorCode code) {
                        if (updatePortraitLoading != null) {
                            updatePortraitLoading.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onUploadFailed(RceErrorCode code) {
                if (updatePortraitLoading != null) {
                    updatePortraitLoading.dismiss();
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            List<String> groupIds = new ArrayList<>();
            groupIds.add(targetId);
            GroupTask.getInstance().addFavGroup(groupIds, new BooleanResultCallback() {
                @Override
                public void onTrueOnUiThread() {
                    Toast.makeText(GroupChatDetailActivity.this, R.string.rce_add_success, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            GroupTask.getInstance().deleteFavGroup(targetId, new BooleanResultCallback() {
                @Override
                public void onTrueOnUiThread() {
                    Toast.makeText(GroupChatDetailActivity.this, R.string.rce_remove_success, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Asks for confirmation before adding members; a positive answer runs addGroupMembers, and a
     * negative one does nothing.
     */
    private void addGroupMembersWithPrompt(final List<String> staffIds) {
        PromptDialog.newInstance(this, getString(R.string.rce_group_add_member_prompt))
                .setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        addGroupMembers(staffIds);
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                }).show();
    }

    /**
     * Adds the chosen staff to the group. When the server reports that join permission is needed,
     * only an "invite sent" toast is shown; otherwise the row is redrawn and the count change is
     * flagged for the caller.
     */
    private void addGroupMembers(final List<String> staffIds) {
        GroupTask.getInstance().addMemberToGroup(targetId, staffIds, new SimpleResultCallback<GroupInviteInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInviteInfo inviteInfo) {
                if (inviteInfo.getNeedJoinPermit()) {
                    String message = GroupChatDetailActivity.this.getString(R.string.rce_group_add_member_invite_sent);
                    Toast.makeText(GroupChatDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                } else {
                    memberCountChanged = true;
                    groupMemberContainer.removeAllViews();
                    initGroupMemberContainer();
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                RceLog.e(TAG, "addGroupMembers failed , errorCode : " + errorCode.getValue());
                // Only the manager-only error gets its own toast; other failures are logged.
                if (RceErrorCode.GROUP_OPERATION_MANAGER_ONLY == errorCode) {
                    String message = GroupChatDetailActivity.this.getString(R.string.rce_group_manager_only_invite);
                    Toast.makeText(GroupChatDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; every result, successful or not, is still passed to
        // the parent afterwards.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Code 2 also opens the upload loading dialog before handing the result to the
                // photo helper; codes 3 and 4 are only handed over. All three assume the helper
                // was created by initUploadPortrait.
                case PhotoUtils.INTENT_CROP:
                    updatePortraitLoading = LoadingDialog.create(this)
                            .setDetailLabel(getString(R.string.rce_upload_avatar_loading)).show();
                    uploadPortrait.getPhotoUtils().onActivityResult(this, requestCode, resultCode, data);
                    break;
                case PhotoUtils.INTENT_TAKE:
                case PhotoUtils.INTENT_SELECT:
                    uploadPortrait.getPhotoUtils().onActivityResult(this, requestCode, resultCode, data);
                    break;
                // Code 90 comes from the management screen: a dismissed group closes this screen,
                // and an ownership transfer reloads the group info so the admin rights are worked
                // out again.
                case 90:
                    if (data != null) {
                        if (data.getBooleanExtra("group_dismiss_success", false)) {
                            finish();
                        } else if (data.getBooleanExtra("group_owner_transfer_success", false)) {
                            if (data.getBooleanExtra("group_owner_only", false)) {
                                initGroupInfo();
                            }
                        }
                    }
                    break;
                // Code 31 comes from the rename screen; the new name updates the header and name
                // row and marks the title as changed for setBackResult.
                case 31:
                    String newGroupName = data.getStringExtra(Const.GROUP_NAME);
                    if (!TextUtils.isEmpty(newGroupName)) {
                        chatTitleChanged = true;
                        groupName = newGroupName;
                        userNameTextView.setText(newGroupName);
                        livGroupName.setDetail(newGroupName);
                    }
                    break;
                // Code 30 comes from the remove-member screen; the row is rebuilt from the
                // refreshed member list.
                case 30:
                    memberCountChanged = true;
                    groupMemberContainer.removeAllViews();
                    initGroupMemberContainer();
                    break;
                // Code 32 carries the ids picked by the invite picker. Their staff info is fetched
                // from the server first, to find those with an invitation state of 1 who get a
                // confirmation and a private invite message before the add goes ahead.
                case 32:
                    final ArrayList<String> staffIds = data.getStringArrayListExtra("pickedIds");
                    if (staffIds!=null&&staffIds.size() > 0){
                        UserTask.getInstance().getBatchStaffInfoFromServer(staffIds, new SimpleResultCallback<List<StaffInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                                List<StaffInfo> invitees = new ArrayList<>();
                                for (StaffInfo staff : staffInfos) {
                                    if (staff.getInvita_state() == 1) {
                                        invitees.add(staff);
                                    }
                                }
                                if (invitees.size() > 0) {
                                    List<String> inviteeNames = new ArrayList<>();
                                    // The names are collected only on API 24 and up, and joined
                                    // only on API 26 and up, so on older versions the prompt shows
                                    // no names. Five names A to E give "A,B,C...".
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        inviteeNames = invitees.stream().map(StaffInfo::getName).collect(Collectors.toList());
                                    }
                                    String names = "";
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        names = String.join(",", inviteeNames.size() > 3 ? inviteeNames.subList(0, 3) : inviteeNames);
                                        if (inviteeNames.size() > 3) {
                                            names += "...";
                                        }
                                    }
                                    PromptDialog.newInstance(GroupChatDetailActivity.this, "", String.format("%s,已经开启了群聊邀请验证,需要对方同意后才会进入群聊,现在邀请?", names), "邀请").setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                                        @Override
                                        public void onPositiveButtonClicked() {
                                            StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
                                            String sendName = myStaffInfo.getName();
                                            if (!TextUtils.isEmpty(myStaffInfo.getAlias())) {
                                                sendName = myStaffInfo.getAlias();
                                            }
                                            // The invite link carries my user id and the group id;
                                            // the rich message also carries the group name and the
                                            // portrait URL, and is sent one by one to each staff
                                            // member who needs to approve.
                                            String url = RceApp.appHostHttps + "/mobile/#/contactsGroup/groupChatVal?sendId=" + myStaffInfo.getUserId() + "&groupId=" + mGroupInfo.getId();
                                            RichContentMessage richContentMessage = RichContentMessage.obtain("邀请你加入群聊", String.format("\"%s\" 邀请你加入群聊\"%s\",进入可查看详情.", sendName, groupName), groupPortraitUrl, url);
                                            for (StaffInfo staff : invitees) {
                                                Message inviteMessage = Message.obtain(staff.getUserId(), Conversation.ConversationType.PRIVATE, richContentMessage);
                                                RongIM.getInstance().sendMessage(inviteMessage, null, null, new IRongCallback.ISendMessageCallback() {
                                                    @Override
                                                    public void onAttached(Message message) {
                                                    }

                                                    @Override
                                                    public void onSuccess(Message message) {
                                                    }

                                                    @Override
                                                    public void onError(Message message, RongIMClient.ErrorCode e) {
                                                        Toast.makeText(GroupChatDetailActivity.this, "邀请发送失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                            Toast.makeText(GroupChatDetailActivity.this, "已发送邀请", Toast.LENGTH_SHORT).show();
                                            // The manager adds members directly; with join
                                            // verification on, a non-manager is asked once more
                                            // and the request goes through verification; otherwise
                                            // members are added at once. The same three-way choice
                                            // runs below when no picked staff needs an invitation.
                                            if (GroupTask.getInstance().getGroupManagerId(targetId).equals(IMTask.IMKitApi.getCurrentUserId())) {
                                                addGroupMembers(staffIds);
                                            } else if (GroupTask.getInstance().getGroupJoinVerify(targetId) == GroupTask.GroupJoinVerify.VERIFY_ON) {
                                                // 群验证，管理员会收到验证消息，成员需要弹窗确认是否发送申请
                                                addGroupMembersWithPrompt(staffIds);
                                            } else {
                                                addGroupMembers(staffIds);
                                            }
                                        }

                                        @Override
                                        public void onNegativeButtonClicked() {
                                        }
                                    }).show();
                                } else {
                                    if (GroupTask.getInstance().getGroupManagerId(targetId).equals(IMTask.IMKitApi.getCurrentUserId())) {
                                        addGroupMembers(staffIds);
                                    } else if (GroupTask.getInstance().getGroupJoinVerify(targetId) == GroupTask.GroupJoinVerify.VERIFY_ON) {
                                        // 群验证，管理员会收到验证消息，成员需要弹窗确认是否发送申请
                                        addGroupMembersWithPrompt(staffIds);
                                    } else {
                                        addGroupMembers(staffIds);
                                    }
                                }
                            }

                            @Override
                            public void onFailOnUiThread(RceErrorCode e) {
                                super.onFailOnUiThread(e);
                            }
                        });
                    }
                    break;
                // Code 75 comes from the alias editor; an empty alias shows the "unset" text
                // instead.
                case 75:
                    String newGroupAlias = data.getStringExtra(Const.GROUP_ALIAS);
                    if (!TextUtils.isEmpty(newGroupAlias)) {
                        livGroupAlias.setDetail(newGroupAlias);
                    } else {
                        livGroupAlias.setDetail(this.getResources().getString(R.string.rce_group_alias_unset));
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Confirms and then quits the group. With isclearData set, the local group messages are
     * cleared first, and the result is set and the screen closed once clearing finishes;
     * otherwise the screen closes straight after quitting.
     */
    public void quitGroup(View v) {
        PromptDialog.newInstance(v.getContext(), getString(R.string.confirm_quit_group))
                .setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        GroupTask.getInstance().quitGroup(targetId, new BooleanResultCallback() {
                            @Override
                            public void onTrueOnUiThread() {
                                // 清除聊天记录
                                if(isclearData){
                                    RongIM.getInstance().clearMessages(Conversation.ConversationType.GROUP, targetId, new RongIMClient.ResultCallback<Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean aBoolean) {
                                            setResult(RESULT_OK);
                                            finish();
                                        }

                                        @Override
                                        public void onError(RongIMClient.ErrorCode errorCode) {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    });
                                }else{
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        });
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                }).show();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.moreGroupMember) {
            Intent intent = new Intent(this, GroupMemberListEditActivity.class);
            intent.putExtra(Const.TARGET_ID, targetId);
            startActivity(intent);
        } else if (v.getId() == R.id.groupName) {
            Intent intent = new Intent(this, ChangeGroupNameActivity.class);
            intent.putExtra(Const.GROUP_NAME, groupName);
            intent.putExtra(Const.TARGET_ID, targetId);
            startActivityForResult(intent, 31);
        } else if (v.getId() == R.id.itv_msg_search) {
            Intent intent = new Intent(this, ConversationMessageSearchActivity.class);
            intent.putExtra("conversationType", conversationType.getValue());
            intent.putExtra("conversationId", targetId);
            intent.putExtra("conversationTitle", groupName);
            startActivity(intent);
        } else if (v.getId() == R.id.itv_group_announcement) {
            Intent intent = new Intent(this, GroupNoticeActivity.class);
            intent.putExtra(Const.GROUP_ID, targetId);
            startActivity(intent);
        } else if (v.getId() == R.id.groupQrcode) {
            Intent intent = new Intent(this, QRCodeGenerateActivity.class);
            intent.putExtra(Const.QR_CODE_TYPE, String.valueOf(QRCodeManager.QRCodeType.GROUP));
            intent.putExtra(Const.GROUP_NAME, groupName);
            intent.putExtra(Const.GROUP_MEMBER_SIZE, memberCount);
            intent.putExtra(Const.GROUP_PORTRAIT, groupPortraitUrl);
            intent.putExtra(Const.TARGET_ID, targetId);
            startActivity(intent);
        } else if (v.getId() == R.id.myGroupAlias) {
            // The alias editor opens only when my member record exists in the local database; with
            // no record the tap does nothing here.
            Intent intent = new Intent(this, UpdateGroupAliasActivity.class);
            GroupMemberInfo memberInfo = GroupTask.getInstance().getGroupMemberFromDb(targetId, IMTask.IMKitApi.getCurrentUserId());
            if (memberInfo != null) {
                String nickName = !TextUtils.isEmpty(memberInfo.getNickName()) ? memberInfo.getNickName() : "";
                intent.putExtra(Const.GROUP_ALIAS, nickName);
                intent.putExtra(Const.TARGET_ID, targetId);
                intent.putExtra(Const.USER_NAME, memberInfo.getName());
                startActivityForResult(intent, 75);
            }
        } else if (v.getId() == R.id.layoutGroupManagement) {
            Intent intent = new Intent(this, GroupManagementActivity.class);
            intent.putExtra(Const.GROUP_ID, targetId);
            startActivityForResult(intent, 90);
        }
        super.onClick(v);
    }

    @Override
    public void onBackPressed() {
        setBackResult();
        super.onBackPressed();
    }

    @Override
    public void onBackClick() {
        setBackResult();
        super.onBackClick();
    }

    /**
     * The result is set only when something changed: a rename sends both title and count, and a
     * member change sends the count, so an unchanged screen leaves the caller's result alone.
     */
    private void setBackResult() {
        Intent data = null;
        if (chatTitleChanged) {
            data = new Intent();
            data.putExtra(Const.TITLE, groupName);
            data.putExtra(Const.MEMBER_COUNT, memberCount);
        }
        if (memberCountChanged) {
            if (data == null) {
                data = new Intent();
            }
            data.putExtra(Const.MEMBER_COUNT, memberCount);
        }
        if (data != null) {
            setResult(RESULT_OK, data);
        }
    }

    /**
     * Applies a group update pushed while the screen is open, for this group only: the name and
     * portrait are refreshed, the admin rights are worked out again and the member row rebuilt.
     * The management entry appears only for the current user as manager of a CUSTOM group.
     */
    public void onEventMainThread(Event.GroupInfoUpdateEvent event) {
        GroupInfo groupInfo = event.getGroupInfo();
        if (targetId.equals(groupInfo.getId())) {
            groupName = groupInfo.getName();
            userNameTextView.setText(groupName);
            livGroupName.setDetail(groupName);
            if (!TextUtils.isEmpty(groupInfo.getPortraitUrl()))
                updatePortrait(Uri.parse(groupInfo.getPortraitUrl()));
            // The row is cleared before setGroupManager so that the redraw started after it begins
            // from an empty container.
            groupMemberContainer.removeAllViews();
            setGroupManager(groupInfo);
            initGroupMemberContainer();
            if (groupInfo.getManagerId().equals(IMTask.IMKitApi.getCurrentUserId()) && groupInfo.getType() == GroupInfo.GroupType.CUSTOM) {
                layoutGroupManage.setVisibility(View.VISIBLE);
                layoutGroupManage.setOnClickListener(this);
            } else {
                layoutGroupManage.setVisibility(View.GONE);
            }
        }
    }

    public void onEventMainThread(Event.BackToConversationListEvent event) {
        finish();
    }

    /**
     * Applies a staff profile change: the admin row takes the new name when this staff member is
     * the group's manager, and the matching member portrait is found by the id tag set in
     * addMemberView.
     */
    public void onEventMainThread(Event.StaffInfoUpdateEvent event) {
        StaffInfo staffInfo = event.getStaffInfo();
        if (mGroupInfo != null && staffInfo.getUserId().equals(mGroupInfo.getManagerId())) {
            livGroupAdmin.setDetail(staffInfo.getName());
        }
        // Only member portraits carry a tag, so the untagged invite and remove icons are skipped;
        // the search stops at the first match.
        for (int i = groupMemberContainer.getChildCount() - 1; i >= 0; i--) {
            View view = groupMemberContainer.getChildAt(i);
            if (view.getTag() != null && view.getTag().equals(staffInfo.getUserId())) {
                if (TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
                    ((AsyncImageView) view).setAvatar(staffInfo.getUserId(), staffInfo.getName(), R.drawable.rc_default_portrait);
                } else {
                    ((AsyncImageView) view).setAvatar(Uri.parse(staffInfo.getPortraitUrl()));
                }
                break;
            }
        }
    }

    /**
     * Deletes any locally generated portrait for this group, then asks for a new one to be built
     * and shows it once it is ready.
     */
    private void generatePortrait() {
        PortraitUtils.deleteGroupPortrait(targetId);
        GroupTask.getInstance().generateAndRefreshGroupPortrait(targetId, new SimpleResultCallback<Uri>() {
            @Override
            public void onSuccessOnUiThread(Uri uri) {
                updatePortrait(uri);
            }
        });
    }

    /**
     * Read by quitGroup: when true, the group's local messages are cleared before the screen
     * closes.
     */
    boolean isclearData=true;

}
