/*
 * Holds the state of one contact-picking session in a process-wide singleton: checked and
 * uncheckable staff ids, their organization paths, phone contacts and "my groups". startPick must
 * run first, because it creates the sets and stamps pickTag, and shutdownPick nulls them and sets
 * the tag to 0. Check and uncheck requests go through OrganizationTask and UserTask callbacks on
 * the UI thread. Each callback captures pickTag before its request and drops its result if the
 * session ended or restarted in the meantime. After a change, weakly held
 * OnCheckStatusUpdateListeners receive the changed id, and PickStaffListener gets onPickStaff or
 * onPickStaffOverMaxLimit. The status getters derive CheckStatus from the sets, and for
 * organizations they match path prefixes.
 */
package cn.rongcloud.rce.kit.ui.picker;

import android.text.TextUtils;

import cn.rongcloud.rce.kit.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.kit.ui.picker.organization.CheckStatus;
import cn.rongcloud.rce.lib.CompanyTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.conference.model.PhoneContact;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;
import cn.rongcloud.rce.lib.model.OrganizationStaffMemberPath;
import cn.rongcloud.rce.lib.model.OrganizationType;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.IAM;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Only getInstance is synchronized. The sets are plain HashSets, changed both by direct calls and
 * by the onSuccessOnUiThread callbacks.
 */
public class PickManager {

    private static final String TAG = "PickManager";

    //当前用户的选择设置：用户不可选，但用户的id一定在选择的列表中
    public static final int FLAG_SELF_UNCHECKABLE_BUT_INCLUDE = 1;
    //当前用户的可选，在可选的情况下，uncheckableStaffIds中不能包含当前的用户的id；否则抛出异常
    public static final int FLAG_SELF_CHECKABLE = 2;
    //当前用户不可选择，checkedStaffIds中不能包含当前用户的id
    public static final int FLAG_SELF_UNCHECKABLE_AND_NOT_INCLUDE = 0;

    /**
     * Session stamp taken from System.currentTimeMillis in startPick and reset to 0 by
     * shutdownPick. For example, a request sent under tag T1 whose answer arrives after a restart
     * under T2 sees T1 != T2 and returns without touching the new sets.
     */
    private long pickTag;

    /**
     * Set only by the phone-contact startPick and cleared only by shutdownPick, so the
     * four-argument startPick keeps whatever value it had. When false, the phone-contact methods
     * return at once, staff checks are not mirrored into phone contacts, and
     * getCheckedContactsAndPhones returns null.
     */
    private boolean withPhoneContactMode;

    //当前用的选择(因允许pick模块传入部分选择，所以分离)
    private Set<String> checkedStaffIds, initialCheckedStaffIds;

    //当前用户被选择的可选列表
    private Set<OrganizationStaffMemberPath> checkedStaffPaths;
    //当前用户不可选(包括不可选的传入部分选择checkedStaffIds)
    private Set<String> uncheckableStaffIds;

    //不可选择的用户Path
    private Set<OrganizationStaffMemberPath> uncheckableStaffPaths;

    /**
     * Holds contacts picked directly plus contacts mirrored from checked staff through
     * converByStaffInfo. Removing a mirrored contact works only if converByStaffInfo builds a
     * PhoneContact equal to the stored one.
     */
    private Set<PhoneContact> checkedPhoneContacts;
    private Set<PhoneContact> initialCheckedPhoneContacts;
    /**
     * Filled from the constructor list and from the staff info of uncheckable staff.
     * addCheckedPhoneContact consults it, but toCheckPhoneContact and toCheckPhoneContactList add
     * to checkedPhoneContacts without looking at it.
     */
    private Set<PhoneContact> uncheckablePhoneContacts;

    /**
     * Created empty by the first startPick after a shutdown and replaced when getAllExecutiveIds
     * answers. A later startPick keeps it, so it is reloaded only after shutdownPick nulls it.
     */
    private Set<String> executiveIds;//高管列表
    private Set<String> zeroMemberInOrg;//空组织，公司
    private String selfId;//当前用户id

    /**
     * Remaining capacity after startPick has adjusted it. It stays at Integer.MAX_VALUE until the
     * first startPick, and shutdownPick does not reset it.
     */
    private int limit = Integer.MAX_VALUE;//选人选择的最大值
    private int selfCheckFlag;//记录进入时的是否可选的设置(用于之后getCheckedStaffIds，清除checkedList时的判断)

    private PickStaffListener pickStaffListener;
    /**
     * The list is recreated by each startPick and nulled by shutdownPick. Entries whose referent
     * has been collected stay in the list and are skipped when notifying.
     */
    private List<WeakReference<OnCheckStatusUpdateListener>> onCheckStatusUpdateListeners;
    /**
     * One shared instance serves every session, so whatever shutdownPick does not null carries
     * over to the next session.
     */
    private static PickManager pickManager;

    //选择我的群组
    private Set<SelectedContactInfo> checkedMyGroups;//已选中
    private Set<SelectedContactInfo> uncheckableMyGroups;//禁用（初次进入时已经选择过的）

    /**
     * Only set and read through its accessors; startPick does not create it and shutdownPick nulls
     * it.
     */
    private Set<String> checkedTxgIds;

    /**
     * Receives the staff or organization id whose state changed, or null after a bulk change such
     * as a phone-contact update, a staff-list load or a group selection.
     */
    public interface OnCheckStatusUpdateListener {
        void onCheckStatusUpdate(String id);
    }

    private PickManager() {
    }

    /**
     * Lazily creates the instance under the class lock; the same object is returned for every
     * later session.
     */
    public synchronized static PickManager getInstance() {
        if (pickManager == null) {
            pickManager = new PickManager();
        }
        return pickManager;
    }

    /**
     * Phone-contact variant. The contact sets are copied into new HashSets, so neither list may be
     * null. Initial contacts are checked after the staff session starts, so the count uses the
     * limit of the new session.
     */
    public void startPick(List<String> initialCheckedStaffIds, List<PhoneContact> initialCheckedPhoneContacts, List<String> uncheckableStaffIds, List<PhoneContact> uncheckablePhoneContacts, int limit, int selfCheckFlag, boolean withPhoneContactMode) {
        // The mode flag and the contact sets must be in place before the staff startPick runs,
        // because it calls initUncheckablePhoneContacts. That call returns early unless
        // withPhoneContactMode is true, and it adds into uncheckablePhoneContacts.
        this.withPhoneContactMode = withPhoneContactMode;
        checkedPhoneContacts = new HashSet<>();
        this.initialCheckedPhoneContacts = new HashSet<>(initialCheckedPhoneContacts);
        this.uncheckablePhoneContacts = new HashSet<>(uncheckablePhoneContacts);
        startPick(initialCheckedStaffIds, uncheckableStaffIds, limit, selfCheckFlag);
        if (this.initialCheckedPhoneContacts != null) {
            // Counts the staff already checked plus the initial staff against limit. If the
            // contacts do not fit, none of them are checked, and the listener is told only if it
            // has already been set.
            toCheckPhoneContactList(initialCheckedPhoneContacts);
        }
    }

    /**
     * Starts a new session and replaces the per-session sets. Order matters: self handling needs
     * selfId and the uncheckable set, and the limit is adjusted after both. The new pickTag is
     * assigned before the uncheckable phone contacts are requested.
     */
    public void startPick(final List<String> initialCheckedStaffIds, List<String> uncheckableStaffIds, int limit, int selfCheckFlag) {
        RceLog.i(TAG, "startPick()");
        // Any limit of 1 or more passes. For example, a limit of 3 with 4 initial ids throws on
        // the next check.
        if (limit < 1) {
            throw new IllegalArgumentException("limit must greater than 1");
        }
        if (initialCheckedStaffIds != null && initialCheckedStaffIds.size() > limit) {
            throw new IllegalArgumentException("initialCheckedStaffIds.size() > limit");
        }

        // Starts as an empty set, so executive lookups return false until the asynchronous result
        // replaces the field.
        if (executiveIds == null) {
            executiveIds = new TreeSet<String>();
            UserTask.getInstance().getAllExecutiveIds(new SimpleResultCallback<TreeSet<String>>() {
                @Override
                public void onSuccessOnUiThread(TreeSet<String> executiveIds) {
                    RceLog.d(TAG, "getAllExecutiveIds:" + executiveIds.size());
                    PickManager.this.executiveIds = executiveIds;
                }
            });
        }
        // Filled on a worker thread from company and department data into a synchronized set the
        // thread holds itself, so shutdownPick nulling the field cannot break it; the field check
        // only skips work after shutdown. Null results from either task are treated as empty.
        if (zeroMemberInOrg == null) {
            final Set<String> zeroMembers = Collections.synchronizedSet(new TreeSet<String>());
            zeroMemberInOrg = zeroMembers;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (zeroMemberInOrg != null) {
                        zeroMembers.addAll(CompanyTask.getInstance().getZeroMemberCompanySet() == null ? new HashSet<String>() : CompanyTask.getInstance().getZeroMemberCompanySet());
                        if (zeroMemberInOrg != null) {
                            zeroMembers.addAll(OrganizationTask.getInstance().getZeroMemberDeptSet() == null ? new HashSet<String>() : OrganizationTask.getInstance().getZeroMemberDeptSet());
                        }
                    }
                }
            }).start();

        }
        // Read again for each session, because the self rules below depend on the current user.
        selfId = IMTask.IMLibApi.getCurrentUserId();
        // Starts empty: the passed-in selection goes only into initialCheckedStaffIds.
        // getCheckedStaffIds merges the two, and the limit checks in toCheckStaff and
        // toCheckDepart add its size.
        checkedStaffIds = new HashSet<>();
        // Becomes true when self appears in either the initial list or the uncheckable list; the
        // limit adjustment below then skips reserving a seat.
        boolean hasInitialCheckSelf = false;
        if (initialCheckedStaffIds != null) {
            this.initialCheckedStaffIds = new HashSet<>();
            this.initialCheckedStaffIds.addAll(initialCheckedStaffIds);
            hasInitialCheckSelf = initialCheckedStaffIds.contains(selfId);
        } else if (this.initialCheckedStaffIds != null) {
            //重新选择名单时，需要将历史的清空
            this.initialCheckedStaffIds.clear();
        }

        this.selfCheckFlag = selfCheckFlag;
        if (!(selfCheckFlag == PickManager.FLAG_SELF_CHECKABLE) && checkedStaffIds.contains(selfId)) {
            throw new IllegalArgumentException("self is not checkable, but in initialCheckedStaffIds");
        }
        // Every per-session set is replaced rather than cleared, so callers holding a set from an
        // earlier session keep the old contents.
        checkedStaffPaths = new HashSet<>();
        this.uncheckableStaffIds = new HashSet<>();
        checkedMyGroups = new HashSet<>();
        uncheckableMyGroups = new HashSet<>();
        if (uncheckableStaffIds != null) {
            this.uncheckableStaffIds.addAll(uncheckableStaffIds);
            if (uncheckableStaffIds.contains(selfId)) {
                hasInitialCheckSelf = true;
            }
        }
        // A checkable self may not be listed as uncheckable. With FLAG_SELF_CHECKABLE and selfId
        // in uncheckableStaffIds, this throws.
        if (selfCheckFlag == PickManager.FLAG_SELF_CHECKABLE && this.uncheckableStaffIds.contains(selfId)) {
            throw new IllegalArgumentException("slef is checkable, but in uncheckableStaffIds");
        }

        uncheckableStaffPaths = new HashSet<>();
        this.limit = limit;

        // Unless self is checkable, self joins the uncheckable set. toCheckStaff then ignores taps
        // on self, and getStaffCheckStatus reports it as UN_CHECKABLE.
        if (!(selfCheckFlag == PickManager.FLAG_SELF_CHECKABLE)) {
            this.uncheckableStaffIds.add(selfId);
        }

        // Reserves one seat for self when self must be included but was not passed in. For
        // example, limit 50 with FLAG_SELF_UNCHECKABLE_BUT_INCLUDE and self in neither list leaves
        // 49, and getCheckedStaffIdsIncludeSelf later adds self.
        if (selfCheckFlag == PickManager.FLAG_SELF_UNCHECKABLE_BUT_INCLUDE && !hasInitialCheckSelf) {
            this.limit -= 1;
        }

        this.limit -= this.checkedStaffIds.size();
        // Listeners registered before this point are dropped, so screens must register after
        // startPick.
        onCheckStatusUpdateListeners = new ArrayList<>();
        pickTag = System.currentTimeMillis();
        // Uses the caller's list rather than the field, so the selfId added above is not turned
        // into an uncheckable phone contact.
        if (uncheckableStaffIds != null) {
            initUncheckablePhoneContacts(new HashSet<>(uncheckableStaffIds));
        }
    }

    /**
     * Nulls the session state but keeps limit, selfId, selfCheckFlag and initialCheckedStaffIds.
     * Methods that use the sets without null checks, such as getCheckedStaffIdsIncludeSelf,
     * toCheckDepart, setCheckedMyGroups and getCheckedMyGroupsIds, need a new startPick first.
     */
    public void shutdownPick() {
        RceLog.i(TAG, "shutdownPick()");
        // Cleared first, so any callback still pending sees 0 and returns without touching the
        // nulled sets.
        pickTag = 0;
        checkedStaffIds = null;
        checkedStaffPaths = null;
        uncheckableStaffIds = null;
        uncheckableStaffPaths = null;
        executiveIds = null;
        zeroMemberInOrg = null;
        pickStaffListener = null;
        onCheckStatusUpdateListeners = null;
        checkedPhoneContacts = null;
        initialCheckedPhoneContacts = null;
        uncheckablePhoneContacts = null;
        withPhoneContactMode = false;

        checkedMyGroups = null;//已选中
        uncheckableMyGroups = null;//禁用（初次进入时已经选择过的）
        checkedTxgIds = null;
    }

    /**
     * Ignored outside a session, because the list is null. Only a weak reference is kept, so the
     * caller must hold the listener strongly or it stops being notified once collected.
     */
    public void registerOnCheckStatusUpdateListener(OnCheckStatusUpdateListener onCheckStatusUpdateListener) {
        if (onCheckStatusUpdateListener == null || onCheckStatusUpdateListeners == null) {
            return;
        }

        WeakReference<OnCheckStatusUpdateListener> weakListener = new WeakReference<>(onCheckStatusUpdateListener);
        onCheckStatusUpdateListeners.add(weakListener);
    }

    /**
     * Matches by identity. References that were already cleared are left in place.
     */
    public void unRegisterOnCheckStatusUpdateListener(OnCheckStatusUpdateListener onCheckStatusUpdateListener) {
        if (onCheckStatusUpdateListener == null || onCheckStatusUpdateListeners == null) {
            return;
        }
        Iterator<WeakReference<OnCheckStatusUpdateListener>> iterator = onCheckStatusUpdateListeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<OnCheckStatusUpdateListener> listener = iterator.next();
            if (listener.get() != null && listener.get() == onCheckStatusUpdateListener) {
                iterator.remove();
            }
        }
    }

    /**
     * Must be set before checkStaff or checkOrganization, which throw IllegalStateException
     * without it. shutdownPick clears it and startPick does not restore it.
     */
    public void setPickStaffListener(PickStaffListener pickStaffListener) {
        this.pickStaffListener = pickStaffListener;
    }

    public void checkStaff(String staffId, boolean toCheck) {
        toCheckStaff(staffId, toCheck);
    }

    public void checkOrganization(String organizationId, boolean toCheck) {
        toCheckDepart(organizationId, toCheck);
    }

    /**
     * Copies the checked set and adds selfId only for FLAG_SELF_UNCHECKABLE_BUT_INCLUDE. The copy
     * constructor throws if checkedStaffIds is null, that is outside a session.
     */
    public Set<String> getCheckedStaffIdsIncludeSelf() {
        Set<String> copyResult = new HashSet<>(checkedStaffIds);
        if (selfCheckFlag == PickManager.FLAG_SELF_UNCHECKABLE_BUT_INCLUDE) {
            copyResult.add(selfId);
        }
        return copyResult;
    }


    /**
     * Never returns null. Initial ids are included even though they are not in checkedStaffIds,
     * and the initial set can outlive shutdownPick.
     */
    public Set<String> getCheckedStaffIds() {
        Set<String> copyResult = new HashSet<>();
        if (checkedStaffIds != null) {
            copyResult = new HashSet<>(checkedStaffIds);
        }
        if (initialCheckedStaffIds != null) {
            if (initialCheckedStaffIds.size() > 0) {
                copyResult.addAll(initialCheckedStaffIds);
            }
        }
        return copyResult;
    }

    /**
     * Returns the live set, which includes selfId unless self is checkable, and is null outside a
     * session.
     */
    public Set<String> getUncheckableStaffIds() {
        return uncheckableStaffIds;
    }

    /**
     * 获取进入时，部分选择的
     *
     * @return
     */
    public Set<String> getInitialCheckedStaffIds() {
        return initialCheckedStaffIds;
    }

    /**
     * 部分设置
     *
     * @param organizationId
     * @param partCheckedStaffIds
     */
    public void setCompanyCheckedStaffIds(final String organizationId, Set<String> partCheckedStaffIds) {
        // setCheckedStaffIds clears both path sets first, so loadStaffPath refills them for the
        // new ids only. Organization status then reflects the new selection once the callback
        // returns.
        setCheckedStaffIds(partCheckedStaffIds);
        loadStaffPath(organizationId, checkedStaffIds, uncheckableStaffIds);
    }

    /**
     * Stores the caller's set itself without copying, so later changes the caller makes to that
     * set affect the merged result and the limit checks.
     */
    public void setCheckId(Set<String> initialCheckedStaffIds) {
        this.initialCheckedStaffIds = initialCheckedStaffIds;
    }

    /**
     * Does nothing outside a session, and a null argument just empties the selection. The path
     * sets are cleared too, so organization status shows nothing checked until the paths are
     * reloaded.
     */
    public void setCheckedStaffIds(Set<String> checkedStaffIds) {
        if (this.checkedStaffIds == null) {
            return;
        }
        this.checkedStaffIds.clear();
        if (checkedStaffIds != null) {
            addCheckedStaffList(checkedStaffIds);
        }

        checkedStaffPaths.clear();
        uncheckableStaffPaths.clear();
    }

    /**
     * The order sets the precedence: DISABLED beats CHECKED, which beats UN_CHECKABLE. The
     * IAM.granted check runs only while executiveIds exists.
     */
    public CheckStatus getStaffCheckStatus(String staffId) {

        if (executiveIds != null) {
            boolean executive = executiveIds.contains(staffId);
            boolean granted = IAM.granted(staffId, executive);
            if (!granted) {
                return CheckStatus.DISABLED;
            }
        }

        if (checkedStaffIds != null) {
            if (checkedStaffIds.contains(staffId)) {
                return CheckStatus.CHECKED;
            }
        }

        if (uncheckableStaffIds != null) {
            if (uncheckableStaffIds.contains(staffId)) {
                return CheckStatus.UN_CHECKABLE;
            }
        }

        return CheckStatus.UN_CHECKED;
    }


    /**
     * Changes the caller's set by stripping uncheckable ids before comparing. For example, {a,b,c}
     * with c uncheckable and {a,b} checked returns true; null or empty input returns true.
     */
    public boolean isAllCheckedIgnoreUncheckable(Set<String> allStaffFullSet) {
        if (allStaffFullSet == null || allStaffFullSet.isEmpty()) {
            return true;
        }
        allStaffFullSet.removeAll(uncheckableStaffIds);
        return checkedStaffIds.containsAll(allStaffFullSet);
    }

    /**
     * uncheckableSize counts ids in the uncheckable set. Example with 4 members: 2 checked
     * and 2 uncheckable gives PART_CHECKED; 0 checked and 1 uncheckable gives PART_UNCHECKABLE. If
     * every member is uncheckable, the result is UN_CHECKABLE.
     */
    public CheckStatus getTempMemberCheckStatus(ArrayList<String> tempMemberIds) {
        int checkedSize = 0;
        for (String id : tempMemberIds) {
            if (checkedStaffIds.contains(id)) {
                checkedSize += 1;
            }
        }
        int uncheckableSize = 0;
        for (String id : tempMemberIds) {
            if (uncheckableStaffIds.contains(id)) {
                uncheckableSize += 1;
            }
        }
        CheckStatus tempCheckStatus = CheckStatus.UN_CHECKED;
        // An empty list gives 0 == 0 and so CHECKED. If an id counts in both sets, the sum can
        // exceed the size; neither branch then matches and the result stays UN_CHECKED.
        if (checkedSize + uncheckableSize == tempMemberIds.size()) {
            if (checkedSize == tempMemberIds.size()) {
                tempCheckStatus = CheckStatus.CHECKED;
            } else if (checkedSize > 0) {
                tempCheckStatus = CheckStatus.PART_CHECKED;
            } else if (uncheckableSize == tempMemberIds.size()) {
                tempCheckStatus = CheckStatus.UN_CHECKABLE;
            } else if (uncheckableSize > 0) {
                tempCheckStatus = CheckStatus.UN_CHECKABLE;
            }
        } else if (checkedSize + uncheckableSize < tempMemberIds.size()) {
            if (checkedSize > 0) {
                tempCheckStatus = CheckStatus.PART_CHECKED;
            } else if (uncheckableSize > 0) {
                tempCheckStatus = CheckStatus.PART_UNCHECKABLE;
            } else {
                tempCheckStatus = CheckStatus.UN_CHECKED;
            }
        }
        return tempCheckStatus;
    }

    public CheckStatus getOrganizationMemberCheckStatus(OrganizationMemberInfo organizationMemberInfo) {
        if (pickTag == 0) {
            return CheckStatus.UN_CHECKED;
        }
        // The method runs synchronously. The captured tag is compared again before each set is
        // read, so a shutdown or restart partway through yields UN_CHECKED instead of mixed state.
        long selfPickTag = pickTag;
        CheckStatus orgCheckStatus = CheckStatus.UN_CHECKED;

        // Staff branch. DISABLED is kept only when the staff is in neither the checked nor the
        // uncheckable set, because membership there overwrites it.
        if (organizationMemberInfo.getType() == OrganizationType.STAFF) {
            boolean granted = IAM.granted(organizationMemberInfo.getId(), organizationMemberInfo.isExecutive());
            if (granted == false) {
                orgCheckStatus = CheckStatus.DISABLED;
            }
            if (checkedStaffIds == null) {
                return CheckStatus.UN_CHECKED;
            }
            if (uncheckableStaffIds == null) {
                return CheckStatus.UN_CHECKED;
            }
            if (pickTag == 0) {
                return CheckStatus.UN_CHECKED;
            }
            if (selfPickTag != pickTag) {
                return CheckStatus.UN_CHECKED;
            }
            if (checkedStaffIds.contains(organizationMemberInfo.getId())) {
                orgCheckStatus = CheckStatus.CHECKED;
            } else if (uncheckableStaffIds.contains(organizationMemberInfo.getId())) {
                orgCheckStatus = CheckStatus.UN_CHECKABLE;
            }

        } else {
            // Builds the prefix "top;;;type;;id", dropping "top;;;" when there is no top-level
            // path. Independent companies use NORMAL_COMPANY's value. Every stored staff path
            // whose depart path starts with this prefix belongs to the organization.
            List<String> paths = OrganizationTask.getInstance().getOrganizationPath(organizationMemberInfo.getId());
            String orgToplevelPath = null;
            if (paths.size() > 0) {
                orgToplevelPath = paths.get(0);
            }
            StringBuilder targetPathSB = new StringBuilder();
            if (!TextUtils.isEmpty(orgToplevelPath)) {
                targetPathSB.append(orgToplevelPath).append(";;;");
            }
            targetPathSB.append(organizationMemberInfo.getType() == OrganizationType.INDEPENDENT_COMPANY ? String.valueOf(OrganizationType.NORMAL_COMPANY.getValue()) : String.valueOf(organizationMemberInfo.getType().getValue())).append(";;").append(organizationMemberInfo.getId());
            String targetPath = targetPathSB.toString();
            Set<String> checkedPaths = new HashSet<>();
            if (checkedStaffPaths == null) {
                return CheckStatus.UN_CHECKED;
            }
            if (pickTag == 0) {
                return CheckStatus.UN_CHECKED;
            }
            if (selfPickTag != pickTag) {
                return CheckStatus.UN_CHECKED;
            }
            // Counts distinct staff ids, so a staff member with several paths under this
            // organization is counted once.
            for (OrganizationStaffMemberPath staffMemberPath : checkedStaffPaths) {
                if (staffMemberPath.getDepartPath().startsWith(targetPath)) {
                    checkedPaths.add(staffMemberPath.getId());
                }
            }
            int checkedCount = checkedPaths.size();

            Set<String> uncheckablePaths = new HashSet<>();
            if (uncheckableStaffPaths == null) {
                return CheckStatus.UN_CHECKED;
            }
            if (pickTag == 0) {
                return CheckStatus.UN_CHECKED;
            }
            if (selfPickTag != pickTag) {
                return CheckStatus.UN_CHECKED;
            }
            for (OrganizationStaffMemberPath staffMemberPath : uncheckableStaffPaths) {
                if (staffMemberPath.getDepartPath().startsWith(targetPath)) {
                    uncheckablePaths.add(staffMemberPath.getId());
                }
            }
            int uncheckableCount = uncheckablePaths.size();

            // Executives are added to the counts before comparing with getMemberCount. For
            // example, with 10 members, 2 executives, 5 checked and 1 uncheckable, 8 < 10 gives
            // PART_CHECKED, and 7 checked would give 10 == 10 and so CHECKED. A sum above the
            // member count leaves UN_CHECKED.
            if (checkedCount + uncheckableCount + organizationMemberInfo.getExecutiveCount() < organizationMemberInfo.getMemberCount()) {
                if (checkedCount > 0) {
                    orgCheckStatus = CheckStatus.PART_CHECKED;
                } else if (uncheckableCount > 0) {
                    orgCheckStatus = CheckStatus.PART_UNCHECKABLE;
                } else {
                    orgCheckStatus = CheckStatus.UN_CHECKED;
                }
            } else if (checkedCount + uncheckableCount + organizationMemberInfo.getExecutiveCount() == organizationMemberInfo.getMemberCount()) {
                // When the counts add up exactly, any checked member gives CHECKED, otherwise any
                // uncheckable member gives UN_CHECKABLE, otherwise all-executive gives DISABLED.
                // An organization with 0 members hits 0 == 0 in the first test and reports
                // CHECKED.
                if (checkedCount == organizationMemberInfo.getMemberCount()) {
                    orgCheckStatus = CheckStatus.CHECKED;
                } else if (checkedCount > 0) {
                    orgCheckStatus = CheckStatus.CHECKED;
                } else if (uncheckableCount == organizationMemberInfo.getMemberCount()) {
                    orgCheckStatus = CheckStatus.UN_CHECKABLE;
                } else if (uncheckableCount > 0) {
                    orgCheckStatus = CheckStatus.UN_CHECKABLE;
                } else if (organizationMemberInfo.getExecutiveCount() == organizationMemberInfo.getMemberCount()) {
                    orgCheckStatus = CheckStatus.DISABLED;
                }
            }
        }

        return orgCheckStatus;
    }

    /**
     * Uncheckable ids, including self when self is not checkable, are ignored, as is any call
     * outside a session. The limit is checked in the callback against the state at that moment.
     */
    private void toCheckStaff(final String staffId, final boolean toCheck) {

        if (uncheckableStaffIds == null || uncheckableStaffIds.contains(staffId)) {
            return;
        }

        if (pickStaffListener == null) {
            throw new IllegalStateException("pickStaffListener must not be null");
        }
        final long requestTag = pickTag;
        OrganizationTask.getInstance().getStaffPaths(staffId, new SimpleResultCallback<List<OrganizationStaffMemberPath>>() {
            @Override
            public void onSuccessOnUiThread(List<OrganizationStaffMemberPath> organizationStaffMemberPaths) {
                if (pickTag == 0 || requestTag != pickTag) {
                    return;
                }

                if (toCheck) {
                    if (withPhoneContactMode) {
                        // Phone mode counts staff plus unmatched contacts. For example, 5 already
                        // counted with limit 5 gives 6 > 5, so the pick is refused and 6 is
                        // reported.
                        int count = getCheckedContactsAndPhones().size() + 1;
                        if (count > limit) {
                            pickStaffListener.onPickStaffOverMaxLimit(count);
                            return;
                        }
                    } else {
                        // Checked plus initial ids fill the quota. For example, limit 5 with 3
                        // checked and 2 initial gives 5 >= 5, so the staff member is not added and
                        // limit is reported.
                        int initialCheckSize = initialCheckedStaffIds != null ? initialCheckedStaffIds.size() : 0;
                        if (checkedStaffIds.size() + initialCheckSize >= limit) {
                            pickStaffListener.onPickStaffOverMaxLimit(limit);
                            return;
                        }
                    }

                    // The staff id is added once for each path that passes IAM.granted, judged by
                    // the path's own executive flag. A staff member with no paths at all is added
                    // without a path.
                    if (organizationStaffMemberPaths != null && !organizationStaffMemberPaths.isEmpty()) {
                        for (OrganizationStaffMemberPath staffMemberPath : organizationStaffMemberPaths) {
                            boolean isExecutive = staffMemberPath.isExecutive();
                            boolean granted = IAM.granted(staffMemberPath.getId(), isExecutive);
                            if (granted) {
                                addCheckedStaffId(staffId);
                                checkedStaffPaths.add(staffMemberPath);
                            }
                        }
                    } else {
                        addCheckedStaffId(staffId);
                    }
                } else {
                    // Unchecking drops every path the lookup returned, so the staff member stops
                    // counting toward any organization's prefix.
                    removeCheckedStaffId(staffId);
                    checkedStaffPaths.removeAll(organizationStaffMemberPaths);
                }
                notifyCheckStatusUpdated(staffId);
                List<String> staffIds = new ArrayList<>();
                staffIds.add(staffId);
                pickStaffListener.onPickStaff(staffIds, toCheck);
            }
        });
    }

    /**
     * Same as toCheckStaff but without a limit check, and it writes checkedStaffIds directly. The
     * matching phone contact is already in checkedPhoneContacts, so the UserTask mirroring of
     * addCheckedStaffId is skipped. It runs only from callbacks that have already passed the
     * pickTag check, so the sets exist.
     */
    private void toCheckStaffSyncByPhoneContact(final String staffId, final boolean toCheck) {
        if (uncheckableStaffIds.contains(staffId)) {
            return;
        }
        if (pickStaffListener == null) {
            throw new IllegalStateException("pickStaffListener must not be null");
        }
        final long requestTag = pickTag;
        OrganizationTask.getInstance().getStaffPaths(staffId, new SimpleResultCallback<List<OrganizationStaffMemberPath>>() {
            @Override
            public void onSuccessOnUiThread(List<OrganizationStaffMemberPath> organizationStaffMemberPaths) {
                if (pickTag == 0 || requestTag != pickTag) {
                    return;
                }
                if (toCheck) {
                    if (organizationStaffMemberPaths != null && !organizationStaffMemberPaths.isEmpty()) {
                        for (OrganizationStaffMemberPath staffMemberPath : organizationStaffMemberPaths) {
                            boolean isExecutive = staffMemberPath.isExecutive();
                            boolean granted = IAM.granted(staffMemberPath.getId(), isExecutive);
                            if (granted) {
                                checkedStaffIds.add(staffId);
                                checkedStaffPaths.add(staffMemberPath);
                            }
                        }
                    } else {
                        checkedStaffIds.add(staffId);
                    }
                } else {
                    checkedStaffIds.remove(staffId);
                    checkedStaffPaths.removeAll(organizationStaffMemberPaths);
                }
                notifyCheckStatusUpdated(staffId);
                List<String> staffIds = new ArrayList<>();
                staffIds.add(staffId);
                pickStaffListener.onPickStaff(staffIds, toCheck);
            }
        });
    }

    private void toCheckDepart(final String organizationId, final boolean toCheck) {
        if (pickStaffListener == null) {
            throw new IllegalStateException("pickStaffListener must not be null");
        }
        // The uncheckable ids are always excluded from the request. When checking, the
        // already-checked ids are excluded too, and myLimit becomes the remaining capacity. For
        // example, limit 10 with 4 checked and 3 initial requests at most 3.
        List<String> copyUncheckableStaffIds = new ArrayList<>();
        copyUncheckableStaffIds.addAll(uncheckableStaffIds);
        int myLimit = limit;
        if (toCheck) {
            copyUncheckableStaffIds.addAll(checkedStaffIds);
            int initialCheckSize = initialCheckedStaffIds != null ? initialCheckedStaffIds.size() : 0;
            myLimit = limit - checkedStaffIds.size() - initialCheckSize;
        }
        // When unchecking, myLimit is limit itself, so this fires only while checking with no
        // capacity left.
        if (myLimit <= 0) {
            pickStaffListener.onPickStaffOverMaxLimit(limit);
            return;
        }

        final long requestTag = pickTag;
        OrganizationTask.getInstance().getStaffPathsInOrganization(organizationId, null, copyUncheckableStaffIds, myLimit, new SimpleResultCallback<List<OrganizationStaffMemberPath>>() {
            @Override
            public void onSuccessOnUiThread(List<OrganizationStaffMemberPath> organizationStaffMemberPaths) {
                if (pickTag == 0 || requestTag != pickTag) {
                    return;
                }

                List<String> checkableStaffIds = new ArrayList<>();
                if (toCheck) {

                    // Phone mode checks the returned staff against the combined staff-and-contact
                    // count. If they would overflow, nothing is added and checkedCount + 1 is
                    // reported.
                    if (withPhoneContactMode) {
                        int checkedCount = getCheckedContactsAndPhones().size();
                        Set<String> newStaffIds = new HashSet<>();
                        if (organizationStaffMemberPaths != null) {
                            for (OrganizationStaffMemberPath path : organizationStaffMemberPaths) {
                                newStaffIds.add(path.getId());
                            }
                        }
                        if (newStaffIds.size() + checkedCount > limit) {
                            if (pickStaffListener != null) {
                                pickStaffListener.onPickStaffOverMaxLimit(checkedCount + 1);
                            }
                            return;
                        }
                    }

                    // A null result while checking is reported as over the limit with limit + 1,
                    // and nothing is added.
                    if (organizationStaffMemberPaths == null) {
                        if (pickStaffListener != null) {
                            pickStaffListener.onPickStaffOverMaxLimit(limit + 1);
                        }
                        return;
                    }
                    for (OrganizationStaffMemberPath staffMemberPath : organizationStaffMemberPaths) {

                        // Filters again against the live set, since the exclusion list was a copy
                        // taken when the request was sent.
                        if (uncheckableStaffIds.contains(staffMemberPath.getId())) {//过滤不可选的
                            continue;
                        }

                        // The executive flag comes from executiveIds rather than from the path,
                        // and it is stored on the path before the path is kept.
                        boolean isExecutive = executiveIds.contains(staffMemberPath.getId());
                        boolean granted = IAM.granted(staffMemberPath.getId(), isExecutive);
                        if (!checkedStaffIds.contains(staffMemberPath.getId()) && granted) {
                            addCheckedStaffId(staffMemberPath.getId());
                            checkableStaffIds.add(staffMemberPath.getId());
                        }
                        // The path is added even if its staff member was already checked. The
                        // member then also counts under this organization's prefix in
                        // getOrganizationMemberCheckStatus.
                        if (!checkedStaffPaths.contains(staffMemberPath) && granted) {
                            staffMemberPath.setExecutive(isExecutive);
                            checkedStaffPaths.add(staffMemberPath);
                        }
                    }
                } else {
                    if (organizationStaffMemberPaths == null) {
                        return;
                    }
                    // Every returned member is unchecked and reported, whether or not it was
                    // checked before.
                    for (OrganizationStaffMemberPath checkedStaffMemberPath : organizationStaffMemberPaths) {
                        checkedStaffPaths.remove(checkedStaffMemberPath);
                        removeCheckedStaffId(checkedStaffMemberPath.getId());
                        checkableStaffIds.add(checkedStaffMemberPath.getId());
                    }
                }

                notifyCheckStatusUpdated(organizationId);
                if (pickStaffListener != null) {
                    // onPickStaff receives only the ids newly added, or the ids removed, by this
                    // call.
                    pickStaffListener.onPickStaff(checkableStaffIds, toCheck);
                }
            }
        });

    }


    /**
     * Asks for the organization paths of exactly the given ids, with no exclusions and a count of
     * 0. The callback sorts them using the collection passed in, which is the live checked set
     * when called from setCompanyCheckedStaffIds: ids found there go to checkedStaffPaths, and all
     * others go to uncheckableStaffPaths.
     */
    private void loadStaffPath(final String organizationId, Collection<String> checkedStaffIds, Collection<String> uncheckableStaffIds) {
        List<String> staffIdsToLoad = new ArrayList<>();
        if (checkedStaffIds != null) {
            staffIdsToLoad.addAll(checkedStaffIds);
        }
        if (uncheckableStaffIds != null) {
            staffIdsToLoad.addAll(uncheckableStaffIds);
        }
        if (staffIdsToLoad.isEmpty()) {
            return;
        }
        final long requestTag = pickTag;
        OrganizationTask.getInstance().getStaffPathsInOrganization(organizationId, staffIdsToLoad, null, 0,
                new SimpleResultCallback<List<OrganizationStaffMemberPath>>() {
                    @Override
                    public void onSuccessOnUiThread(List<OrganizationStaffMemberPath> organizationStaffMemberPaths) {
                        if (pickTag == 0 || requestTag != pickTag) {
                            return;
                        }
                        if (executiveIds == null) {
                            return;
                        }
                        if (checkedStaffPaths == null) {
                            return;
                        }
                        if (uncheckableStaffPaths == null) {
                            return;
                        }
                        for (OrganizationStaffMemberPath staffPath : organizationStaffMemberPaths) {
                            staffPath.setExecutive(executiveIds.contains(staffPath.getId()));
                            if (checkedStaffIds.contains(staffPath.getId())) {
                                checkedStaffPaths.add(staffPath);
                            } else {
                                uncheckableStaffPaths.add(staffPath);
                            }
                        }
                        notifyCheckStatusUpdated(organizationId);
                    }
                });
    }

    /**
     * Cleared references are skipped, and a null id tells listeners to refresh everything.
     */
    private void notifyCheckStatusUpdated(String id) {

        if (onCheckStatusUpdateListeners == null) {
            return;
        }

        for (WeakReference<OnCheckStatusUpdateListener> listenerRef : onCheckStatusUpdateListeners) {
            if (listenerRef.get() != null) {
                listenerRef.get().onCheckStatusUpdate(id);
            }
        }
    }

    /**
     * In phone mode the staff member is mirrored into checkedPhoneContacts once their info
     * arrives. The callback does not notify; the callers do.
     */
    private void addCheckedStaffId(String staffId) {
        checkedStaffIds.add(staffId);

        if (!withPhoneContactMode) {
            return;
        }
        final long requestTag = pickTag;
        UserTask.getInstance().getStaffInfo(staffId, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {

                if (pickTag == 0 || requestTag != pickTag) {
                    return;
                }

                if (staffInfo == null) {
                    return;
                }
                addCheckedPhoneContact(converByStaffInfo(staffInfo));
            }
        });
    }

    /**
     * Removes the contact equal to the one converByStaffInfo builds, then notifies with the staff
     * id, since a visible contact row may have changed.
     */
    private void removeCheckedStaffId(final String staffId) {
        checkedStaffIds.remove(staffId);

        if (!withPhoneContactMode) {
            return;
        }
        final long requestTag = pickTag;
        UserTask.getInstance().getStaffInfo(staffId, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                if (pickTag == 0 || requestTag != pickTag) {
                    return;
                }
                if (staffInfo == null) {
                    return;
                }
                checkedPhoneContacts.remove(converByStaffInfo(staffInfo));
                notifyCheckStatusUpdated(staffId);
            }
        });
    }

    /**
     * Bulk form of addCheckedStaffId: one list request, then a single notification with null.
     */
    private void addCheckedStaffList(Set<String> staffIds) {
        checkedStaffIds.addAll(staffIds);

        if (!withPhoneContactMode) {
            return;
        }
        final long requestTag = pickTag;
        UserTask.getInstance().getStaffInfoList(new ArrayList<String>(staffIds), new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                if (pickTag == 0 || requestTag != pickTag) {
                    return;
                }
                if (staffInfos == null || staffInfos.size() == 0) {
                    return;
                }
                for (StaffInfo staffInfo : staffInfos) {
                    addCheckedPhoneContact(converByStaffInfo(staffInfo));
                }
                notifyCheckStatusUpdated(null);
            }
        });
    }

    /**
     * Contacts marked uncheckable are never mirrored into the checked set.
     */
    private void addCheckedPhoneContact(PhoneContact phoneContact) {
        if (uncheckablePhoneContacts.contains(phoneContact)) {
            return;
        }
        checkedPhoneContacts.add(phoneContact);
    }

    private void addUnCheckablePhoneContact(PhoneContact phoneContact) {
        uncheckablePhoneContacts.add(phoneContact);
    }

    /**
     * Builds a PhoneContact from the staff member's name, portrait, mobile and user id. This is
     * the key used for mirroring and for matching uncheckable contacts.
     */
    private PhoneContact converByStaffInfo(StaffInfo staffInfo) {
        PhoneContact phoneContact = new PhoneContact();
        phoneContact.setDisplayName(staffInfo.getName());
        phoneContact.setPhotoUri(staffInfo.getPortraitUrl());
        phoneContact.setPhoneNum(staffInfo.getMobile());
        phoneContact.setUserId(staffInfo.getUserId());
        return phoneContact;
    }

    /**
     * The contact is updated and listeners are notified at once. The phone-number lookup then
     * syncs the matching registered staff member through toCheckStaffSyncByPhoneContact. The limit
     * applies only when checking: with limit 5 and 5 counted, 5 + 1 > 5 is refused.
     */
    public void toCheckPhoneContact(final PhoneContact item, final boolean toCheck) {
        if (!withPhoneContactMode) {
            return;
        }

        if (isOverMaxWithPhone(1) && toCheck) {
            pickStaffListener.onPickStaffOverMaxLimit(limit);
            return;
        }

        if (toCheck) {
            checkedPhoneContacts.add(item);
        } else {
            checkedPhoneContacts.remove(item);
        }
        notifyCheckStatusUpdated(null);
        final long requestTag = pickTag;
        UserTask.getInstance().getStaffInfoByPhoneNumber(item.getPhoneNum(), new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                if (pickTag == 0 || requestTag != pickTag) {
                    return;
                }
                if (staffInfo == null) {
                    return;//手机号不是注册用户，不需要处理
                }
                toCheckStaffSyncByPhoneContact(staffInfo.getUserId(), toCheck);
            }
        });
    }

    /**
     * Relies on phone mode, because getCheckedContactsAndPhones returns null otherwise; both
     * callers check the mode first.
     */
    private boolean isOverMaxWithPhone(int checkSize) {
        int count = getCheckedContactsAndPhones().size() + checkSize;
        return count > limit;
    }

    /**
     * All or nothing: if count plus items exceeds limit, none are added. It only checks, so every
     * matched staff member is synced with true.
     */
    public void toCheckPhoneContactList(List<PhoneContact> items) {
        if (!withPhoneContactMode) {
            return;
        }
        int count = getCheckedContactsAndPhones().size();
        if (count + items.size() > limit) {
            if (pickStaffListener != null) {
                pickStaffListener.onPickStaffOverMaxLimit(count + 1);
            }
            return;
        }
        checkedPhoneContacts.addAll(items);
        notifyCheckStatusUpdated(null);
        ArrayList<String> phoneNumbers = new ArrayList<>();
        for (PhoneContact phoneContact : items) {
            phoneNumbers.add(phoneContact.getPhoneNum());
        }
        final long requestTag = pickTag;
        UserTask.getInstance().getStaffInfoListByPhoneNumber(phoneNumbers, new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                if (pickTag == 0 || requestTag != pickTag) {
                    return;
                }
                if (staffInfos == null || staffInfos.size() == 0) {
                    return;
                }
                for (StaffInfo staffInfo : staffInfos) {
                    toCheckStaffSyncByPhoneContact(staffInfo.getUserId(), true);
                }
            }
        });

    }

    /**
     * Converts the uncheckable staff to contacts so that mirroring from checked staff skips them.
     */
    private void initUncheckablePhoneContacts(Set<String> staffIds) {
        if (!withPhoneContactMode) {
            return;
        }
        final long requestTag = pickTag;
        UserTask.getInstance().getStaffInfoList(new ArrayList<String>(staffIds), new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                if (pickTag == 0 || requestTag != pickTag) {
                    return;
                }
                if (staffInfos == null || staffInfos.size() == 0) {
                    return;
                }
                for (StaffInfo uncheckstaff : staffInfos) {
                    addUnCheckablePhoneContact(converByStaffInfo(uncheckstaff));
                }
                notifyCheckStatusUpdated(null);
            }
        });

    }

    /**
     * Returns the checked staff, initial ids included, followed by the checked contacts whose
     * number does not end with any of those staff members' mobiles. For example, contact
     * "00123456" and staff mobile "123456" match, so only the staff entry is kept. Its size is the
     * count used by every phone-mode limit check.
     */
    public List<Object> getCheckedContactsAndPhones() {
        if (!withPhoneContactMode) {
            return null;
        }
        List<StaffInfo> staffInfoList = UserTask.getInstance().getStaffInfoList(new ArrayList<String>(getCheckedStaffIds()));
        List<Object> objects = new ArrayList<>();
        ArrayList<PhoneContact> unmatchedPhoneContacts = new ArrayList<PhoneContact>(checkedPhoneContacts);
        for (StaffInfo staffInfo : staffInfoList) {
            objects.add(staffInfo);
            Iterator<PhoneContact> iterator = unmatchedPhoneContacts.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getPhoneNum().endsWith(staffInfo.getMobile())) {
                    iterator.remove();
                }
            }
        }
        objects.addAll(unmatchedPhoneContacts);
        return objects;
    }


    /**
     * Keeps only the contacts left unmatched by checked staff, so a registered user is not counted
     * twice.
     */
    public ArrayList<PhoneContact> getCheckedContaceExcludeStaff() {
        if (!withPhoneContactMode) {
            return null;
        }
        List<Object> objects = getCheckedContactsAndPhones();
        ArrayList<PhoneContact> phoneContacts = new ArrayList<>();
        for (Object object : objects) {
            if (object instanceof PhoneContact) {
                phoneContacts.add((PhoneContact) object);
            }
        }
        return phoneContacts;
    }

    /**
     * Each of these three getters returns a copy, or null outside a session.
     */
    public List<PhoneContact> getCheckedPhoneContacts() {
        if (checkedPhoneContacts == null) {
            return null;
        }
        return new ArrayList<>(checkedPhoneContacts);
    }

    public List<PhoneContact> getInitialCheckedPhoneContacts() {
        if (initialCheckedPhoneContacts == null) {
            return null;
        }
        return new ArrayList<>(initialCheckedPhoneContacts);
    }

    public List<PhoneContact> getUncheckablePhoneContacts() {
        if (uncheckablePhoneContacts == null) {
            return null;
        }
        return new ArrayList<>(uncheckablePhoneContacts);
    }

    /**
     * Returns the live synchronized set, which a background thread may still be filling just after
     * startPick.
     */
    public Set<String> getZeroMemberInOrg() {
        return zeroMemberInOrg;
    }

    /**
     * Unchecks a staff member like toCheckStaff, but needs no listener and sends no onPickStaff.
     */
    public void removeCheckedStaff(final String id) {
        if (uncheckableStaffIds != null && uncheckableStaffIds.contains(id)) {
            return;
        }
        final long requestTag = pickTag;
        OrganizationTask.getInstance().getStaffPaths(id, new SimpleResultCallback<List<OrganizationStaffMemberPath>>() {
            @Override
            public void onSuccessOnUiThread(List<OrganizationStaffMemberPath> organizationStaffMemberPaths) {
                if (pickTag == 0 || requestTag != pickTag) {
                    return;
                }
                removeCheckedStaffId(id);
                checkedStaffPaths.removeAll(organizationStaffMemberPaths);
                notifyCheckStatusUpdated(id);
                List<String> removeIds = new ArrayList<>();
                removeIds.add(id);
            }
        });
    }

    public void removeCheckedDepart(final String organizationId) {
        List<String> copyUncheckableStaffIds = new ArrayList<>();
        if (uncheckableStaffIds != null) {
            copyUncheckableStaffIds.addAll(uncheckableStaffIds);
        }
        // Unchecking takes no capacity, so the whole limit is passed as the count. The branch
        // below fires only if limit is not positive, and it then calls pickStaffListener without a
        // null check.
        int myLimit = limit;
        if (myLimit <= 0) {
            pickStaffListener.onPickStaffOverMaxLimit(limit);
            return;
        }
        final long requestTag = pickTag;
        OrganizationTask.getInstance().getStaffPathsInOrganization(organizationId, null, copyUncheckableStaffIds, myLimit, new SimpleResultCallback<List<OrganizationStaffMemberPath>>() {
            @Override
            public void onSuccessOnUiThread(List<OrganizationStaffMemberPath> organizationStaffMemberPaths) {
                if (pickTag == 0 || requestTag != pickTag) {
                    return;
                }

                List<String> removeIds = new ArrayList<>();
                if (organizationStaffMemberPaths == null) {
                    return;
                }
                // Every returned member except the excluded uncheckable ones loses its paths and
                // its checked id. Only listeners are notified; pickStaffListener is not.
                for (OrganizationStaffMemberPath checkedStaffMemberPath : organizationStaffMemberPaths) {
                    checkedStaffPaths.remove(checkedStaffMemberPath);
                    removeCheckedStaffId(checkedStaffMemberPath.getId());
                    removeIds.add(checkedStaffMemberPath.getId());
                }
                notifyCheckStatusUpdated(organizationId);
            }
        });
    }

    //选择我的群

    public Set<SelectedContactInfo> getCheckedMyGroups() {
        return checkedMyGroups;
    }

    /**
     * 禁用
     *
     * @return
     */
    public Set<SelectedContactInfo> getUncheckableMyGroups() {
        return uncheckableMyGroups;
    }

    /**
     * Moves the group between the two sets, so unchecking a group marks it uncheckable. It needs a
     * session, because clearCheckedMyGroups and shutdownPick null both sets.
     */
    public void setCheckedMyGroups(SelectedContactInfo groupInfo, boolean toCheck) {
        if (toCheck) {
            checkedMyGroups.add(groupInfo);
            uncheckableMyGroups.remove(groupInfo);
        } else {
            checkedMyGroups.remove(groupInfo);
            uncheckableMyGroups.add(groupInfo);
        }
        notifyCheckStatusUpdated(null);
    }

    /**
     * Returns checked group ids minus any id also in the uncheckable set. For example, checked
     * {g1, g2} and uncheckable {g2} gives {g1}.
     */
    public Set<String> getCheckedMyGroupsIds() {
        Set<String> ids = new HashSet<>();
        for (SelectedContactInfo groupInfo : checkedMyGroups) {
            ids.add(groupInfo.getId());
        }
        for (SelectedContactInfo groupInfo : uncheckableMyGroups) {
            ids.remove(groupInfo.getId());
        }
        return ids;
    }

    /**
     * Nulls both sets after clearing them, so the group methods other than the getters need a new
     * startPick.
     */
    public void clearCheckedMyGroups() {
        RceLog.e(TAG, "clearCheckedMyGroups()");
        if (checkedMyGroups != null) {
            checkedMyGroups.clear();
        }
        if (uncheckableMyGroups != null) {
            uncheckableMyGroups.clear();
        }
        checkedMyGroups = null;
        uncheckableMyGroups = null;
    }

    /**
     * Returns the adjusted value, for example 49 in the reserved-self case of startPick.
     */
    public int getLimit() {
        return limit;
    }

    public int getSelfCheckFlag() {
        return selfCheckFlag;
    }

    public Set<String> getCheckedTxgIds() {
        return checkedTxgIds;
    }

    /**
     * Stores the caller's set without copying it.
     */
    public void setCheckedTxgIds(Set<String> txgIds) {
        checkedTxgIds = txgIds;
    }
}
