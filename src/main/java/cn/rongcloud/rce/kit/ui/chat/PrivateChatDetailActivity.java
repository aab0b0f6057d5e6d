/*
 * Shows the detail screen for a one-to-one conversation: the peer's name and avatar, plus entry
 * points to message search, media preview, pin creation and turning the chat into a group. The
 * title comes first from the launching intent, then from staff info loaded asynchronously, and
 * later from EventBus alias and staff updates. Adding members is a chain of results: the contact
 * picker answers under request code 22, addMember appends the peer and opens group setup under
 * code 20, and a successful group result opens the group chat and closes this screen. The file
 * transfer robot gets no add-member row and no profile link.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.group.ConversationMessageSearchActivity;
import cn.rongcloud.rce.kit.ui.group.SetGroupInfoActivity;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.portal.SimpleContactH5MultiPickActivity;
import cn.rongcloud.rce.kit.ui.picker.portal.SimpleContactMultiPickActivity;
import cn.rongcloud.rce.kit.ui.pin.PinCommonActionbarActivity;
import cn.rongcloud.rce.kit.ui.preview.ConversationPicturesPreviewActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.ListItemTextView;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserBasicInfo;
import cn.rongcloud.rce.lib.utils.IAM;

import io.rong.eventbus.EventBus;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;

public class PrivateChatDetailActivity extends ChatDetailActivity {
    TextView userNameTextView;
    AsyncImageView portraitImageView;
    /**
     * Displayed title: the intent's name at first, then the staff name or alias; it is also passed
     * to message search as the conversation title.
     */
    private String userName;
    private String portraitUri;
    private ListItemTextView addMemberItem;
    private View addMemberItemDivider;
    private TextView tvDetail;

    private StaffInfo staffInfo;
    /**
     * Name from the staff info load, kept apart from any alias so the title can fall back to it
     * when an alias is cleared.
     */
    private String originalName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //单聊
        setContentView(R.layout.rce_activity_private_chat_detail);
        Intent intent = getIntent();
        userNameTextView = (TextView) findViewById(R.id.tv_user_name);
        userName = intent.getStringExtra(Const.NAME);
        userNameTextView.setText(userName);

        portraitImageView = (AsyncImageView) findViewById(R.id.userPortrait);

        addMemberItem = (ListItemTextView) findViewById(R.id.liv_add_member);
        addMemberItemDivider = findViewById(R.id.divider_add_member);
        tvDetail = (TextView) findViewById(R.id.tv_detail);

        // Staff info arrives asynchronously and is applied on the UI thread; until then staffInfo
        // is null and the title shows the intent's name.
        UserTask.getInstance().getStaffInfo(targetId, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                if (staffInfo != null) {
                    PrivateChatDetailActivity.this.staffInfo = staffInfo;
                    //记一下最原始的名字
                    originalName = staffInfo.getName();

                    updateStaffPortrait(PrivateChatDetailActivity.this.staffInfo);
                    //非管理权限不能加人
                    if (!IAM.granted(PrivateChatDetailActivity.this.staffInfo.getUserId(), PrivateChatDetailActivity.this.staffInfo.isExecutive())) {
                        addMemberItem.setVisibility(View.GONE);
                        addMemberItemDivider.setVisibility(View.GONE);
                    }
                }
            }
        });

        // 与文件传输助手会话时，隐藏加人按钮
        if (targetId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
            // The robot's info is read from the local database; if it is missing, only an error is
            // logged and the avatar is left as it is.
            UserBasicInfo fileRobotUserInfo = UserTask.getInstance().getRobotUserInfoFromDb(targetId);
            addMemberItem.setVisibility(View.GONE);
            addMemberItemDivider.setVisibility(View.GONE);
            // The detail text is made visible only in the robot conversation.
            tvDetail.setVisibility(View.VISIBLE);

            if (fileRobotUserInfo != null) {
                // With no portrait URL the avatar is generated from the robot's id and name, with
                // the robot drawable as fallback.
                if (TextUtils.isEmpty(fileRobotUserInfo.getPortraitUrl())) {
                    portraitImageView.setAvatar(fileRobotUserInfo.getId(), fileRobotUserInfo.getName(), R.drawable.common_file_robot);
                } else {
                    portraitImageView.setAvatar(fileRobotUserInfo.getPortraitUrl(), R.drawable.common_file_robot);
                }
            } else {
                RceLog.e(TAG, "UserTask getRobotUserInfoFromDb return null! targetId:" + targetId);
            }
        }

        initCommonView();

        portraitImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the robot's avatar does nothing; for any other peer the profile opens
                // under request code 43, whose result falls to the default branch of
                // onActivityResult.
                if (targetId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                    return;
                }
                Intent i = new Intent(PrivateChatDetailActivity.this, UserDetailActivity.class);
                i.putExtra(Const.USER_ID, targetId);
                startActivityForResult(i, 43);
            }
        });

        addMemberItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //标记，子activity返回的target加当前这个人等于新建的群成员
                PickManager.getInstance().shutdownPick();
                // The peer is passed as already selected; the ids picked come back under code 22
                // and go to addMember. The H5 picker gets the same list in both id arguments, the
                // native one gets null in the first.
                ArrayList<String> selected = new ArrayList<>();
                selected.add(targetId);
                if (!RceApp.isSelectContactH5) {
                    SimpleContactMultiPickActivity.startPickForResult(
                            PrivateChatDetailActivity.this,
                            22,
                            null,
                            selected,
                            3000,
                            0,
                            getString(R.string.rce_group_member_maximum));
                } else {
                    SimpleContactH5MultiPickActivity.startPickForResult(
                            PrivateChatDetailActivity.this,
                            22,
                            selected,
                            selected,
                            3000,
                            0,
                            getString(R.string.rce_group_member_maximum));
                }

            }
        });

        //消息查找
        findViewById(R.id.itv_msg_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent searchIntent = new Intent(PrivateChatDetailActivity.this, ConversationMessageSearchActivity.class);
                // The search screen receives the current userName, so an alias applied earlier is
                // the title it shows.
                searchIntent.putExtra("conversationType", conversationType.getValue());
                searchIntent.putExtra("conversationId", targetId);
                searchIntent.putExtra("conversationTitle", userName);
                startActivity(searchIntent);
            }
        });
        //图片、视频
        findViewById(R.id.itv_msg_images).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
                // If requestPermissions returns false, the preview is not opened on this tap.
                if (!PermissionCheckUtil.requestPermissions(PrivateChatDetailActivity.this, permissions)) {
                    return;
                }
                Intent imgVideoIntent = new Intent(PrivateChatDetailActivity.this, ConversationPicturesPreviewActivity.class);
                imgVideoIntent.putExtra("target_id", targetId);
                imgVideoIntent.putExtra("conversation_type", conversationType.getValue());
                startActivity(imgVideoIntent);
            }
        });

        //创建 Pin 消息
        findViewById(R.id.itv_msg_xunhu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentP = new Intent(PrivateChatDetailActivity.this, PinCommonActionbarActivity.class);
                intentP.putExtra("conversationName", "private");
                intentP.putExtra("senderUserId", targetId);
                intentP.putExtra("targetId", targetId);
                intentP.putExtra("uiMessage", "");
                intentP.putExtra("messageType", "text");
                // The pin page URL is built from the app host and the peer's id; sender and target
                // extras are both the peer.
                intentP.putExtra("url", RceApp.appHostHttps + "/mobile/#/pin/create?type=1&from=1&conversation_type="+"1"+"&id="+targetId);
                startActivity(intentP);
            }
        });

        // Pairs with the unregister in onDestroy; the onEventMainThread handlers below receive
        // events only between the two calls.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    //监听返回会话列表的事件
    public void onEventMainThread(Event.BackToConversationListEvent event) {
        // Returning to the conversation list closes this screen.
        finish();
    }

    //监听修改用户名的事件
    public void onEventMainThread(Event.AliasChangedEvent event) {
        String alias = event.getAlias();
        // A non-empty alias replaces userName; an empty one restores userName to originalName.
        if (!TextUtils.isEmpty(alias)) {
            userName = alias;
            userNameTextView.setText(userName);
        } else {
            //不然默认用户没有的话，拿到最初的名字
            userName = originalName;
            userNameTextView.setText(userName);
        }
    }

    public void onEventMainThread(Event.StaffInfoUpdateEvent event) {
        //检查返回来的信息确实是当前会话对象的
        if (targetId.equals(event.getStaffInfo().getUserId())) {
            staffInfo = event.getStaffInfo();
            updateStaffPortrait(staffInfo);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results, and unknown request codes, go straight to the parent class.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            switch (requestCode) {
                case 20: {
                    // Code 20 is the return from group setup: a returned group id opens that group
                    // chat; in every case RESULT_OK is set and this screen finishes so the caller
                    // can react.
                    String groupId = data.getStringExtra(Const.TARGET_ID);
                    String groupName = data.getStringExtra(Const.NAME);
                    if (groupId != null) {
                        IMTask.IMKitApi.startGroupChat(this, groupId, groupName);
                    }
                    setResult(RESULT_OK);
                    finish();
                    break;
                }
                case 22:
                    // Code 22 is the contact picker returning the chosen ids under "pickedIds".
                    ArrayList<String> members = data.getStringArrayListExtra("pickedIds");
                    addMember(members);
                    break;
                default: {
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
        }
    }

    private void updateStaffPortrait(StaffInfo info) {
        // A non-empty alias wins over the name: name "Li" with alias "Boss" shows "Boss", with an
        // empty alias shows "Li".
        userName = info.getName();
        if (!TextUtils.isEmpty(info.getAlias())) {
            userName = info.getAlias();
        }
        userNameTextView.setText(userName);

        portraitUri = info.getPortraitUrl();
        // The URL is kept in portraitUri; when it is empty, the avatar is generated from id and
        // name with the default portrait drawable.
        if (TextUtils.isEmpty(portraitUri)) {
            portraitImageView.setAvatar(info.getUserId(), info.getName(), R.drawable.rc_default_portrait);
        } else {
            portraitImageView.setAvatar(Uri.parse(portraitUri));
        }
    }

    //若加人，则跳转到建组页面
    private void addMember(ArrayList<String> pickedIds) {
        //未选择任何人
        if (pickedIds == null || pickedIds.size() < 1) {
            return;
        }
        /*
          加人，开启普通的跳转
         */
        //再加上当前会话对象
        pickedIds.add(targetId);
        Intent intent = new Intent(PrivateChatDetailActivity.this, SetGroupInfoActivity.class);
        intent.putStringArrayListExtra("groupMembers", pickedIds);
        // Group setup answers under code 20, handled in onActivityResult.
        startActivityForResult(intent, 20);
    }
}
