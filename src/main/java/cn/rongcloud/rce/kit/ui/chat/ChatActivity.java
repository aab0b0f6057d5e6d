/*
 * Drives a single chat screen: it reads the conversation type and target id from the launching
 * URI, hosts the chat fragment found in its layout, and keeps the custom action bar, the mute mask
 * over the input area and the input box in step with that conversation. For groups it loads group
 * info, membership and mute status, then reacts to EventBus events that change them. For private
 * chats it loads the other user's staff record and subscribes to their presence, re-subscribing on
 * a timer and showing the newest non-offline platform status as the subtitle. The fields
 * groupMute, isInGroup, groupDismissed and userType are written by asynchronous callbacks and read
 * by later callbacks and by the more-action listener, so their values depend on which result has
 * arrived first. Mention and typing listeners live from onResume to onPause, while the EventBus
 * registration and presence subscription span onCreate to onDestroy.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.gongzuoquan.SendMessageModel;
import cn.rongcloud.rce.kit.secretchat.activity.SecretChatActivity;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.call.CallOpeningActivity;
import cn.rongcloud.rce.kit.ui.call.conference.ConferenceCallSelectMemberActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.PromptDialog;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.CompanyTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.PresenceTask;
import cn.rongcloud.rce.lib.PublicServiceTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.conference.ConferenceCallClient;
import cn.rongcloud.rce.lib.conference.LibCallContext;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.GroupNotifyMessage;
import cn.rongcloud.rce.lib.message.PresenceNotificationMessage;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.model.GroupSingleMemberInfo;
import cn.rongcloud.rce.lib.model.LoginStatus;
import cn.rongcloud.rce.lib.model.OrganizationPathInfo;
import cn.rongcloud.rce.lib.model.OrganizationType;
import cn.rongcloud.rce.lib.model.PresenceInfo;
import cn.rongcloud.rce.lib.model.PublicServiceInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.IAM;

import com.google.gson.JsonObject;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.actions.OnMoreActionStateListener;
import io.rong.imkit.mention.IMentionedInputListener;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.widget.DebouncedOnClickListener;
import io.rong.imkit.widget.SpannableTextView;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.imlib.typingmessage.TypingStatus;
import io.rong.message.RichContentMessage;
import io.rong.push.RongPushClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Also serves as the click listener for the action-bar option and conference-call buttons, reached
 * through a debounced wrapper so rapid repeated taps collapse into one call.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

	private EditText editText;
	private ChatFragment chatFragment;
	private Conversation.ConversationType conversationType;
	private String targetId;

	private View actionBarView;
	private SpannableTextView actionBarTitle; // ActionBar 的 Title
	private ImageButton actionBarOptions; // ActionBar 的选项按钮
	private ImageButton actionBarCall; // ActionBar 的 call按钮

	private TextView actionBarSubTitle;
	private TextView titleSuffix; // 标题后缀

	/**
	 * Turned false for robot and application accounts and for the file transfer robot; once false,
	 * presence updates no longer show or overwrite the subtitle.
	 */
	private boolean actionBarSubTitleVisibility = true;
	/**
	 * Latest presence entry per platform title; a new entry for the same platform replaces the old
	 * one, and filterLoginState picks what to show from all entries.
	 */
	private HashMap<String, LoginStatus> loginStatusCache; // subtitle logstatus
	/**
	 * Set by the private-chat staff lookup and null until it succeeds, which is why the
	 * more-action listener checks it before reading isDeleted.
	 */
	private StaffInfo staffInfo;
	/**
	 * Text restored to the title view when typing hints end; it is updated from the intent, group
	 * info, detail-screen results, alias changes and staff records.
	 */
	private String title;

	/**
	 * Set directly when group info shows the user muted, or through updateGroupMute for mute
	 * events, which also refreshes the fragment's message list.
	 */
	private boolean groupMute;
	/**
	 * Starts false and becomes true only when a server or local membership check succeeds, so
	 * until those callbacks return the screen treats the user as outside the group.
	 */
	private boolean isInGroup;
	/**
	 * Set once group info reports DISMISS; nothing in this class resets it to false.
	 */
	private boolean groupDismissed;

	// 禁言的View
	private TextView maskView;

	/**
	 * Filled asynchronously by setActionBarVisibility; it is null until that lookup returns.
	 */
	private UserType userType;

	/**
	 * Staff name before any alias, used to restore the title when an alias is cleared.
	 */
	private String originalName;
	
	/**
	 * Pending re-subscription posted on the UI handler; kept so unSubscribeLoginStatus can remove
	 * it and end the timer loop.
	 */
	private Runnable reSubscribe;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Drop the saved fragment state so the fragments are not restored
		if (savedInstanceState != null) {
			savedInstanceState.putParcelable("android:support:fragments", null);
		}
		super.onCreate(savedInstanceState);

		// initChat sets targetId, which uploadPushEvent then forwards to the secret chat screen,
		// so this order is required; nothing is set up when the activity is already finishing.
		if (!isFinishing()) {
			initChat();
			if (getIntent() != null) {
				uploadPushEvent(getIntent());
			}
		}
	}

	@Override
	public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
		// The view references found here are read throughout initChat and its callbacks, which use
		// them without null checks.
		actionBarView = actionBar.setActionBar(R.layout.rce_actionbar_chat);

		actionBarTitle = (SpannableTextView) actionBarView.findViewById(R.id.tv_chat_title);
		titleSuffix = (TextView) actionBarView.findViewById(R.id.tv_chat_title_suffix);
		actionBarSubTitle = (TextView) actionBarView.findViewById(R.id.tv_chat_sub_title);
		actionBarOptions = (ImageButton) actionBarView.findViewById(R.id.imgbtn_chat_option);
		actionBarCall = (ImageButton) actionBarView.findViewById(R.id.imgBtn_actionbar_conference_call);
		// Both buttons share one debounced listener that forwards to onClick, which tells them
		// apart by view id.
		DebouncedOnClickListener debouncedOnClickListener = new DebouncedOnClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				ChatActivity.this.onClick(v);
			}
		};

		actionBarOptions.setOnClickListener(debouncedOnClickListener);
		actionBarCall.setOnClickListener(debouncedOnClickListener);

		// Back in the bar finishes through back() only, without the push, location-sharing and
		// conversation-list handling that onClick and onKeyDown apply.
		actionBarView.findViewById(R.id.imgbtn_chat_back).setOnClickListener(new View.OnClickListener() {
											
						   @Override
						   public void onClick(View v) {
							   back();
						   }
					   });
	}

	private void back() {
		finish();
	}

	/**
	 * When the URI path contains the encrypted conversation type name, this screen hands over to
	 * SecretChatActivity with the same target id and closes itself; otherwise a rong-scheme URI
	 * whose isFromPush query value is exactly "true" has its notification event recorded with
	 * RongPushClient.
	 */
	private void uploadPushEvent(Intent intent) {
		if (intent.getData() != null && intent.getData().getPath().contains(Conversation.ConversationType.ENCRYPTED.getName())) {
			Intent secretIntent = new Intent(this, SecretChatActivity.class);
			secretIntent.putExtra(Const.TARGET_ID, targetId);
			startActivity(secretIntent);
			finish();

			return;
		}

		if (intent.getData() != null && intent.getData().getScheme() != null && intent.getData().getScheme().equals("rong")
                && intent.getData().getQueryParameter("isFromPush") != null
                && intent.getData().getQueryParameter("isFromPush").equals("true")) {
            RongPushClient.recordHWNotificationEvent(intent);
        }
	}

	/**
	 * Order matters: the content view and EventBus registration come first, the type and target
	 * are parsed before any lookup uses them, and the fragment is located before the group
	 * callbacks and the input filter reach it.
	 */
	private void initChat() {
		setContentView(R.layout.rce_activity_chat);
		EventBus.getDefault().register(this);

		maskView = (TextView) findViewById(R.id.maskView);

		Intent intent = getIntent();
		// Example: a URI whose last segment is "group" becomes GROUP; Locale.US keeps the
		// upper-casing independent of the device language, and a segment that names no
		// ConversationType makes valueOf throw IllegalArgumentException.
		conversationType = Conversation.ConversationType.valueOf(intent.getData().getLastPathSegment().toUpperCase(Locale.US));
		targetId = intent.getData().getQueryParameter(Const.TARGET_ID);

		updateTitle();

		loginStatusCache = new HashMap<>();
		// Scans the fragments already attached after setContentView; chatFragment stays null if
		// none of them is a ChatFragment.
		List<Fragment> list = getSupportFragmentManager().getFragments();
		for (Fragment fragment : list) {
			if (fragment != null && fragment instanceof ChatFragment) {
				chatFragment = (ChatFragment) fragment;
				// While the fragment's more-action panel is open, the bar buttons and the mute
				// mask are hidden for non-robot chats; when it closes they are rebuilt from the
				// cached membership, dismissal and mute state.
				chatFragment.setMoreActionStateListener(new OnMoreActionStateListener() {
					@Override
					public void onShownMoreActionLayout() {
						if (UserType.ROBOT != userType) {
							actionBarOptions.setVisibility(View.GONE);
							actionBarCall.setVisibility(View.GONE);
							maskView.setVisibility(View.GONE);
						}
					}

					@Override
					public void onHiddenMoreActionLayout() {
						if (UserType.ROBOT != userType) {
							// Options return for non-group chats, and for groups only while the
							// user is a member and the group is not dismissed; the bar and call
							// button are also shown when conference calls are enabled for staff.
							if (Conversation.ConversationType.GROUP != conversationType || (isInGroup && !groupDismissed)) {
								if (FeatureConfigManager.getInstance().conferenceCallEnableAsStaff() ) {
									actionBarView.setVisibility(View.VISIBLE);
									actionBarCall.setVisibility(View.VISIBLE);
								}

								actionBarOptions.setVisibility(View.VISIBLE);
							}
							if (Conversation.ConversationType.PRIVATE == conversationType && staffInfo != null && staffInfo.isDeleted()) {
								showMaskView(null);
							}
							// Re-reads group info on close because mute state may have changed
							// while the panel was open; an unmuted user gets the options back and
							// the call button rechecked.
							if (isInGroup && !groupDismissed) {
								GroupTask.getInstance().getGroupInfo(targetId, new SimpleResultCallback<GroupInfo>() {
									@Override
									public void onSuccessOnUiThread(GroupInfo groupInfo) {
										if (!shouldShowMaskView(groupInfo)) {
											actionBarOptions.setVisibility(View.VISIBLE);
											updateCallUIVisibility(View.GONE);
										}
									}
								});
							}

							if (Conversation.ConversationType.GROUP == conversationType) {
								if (!isInGroup || groupDismissed) {
									maskView.setVisibility(View.VISIBLE);
								} else {
									maskView.setVisibility(View.GONE);

									// Either the flag set by earlier callbacks or the cached
									// GroupTask mute status is enough to show the muting notice on
									// the mask.
									GroupTask.GroupMuteStatus muteStatus = GroupTask.getInstance().getGroupMuteStatus(targetId);
									if (groupMute || GroupTask.GroupMuteStatus.MUTE_ON.getValue() == muteStatus.getValue()) {
                                        maskView.setVisibility(View.VISIBLE);
                                        maskView.setText(getResources().getString(R.string.rce_group_mutting));
                                    } else {
                                        maskView.setVisibility(View.GONE);
                                    }
								}
							}
						}
					}
				});
			}
		}

		// Each branch starts its own asynchronous lookup; the UI changes below happen in callbacks
		// after initChat has returned.
		switch (conversationType) {
			case GROUP:
				GroupTask.getInstance().getGroupInfo(targetId, new SimpleResultCallback<GroupInfo>() {
					@Override
					public void onSuccessOnUiThread(GroupInfo groupInfo) {
						chatFragment.setMemberCount(groupInfo.getMemberCnt());
						title = TextUtils.isEmpty(groupInfo.getName()) ? title : groupInfo.getName();
						actionBarTitle.setText(title);
						actionBarSubTitle.setSingleLine();
						actionBarSubTitle.setEllipsize(TextUtils.TruncateAt.END);
						// 如果是全员群，或者是公司群，显示公司名称
						String titleSuffixStr = "(" + groupInfo.getMemberCnt() + ")";
						// Example: a group with 12 members gets the suffix "(12)".
						titleSuffix.setText(titleSuffixStr);
						// Whole-company and company groups take the subtitle from the company
						// record in the local database, preferring its full name; nothing changes
						// when no record exists or both names are empty.
						if (groupInfo.getType().equals(GroupInfo.GroupType.ALL) || groupInfo.getType().equals(GroupInfo.GroupType.COMPANY)) {
							CompanyInfo companyInfo = CompanyTask.getInstance().getCompanyInfoFromDb(groupInfo.getOrganizationId());
							if (companyInfo != null && !TextUtils.isEmpty(companyInfo.getFullName())) {
								actionBarSubTitle.setText(companyInfo.getFullName());
								actionBarSubTitle.setVisibility(View.VISIBLE);
							} else if (companyInfo != null && !TextUtils.isEmpty(companyInfo.getName())) {
								actionBarSubTitle.setText(companyInfo.getName());
								actionBarSubTitle.setVisibility(View.VISIBLE);
							}
						} else if(groupInfo.getType() == GroupInfo.GroupType.DEPARTMENT){
							// For department groups the first entry of the chief path is looked up
							// as a company id; a non-empty path shows the subtitle even when no
							// company name is found, while an empty or null path hides it.
							OrganizationTask.getInstance().getOrganizationChiefPath(groupInfo.getDepartId(), OrganizationType.DEPARTMENT, new SimpleResultCallback<List<OrganizationPathInfo>>() {
								@Override
								public void onSuccessOnUiThread(List<OrganizationPathInfo> result) {
									if(result != null && result.size() > 0){										
										CompanyInfo companyInfo = CompanyTask.getInstance().getCompanyInfoFromDb(result.get(0).getId());
										if (companyInfo != null) {
											// 显示公司名
											if (!TextUtils.isEmpty(companyInfo.getFullName())) {
												actionBarSubTitle.setText(companyInfo.getFullName());
											} else if (!TextUtils.isEmpty(companyInfo.getName())) {
												actionBarSubTitle.setText(companyInfo.getName());
											}
										} 
										actionBarSubTitle.setVisibility(View.VISIBLE);
									}else {
										actionBarSubTitle.setVisibility(View.GONE);
									}
								}
							});
						}else {
							actionBarSubTitle.setVisibility(View.GONE);
						}
						
						// Muted: voice toggle hidden, references disabled, mask shown, call hidden
						// and the keyboard dismissed while the draft text is kept, since
						// clearEditText is given false.
						if (shouldShowMaskView(groupInfo)) {
							if (chatFragment != null) {
								chatFragment.hideRceVoiceInputToggle();
							}

							chatFragment.changeReferenceDisable(false);
							maskView.setVisibility(View.VISIBLE);

							actionBarCall.setVisibility(View.GONE);
							clearEditText(false);
							groupMute = true;
						} else {
							chatFragment.changeReferenceDisable(true);
							maskView.setVisibility(View.GONE);
							updateCallUIVisibility(View.GONE);
						}

						// A dismissed group overrides the mute result above: options and call are
						// hidden, the mask goes blank and the draft is cleared.
						if (groupInfo != null) {
							if (groupInfo.getGroupStatus().equals(GroupTask.GroupStatus.DISMISS)) {
								RceLog.d(TAG, "groupStatus dismiss");
								groupDismissed = true;
								actionBarOptions.setVisibility(View.GONE);
								actionBarCall.setVisibility(View.GONE);
								chatFragment.changeReferenceDisable(false);
								maskView.setVisibility(View.VISIBLE);
								maskView.setText("");
								clearEditText();
							}else if (groupInfo.getGroupStatus().equals(GroupTask.GroupStatus.NORMAL)){
								RceLog.d(TAG, "groupStatus normal");
								actionBarOptions.setImageDrawable(getResources().getDrawable(R.drawable.rce_selector_option_group_chat));
							}
						}

						// Membership is confirmed with the server; GROUP_MEMBER_NOT_FOUND locks
						// the screen at once, while any other error falls back to isMemberInGroup
						// before deciding.
						GroupTask.getInstance().getGroupMemberFromServer(targetId, IMTask.IMLibApi.getCurrentUserId(), new SimpleResultCallback<GroupSingleMemberInfo>() {

							@Override
							public void onSuccessOnUiThread(GroupSingleMemberInfo groupSingleMemberInfo) {
								isInGroup = true;
								RceLog.d(TAG, "getGroupMemberFromServer: onSuccessOnUiThread: isInGroup: " + isInGroup);

								actionBarOptions.setImageDrawable(getResources().getDrawable(R.drawable.rce_selector_option_group_chat));
							}

							@Override
							public void onFailOnUiThread(RceErrorCode e) {
								if (e == RceErrorCode.GROUP_MEMBER_NOT_FOUND) {
									isInGroup = false;
									RceLog.d(TAG, "getGroupMemberFromServer: GROUP_MEMBER_NOT_FOUND: isInGroup: " + isInGroup);
									actionBarOptions.setVisibility(View.GONE);
									actionBarCall.setVisibility(View.GONE);
									maskView.setVisibility(View.VISIBLE);
									chatFragment.changeReferenceDisable(false);
									maskView.setText("");
									clearEditText();
								} else {
									GroupTask.getInstance().isMemberInGroup(targetId, IMTask.IMLibApi.getCurrentUserId(),
											new BooleanResultCallback() {
												@Override
												public void onTrueOnUiThread() {
													RceLog.d(TAG, "isMemberInGroup true");
													isInGroup = true;
													actionBarOptions.setImageDrawable(getResources().getDrawable(R.drawable.rce_selector_option_group_chat));
												}

												@Override
												public void onFalseOnUiThread(RceErrorCode e) {
													RceLog.d(TAG, "isMemberInGroup false");
													isInGroup = false;
													actionBarOptions.setVisibility(View.GONE);
													actionBarCall.setVisibility(View.GONE);
													maskView.setVisibility(View.VISIBLE);
													chatFragment.changeReferenceDisable(false);
													maskView.setText("");
													clearEditText();
												}
											});
								}
							}
						});
					}
				});
				break;
			case PRIVATE:
				// The file transfer robot skips every staff lookup, and this return leaves
				// initChat, so the presence subscription, setActionBarVisibility and the input
				// filter and layout listener below are not set up for it.
				if (FeatureConfigManager.getInstance().getFileTransferRobotId().equals(targetId)) {
					actionBarCall.setVisibility(View.GONE);
					return;
				}
				// getStaffInfo takes two callbacks; the first always stores the record, while the
				// second stores it only when none is held yet or Utils.isUserInfoChanged reports a
				// difference, so an unchanged repeat does not rewrite the title and user cache.
				UserTask.getInstance().getStaffInfo(targetId, new SimpleResultCallback<StaffInfo>() {
					@Override
					public void onSuccessOnUiThread(StaffInfo staffInfo) {
						ChatActivity.this.staffInfo = staffInfo;
						// IAM.granted is given the target and its executive flag; a false result
						// hides the call button.
						if (!IAM.granted(targetId, ChatActivity.this.staffInfo.isExecutive())) {
							actionBarCall.setVisibility(View.GONE);
						}
						originalName = ChatActivity.this.staffInfo.getName();
						if (!TextUtils.isEmpty(ChatActivity.this.staffInfo.getPortraitUrl())) {
							refreshUserInfoCache(ChatActivity.this.staffInfo);
						}
						// A deleted account gets the blank mask over the input area.
						if (ChatActivity.this.staffInfo.isDeleted()) {
							showMaskView(null);
						}
					}
				}, new SimpleResultCallback<StaffInfo>() {
					@Override
					public void onSuccessOnUiThread(StaffInfo staffInfo) {
						if (ChatActivity.this.staffInfo == null || Utils.isUserInfoChanged(ChatActivity.this.staffInfo, staffInfo)) {
							ChatActivity.this.staffInfo = staffInfo;
							refreshUserInfoCache(ChatActivity.this.staffInfo);
						}
						if (ChatActivity.this.staffInfo.isDeleted()) {
							showMaskView(null);
						}
					}
				});
			case APP_PUBLIC_SERVICE:
			case PUBLIC_SERVICE:
				actionBarOptions.setImageDrawable(getResources().getDrawable(R.drawable.rce_selector_option_chat));
				break;
			default:
				RceLog.e(TAG, "conversation type error");
				break;
		}

		// subscribeLoginStatus runs before setActionBarVisibility has set userType, so its ROBOT
		// check sees null on this first call.
		subscribeLoginStatus();
		setActionBarVisibility();

		if (chatFragment != null) {
			editText = chatFragment.getInputEditText();
			// setFilters replaces any filters already on the input with the GB18030 byte-length
			// cap defined at the end of this class.
			editText.setFilters(new InputFilter[] {inputFilter});
			editText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					int oldHeight = oldBottom - oldTop;
					if(oldHeight == 0){//oldheight=0 when layouted init
						return;
					}
					int newHeight = bottom - top;
					// Example: the input grows from 120 to 180 px, so dHeight is 60 and the mask's
					// height rises by 60 to keep matching the input; a shrink gives a negative
					// delta and lowers it.
					int dHeight = newHeight - oldHeight;
					if(dHeight == 0) return;
					if (maskView!=null){// grow or shrink maskView along with the input box
						ViewGroup.LayoutParams lp = maskView.getLayoutParams();
						lp.height += dHeight;
						maskView.setLayoutParams(lp);
					}
				}
			});
		}
	}

	/**
	 * When the intent carries no title, only public-service chats fetch a name, and that name goes
	 * to the view alone, leaving the title field empty for later restores; other types keep a
	 * blank title until their own lookups set one.
	 */
	private void updateTitle() {
		title = getIntent().getData().getQueryParameter(Const.TITLE);
		if (TextUtils.isEmpty(title)) {
			if (conversationType.equals(Conversation.ConversationType.PUBLIC_SERVICE) || conversationType.equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)) {
				PublicServiceTask.getInstance().getPublicServiceInfo(targetId, new SimpleResultCallback<PublicServiceInfo>() {
					@Override
					public void onSuccessOnUiThread(PublicServiceInfo publicServiceInfo) {
						if (publicServiceInfo != null) {
							actionBarTitle.setText(publicServiceInfo.getName());
						}
					}
				});
			}
		} else {
			actionBarTitle.setText(title);
		}
	}

	/**
	 * Applies the call-button rule first, then for private chats a second staff lookup records
	 * userType and strips the subtitle, options, call button and input extension for robot and
	 * application accounts other than the file transfer robot.
	 */
	private void setActionBarVisibility() {
		updateCallUIVisibility(View.GONE);
		if (conversationType == Conversation.ConversationType.PRIVATE) {
			UserTask.getInstance().getStaffInfo(targetId, new SimpleResultCallback<StaffInfo>() {
				@Override
				public void onSuccessOnUiThread(StaffInfo staffInfo) {
					if (staffInfo != null) {
						userType = staffInfo.getUserType();
						if (UserType.ROBOT == userType || UserType.APPLICATION == userType) {

							if (!targetId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
								actionBarSubTitleVisibility = false;
								actionBarSubTitle.setVisibility(View.GONE);
								actionBarOptions.setVisibility(View.GONE);
								actionBarCall.setVisibility(View.GONE);
								chatFragment.hideExtension();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Only a GONE request is conditional: public-service chats and the file transfer robot always
	 * lose the button, other chats lose it only when conference calls are disabled for the current
	 * user's type, staff or otherwise. Example: a staff user with conferenceCallEnableAsStaff true
	 * keeps the button unchanged. Any other visibility is applied as given.
	 */
	private void updateCallUIVisibility(int visibility) {

		if (visibility == View.GONE) {
			if(conversationType.equals(Conversation.ConversationType.PUBLIC_SERVICE)
					|| conversationType.equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)
					|| targetId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())){
				actionBarCall.setVisibility(visibility);
			}else{
				if(CacheTask.getInstance().getMyStaffInfo().getUserType().equals(UserType.STAFF)){
					if(!FeatureConfigManager.getInstance().conferenceCallEnableAsStaff()){
						actionBarCall.setVisibility(visibility);
					}
				}else{
					if(!FeatureConfigManager.getInstance().conferenceCallEnableAsVisitor()){
						actionBarCall.setVisibility(visibility);
					}
				}
			}
		} else {
			actionBarCall.setVisibility(visibility);
		}
	}

	// 展示禁言蒙层
	private boolean shouldShowMaskView(GroupInfo groupInfo) {

		// The group manager is never masked; anyone else is when the group is muted and they are
		// not whitelisted, or when they are blacklisted. Example: MUTE_ON with the user NORMAL
		// gives true, MUTE_ON with MUTE_WHITELIST gives false, mute off with MUTE_BLACKLIST gives
		// true.
		GroupTask.GroupMuteStatus groupMuteStatus = groupInfo.getGroupMuteStatus();
		List<GroupMemberInfo> groupMemberInfos = groupInfo.getMembers();
		// A user missing from the member list counts as NORMAL; if the user is listed more than
		// once, the last entry wins because the loop does not stop at the first match.
		GroupTask.GroupMemberMuteStatus memberMuteStatus = GroupTask.GroupMemberMuteStatus.NORMAL;
		String currentUserId = IMTask.IMKitApi.getCurrentUserId();
		if (groupMemberInfos != null) {
			for (GroupMemberInfo info : groupMemberInfos) {
				if (currentUserId.equals(info.getMemberId())) {
					memberMuteStatus = info.getMemberMuteStatus();
				}
			}
		}
		String groupCreatorId = groupInfo.getManagerId();
		return !groupCreatorId.equals(currentUserId) && ((groupMuteStatus == GroupTask.GroupMuteStatus.MUTE_ON &&
				memberMuteStatus != GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST)
				|| memberMuteStatus == GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST);
	}

	// 展示禁言蒙层
	private void showMaskView(String tip) {
		// A null or empty tip leaves the mask blank; visibility is only changed when the mask is
		// not already shown.
		if (TextUtils.isEmpty(tip)) {
			maskView.setText("");
		} else {
			maskView.setText(tip);
		}
		if (maskView.getVisibility() != View.VISIBLE) {
			maskView.setVisibility(View.VISIBLE);
		}
	}

	@Override
		public void onClick(View v) {
			// Options opens the matching detail screen with request code 21, which
			// onActivityResult uses to pick up a changed title and member count.
			if (v.getId() == R.id.imgbtn_chat_option) {

				Intent intent = getChatDetailIntent();
				intent.putExtra(Const.CONVERSATION_TYPE, conversationType.getValue());
				intent.putExtra(Const.TARGET_ID, targetId);
				intent.putExtra(Const.NAME, title);
				startActivityForResult(intent, 21);

			} else if (v.getId() == R.id.imgbtn_chat_back) {
				// When isPush is set, leaving goes to MainActivity instead of returning to the
				// previous screen.
				if(isPush){
					Intent intent = new Intent(ChatActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
					return;
				}
				// An active location share must be confirmed through the fragment's dialog before
				// leaving; otherwise the screen closes and asks the conversation list to come
				// forward.
				if(chatFragment.isLocationSharing()){
					chatFragment.showQuitLocationSharingDialog(this);

				}else {
					back();
					needToConversationList();
				}

			} else if (v.getId() == R.id.imgBtn_actionbar_conference_call) {
				// Only one conference call at a time: an active one gets a toast. Groups pick
				// members first, while private chats go straight to CallOpeningActivity with the
				// target as the only member.
				if(ConferenceCallClient.getInstance().isConferenceCallActive()) {
					Toast.makeText(this, R.string.rce_conference_call_active, Toast.LENGTH_SHORT).show();
				} else {
					//群发起多人音视频
					if (conversationType.equals(Conversation.ConversationType.GROUP)) {
						Intent intent = new Intent(this, ConferenceCallSelectMemberActivity.class);
						intent.putExtra(Const.GROUP_ID, targetId);
						intent.putExtra(Const.FROM_WHERE, Const.FROM_CONVERSATION);
						startActivity(intent);
					} else if (conversationType.equals(Conversation.ConversationType.PRIVATE)) {
						ArrayList<String> addMembers = new ArrayList<>();
						addMembers.add(targetId);
						Intent intent = new Intent(this, CallOpeningActivity.class);
						intent.putExtra(Const.FROM_WHERE, Const.FROM_CONVERSATION);
						intent.putStringArrayListExtra(Const.ADD_MEMBERS, addMembers);
						startActivity(intent);

					}

				}
			}
		}

		/**
		 * Any type other than group and the two public-service types, including private, opens
		 * PrivateChatDetailActivity.
		 */
		private Intent getChatDetailIntent(){
		Intent intent = new Intent();
		switch (conversationType){
			case GROUP:
				intent.setClass(this, GroupChatDetailActivity.class);
				break;
			case PUBLIC_SERVICE:
			case APP_PUBLIC_SERVICE:
				intent.setClass(this, PublicServiceChatDetailActivity.class);
				break;
			default:
				intent.setClass(this, PrivateChatDetailActivity.class);
				break;
		}
		return intent;
	}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// RESULT_OK results are handled by request code; resultCode 82 instead resets the
			// fragment's more-action state, and anything else goes to the superclass.
			if (resultCode == Activity.RESULT_OK) {
				// Request 32 carries selected contacts whose user ids start a multi call; because
				// the following chain tests 21 and 51 separately, a 32 result also reaches
				// super.onActivityResult.
				if (requestCode == 32) {
					ArrayList<StaffInfo> staffInfoArrayList=null;
					// A malformed extra is logged and treated as no selection, so no call is
					// started.
					try {
						staffInfoArrayList = data.getParcelableArrayListExtra("selectedContacts");
					} catch (Exception e) {
						RceLog.d(TAG,"security audit－invalid data may cause a denial of service");
					}
					ArrayList<String> selectedMembers = new ArrayList<>();
					if(staffInfoArrayList!=null) {
						for (StaffInfo staffInfo : staffInfoArrayList) {
							selectedMembers.add(staffInfo.getUserId());
						}
						LibCallContext.startMultiCall(this, selectedMembers, 1);
					}
				}
				// A null result closes this screen. A missing member count arrives as -1 and
				// leaves the fragment's count unchanged.
				if (requestCode == 21) {
					if (data != null) {
						String titleStr = data.getStringExtra(Const.TITLE);
						if (!TextUtils.isEmpty(titleStr)) {
							title = titleStr;
						}
						int memberCount = data.getIntExtra(Const.MEMBER_COUNT, -1);
						if (memberCount != -1) {
							chatFragment.setMemberCount(memberCount);
						}
						actionBarTitle.setText(title);
						String titleSuffixStr = "(" + memberCount + ")";
						titleSuffix.setText(titleSuffixStr);
					} else {
						finish();
					}

				} else if (requestCode == 51) {
					// Request 51 comes from the mention picker started in onResume; the all-member
					// choice is mentioned as user id "ALL" with the localized label.
					if (data.getBooleanExtra(Const.ALL_MEMBER, false)) {
						UserInfo userInfo = new UserInfo("ALL", getString(R.string.rce_mention_all_member), Uri.parse(""));
						RongMentionManager.getInstance().mentionMember(userInfo);
					} else {
						try {
							UserInfo userInfo = (UserInfo) data.getParcelableExtra(Const.USER_INFO);
							RongMentionManager.getInstance().mentionMember(userInfo);
						} catch (Exception e) {
							RceLog.d(TAG,"security audit－invalid data may cause a denial of service");
						}
					}
				} else {
					super.onActivityResult(requestCode, resultCode, data);
				}
			} else if (resultCode == 82) {
				chatFragment.resetMoreActionState();
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}

		}

		@Override
		protected void onResume() {
			super.onResume();
			// Both listeners are cleared in onPause, so they act on this screen only while it is
			// in the foreground.
			RongMentionManager.getInstance().setMentionedInputListener(new IMentionedInputListener() {
				@Override
				public boolean onMentionedInput(Conversation.ConversationType conversationType, String targetId) {

					// Uses the targetId handed in by the mention manager, not the field.
					Intent intent = new Intent(ChatActivity.this, ChatMentionActivity.class);
					intent.putExtra(Const.TARGET_ID, targetId);
					startActivityForResult(intent, 51);

					return true;
				}
			});
			RongIMClient.setTypingStatusListener(new RongIMClient.TypingStatusListener() {
				@Override
				public void onTypingStatusChanged(Conversation.ConversationType type, final String targetId, final Collection<TypingStatus> collection) {

					// 匹配对方id
					if (type.equals(conversationType) && targetId.equals(ChatActivity.this.targetId)) {
						// The typing callback is not assumed to run on the main thread, so the
						// title change is posted to the UI handler.
						TaskManager.getInstance().getUiHandler().post(new Runnable() {
							@Override
							public void run() {
								// Only the first status is read: text messages show the typing
								// hint, voice messages the speaking hint, other content types an
								// empty title; an empty collection restores the saved title.
								// AbsoluteSizeSpan(34) sets the hint size in pixels.
								int count = collection.size();
								if (count > 0) {
									Iterator it = collection.iterator();
									String text = "";
									if (it.hasNext()) {
										Object status = it.next();
										String objectName = ((TypingStatus) status).getTypingContentType();

										if (objectName.equals("RC:TxtMsg")) {
											text = getString(R.string.rce_typing);
										} else if (objectName.equals("RC:VcMsg")) {
											text = getString(R.string.rce_speaking);
										}
									}

									SpannableString sp = new SpannableString(text);
									sp.setSpan(new AbsoluteSizeSpan(34), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
									actionBarTitle.setText(sp);
								} else { // 恢复标题
									actionBarTitle.setText(title);
								}
							}
						});
					}
				}
			});
		}

		@Override
		protected void onPause() {
			super.onPause();
			RongMentionManager.getInstance().setMentionedInputListener(null);
			RongIMClient.setTypingStatusListener(null);
		}

		@Override
		protected void onDestroy() {
			// Presence cleanup comes first so the pending re-subscription is removed and the
			// subscription dropped before the EventBus registration ends.
			unSubscribeLoginStatus();
			EventBus.getDefault().unregister(this);
			super.onDestroy();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back is handled here only when the fragment does not consume it, following the same
			// push, location-sharing and close path as onClick.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && chatFragment != null && !chatFragment.onBackPressed()) {

				if(isPush){
					Intent intent = new Intent(ChatActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
					return true;
				}

				if(chatFragment.isLocationSharing()){
					chatFragment.showQuitLocationSharingDialog(this);

					return true;
				}

				back();
				needToConversationList();
			}

			return false;
		}

		/**
		 * Public-service chats return without posting; other types post
		 * BackToConversationListEvent on RongContext's event bus.
		 */
		private void needToConversationList() {
			if (conversationType.equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)
					|| conversationType.equals(Conversation.ConversationType.PUBLIC_SERVICE)) {
				return;
			}

			RongContext.getInstance().getEventBus().post(new Event.BackToConversationListEvent());
		}

		/**
		 * Events for other users are ignored. The new status replaces the cached entry for its
		 * platform, and the newest non-offline entry overall is shown.
		 */
		public void onEventMainThread(PresenceNotificationMessage message) {
			if (message.getTargetId().equals(targetId)) {
				LoginStatus status = new LoginStatus(message.getTitle(),
						LoginStatus.LOGIN_STATUS.fromString(message.getValue()), message.getUpdateDt());

				// 按平台缓存订阅信息
				loginStatusCache.put(status.getPlatform(), status);

				// 过滤得到当前登录信息
				LoginStatus displayStatus = filterLoginState(loginStatusCache);
				if (actionBarSubTitleVisibility) {
					actionBarSubTitle.setVisibility(View.VISIBLE);
					actionBarSubTitle.setText(getDisplayTitle(displayStatus));
				}
			}
		}
	
		/**
		 * Sends a rich content message built from the model to targetId as a group conversation,
		 * whatever this screen's type; the image URL fills both the image and link arguments and
		 * jielongId goes into the extra as JSON. The send callbacks are empty, so the outcome is
		 * not acted on here.
		 */
		public void onEventMainThread(SendMessageModel model) {
			String imgUrl = model.getImageUrl();
			RichContentMessage rcm = RichContentMessage.obtain(model.getTitle(), model.getContent(), imgUrl, imgUrl);
	
			JsonObject object = new JsonObject();
			object.addProperty("jielongId", model.getJielongId());
	
			rcm.setExtra(object.toString());
			final Message message = Message.obtain(targetId, Conversation.ConversationType.GROUP, rcm);
	
			RongIM.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
				@Override
				public void onAttached(Message message) {
	
				}
	
				@Override
				public void onSuccess(Message message) {
				}
	
				@Override
				public void onError(Message message, RongIMClient.ErrorCode errorCode) {
	
				}
			});
		}

		// 取消消息订阅
		private void unSubscribeLoginStatus() {
			// Removing the pending runnable ends the periodic re-subscription started by
			// subscribeLoginStatus.
			if(reSubscribe!=null) {
				TaskManager.getInstance().getUiHandler().removeCallbacks(reSubscribe);
			}
			if (conversationType == Conversation.ConversationType.PRIVATE && userType != UserType.ROBOT) {
				PresenceTask.getInstance().unsubscribeLoginStatus(targetId);
			}
		}

		/**
		 * 1. 单聊订阅对方的登录状态. 2. 服务端推送订阅信息，展示在哪个平台登录.
		 * 每个平台缓存一条信息，取更新时间最新的在线状态显示，没有则显示离线.
		 * 3. 订阅配置的时长到了后续订，重复1中所示步骤.
		 */
		private void subscribeLoginStatus() {
			// Each successful response with a positive duration posts one new runnable that calls
			// this method again, treating the duration as seconds; a late response after the
			// screen starts finishing is dropped.
			if (conversationType == Conversation.ConversationType.PRIVATE && userType != UserType.ROBOT) {
				PresenceTask.getInstance().subscribeLoginStatus(targetId, new SimpleResultCallback<PresenceInfo>() {
					@Override
					public void onSuccessOnUiThread(PresenceInfo presenceInfo) {
						// 页面销毁时不处理
						if (isFinishing()) {
							return;
						}
						// The file transfer robot never shows a presence subtitle.
						if (targetId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
							actionBarSubTitleVisibility = false;
							actionBarSubTitle.setVisibility(View.GONE);
						}
						if (presenceInfo != null) {
							List<PresenceInfo.DatasEntity> datas = presenceInfo.getDatas();
							if (datas != null && datas.size() > 0) {

								// Entries are keyed by title, the platform name that
								// getDisplayTitle later matches.
								for (PresenceInfo.DatasEntity data : datas) {
									// 按平台缓存订阅信息
									loginStatusCache.put(data.getTitle(),
											new LoginStatus(data.getTitle(),
													LoginStatus.LOGIN_STATUS.fromString(data.getValue()),
													data.getUpdateDt()));
								}
								// 过滤得到当前登录信息
								LoginStatus displayStatus = filterLoginState(loginStatusCache);
								if (displayStatus != null && actionBarSubTitleVisibility) {
									actionBarSubTitle.setVisibility(View.VISIBLE);
									actionBarSubTitle.setText(getDisplayTitle(displayStatus));
								}
							} else {
								// No data means offline on no platform, shown as the plain offline
								// text.
								LoginStatus displayStatus = new LoginStatus("",
										LoginStatus.LOGIN_STATUS.offline, 0);
								if (actionBarSubTitleVisibility) {
									actionBarSubTitle.setVisibility(View.VISIBLE);
									actionBarSubTitle.setText(getDisplayTitle(displayStatus));
								}
							}
							// 订阅时长刷新
							long duration = presenceInfo.getDuration();
							// Zero or negative stops the cycle. Example: a duration of 600 posts
							// the next subscription 600000 ms later.
							if (duration <= 0) {
								return;
							}
							reSubscribe=new Runnable() {

								@Override
								public void run() {
									subscribeLoginStatus();
								}
							};
							// 时间到了订阅下一次
							TaskManager.getInstance().getUiHandler().postDelayed(reSubscribe, duration * 1000);
						}
					}
				});
			}
		}

		// 根据更新时间筛选最新登录信息
		private LoginStatus filterLoginState(HashMap<String, LoginStatus> loginStatusCache) {
			// Example: Mobile online at 100 and another platform busy at 200 gives the busy entry
			// at 200; when every entry is offline or the map is empty, a synthetic offline status
			// with an empty platform is returned, so the result is never null.
			LoginStatus iterateStatus = null;
			for (LoginStatus loginStatus : loginStatusCache.values()) {
				// 筛掉未在线，更新时间较大的状态优先显示
				if (!LoginStatus.LOGIN_STATUS.offline.equals(loginStatus.getStatus())
						&& (iterateStatus == null || iterateStatus.getUpdateDt() < loginStatus.getUpdateDt())) {
					iterateStatus = loginStatus;
				}
			}
			if (iterateStatus == null) {
				iterateStatus = new LoginStatus("", LoginStatus.LOGIN_STATUS.offline, 0);
			}
			return iterateStatus;
		}

		// 组装状态信息
		private String getDisplayTitle(LoginStatus status) {
			// The result is a platform prefix plus a status: "Login_Status_Mobile" adds the mobile
			// label and any other platform adds nothing, so an online mobile entry reads as the
			// mobile label followed by the online label; a null status returns null, which callers
			// pass straight to setText.
			Resources resources = getResources();
			String displayTitle = "";
			switch (status.getPlatform()) {
			case "Login_Status_Mobile":
				displayTitle = resources.getString(R.string.rce_login_platform_mobile);
				break;
			default:
				break;
			}
			LoginStatus.LOGIN_STATUS statusState = status.getStatus();
			if (statusState == null) { // 异常值过滤
				return null;
			}
			switch (statusState) {
			case online:
				displayTitle += resources.getString(R.string.rce_login_status_online);
				break;
			case left:
				displayTitle += resources.getString(R.string.rce_login_status_left);
				break;
			case busy:
				displayTitle += resources.getString(R.string.rce_login_status_busy);
				break;
			case offline:
				displayTitle += resources.getString(R.string.rce_login_status_offline);
				break;
			default:
				break;
			}
			return displayTitle;
		}

		/**
		 * A forbidden-words event shows the blank mask unless the screen is closing.
		 */
		public void onEventMainThread(Event.GroupChatForbiddenWords words) {
			if (!isFinishing()) {
				if(maskView!=null) {
					maskView.setText("");
					maskView.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * Only updates for this group apply: title and count are refreshed, then membership is
		 * checked again; a member sees dismissal or the mute state applied, a non-member gets the
		 * locked screen.
		 */
		public void onEventMainThread(Event.GroupInfoUpdateEvent event) {
			final GroupInfo groupInfo = event.getGroupInfo();
			if (targetId.equals(groupInfo.getId())) {
				title = groupInfo.getName();
				chatFragment.setMemberCount(groupInfo.getMemberCnt());
				actionBarTitle.setText(title);
				actionBarTitle.setVisibility(View.VISIBLE);
				String titleSuffixStr = "(" + groupInfo.getMemberCnt() + ")";
				titleSuffix.setText(titleSuffixStr);
				titleSuffix.setVisibility(View.VISIBLE);
				GroupTask.getInstance().isMemberInGroup(targetId, IMTask.IMLibApi.getCurrentUserId(),
						new BooleanResultCallback() {
							@Override
							public void onTrueOnUiThread() {
								RceLog.d(TAG, "isMemberInGroup true");
								isInGroup = true;

								actionBarOptions.setVisibility(View.VISIBLE);
								actionBarOptions.setImageDrawable(getResources().getDrawable(R.drawable.rce_selector_option_group_chat));
								if (groupInfo.getGroupStatus() == GroupTask.GroupStatus.DISMISS){
									groupDismissed = true;
									actionBarOptions.setVisibility(View.GONE);
									actionBarCall.setVisibility(View.GONE);
									maskView.setVisibility(View.VISIBLE);
									chatFragment.changeReferenceDisable(false);
									maskView.setText("");

									clearEditText();
								} else {
									if (shouldShowMaskView(groupInfo)) {
										maskView.setVisibility(View.VISIBLE);
										chatFragment.changeReferenceDisable(false);
										maskView.setText(getResources().getString(R.string.rce_group_mutting));

										clearEditText();
										actionBarCall.setVisibility(View.GONE);
									} else {
										maskView.setVisibility(View.GONE);
										chatFragment.changeReferenceDisable(true);
										updateCallUIVisibility(View.GONE);
									}
								}
							}

							@Override
							public void onFalseOnUiThread(RceErrorCode e) {
								RceLog.d(TAG, "isMemberInGroup false");
								isInGroup = false;
								actionBarCall.setVisibility(View.GONE);
								actionBarOptions.setVisibility(View.GONE);
								chatFragment.changeReferenceDisable(false);
								maskView.setVisibility(View.VISIBLE);
								maskView.setText("");

								clearEditText();
							}
						});
			}
		}

		public void onEventMainThread(Event.BackToConversationListEvent event) {
			if (!isFinishing()) {
				finish();
			}
		}

		/**
		 * In groups the alias goes into the group user cache for that user; in private chats a
		 * non-empty alias becomes the title and an empty one restores originalName.
		 */
		public void onEventMainThread(Event.AliasChangedEvent event) {
			if (conversationType.equals(Conversation.ConversationType.GROUP)) {
				GroupUserInfo groupUserInfo =new GroupUserInfo(targetId, event.getUserId(), event.getAlias());
				IMTask.IMKitApi.refreshGroupUserInfoCache(groupUserInfo);
			} else {

				String alias = event.getAlias();
				if (!TextUtils.isEmpty(alias)) {
					title = alias;
					actionBarTitle.setText(title);
				} else {
					title = originalName;
					actionBarTitle.setText(title);
				}
			}
		}

		// 禁言状态变化
		public void onEventMainThread(GroupTask.GroupMuteEvent event) {
			// The member record is read from the local database before the group check; events for
			// other groups, and events the current user performed, change nothing.
			GroupNotifyMessage message = event.getGroupNotifyMessage();
			String currentUserId = IMTask.IMKitApi.getCurrentUserId();
			GroupMemberInfo groupMemberInfo = GroupTask.getInstance().getGroupMemberFromDb(event.getGroupId(),
					currentUserId);
			if (targetId.equals(event.getGroupId())
					&& !event.getGroupNotifyMessage().getOperatorId().equals(IMTask.IMKitApi.getCurrentUserId())) {

				// Opening mute leaves whitelisted members free and masks everyone else while
				// keeping their draft; closing mute still masks blacklisted members and clears
				// their draft; add and remove apply only when the current user is among the target
				// ids.
				switch (message.getActionType()) {
					case ACTION_MUTE_OPEN:
                        if (chatFragment != null) {
							chatFragment.hideRceVoiceInputToggle();
						}

						if (groupMemberInfo.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST) {
							maskView.setVisibility(View.GONE);
							updateGroupMute(false);
							chatFragment.changeReferenceDisable(true);
						} else {
							chatFragment.changeReferenceDisable(false);

							maskView.setVisibility(View.VISIBLE);
							updateGroupMute(true);
							clearEditText(false);

							actionBarCall.setVisibility(View.GONE);
						}
						break;
					case ACTION_MUTE_CLOSE:
						if (groupMemberInfo.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST) {
							maskView.setVisibility(View.VISIBLE);
							updateGroupMute(true);
							chatFragment.changeReferenceDisable(false);
							clearEditText();

							actionBarCall.setVisibility(View.GONE);
						} else {
							maskView.setVisibility(View.GONE);
							updateGroupMute(false);
							chatFragment.changeReferenceDisable(true);
						}
						break;
					case ACTION_MUTE_ADD:
						if (message.getTargetUserIds().contains(currentUserId)) {
							maskView.setVisibility(View.VISIBLE);
							updateGroupMute(true);
							chatFragment.changeReferenceDisable(false);
							clearEditText();

							actionBarCall.setVisibility(View.GONE);
						}
						break;
					case ACTION_MUTE_REMOVE:
						if (message.getTargetUserIds().contains(currentUserId)) {
							maskView.setVisibility(View.GONE);
							updateGroupMute(false);
							chatFragment.changeReferenceDisable(true);

							// The button is shown and then passed through updateCallUIVisibility,
							// which hides it again when conference calls are disabled for this
							// user.
							actionBarCall.setVisibility(View.VISIBLE);
							updateCallUIVisibility(View.GONE);
						}
						break;
					default:
						break;
				}
			}
		}

		/**
		 * Stores the flag and asks the fragment to refresh its current message list, so mute
		 * changes from events reach both this screen and the list.
		 */
		private void updateGroupMute(boolean groupMute) {
			this.groupMute = groupMute;
			chatFragment.updateCurrentMsgList();
		}

		public boolean isGroupMute() {
			return groupMute;
		}

		/**
		 * Only an APP_PUBLIC_SERVICE chat with this target reacts to a disable event; the dialog
		 * cannot be cancelled, its positive button clears the conversation's messages and closes
		 * the screen, and its negative button does nothing.
		 */
		public void onEventMainThread(final Event.PublicServiceDisabledEvent event) {
			if (event.getTargetId().equals(targetId) && !event.getEnable()
					&& conversationType.equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)) {
				PromptDialog promptDialog = PromptDialog.newInstance(ChatActivity.this, getString(R.string.rce_pubic_service_disabled));

				promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
					@Override
					public void onPositiveButtonClicked() {

						RongIM.getInstance().clearMessages(Conversation.ConversationType.APP_PUBLIC_SERVICE,
								event.getTargetId(), null);
						ChatActivity.this.finish();
					}

					@Override
					public void onNegativeButtonClicked() {
					}
				});

				promptDialog.disableCancel();
				promptDialog.setCancelable(false);
				promptDialog.show();
			}
		}

		public void clearEditText() {
			clearEditText(true);
		}

		/**
		 * Does nothing before initChat sets editText. With clearMsg false the draft stays, but
		 * focus, selection and the soft keyboard are still dropped.
		 */
		public void clearEditText(boolean clearMsg) {
			if (editText == null) {
				return;
			}
			if (clearMsg) {
				editText.setText("");
			}
			editText.clearFocus();
			editText.setSelected(false);
			InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}

		/**
		 * The file transfer robot is left alone. A set alias wins over the name for both the title
		 * and the cached user info; an empty portrait URL is replaced by a default avatar
		 * generated from the real name and user id.
		 */
		private void refreshUserInfoCache(StaffInfo staffInfo) {
			if(staffInfo.getUserId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId())){
				return;
			}
			String nameStr = staffInfo.getName();
			if (!TextUtils.isEmpty(staffInfo.getAlias())) {
				nameStr=staffInfo.getAlias();
			}
			title=nameStr;
			actionBarTitle.setText(title);
			String portraitStr = staffInfo.getPortraitUrl();
			UserInfo userInfo = new UserInfo(staffInfo.getUserId(), nameStr, null);
			userInfo.setPortraitUri(Uri.parse(TextUtils.isEmpty(portraitStr) ? DefaultPortraitGenerate.generateDefaultAvatar(staffInfo.getName(), staffInfo.getUserId()) : portraitStr));
			RongIM.getInstance().refreshUserInfoCache(userInfo);
		}

		/**
		 * The limit counts bytes in the GB18030 encoding, not characters.
		 */
		private final int MAX_INPUT_LENGTH = 25000;
		private final String GB18030 = "GB18030";
		// Rejects input once the text would exceed MAX_INPUT_LENGTH bytes in GB18030
		InputFilter inputFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				int sourceLen = 0;
				try {
					// If the encoding is unavailable, the edit is rejected by returning an empty
					// string.
					sourceLen = source.toString().getBytes(GB18030).length;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return "";
				}
				int destLen = 0;
				try {
					// The current text is counted without the range being replaced, so a
					// replacement is measured against the text it leaves behind.
					destLen = dest.toString().getBytes(GB18030).length
							- dest.subSequence(dstart, dend).toString().getBytes(GB18030).length;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return "";
				}
				RceLog.d("tag","String.valueOf(destLen + sourceLen)="+String.valueOf(destLen + sourceLen));
				// Example: with 24999 bytes left after removing the replaced range, typing "a" (1
				// byte in GB18030) gives 25000 and is accepted, while a common Chinese character
				// (2 bytes) gives 25001 and returns "", dropping the insertion.
				if (destLen + sourceLen > MAX_INPUT_LENGTH){
					return "";
				}
				return source;
			}
		};
}
