/*
 * Lets the user choose pin-message recipients, staff and groups, on top of the multi-pick contact
 * screen. The picks live in selectedInfos, a set of PRIVATE (staff) and group entries, with
 * groupCount and selectedInfoIds derived from it. PickManager's check state and this set are kept
 * in step through onCheckStatusUpdate. Tapping the summary opens ForwardSelectedDetailActivity
 * with request 60, and entries removed there come back through onActivityResult. Confirm resolves
 * the staff IDs and returns them with RESULT_OK, back returns the checked IDs with code 80, and
 * EventBus events cover message recall, summary taps from an H5 page and an init-driven confirm.
 */
package cn.rongcloud.rce.kit.ui.pin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.BackHandlerHelper;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardConst;
import cn.rongcloud.rce.kit.ui.forward.ForwardSelectedDetailActivity;
import cn.rongcloud.rce.kit.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.kit.ui.picker.InitPickModule;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.PickSummaryViewClick;
import cn.rongcloud.rce.kit.ui.picker.organization.CheckStatus;
import cn.rongcloud.rce.kit.ui.picker.portal.ContactH5MultiPickFragment;
import cn.rongcloud.rce.kit.ui.picker.portal.ContactMultiPickActivity;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.eventbus.EventBus;
import io.rong.imkit.model.Event;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 置顶消息增加接受人的界面
 */

public class PinSelectContactActivity extends ContactMultiPickActivity implements PickManager.OnCheckStatusUpdateListener {

    private static final String TAG = "PinSelectContactActivity";
    private static final int TIME_DELAY = 300;
    private static final int DEFAULT_MAX_FORWARD_COUNT = 10;

    private long lastBackPress;
    private boolean isCreateGroup;
    private boolean isSingleForward;
    /**
     * Message, or message list, whose recall closes this screen; compared in the
     * RemoteMessageRecallEvent handler.
     */
    private Message forwardMessage;
    private List<Message> forwardMessages = new ArrayList<>();
    private String sendContactMsgUserName;

    /**
     * 选中的 SelectInfo 列表,属于 StaffInfo 和 Group 的集合
     */
    private Set<SelectedContactInfo> selectedInfos;

    /**
     * Set only while the H5 summary event is being handled, so that onPickSummaryViewClick
     * launches the detail screen from that event's context; null at all other times.
     */
    private Context txGroupContext;

    /**
     * 选中的群组个数
     */
    private int groupCount = 0;

    /**
     * Snapshot of the IDs in selectedInfos, rebuilt by updateSelectContact; onCheckStatusUpdate
     * uses it to decide whether a staff ID already has an entry.
     */
    private ArrayList<String> selectedInfoIds = new ArrayList<>();
    private boolean isMultiSelect;

    private Set<String> ids;

    /**
     * Both helpers run before super.onCreate, so the adjusted "limit" extra is already in the
     * intent and the preselected staff are already checked in PickManager when the base screen is
     * set up. The listener registered here is how check changes reach onCheckStatusUpdate.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        reCalculateLimit();
        initialize();
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        PickManager.getInstance().registerOnCheckStatusUpdateListener(this);
    }

    @Override
    protected Fragment onResolvePickFragment() {
        return ContactH5MultiPickFragment.newInstance(true);
    }

    /**
     * 根据已经选人的数量，重新计算需要选择人数的最大值
     */
    private void reCalculateLimit() {
        Intent intent = getIntent();
        int normalLimit = intent.getIntExtra("limit", 0);
        // This set only serves the count below; initialize replaces it with a fresh one.
        selectedInfos = new HashSet<>();
        ArrayList<SelectedContactInfo> selectedInfoList = intent.getParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS);
        if (selectedInfoList != null) {
            selectedInfos.addAll(selectedInfoList);
        }
        // Only non-PRIVATE entries are counted, so preselected staff do not reduce the limit. For
        // example, limit 10 with 2 groups and 3 staff preselected gives a new limit of 8.
        int hasSelectedCount = 0;
        if (selectedInfos != null) {
            for (SelectedContactInfo info : selectedInfos) {
                if (info.getConversationType() != Conversation.ConversationType.PRIVATE) {
                    hasSelectedCount++;
                }
            }
        }
        intent.putExtra("limit", normalLimit - hasSelectedCount);
    }

    /**
     * Reads the forward flags and the preselected contacts from the intent. Staff entries are
     * marked checked in PickManager and every other entry adds to groupCount; for example 2
     * PRIVATE and 1 GROUP entry give two checkStaff calls and groupCount 1.
     */
    private void initialize(){
        selectedInfos = new HashSet<>();

        Intent intent = getIntent();
        if (intent != null) {
            this.isCreateGroup = intent.getBooleanExtra(ForwardConst.CREATE_NEW_CHAT, false);
            // Defaults to true when the extra is missing, so a recall then closes the screen
            // without result 83.
            this.isSingleForward = intent.getBooleanExtra(ForwardConst.SINGLE_FORWARD, true);
            this.isMultiSelect = intent.getBooleanExtra(ForwardConst.IS_MULTI_SELECT, false);
            this.forwardMessage = intent.getParcelableExtra(ForwardConst.FORWARD_MESSAGE);
            this.forwardMessages = intent.getParcelableArrayListExtra(ForwardConst.FORWARD_MESSAGE_LIST);
            List<SelectedContactInfo> selectedContacts = intent.getParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS);
            RceLog.e("initialize-selectedContacts1","");
            if (selectedContacts != null) {
                RceLog.e("initialize-selectedContacts2",selectedContacts.size()+"");
                selectedInfos.addAll(selectedContacts);
            }
        }

        StaffInfo myInfo = CacheTask.getInstance().getMyStaffInfo();
        if (myInfo != null) {
            sendContactMsgUserName = myInfo.getName();
        }

        if (selectedInfos != null) {
            for (SelectedContactInfo info : selectedInfos) {
                if (info.getConversationType() == Conversation.ConversationType.PRIVATE) {
                    PickManager.getInstance().checkStaff(info.getId(), true);
                } else {
                    groupCount++;
                }
            }
        }
    }

    /**
     * The result is built only in the success callback, after the IDs are resolved to StaffInfo.
     * "selectedContacts" carries those staff, and "selectedGroups" carries the whole selectedInfos
     * set, staff entries included.
     */
    @Override
    protected void onClickConfirmButton(List<String> staffIdList) {

        UserTask.getInstance().getStaffInfoList(staffIdList, new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> list) {
                RceLog.e("hehh", list.toString());
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("selectedContacts", (ArrayList<? extends Parcelable>) list);
                RceLog.e("hehh222", list.toString());
                intent.putParcelableArrayListExtra("selectedGroups", new ArrayList<>(selectedInfos));
                setResult(Activity.RESULT_OK, intent);
                PickManager.getInstance().shutdownPick();
                finish();
            }
        });
    }

    /**
     * The set is copied into a list because the intent extra needs an ArrayList. Request code 60
     * is the one onActivityResult handles.
     */
    @Override
    protected void onPickSummaryViewClick() {
        ArrayList<SelectedContactInfo> infoArrayList = new ArrayList<>();
        infoArrayList.addAll(selectedInfos);
        RceLog.e("PinSelectContact-selectedInfos",selectedInfos.size()+"");
        RceLog.e("PinSelectContact-Infos",infoArrayList.size()+"");
        Intent intent = new Intent(this, ForwardSelectedDetailActivity.class);
        intent.putExtra(ForwardConst.FROM_FORWARD_GROUP, false);
        intent.putParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS, infoArrayList);

        // When triggered from the H5 summary event, the detail screen is started from that page's
        // activity with staff deletion disabled. Its result therefore goes to that activity and
        // not to this one's onActivityResult.
        if (txGroupContext != null) {
            intent.putExtra("canDeleteStaff", false);
            ((Activity)txGroupContext).startActivityForResult(intent, 60);
        } else {
            intent.putExtra("canDeleteStaff", canDeleteStaff);
            startActivityForResult(intent, 60);
        }
    }

    /**
     * For request 60, entries whose IDs are listed under REMOVED are dropped and groups are
     * recounted. PickManager's checked groups are then matched to what remains: with checked
     * groups {A, B} and only A left in the set, B moves to the uncheckable groups. If no group is
     * left, the checked groups are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 60) {
                // Reset because the loop below recounts groups from the remaining entries.
                groupCount = 0;

                ArrayList<String> removed = data.getStringArrayListExtra(ForwardConst.REMOVED);
                RceLog.e("wubo1",removed.size()+"");
                Iterator<SelectedContactInfo> iterator = selectedInfos.iterator();

                while (iterator.hasNext()) {
                    SelectedContactInfo info = iterator.next();
                    if (removed.contains(info.getId())) {
                        iterator.remove();
                        RceLog.e("deletewubo",info.getId());
                    }
                }
                RceLog.e("wubo2",selectedInfos.size()+"");

                Set<SelectedContactInfo> groupInfos = new HashSet<>();

                for (SelectedContactInfo info : selectedInfos) {
                    RceLog.e("bianli",info.getName());
                    if (info.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                        groupCount++;
                        groupInfos.add(info);
                    }
                }

                if (groupInfos.size() > 0) {
                    Iterator<SelectedContactInfo> checkedIterator = PickManager.getInstance().getCheckedMyGroups().iterator();
                    while (checkedIterator.hasNext()) {
                        SelectedContactInfo myGroupInfo = checkedIterator.next();
                        if (!groupInfos.contains(myGroupInfo)) {
                            PickManager.getInstance().getUncheckableMyGroups().add(myGroupInfo);
                            checkedIterator.remove();
                        }
                    }

                } else {
                    Set<SelectedContactInfo> checkedMyGroups = PickManager.getInstance().getCheckedMyGroups();
                    if ((checkedMyGroups != null) && (checkedMyGroups.size() > 0)) {
                        PickManager.getInstance().clearCheckedMyGroups();
                    }
                }

                if (groupCount > 0) {
                    countTextView.setText(getString(cn.rongcloud.rce.kit.R.string.rce_selected_contacts_count, selectedInfos.size())
                            + getString(cn.rongcloud.rce.kit.R.string.rce_selected_groups_count, groupCount));
                    RceLog.e("wenben",confirmTextView.getText().toString());
                }
                updateCountView();
            }

        }
    }

    /**
     * With groups present, the label combines the size of the whole set, groups included, with the
     * group count; 3 staff and 2 groups give 5 and 2. Without groups, the base label is used. The
     * ID snapshot is refreshed either way.
     */
    @Override
    protected void updateCountView() {
        if (groupCount > 0) {
            RceLog.e("updateview-size", selectedInfos.size()+"");
            countTextView.setText(getString(cn.rongcloud.rce.kit.R.string.rce_selected_contacts_count, selectedInfos.size())
                    + getString(cn.rongcloud.rce.kit.R.string.rce_selected_groups_count, groupCount));
        } else {
            super.updateCountView();
        }
        updateSelectContact();
    }


    /**
     * Rebuilds selectedInfoIds from the set, then fetches each checked staff ID that has no entry
     * and adds it as a PRIVATE entry. The adds are asynchronous, so selectedInfoIds reflects the
     * set as it was at call time. A new entry reaches the labels only on a later updateCountView.
     */
    private void updateSelectContact() {
        selectedInfoIds.clear();
        for (SelectedContactInfo info : selectedInfos) {
            selectedInfoIds.add(info.getId());
        }
        for (String userId : PickManager.getInstance().getCheckedStaffIds()) {
            if (!selectedInfoIds.contains(userId)) {
                UserTask.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
                    @Override
                    public void onSuccessOnUiThread(StaffInfo staffInfo) {
                        SelectedContactInfo info = new SelectedContactInfo();
                        info.setName(staffInfo.getName());
                        info.setId(staffInfo.getUserId());
                        info.setPortraitUrl(staffInfo.getPortraitUrl());
                        info.setConversationType(Conversation.ConversationType.PRIVATE);
                        selectedInfos.add(info);
                        RceLog.e("PinSelectContactActivity-updateSelectContact",selectedInfos.size()+"");
                    }
                });
            }

        }
    }

    @Override
    public void onBackClick() {
        hideSummaryLayout();
        handleBack();
    }

    /**
     * When a fragment handles the back press, nothing more happens. Otherwise the screen closes,
     * through either the base handling or finish().
     */
    @Override
    public void onBackPressed() {
        if (BackHandlerHelper.handleBackPress(this)) {

        } else {
            if (System.currentTimeMillis() - lastBackPress < 1000L) {
                super.onBackPressed();
            } else {
                this.finish();
            }
        }
    }

    /**
     * 隐藏已选择的条目窗口
     */
    private void hideSummaryLayout() {
        if (summaryLinearLayout.getVisibility() == View.VISIBLE) {
            summaryLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The checked IDs are copied into ArrayLists because putStringArrayListExtra needs them. The
     * custom result code 80 marks a back exit, distinct from RESULT_OK on confirm.
     */
    private void handleBack() {
        ArrayList<String> staffids = new ArrayList<>(PickManager.getInstance().getCheckedStaffIds());
        ArrayList<String> groupIds = new ArrayList<>(PickManager.getInstance().getCheckedMyGroupsIds());
        Intent intent = new Intent();
        intent.putStringArrayListExtra(ForwardConst.SELECTED_BACK_STAFFS, staffids);
        intent.putStringArrayListExtra(ForwardConst.SELECTED_BACK_GROUPS, groupIds);
        setResult(80, intent);
        finish();
    }


    /**
     * The toast shows the pin maximum from PinConstant; the maxLimit argument is not used.
     */
    @Override
    public void onPickStaffOverMaxLimit(int maxLimit) {
        Toast.makeText(this, getString(R.string.rce_pin_max_receiver_number, PinConstant.getMaxSelectCount()), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A recall of a message being forwarded ends the forward. In multi-message mode, result 83
     * tells the caller why the screen closed.
     */
    public void onEventMainThread(Event.RemoteMessageRecallEvent recallEvent) {
        if (!ForwardActivity.isForwardMessage(recallEvent.getMessageId(), forwardMessage, forwardMessages)) {
            return;
        }
        if (isSingleForward) {//如果是单条消息转发，就结束掉当前界面
            finish();
        } else {//多条消息转发
            setResult(83);
            finish();
        }
    }

    /**
     * PickManager check 状态发生改变时, 需要更新界面显示
     */
    @Override
    public void onCheckStatusUpdate(String staffId) {
        // A non-empty ID reports a staff change; an empty ID reports a change to the checked
        // groups, handled in the else branch.
        if (!TextUtils.isEmpty(staffId)) {
            final CheckStatus status = PickManager.getInstance().getStaffCheckStatus(staffId);
            RceLog.e("onCheckStatusUpdate12",status+":selectedinfos->"+selectedInfos.size()+"id:"+staffId);
            // For a known staff, a checked status marks the entry checkable and any other status
            // removes it. The loop stops at the first entry with that ID.
            if (selectedInfoIds.contains(staffId)) {
                Iterator<SelectedContactInfo> iterator = selectedInfos.iterator();
                while (iterator.hasNext()) {
                    SelectedContactInfo info = iterator.next();
                    if (info.getId().equals(staffId)) {
                        if (status == CheckStatus.CHECKED) {
                            RceLog.e("setinfo",info.getName());
                            info.setCheckable(true);
                        }else{
                            RceLog.e("remove",info.getName());
                            iterator.remove();
                        }
                        break;
                    }
                }

                updateCountView();
                updateCountEnable(selectedInfos.size());
            } else {
                // The contact is unknown, so it is fetched and added only when checked. The
                // counts update only once the fetch returns.
                UserTask.getInstance().getStaffInfo(staffId, new SimpleResultCallback<StaffInfo>() {
                    @Override
                    public void onSuccessOnUiThread(StaffInfo staffInfo) {
                        if (status != CheckStatus.CHECKED) {
                            return;
                        }
                        SelectedContactInfo info = new SelectedContactInfo();
                        info.setName(staffInfo.getName());
                        info.setId(staffInfo.getUserId());
                        info.setPortraitUrl(staffInfo.getPortraitUrl());
                        info.setConversationType(Conversation.ConversationType.PRIVATE);
                        info.setCheckable(status == CheckStatus.CHECKED);
                        selectedInfos.add(info);
                        RceLog.e("PinSelectContactActivity-updateSelectContact",selectedInfos.size()+"");
                        updateCountView();
                        updateCountEnable(selectedInfos.size());
                    }
                });
            }

        }else{
            RceLog.e("huyouyou","");
            // Checked groups are merged in, uncheckable groups are removed, and groupCount is
            // recounted from scratch. For example, set {s1, g1}, checked {g1, g2} and uncheckable
            // {g1} give {s1, g2} and groupCount 1.
            final Set<SelectedContactInfo> checkMyGroup = PickManager.getInstance().getCheckedMyGroups();
            final Set<SelectedContactInfo> unCheckMyGroup = PickManager.getInstance().getUncheckableMyGroups();
            RceLog.e("huyouyouselectedGroupInfos","");

            if (checkMyGroup != null && checkMyGroup.size() > 0) {
                selectedInfos.addAll(checkMyGroup);
            }
            if (unCheckMyGroup != null && unCheckMyGroup.size() > 0) {
                selectedInfos.removeAll(unCheckMyGroup);
            }

            if(selectedInfos != null){
                groupCount = 0;
                for (SelectedContactInfo groupSelect : selectedInfos) {
                    if (groupSelect.getConversationType() == Conversation.ConversationType.GROUP) {
                        groupCount+=1;
                    }
                }
            }
            RceLog.e("huyouyou-begin-update",selectedInfos.size()+"");
            updateCountView();
            updateCountEnable(selectedInfos.size());
        }
    }

    /**
     * Builds the set from the event's group and staff IDs using local database lookups, and skips
     * groups missing from the database. It then opens the detail screen from the event's context.
     */
    public void onEventMainThread(PickSummaryViewClick pickSummaryViewClick) {
        // This call clears selectedInfos and rebuilds the set from the checked staff only, so it
        // runs before the page's groups and staff are added.
        updateSelectContactForTXG();
        List<String> groupIds = pickSummaryViewClick.getGroupIds();
        if (groupIds != null && groupIds.size() > 0) {
            for (String groupId :groupIds) {
                GroupInfo groupInfo = GroupTask.getInstance().getGroupInfoFromDb(groupId);
                if (groupInfo == null) {
                    continue;
                }
                SelectedContactInfo info = new SelectedContactInfo();
                info.setName(groupInfo.getName());
                info.setId(groupInfo.getId());
                info.setPortraitUrl(groupInfo.getPortraitUrl());
                info.setConversationType(Conversation.ConversationType.GROUP);
                selectedInfos.add(info);
            }
        }
        List<String> staffIds = pickSummaryViewClick.getStaffIds();
        if (staffIds != null && staffIds.size() > 0) {
            for (String userId :staffIds) {
                StaffInfo staff = UserTask.getInstance().getStaffInfoFromDB(userId);
                SelectedContactInfo info = new SelectedContactInfo();
                info.setName(staff.getName() == null ? "":staff.getName());
                info.setId(staff.getUserId());
                info.setPortraitUrl(staff.getPortraitUrl());
                info.setConversationType(Conversation.ConversationType.PRIVATE);
                selectedInfos.add(info);
            }
        }
        txGroupContext = pickSummaryViewClick.getContext();
        // txGroupContext is set only for this call and reset right after, so later summary taps on
        // this screen use this activity.
        onPickSummaryViewClick();
        txGroupContext = null;
    }

    /**
     * Reads staff from the local database synchronously, unlike updateSelectContact, so every
     * entry is in place before onPickSummaryViewClick runs.
     */
    private void updateSelectContactForTXG() {
        selectedInfoIds.clear();
        selectedInfos.clear();
        for (SelectedContactInfo info : selectedInfos) {
            selectedInfoIds.add(info.getId());
        }
        for (String userId : PickManager.getInstance().getCheckedStaffIds()) {
            if (!selectedInfoIds.contains(userId)) {
                StaffInfo staffInfo = UserTask.getInstance().getStaffInfoFromDB(userId);
                SelectedContactInfo info = new SelectedContactInfo();
                info.setName(staffInfo.getName() == null ? "":staffInfo.getName());
                info.setId(staffInfo.getUserId());
                info.setPortraitUrl(staffInfo.getPortraitUrl());
                info.setConversationType(Conversation.ConversationType.PRIVATE);
                selectedInfos.add(info);
            }
        }
    }

    /**
     * A non-empty staff list confirms at once through onClickConfirmButton, which ends the screen;
     * a null or empty list leaves it open.
     */
    public void onEventMainThread(InitPickModule initPickModule) {
        List<String> uids = new ArrayList<>();
        if (initPickModule.getStaffIds() != null){
            uids.addAll(initPickModule.getStaffIds());
        }
        if (uids.size() > 0) {
            onClickConfirmButton(uids);
        }
    }

}
