/*
 * Lets the user pick private contacts and groups to forward either one message or a list of
 * messages to, optionally into a newly created group. Intent extras are read before the base
 * picker starts. Private targets become checked staff in PickManager, and the others are counted
 * in groupCount. Picker callbacks and EventBus events keep the shared selectedInfos set and
 * groupCount in step with the picker. Confirming copies any still-missing checked staff into
 * selectedInfos, shows a dialog for one target, several targets or a new group, and sends through
 * startForwardMessage with TIME_DELAY spacing. Result code 86 reports a forward, 80 a back
 * navigation with the checked ids, and 83 a recall in multi-message mode.
 */
package cn.rongcloud.rce.kit.ui.forward;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.kit.ui.picker.InitPickModule;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.PickSummaryViewClick;
import cn.rongcloud.rce.kit.ui.picker.portal.ContactH5MultiPickFragment;
import cn.rongcloud.rce.kit.ui.picker.portal.ContactMultiPickActivity;
import cn.rongcloud.rce.kit.ui.searchx.common.OnBackPressedListener;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.PortraitUtils;

import io.rong.eventbus.EventBus;
import io.rong.imkit.model.Event;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ForwardSelectContactActivity extends ContactMultiPickActivity implements PickManager.OnCheckStatusUpdateListener {

	private static final String TAG = ForwardSelectContactActivity.class.getSimpleName();

	/**
	 * Cap, in characters and counting the "、" separators, on the default group name built by
	 * generateDefaultGroupName.
	 */
	private static final int GROUP_NAME_MAX_CHARACTER_COUNT = 16;
	/**
	 * Spacing in milliseconds between queued sends; it is multiplied by a target or message index
	 * to get each post delay.
	 */
	private static final int TIME_DELAY = 300;
	/**
	 * Appears only as the number in the over-limit toast text.
	 */
	private static final int DEFAULT_MAX_FORWARD_COUNT = 10;

	/**
	 * Set from intent extras. isSingleForward defaults to true and chooses between forwardMessage
	 * and forwardMessages everywhere a send is made.
	 */
	private boolean isCreateGroup;
	private boolean isSingleForward;
	private boolean isMultiSelect;

	private Message forwardMessage;
	private List<Message> forwardMessages = new ArrayList<>();
	private String sendContactMsgUserName;
	/**
	 * Every forward target. The picker, the detail screen, the count label and all dialogs read or
	 * change this set, and duplicates are merged by SelectedContactInfo equality.
	 */
	private Set<SelectedContactInfo> selectedInfos;
	/**
	 * Number of group entries in the selection, used to build the combined count label. It is
	 * recounted by onCheckStatusUpdate and onActivityResult.
	 */
	private int groupCount = 0;
	/**
	 * Scratch list of selected ids, rebuilt each time one of the two update methods runs.
	 */
	private ArrayList<String> selectedInfoId = new ArrayList<>();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Both run before super.onCreate, so anything the base class reads during its own onCreate
		// already sees the reduced limit extra and isMultiSelect.
		reCalculateLimit();
		initialize();
        super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		PickManager.getInstance().registerOnCheckStatusUpdateListener(this);
    }

    @Override
    protected Fragment onResolvePickFragment() {
        return ContactH5MultiPickFragment.newInstance(isMultiSelect);
    }

    /**
	 * 设置可选择的最大人数
	 */
	private void reCalculateLimit() {
		// Rewrites the "limit" extra so that conversations selected earlier that are not private
		// use up part of it. Example: a limit of 10 with three preselected entries, two of them
		// groups, is stored back as 8. Preselected private contacts are left out here because
		// initialize checks them as staff in PickManager. A missing extra counts as 0.
		Intent intent = getIntent();
		int max = intent.getIntExtra("limit", 0);
		selectedInfos = new HashSet<>();
		ArrayList<SelectedContactInfo> parcelableArrayListExtra = intent.getParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS);

		if (parcelableArrayListExtra != null) {
			selectedInfos.addAll(parcelableArrayListExtra);
		}
		int selectedGroupCount = 0;

		if (selectedInfos != null) {
			// 计算已选的单聊以外会话数
			for (SelectedContactInfo info : selectedInfos) {
				if (!(info.getConversationType() == Conversation.ConversationType.PRIVATE)) {
					selectedGroupCount++;
				}
			}
		}
		intent.putExtra("limit", max - selectedGroupCount);
	}

	/**
	 * 进行初始化, 分别获取 intent 里面的 [是否创建群聊，是否单条转发，是否多选，转发消息，转发消息列表，已选的联系人或群会话]
	 */
	private void initialize() {
		// 获取之前已选中的联系人或群会话
		selectedInfos = new HashSet<>();
		Intent intent = getIntent();

		if (intent != null) {

			// Each boolean falls back to its default when the extra is absent, so a bare intent
			// gives a single forward with no new group and no multi-select.
			isCreateGroup = intent.getBooleanExtra(ForwardConst.CREATE_NEW_CHAT, false);
			isSingleForward = intent.getBooleanExtra(ForwardConst.SINGLE_FORWARD, true);
			isMultiSelect = intent.getBooleanExtra(ForwardConst.IS_MULTI_SELECT, false);
			forwardMessage = intent.getParcelableExtra(ForwardConst.FORWARD_MESSAGE);
			forwardMessages = intent.getParcelableArrayListExtra(ForwardConst.FORWARD_MESSAGE_LIST);
			ArrayList<SelectedContactInfo> parcelableArrayListExtra = intent.getParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS);
			if (parcelableArrayListExtra != null) {
				selectedInfos.addAll(parcelableArrayListExtra);
			}
		}


		StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
		if (myStaffInfo != null) {
			sendContactMsgUserName = myStaffInfo.getName();
		}

		if (selectedInfos != null) {
			// Each private entry is checked in the shared PickManager, so the picker opens with it
			// already ticked. Every other entry adds to groupCount.
			for (SelectedContactInfo info : selectedInfos) {
				if (info.getConversationType() == Conversation.ConversationType.PRIVATE) {
					PickManager.getInstance().checkStaff(info.getId(), true);
				} else {
					groupCount ++;
				}
			}
		}
	}

	@Override
	protected void onClickConfirmButton(List<String> ids) {
		// The ids argument is not used. The selection is first completed from PickManager's
		// checked staff, so the size check counts them. Exactly one target opens the single
		// dialog, and any other size, including zero, goes to the multi dialog.
		updateSelectContactForTXG();
		if (selectedInfos.size() == 1) {
			showSingleForwardDialog(selectedInfos.iterator().next());
		} else {
			showMultiForwardMessageDialog();
		}
	}

	private void showMultiForwardMessageDialog() {

		if (isCreateGroup) {
            // 用选中的成员创建新群并转发
			final List<String> selectedIds = new ArrayList<>();
			final List<UserInfo> userInfos = new ArrayList<>();
			// The current user is always the first member. Each member gets a default avatar URI
			// built from its name and id for the composite portrait.
			selectedIds.add(IMTask.IMLibApi.getCurrentUserId());
			userInfos.add(new UserInfo(IMTask.IMKitApi.getCurrentUserId(), CacheTask.getInstance().getMyStaffInfo().getName(),
				Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(CacheTask.getInstance().getMyStaffInfo().getName(), IMTask.IMKitApi.getCurrentUserId()))));

			for (SelectedContactInfo info : selectedInfos) {
				selectedIds.add(info.getId());
				userInfos.add(new UserInfo(info.getId(), info.getName(),
					Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(info.getName(), info.getId()))));
			}
			final List<SelectedContactInfo> selectedList = new ArrayList<>();
			selectedList.addAll(selectedInfos);
			// Derived from the full member id list, current user included, so the same members
			// give the same portrait key.
			String avatarKey = Utils.shortMD5(selectedIds);
			final String groupName = generateDefaultGroupName(selectedList);
			float dimension = getResources().getDimension(R.dimen.rce_dimen_size_75);

			// The avatar is built asynchronously. The confirmation dialog appears only from
			// onCreated, and on error nothing is shown apart from the log line.
			PortraitUtils.getInstance().assembleAvatar(avatarKey, (int)dimension, new PortraitUtils.CreatePortraitCallback() {
				@Override
				public void onCreated(Bitmap bitmap, File file) {
					ForwardMessageDialog dialog = new ForwardMessageDialog(ForwardSelectContactActivity.this);
					dialog.setTitle(getString(R.string.rce_selected_contact_title));
					dialog.setName(groupName);
					dialog.setBitmap(bitmap);
					dialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
					dialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
						@Override
						public void onPositiveButtonClicked() {
							// The group is created with every selected id. Only after success is
							// the returned group id used as a GROUP target for forwardTo.
							GroupTask.getInstance().createGroup(groupName, null, selectedIds, new SimpleResultCallback<String>() {
								@Override
								public void onSuccessOnUiThread(String result) {
									forwardTo(result, Conversation.ConversationType.GROUP);
									Toast.makeText(ForwardSelectContactActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_SHORT).show();
									setResult(86);
									finish();
								}
							});
						}

						@Override
						public void onNegativeButtonClicked() {
						}
					});
					dialog.show();
				}

				@Override
				public void onError() {
					RceLog.e(TAG, "createPortrait error");
				}
			}, userInfos);
		} else {
			// Forwards to every selected target without creating a group, after one confirmation.
			ForwardMessageDialog dialog = new ForwardMessageDialog(this);
			dialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
			dialog.setTitle(getString(R.string.rce_multi_selected_contact_title));

			final List<String> userIds = new ArrayList<>();
			userIds.add(IMTask.IMLibApi.getCurrentUserId());
			for (SelectedContactInfo info : selectedInfos) {
				userIds.add(info.getId());
			}
			final List<SelectedContactInfo> selectedContactList = new ArrayList<>();
			selectedContactList.addAll(selectedInfos);
			dialog.setSelectedContactInfoList(selectedContactList);
			dialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
				@Override
				public void onPositiveButtonClicked() {
					Conversation.ConversationType conversationType;
					String targetId;
					int i = 0;
					// Sends are staggered so that no two share a time slot. In single mode target
					// i sends at i*300 ms. With n messages, target i starts at i*n*300 ms and
					// message j follows j*300 ms later. For example, with 3 messages, target 0
					// sends at 0, 300 and 600 and target 1 at 900, 1200 and 1500.
					for (final SelectedContactInfo info : selectedContactList) {
						if (info instanceof ForwardContactInfo) {
							ForwardContactInfo forwardContactInfo = (ForwardContactInfo) info;
							conversationType = forwardContactInfo.getConversationType();
							targetId = forwardContactInfo.getId();
						} else {
							conversationType = info.getConversationType();
							targetId = info.getId();
						}

						if (isSingleForward) {
							final String id = targetId;
							final Conversation.ConversationType finalConversationType = conversationType;
							TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									startForwardMessage(id, finalConversationType, forwardMessage);

								}
							}, i * TIME_DELAY);
							i ++;
						} else {
							final String id = targetId;
							final Conversation.ConversationType finalConversationType = conversationType;
							TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									for (int j = 0; j < forwardMessages.size(); j++) {
										final int index = j;

										TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
											@Override
											public void run() {
												startForwardMessage(id, finalConversationType, forwardMessages.get(index));
											}
										}, j * TIME_DELAY);
									}
								}
							}, i * forwardMessages.size() * TIME_DELAY);
							i ++;
						}
					}
					// The toast and finish happen right away. The posted runnables keep running on
					// the background handler and hold their own target id and type.
					Toast.makeText(ForwardSelectContactActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_LONG).show();
					setResult(86);
					finish();
				}

				@Override
				public void onNegativeButtonClicked() {

				}
			});
			dialog.show();
		}

	}

	/**
	 * 生成群名称
	 */
	private String generateDefaultGroupName(List<SelectedContactInfo> selectedContactInfos) {
		if (selectedContactInfos == null || selectedContactInfos.size() == 0) {
			Toast.makeText(getApplicationContext(), R.string.rce_waiting, Toast.LENGTH_SHORT).show();
			return "";
		}
		String name = "";
		for (SelectedContactInfo selectedContactInfo : selectedContactInfos) {
			if (!TextUtils.isEmpty(selectedContactInfo.getName())) {
				if (selectedContactInfo.getName().length() <= GROUP_NAME_MAX_CHARACTER_COUNT) {
					if (name.length() + selectedContactInfo.getName().length() <= GROUP_NAME_MAX_CHARACTER_COUNT) {
						name += selectedContactInfo.getName() + "、";
						if (name.length() >= GROUP_NAME_MAX_CHARACTER_COUNT) {
							break;
						}
					} else {
						break;
					}
				}
			}
		}

		// Drops the separator added after the last name that was kept.
		if (name.endsWith("、")) {
			return name.substring(0, name.length() - 1);
		}

		return name;
	}

	/**
	 * 向选中的单个会话转发消息
	 */
	/**
	 * forwardMessage is sent in single-forward mode; otherwise the messages go to this one target
	 * spaced TIME_DELAY ms apart, in list order.
	 */
	private void forwardTo(final String targetId, final Conversation.ConversationType type) {
		if (isSingleForward) {
			startForwardMessage(targetId, type, forwardMessage);
		} else {
			for (int i = 0; i < forwardMessages.size(); i++) {
				final int index = i;
				// Even the first message, at delay 0, goes through the background handler. The
				// single-forward branch above sends on the calling thread.
				TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						startForwardMessage(targetId, type, forwardMessages.get(index));
					}
				}, TIME_DELAY * i);
			}
		}
	}

	/**
	 * Confirmation for exactly one target, showing its name and portrait with a default icon as
	 * fallback. isCreateGroup is not consulted on this path, so a single target always gets the
	 * forward directly.
	 */
	private void showSingleForwardDialog(SelectedContactInfo contactInfo) {

		ForwardMessageDialog dialog = new ForwardMessageDialog(this);
		dialog.setTitle(getString(R.string.rce_selected_contact_title));
		dialog.setName(contactInfo.getName());
		dialog.setPortraitUri(contactInfo.getPortraitUrl());
		dialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
		dialog.setDefaultPortraitIcon(contactInfo.getDefaultIcon());
		dialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
			@Override
			public void onPositiveButtonClicked() {
					// Uses the target's own conversation type, so a selected group is sent to as a
					// group and a contact as a private chat.
					forwardTo(contactInfo.getId(), contactInfo.getConversationType());
				Toast.makeText(ForwardSelectContactActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_SHORT).show();
				setResult(86);
				finish();
			}

			@Override
			public void onNegativeButtonClicked() {

			}
		});

		dialog.show();
	}

	@Override
	protected void onPickSummaryViewClick() {
		// Hands a copy of the current selection to the detail screen under request code 60.
		// Entries removed there come back through onActivityResult.
		ArrayList<SelectedContactInfo> contactInfoArrayList = new ArrayList<>();
		contactInfoArrayList.addAll(selectedInfos);
		Intent intent = new Intent(ForwardSelectContactActivity.this, ForwardSelectedDetailActivity.class);
		intent.putExtra(ForwardConst.FROM_FORWARD_GROUP, false);
		intent.putParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS, contactInfoArrayList);
		startActivityForResult(intent, 60);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request 60 with RESULT_OK, entries whose id is in the returned removed list are
		// dropped. groupCount is then rebuilt from scratch, counting only GROUP entries.
		if (resultCode == RESULT_OK) {
			if (requestCode == 60) {
				groupCount = 0;
				ArrayList<String> removedIds = data.getStringArrayListExtra(ForwardConst.REMOVED);
				Iterator<SelectedContactInfo> iterator = selectedInfos.iterator();

				while (iterator.hasNext()) {
					SelectedContactInfo next = iterator.next();
					if (removedIds.contains(next.getId())) {
						iterator.remove();
					}
				}

				for (SelectedContactInfo info : selectedInfos) {
					if (info.getConversationType().equals(Conversation.ConversationType.GROUP)) {
						groupCount ++;
					}
				}

				// With no groups left, the label is refreshed by updateCountView in onResume.
				if (groupCount > 0) {
					// Label joins the checked staff count from PickManager with the group count.
					countTextView.setText(getString(R.string.rce_selected_contacts_count, PickManager.getInstance().getCheckedStaffIds().size()) + getString(R.string.rce_selected_groups_count, groupCount));
				}
			}
		}
	}

	@Override
	protected void updateCountView() {
		// Uses the combined label only when groups are selected, otherwise the base label. It then
		// always pulls newly checked staff into selectedInfos.
		if (groupCount > 0) {
			countTextView.setText(getString(R.string.rce_selected_contacts_count, PickManager.getInstance().getCheckedStaffIds().size()) + getString(R.string.rce_selected_groups_count, groupCount));
		} else {
			super.updateCountView();
		}
		updateSelectContact();
	}

	private void updateSelectContact() {
		selectedInfoId.clear();
		for (SelectedContactInfo info : selectedInfos) {
			selectedInfoId.add(info.getId());
		}

		// Ids already in selectedInfos are skipped, so each checked staff member is fetched at
		// most once per call.
		Set<String> checkedStaffIds = PickManager.getInstance().getCheckedStaffIds();
		for (String id : checkedStaffIds) {
			if (!selectedInfoId.contains(id)) {
				// Each missing staff entry is added asynchronously; confirming syncs the rest
				// first through updateSelectContactForTXG.
				UserTask.getInstance().getStaffInfo(id, new SimpleResultCallback<StaffInfo>() {
					@Override
					public void onSuccessOnUiThread(StaffInfo staffInfo) {
						SelectedContactInfo info = new SelectedContactInfo();
						info.setName(staffInfo.getName());
						info.setId(staffInfo.getUserId());
						info.setPortraitUrl(staffInfo.getPortraitUrl());
						info.setConversationType(Conversation.ConversationType.PRIVATE);
						selectedInfos.add(info);
					}
				});
			}
		}
	}

	/**
	 * This is a synchronous version of updateSelectContact that reads staff from the local
	 * database. It is used before opening the detail screen and before confirming, so the list
	 * is complete.
	 */
	private void updateSelectContactForTXG() {
		selectedInfoId.clear();
		for (SelectedContactInfo info : selectedInfos) {
			selectedInfoId.add(info.getId());
		}

		Set<String> checkedStaffIds = PickManager.getInstance().getCheckedStaffIds();
		for (String id : checkedStaffIds) {
			if (!selectedInfoId.contains(id)) {
				StaffInfo staffInfo = UserTask.getInstance().getStaffInfoFromDB(id);
				SelectedContactInfo info = new SelectedContactInfo();
				info.setName(staffInfo.getName());
				info.setId(staffInfo.getUserId());
				info.setPortraitUrl(staffInfo.getPortraitUrl());
				info.setConversationType(Conversation.ConversationType.PRIVATE);
				selectedInfos.add(info);
			}
		}
	}

	@Override
	public void onBackClick() {
		hideSummaryLayout();
		handleBack();
	}

	@Override
	public void onBackPressed() {
		// The fragment in the container gets the back press first. The activity closes only when
		// the fragment returns false or does not listen for back presses.
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(cn.rongcloud.rce.kit.R.id.container);
		boolean hasBackListener = currentFragment instanceof OnBackPressedListener;

		if (hasBackListener) {
			if (!((OnBackPressedListener) currentFragment).onBackPressed()) {
				hideSummaryLayout();
				handleBack();
			}
		} else {
			hideSummaryLayout();
			handleBack();
		}
	}

	/**
	 * Collapses the selection summary panel before leaving, if it is showing.
	 */
	private void hideSummaryLayout() {
		if (summaryLinearLayout.getVisibility() == View.VISIBLE) {
			summaryLinearLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns PickManager's currently checked staff ids and group ids to the caller with result
	 * code 80, then closes.
	 */
	private void handleBack() {
		ArrayList<String> backSelectedId = new ArrayList<>(PickManager.getInstance().getCheckedStaffIds());
		ArrayList<String> backSelectedGroupId = new ArrayList<>(PickManager.getInstance().getCheckedMyGroupsIds());
		Intent intent = new Intent();
		intent.putStringArrayListExtra(ForwardConst.SELECTED_BACK_STAFFS, backSelectedId);
		intent.putStringArrayListExtra(ForwardConst.SELECTED_BACK_GROUPS, backSelectedGroupId);

		setResult(80, intent);
		finish();
	}


	@Override
	public void onPickStaffOverMaxLimit(int limit) {
		Toast.makeText(this, getString(R.string.rce_forward_message_exceed_max_limit, DEFAULT_MAX_FORWARD_COUNT), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds a new Message for the target that reuses the original content. Location content goes
	 * through sendLocationMessage, and every other kind goes through the image or plain send
	 * below. All callbacks are null, so no send result comes back here.
	 */
	private void startForwardMessage(String targetId, Conversation.ConversationType type, Message message) {

		MessageContent content = message.getContent();

		if (content instanceof LocationMessage) {
			Message locationMessage = Message.obtain(targetId, type, content);

			IMTask.IMKitApi.sendLocationMessage(locationMessage, null, null, null);
		} else {

			final Message outgoingMessage = Message.obtain(targetId, type, content);
			// 未上传过的图片消息需走图片发送流程
			if (content instanceof ImageMessage && ((ImageMessage)content).getRemoteUri() == null) {
				IMTask.IMKitApi.sendImageMessage(outgoingMessage, null, null, (RongIMClient.SendImageMessageCallback) null);
			} else {
				IMTask.IMKitApi.sendMessage(outgoingMessage, null, null, (IRongCallback.ISendMediaMessageCallback) null);
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the register call in onCreate, so recall and picker events stop arriving after
		// destruction.
		EventBus.getDefault().unregister(this);
	}

	public void onEventMainThread(Event.RemoteMessageRecallEvent event) {
		// Recall events for messages that ForwardActivity.isForwardMessage does not match against
		// forwardMessage or forwardMessages are ignored.
		if (!ForwardActivity.isForwardMessage(event.getMessageId(), forwardMessage, forwardMessages)) {
			return;
		}
		// A recall of a message being forwarded closes the screen. In multi-message mode it also
		// reports result code 83.
		if (isSingleForward) {
			finish();
		} else {
			setResult(83);
			finish();
		}
	}

	@Override
	public void onCheckStatusUpdate(String staffId) {
		if (!TextUtils.isEmpty(staffId)) {
			return;
		}
		Set<SelectedContactInfo> checkedMyGroups = PickManager.getInstance().getCheckedMyGroups();
		Set<SelectedContactInfo> uncheckableMyGroups = PickManager.getInstance().getUncheckableMyGroups();
		if (checkedMyGroups != null && checkedMyGroups.size() > 0) {
			selectedInfos.addAll(checkedMyGroups);
		}
		if (uncheckableMyGroups != null && uncheckableMyGroups.size() > 0) {
			selectedInfos.removeAll(uncheckableMyGroups);
		}

		if (selectedInfos != null) {
			groupCount = 0;
			for (SelectedContactInfo info : selectedInfos) {
				if (info.getConversationType() == Conversation.ConversationType.GROUP) {
					groupCount ++;
				}
			}
		}
		updateCountView();
		updateCountEnable(selectedInfos.size());
	}

	/**
	 * Adds each group id in the event as a GROUP entry read from the local database. It then fills
	 * in checked staff synchronously, so the detail screen opens with the complete selection.
	 */
	public void onEventMainThread(PickSummaryViewClick click) {
		List<String> groupIds = click.getGroupIds();
		if (groupIds != null && groupIds.size() > 0) {
			for (String s : groupIds) {
				GroupInfo groupInfoFromDb = GroupTask.getInstance().getGroupInfoFromDb(s);
				SelectedContactInfo info = new SelectedContactInfo();
				info.setName(groupInfoFromDb.getName());
				info.setId(groupInfoFromDb.getId());
				info.setPortraitUrl(groupInfoFromDb.getPortraitUrl());
				info.setConversationType(Conversation.ConversationType.GROUP);
				selectedInfos.add(info);
			}
		}
		updateSelectContactForTXG();
		onPickSummaryViewClick();
	}

	/**
	 * Confirms immediately, as if the confirm button had been pressed, when the event carries at
	 * least one staff id. The targets still come from selectedInfos. A null or empty id list does
	 * nothing.
	 */
	public void onEventMainThread(InitPickModule initPickModule) {
		List<String> ids = new ArrayList<>();
		if (initPickModule.getStaffIds() != null) {
			ids.addAll(initPickModule.getStaffIds());
		}

		if (ids.size() > 0) {
			onClickConfirmButton(ids);
		}
	}
}
