/*
 * Abstract base screen for picking contacts, which subclasses finish by supplying the pick
 * fragment and the confirm handling. The static launchers put the initial checked ids, uncheckable
 * ids, limit, self-check flag and a showGroup flag into an Intent. onCreate reads these back and
 * starts the shared PickManager, then registers itself as its listener. PickManager keeps the
 * checked set, and each pick callback refreshes the count text and the enabled state of the count
 * and confirm views. Confirm collects the checked ids and passes them to the subclass. onDestroy
 * ends the pick only when no instance state was saved, so a recreated screen keeps the current
 * selection.
 */
package cn.rongcloud.rce.kit.ui.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.forward.ForwardConst;
import cn.rongcloud.rce.kit.ui.group.CreateGroupActivity;
import cn.rongcloud.rce.kit.ui.group.CreateGroupH5Activity;
import cn.rongcloud.rce.kit.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.kit.ui.picker.organization.PickedStaffListActivity;
import cn.rongcloud.rce.kit.ui.searchx.BaseSearchableActivity;
import cn.rongcloud.rce.kit.ui.searchx.SearchSupportActivity;
import cn.rongcloud.rce.lib.conference.model.PhoneContact;
import cn.rongcloud.rce.lib.log.RceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 基于联系人选择的基类
 */
public abstract class BasePickActivity extends BaseSearchableActivity
	implements PickStaffListener, View.OnClickListener, FragmentManager.OnBackStackChangedListener, SearchSupportActivity {
	/** 初始已选联系人 id 的序列（会以字符串列表方式传入） */
	public static final String INITIAL_CHECKED_IDS = "initialCheckedIds";

	/** 不可选联系人 id 的序列（会以字符串列表方式传入） */
	public static final String UN_CHECKABLE_IDS = "uncheckableIds";

	/** 可选联系人最大个数 */
	public static final String LIMIT = "limit";

	/** 已选联系人 id 的序列（会以字段串[]方式返回） */
	public static final String PICKED_IDS = "pickedIds";

	/**
	 * Extra key for an int PickManager flag that decides whether the current user counts as
	 * picked; onClickConfirmButton tests it against FLAG_SELF_UNCHECKABLE_BUT_INCLUDE.
	 */
	public static final String SELF_CHECK_FLAG = "selfCheckFlag";

	/** 最大可选联系人上限 */
	private static final int MAX_LIMIT = 3000;

	/** 查看已选联系人时提供给PickedStaffListActivity的请求码 */
	private static final int REQUEST_CODE_INIT_SELECTED = 0;
	/**
	 * onCreate overwrites this from the intent, falling back to
	 * FLAG_SELF_UNCHECKABLE_AND_NOT_INCLUDE when the extra is absent.
	 */
	public int selfCheckFlag = PickManager.FLAG_SELF_UNCHECKABLE_BUT_INCLUDE;

	/** 底部 */
	protected LinearLayout summaryLinearLayout;
	/** 已选联系人个数view */
	protected TextView countTextView;
	/** 确定按钮 */
	protected TextView confirmTextView;

	/**
	 * Read from the intent in both onCreate branches; when the extra is missing it stays null and
	 * uncheckableCount stays 0.
	 */
	private List<String> uncheckableIds;
	/**
	 * Defaults to Integer.MAX_VALUE when the launcher did not supply a limit.
	 */
	private int limit;
	/** 初始化不能点击个数**/
	private int uncheckableCount;
	/** 初始化可选中最大数量**/
	private int intrinsic;
	/** 已选中的数量**/
	private int count;
	/**
	 * Set in onSaveInstanceState and cleared in onResume; onDestroy reads it to decide whether to
	 * shut the pick down.
	 */
	private boolean isSaveInstance;
	private boolean checked = true;
	public static final int REQUEST_CODE_REMOVE_SELECTED = 0;
	/** 联系相关管理类，初始化为单例模式*/
	public PickManager pickManager;

	/**
	 * 启动通讯录选择
	 *
	 * @param context
	 * @param checkedContactList 已选人员列表
	 * @param unCheckableContactList 不可选人员列表
	 * @param selfCheckFlag 是否包含自己
	 */
	public static void startPickActivity(Context context, Class<? extends BasePickActivity> clazz, ArrayList<String> checkedContactList, ArrayList<String> unCheckableContactList, int limit, int selfCheckFlag) {
		// This launcher always sets showGroup to false and does not wait for a result.
		Intent intent = buildStartPickIntent(context, clazz, checkedContactList, unCheckableContactList, limit, selfCheckFlag, false);
			// The "create_group" extra is added only when the target is the group-creation screen
			// for the active mode, which RceApp.isSelectContactH5 selects.
			if (!RceApp.isSelectContactH5) {
				if (clazz.equals(CreateGroupActivity.class)) {
					intent.putExtra("create_group", true);
				}
			} else {
				if (clazz.equals(CreateGroupH5Activity.class)) {
					intent.putExtra("create_group", true);
				}

			}

		context.startActivity(intent);
	}

	public static PickerBuilder newPickerBuilder() {
		return new PickerBuilder();
	}

	public static class PickerBuilder {
		private Class<? extends BasePickActivity> clazz;

		public PickerBuilder pickerClass() {
			return this;
		}

		public PickerBuilder limit() {
			return this;
		}

		public void pick() {

		}
	}

	/**
	 * 启动通讯录选择
	 *  @param activity
	 * @param requestCode
	 * @param checkedContactList
	 * @param unCheckableContactList
	 * @param selectedContacts
	 * @param limit
	 * @param selfCheckFlag
	 */
	public static void startPickActivityForResult(Activity activity,Class<? extends BasePickActivity> clazz, int requestCode, ArrayList<String> checkedContactList, ArrayList<String> unCheckableContactList, ArrayList<SelectedContactInfo> selectedContacts, int limit, int selfCheckFlag) {
		// Result launchers set showGroup to true; this overload also marks staff as deletable.
		Intent intent = buildStartPickIntent(activity, clazz, checkedContactList, unCheckableContactList, limit, selfCheckFlag, true);

		// The selected-contacts list is attached only when one was given.
		if (selectedContacts!=null){
			intent.putParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS, selectedContacts);
		}
		intent.putExtra("canDeleteStaff", true);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void startPickActivityForResult(Activity activity,Class<? extends BasePickActivity> clazz, int requestCode, ArrayList<String> checkedContactList, ArrayList<String> unCheckableContactList, int limit, int selfCheckFlag) {
		Intent intent = buildStartPickIntent(activity, clazz, checkedContactList, unCheckableContactList, limit, selfCheckFlag, true);
		intent.putExtra("canDeleteStaff", false);
		activity.startActivityForResult(intent, requestCode);
	}


	/**
	 *fragMent 调用
	 * @param fragment
	 * @param requestCode
	 * @param checkedContactList  已经选中高亮人员Ids
	 * @param unCheckableContactList 不可选中人员Ids
	 * @param selectedContacts 获取通讯录返回的people 集合
	 * @param limit
	 * @param selfCheckFlag
	 */
	public static void startPickActivityForResultForFragMent(Fragment fragment,Class<? extends BasePickActivity> clazz, int requestCode, ArrayList<String> checkedContactList, ArrayList<String> unCheckableContactList, ArrayList<SelectedContactInfo> selectedContacts, int limit, int selfCheckFlag) {
		// The fragment must be attached here, because its context is used to build the intent.
		Intent intent = buildStartPickIntent(fragment.getContext(), clazz, checkedContactList, unCheckableContactList, limit, selfCheckFlag, true);

		if (selectedContacts!=null){
			intent .putParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS, selectedContacts);
		}
		intent .putExtra("canDeleteStaff", true);
		fragment.startActivityForResult(intent, requestCode);
	}


	public static void startPickActivityForResultForFragMent(Fragment fragment,Class<? extends BasePickActivity> clazz, int requestCode, ArrayList<String> checkedContactList, ArrayList<String> unCheckableContactList, int limit, int selfCheckFlag) {
		Intent intent = buildStartPickIntent(fragment.getContext(), clazz, checkedContactList, unCheckableContactList, limit, selfCheckFlag, true);
		intent .putExtra("canDeleteStaff", false);
		fragment.startActivityForResult(intent, requestCode);
	}

	/**
	 * All launchers build their intent here, so the extra keys used in onCreate and
	 * setupPickManager must stay in step with these keys.
	 */
	private static Intent buildStartPickIntent(Context context, Class<? extends BasePickActivity> clazz, ArrayList<String> initialCheckedIds, ArrayList<String> uncheckableIds, int limit, int selfCheckFlag, boolean showGroup) {
		Intent intent = new Intent(context, clazz);
		intent.putExtra(INITIAL_CHECKED_IDS, initialCheckedIds);
		intent.putExtra(UN_CHECKABLE_IDS, uncheckableIds);
		intent.putExtra(LIMIT, limit);
		intent.putExtra(SELF_CHECK_FLAG, selfCheckFlag);
		intent.putExtra("showGroup",showGroup);
		return intent;
	}

	public  void setActionBarHidden(boolean hidden){
		if (hidden){
			// The actionbar field comes from the superclass; onCreate always hides it.
			actionbar.setVisibility(View.GONE);
		}else {
			actionbar.setVisibility(View.VISIBLE);
		}
	}

	@Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        summaryLinearLayout  = (LinearLayout) findViewById(R.id.summaryLinearLayout);

        countTextView = (TextView) findViewById(R.id.selectedContactsCountTextView);
        countTextView.setOnClickListener(this);

        confirmTextView = (TextView) findViewById(R.id.confirmButton);
        confirmTextView.setOnClickListener(this);

		// One shared instance, so the selection lives outside this activity and outlives it when
		// the activity is recreated.
		pickManager = PickManager.getInstance();
		// On a fresh start the pick is started from the intent. When the activity is recreated,
		// only the fields are read again and startPick is not called, because onDestroy skipped
		// shutdownPick and the earlier selection is still held.
		if(savedInstanceState == null) {
			setupPickManager(getIntent());
		} else {
			uncheckableIds = getIntent().getStringArrayListExtra(UN_CHECKABLE_IDS);
			limit = getIntent().getIntExtra(LIMIT, Integer.MAX_VALUE);
			selfCheckFlag = getIntent().getIntExtra(SELF_CHECK_FLAG,PickManager.FLAG_SELF_UNCHECKABLE_AND_NOT_INCLUDE);
			if(uncheckableIds != null)uncheckableCount = uncheckableIds.size();
		}
		// Registered again on every create, so callbacks reach the current instance and not a
		// destroyed one.
		pickManager.setPickStaffListener(this);
		setActionBarHidden(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag here means a later destroy with no save, such as finishing the screen,
        // ends the pick. The count is also refreshed to show changes made on other screens, such
        // as the picked-staff list.
        isSaveInstance = false;

        updateCountView();
    }

    private void setupPickManager(Intent intent) {
		ArrayList<String> initialCheckedIds = intent.getStringArrayListExtra(INITIAL_CHECKED_IDS);
		uncheckableIds = intent.getStringArrayListExtra(UN_CHECKABLE_IDS);
        limit = intent.getIntExtra(LIMIT, Integer.MAX_VALUE);
		selfCheckFlag = intent.getIntExtra(SELF_CHECK_FLAG,PickManager.FLAG_SELF_UNCHECKABLE_AND_NOT_INCLUDE);

		// Reads the parsed extras into fields before initPickManager runs, since startPick reads
		// selfCheckFlag from a field.
		pickManager =  PickManager.getInstance();
		if(uncheckableIds != null)uncheckableCount = uncheckableIds.size();
        initPickManager(initialCheckedIds, uncheckableIds, limit);
	}

	/**
	 * 设置联系人管理类
	 *
	 * @param initialCheckedIds 已选人员列表
	 * @param uncheckableIds 不可选人员列表
	 * @param limit 最大可选人数
	 */
	protected void initPickManager(ArrayList<String> initialCheckedIds, List<String> uncheckableIds, int limit) {
		// Subclasses can override this hook to change how picking starts; selfCheckFlag must
		// already be set.
		pickManager.startPick(initialCheckedIds, uncheckableIds, limit, selfCheckFlag);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(outState != null) {
			// For example, on rotation this runs before onDestroy, so the shutdown is skipped and
			// the recreated activity keeps the same selection.
			isSaveInstance = true;
		}
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();

		if(!isSaveInstance) {
			onPickManagerShutDown();
		}
    }

	/**
	 * 结束联系人选择关闭pickManager
	 */
	protected void onPickManagerShutDown() {
		// Overridable, so a subclass can keep or extend the shutdown.
		pickManager.shutdownPick();
	}

    @Override
    protected int onResolveContentLayout() {
		// This layout must contain the summaryLinearLayout, selectedContactsCountTextView and
		// confirmButton ids that onCreate looks up.
		return R.layout.rce_contactx_pick_activity;
    }

	@Override
	protected Fragment onResolveContentFragment() {
		// The content fragment comes from the subclass through onResolvePickFragment.
		return onResolvePickFragment();
	}

	/* ********************************************PickStaffListener************************************* */

	@Override
	public void onPickStaff(List<String> pickedStaffIds, boolean checked) {
		RceLog.e("onPickStaff(List<String> pickedStaffIds, boolean checked)",checked+"");
		// The checked argument is only logged; the count is read again from PickManager's full
		// checked set.
		updateCountView();
	}


	@Override
	public void onPickStaffOverMaxLimit(int limit) {
		// The limit shown is the one PickManager reports, not the local field.
		Toast.makeText(BasePickActivity.this, getString(R.string.rce_pick_max_number, limit), Toast.LENGTH_SHORT).show();
	}
/* _________________________________________________________________________________________________ */


	@Override
	public void onClick(View v) {
		// The count view opens the checked list and the confirm button finishes the pick; any
		// other view goes to the superclass.
		if (v.getId() == R.id.selectedContactsCountTextView) {
			onPickSummaryViewClick();
		} else if (v.getId() == R.id.confirmButton) {
			onClickConfirmButton();
		} else {
			super.onClick(v);
		}
	}

	protected void updateCountView() {
		Set<String> checkedIdList = pickManager.getCheckedStaffIds();
		RceLog.e("BasePickActivity-updateCountView",checkedIdList.size()+"");
		// Both branches produce the same text from the set size; for example, 3 checked ids give
		// count 3 and turn on both views.
		if (checkedIdList.size() > 0) {
			countTextView.setText(getString(R.string.rce_selected_contacts_count, checkedIdList.size()));
			RceLog.e("wenbeninfo",countTextView.getText().toString());
		} else {
			countTextView.setText(getString(R.string.rce_selected_contacts_count, 0));
			RceLog.e("wenbeninfo",countTextView.getText().toString());
		}
		count = checkedIdList.size();
		updateCountEnable(count);
	}

	protected void updateCountEnable(int count) {
		// With nothing checked, both views are disabled and grayed, so confirm cannot run on an
		// empty selection.
		if (count == 0) {
			countTextView.setEnabled(false);
			confirmTextView.setEnabled(false);
			countTextView.setTextColor(getResources().getColor(R.color.rce_gray));
			confirmTextView.setTextColor(getResources().getColor(R.color.rce_gray));
		} else {
			countTextView.setEnabled(true);
			confirmTextView.setEnabled(true);
			countTextView.setTextColor(getResources().getColor(R.color.rce_search_highlight));
			confirmTextView.setTextColor(getResources().getColor(R.color.rce_search_highlight));
		}
	}

	protected void onPickSummaryViewClick() {
		startCheckedContactListActivity();
	}

	protected abstract Fragment onResolvePickFragment();

	private void startCheckedContactListActivity() {
		Set<String> checkedIdList = pickManager.getCheckedStaffIds();
		// Nothing opens when the selection is empty or null.
		if (checkedIdList == null || checkedIdList.isEmpty()) {
			return;
		}

		Intent checkedListIntent = new Intent(this, PickedStaffListActivity.class);
		// The result comes back to onActivityResult under REQUEST_CODE_INIT_SELECTED.
		startActivityForResult(checkedListIntent, REQUEST_CODE_INIT_SELECTED);
	}

	public void onClickConfirmButton() {
		Set<String> checkedIdSet;
		// Only this flag adds the current user to the returned ids; every other flag returns the
		// plain checked set.
		if (selfCheckFlag == PickManager.FLAG_SELF_UNCHECKABLE_BUT_INCLUDE) {
			checkedIdSet = pickManager.getCheckedStaffIdsIncludeSelf();
		} else {
			checkedIdSet = pickManager.getCheckedStaffIds();
		}
		// Copied into a list whose order follows the set's iteration order.
		List<String> checkedIdList = new ArrayList<>(checkedIdSet);
		// The ids-only handler always runs first.
		onClickConfirmButton(checkedIdList);
		RceLog.e("wuboxuanze",checkedIdSet.toString());
		ArrayList<PhoneContact> phoneContacts = PickManager.getInstance().getCheckedContaceExcludeStaff();
		// When PickManager returns a non-null phone-contact list, the two-argument overload is
		// also called, so a subclass may receive both calls for one confirm.
		if (phoneContacts != null) {
			onClickConfirmButton(checkedIdList, phoneContacts);
		}

	}

	/**
	 * 点击确认按钮，获取已选通讯录联系人列表
	 *
	 * @param checkedContactList
	 */
	protected abstract void onClickConfirmButton(List<String> checkedContactList);

	/**
	 * 点击确认按钮，获取已选非通讯录联系人列表
	 * @param checkedContactList
	 * @param checkedPhoneList
	 */
	protected void onClickConfirmButton(List<String> checkedContactList, ArrayList<PhoneContact> checkedPhoneList){

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result from the checked-list screen counts as a confirm and sends the current
		// selection on.
		if (requestCode == REQUEST_CODE_INIT_SELECTED && resultCode == RESULT_OK) {
			onClickConfirmButton();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public int getSelfCheckFlag(){
		// Reflects the value read from the intent, or the field default if onCreate has not run
		// yet.
		return selfCheckFlag;
	}
}
