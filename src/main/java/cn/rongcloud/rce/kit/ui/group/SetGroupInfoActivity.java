/*
 * Lets the user name a new group and give it a portrait, then creates the group with the members
 * passed in the launching intent plus the current user. onCreate loads the members' StaffInfo,
 * puts the current user first in both selectedIds and groupMembers, and then either shows a
 * portrait URL restored from saved state or assembles one from up to nine member avatars. The
 * portrait can be replaced through UploadPortraitUtil, whose photo results come back through
 * onActivityResult and whose upload callback stores the URL in groupPortraitUrl. finishCreateGroup
 * validates or defaults the name and calls GroupTask.createGroup. It then refetches member info to
 * find members with invitation state 1, optionally sends them a rich invite message, and finishes
 * with the new group's id and name as the result.
 */
package cn.rongcloud.rce.kit.ui.group;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.PhotoUtils;
import cn.rongcloud.rce.kit.ui.utils.UploadPortraitUtil;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.kit.ui.widget.LoadingDialog;
import cn.rongcloud.rce.kit.ui.widget.PromptDialog;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.PortraitUtils;

import io.rong.imkit.RongIM;
import io.rong.imkit.emoticon.AndroidEmoji;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.RichContentMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 设置群组信息
 */
public class SetGroupInfoActivity extends BaseActivity {
    // 上传照片的路径
    public static final String UPLOAD_URI = "UPLOAD_URI";
    // 设置群头像的路径
    public static final String GROUP_PORTRAIT_URI = "GROUP_PORTRAIT_URI";
    /**
     * Intent extra holding the ids of the members chosen for the group. onCreate reads it as a
     * string ArrayList.
     */
    public static final String GROUP_MEMBERS = "groupMembers";
    public static final String GROUP_FROM = "from_search";
    // 群组名最大字符数
    private static final int GROUP_NAME_MAX_CHARACTER_COUNT = 16;

    // 请求码
    public static final int REQUEST_CODE_PERMISSION_CAMERA_STORAGE = 101;
    // 获取布局中的EditText组件
    private ClearWriteEditText groupNameClearWriteEditText;
    // 设置群头像
    private AsyncImageView groupPortrait;
    // 点击按钮设置群头像
    private AsyncImageView addGroupPortrait;

    // 选中的群成员Id集合，群头像默认由这个群成员id集合决定
    private List<String> selectedIds = new ArrayList<>();
    /**
     * Null until the StaffInfo request in onCreate succeeds. After that, index 0 is always the
     * current user, followed by the fetched members in result order.
     */
    private List<StaffInfo> groupMembers;
    // 群名
    private String groupName;
    // 获取群头像的URL
    private String groupPortraitUrl = "";
    // 本地组装的群头像地址
    private String groupPortraitUrlAssembled;
    /**
     * Bitmap assembled by generateDefaultGroupPortrait. It is kept only so onDestroy can recycle
     * it.
     */
    private Bitmap groupPortraitBitmap;
    // 更新群头像加载Dialog
    private LoadingDialog updatePortraitLoading;
    /**
     * Created in initUploadPortrait before saved state is read, because restoring the upload URI
     * needs this instance.
     */
    private UploadPortraitUtil uploadPortrait;

    /**
     * Guards finishCreateGroup against double taps. It is cleared on a name-length error, while
     * members are not loaded, or on a createGroup failure; on success the activity finishes.
     */
    private boolean groupCreating;


    /**
     * 加载布局
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 布局视图
        setContentView(R.layout.rce_activity_set_group_name);

        // 加载进度条
        final LoadingDialog loadingDialog = LoadingDialog.create(this);
        // Stays visible until the StaffInfo request below succeeds or fails; both callbacks
        // dismiss it.
        loadingDialog.show();
        // 群名字EditText
        groupNameClearWriteEditText = findViewById(R.id.editGroupName);
        // 群头像组件设置
        groupPortrait = findViewById(R.id.groupPortrait);
        addGroupPortrait = findViewById(R.id.addGroupPortrait);
        // 修改群头像
        initUploadPortrait();

        // After recreation, for example while the camera or gallery activity was in front, the
        // pending upload URI and any uploaded portrait URL written by onSaveInstanceState are
        // restored here.
        if (savedInstanceState != null) {
            String uploadPath = savedInstanceState.getString(UPLOAD_URI);
            if (!TextUtils.isEmpty(uploadPath)) {
                uploadPortrait.setUploadFileUri(Uri.parse(uploadPath));
            }
            // Bundle.getString returns null when the key was not saved, so groupPortraitUrl can
            // become null here. Every later check uses TextUtils.isEmpty, which treats null like
            // empty.
            groupPortraitUrl = savedInstanceState.getString(GROUP_PORTRAIT_URI);
        }

        // List.remove(Object) drops only the first matching id. The current user is then added
        // back exactly once, at index 0, when the StaffInfo list arrives.
        ArrayList<String> members = getIntent().getStringArrayListExtra(GROUP_MEMBERS);
        //我和选中的好友创建群组，选中的好友id集合中不应该包括我自己的id
        members.remove(IMTask.IMKitApi.getCurrentUserId());

        // 获取选中用户的StaffInfo
        UserTask.getInstance().getStaffInfoList(members, new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> result) {
                // The result list is kept and mutated in place: the current user is inserted at
                // index 0 below, so generateDefaultGroupPortrait and generateDefaultGroupName both
                // see the user first.
                groupMembers = result;
                loadingDialog.dismiss();
                // 把选中的群成员用户id保存到集合中
                for (int i = 0; i < groupMembers.size(); i++) {
                    StaffInfo staffInfo = groupMembers.get(i);
                    // selectedIds is built in the same order as groupMembers. It doubles as the
                    // member list sent to createGroup and as the input to the shortMD5 file names.
                    selectedIds.add(staffInfo.getUserId());
                }

                // 添加当前用户到群组中，因为后续要根据群成员信息生成群头像，所以这里需要给群成员也添加自己的信息,包括群头像生成和创建群时的群成员
                selectedIds.add(0, IMTask.IMKitApi.getCurrentUserId());
                // 从CacheTask缓存中取出当前用户的StaffInfo
                StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
                // 添加当前用户到群成员中
                groupMembers.add(0, myStaffInfo);

                // 显示群组头像
                if (!TextUtils.isEmpty(groupPortraitUrl)) {
                    // 显示选中的头像
                    updatePortrait();
                } else {
                    //根据群成员生成群头像
                    generateDefaultGroupPortrait();
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errCode) {
                // On failure groupMembers stays null. finishCreateGroup then only shows a
                // waiting toast, and no default portrait is assembled.
                super.onFailOnUiThread(errCode);
                loadingDialog.dismiss();
            }
        });

        // 键盘弹出时调整布局
        final LinearLayout llContentContainer = (LinearLayout) findViewById(R.id.ll_content_container);
        final Button createGroupButton = (Button) findViewById(R.id.bt_create_group);
        // Re-evaluates the layout on every global layout pass, so the content scroll resets
        // whenever the soft keyboard closes.
        addLayoutListener(llContentContainer, createGroupButton);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only non-empty values are written. A missing key makes onCreate leave the upload URI
        // unset and the portrait URL null.
        Uri uploadUri = uploadPortrait.getUploadFileUri();
        if (uploadUri != null && !TextUtils.isEmpty(uploadUri.toString())) {
            outState.putString(UPLOAD_URI, uploadUri.toString());
        }
        if (!TextUtils.isEmpty(groupPortraitUrl)) {
            outState.putString(GROUP_PORTRAIT_URI, groupPortraitUrl);
        }
        super.onSaveInstanceState(outState);

    }

    /**
     * 添加布局监听，解决更改输入框或者点击键盘输入按钮时，布局是否自适应
     */
    private void addLayoutListener(final LinearLayout contentContainer, final View createGroupButton) {
        // Runs on every layout pass of the container for as long as the activity lives; the
        // listener is never removed.
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentContainer.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentContainer.getRootView().getHeight();
                // 键盘高度
                int keyboardHeight = screenHeight - (r.bottom);
                if (keyboardHeight > 100) {
                    int[] location = new int[2];
                    // 获取创建按钮在窗口中的位置
                    createGroupButton.getLocationInWindow(location);
                    contentContainer.invalidate();
                } else {
                    // A gap of 100 px or less counts as keyboard hidden, and the container scroll
                    // is reset to the top.
                    contentContainer.scrollTo(0, 0);
                }
            }
        });
    }

    /**
     * 创建群头像并添加监听
     */
    private void initUploadPortrait() {
        // Must run before the saved-state block in onCreate, which calls setUploadFileUri on this
        // instance.
        uploadPortrait = new UploadPortraitUtil(this);
        // 点击上传群头像组件监听
        addGroupPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onClick(View v) {
                // The photo is named from the same shortMD5(selectedIds) used for the assembled
                // portrait file. Before the StaffInfo request succeeds, selectedIds is still
                // empty.
                uploadPortrait.getPhotoUtils().setName(Utils.shortMD5(selectedIds));
                // 上传群头像的依赖权限
                String[] permissions = new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // 6.0系统主动获取权限
                if (PermissionCheckUtil.checkPermissions(SetGroupInfoActivity.this, permissions)) {
                    // The photo dialog opens only when both camera and storage permissions are
                    // already held. Otherwise permission is requested with code 101 and this click
                    // opens nothing.
                    uploadPortrait.showPhotoDialog();
                } else {
                    // m权限检查,这是一个异步回调，根据用户是否选择授权去处理
                    PermissionCheckUtil.requestPermissions(SetGroupInfoActivity.this, permissions,
                            REQUEST_CODE_PERMISSION_CAMERA_STORAGE);
                }
            }
        });
        // 监听上传群组头像事件
        uploadPortrait.setUploadPortraitListener(new UploadPortraitUtil.onUploadPortraitListener() {
            @Override
            public void onUploadSuccess(String portrait, String fileName) {
                // Storing the uploaded URL here makes createGroup send it, makes
                // onSaveInstanceState persist it, and stops the local assembled portrait from
                // being applied after creation.
                groupPortraitUrl = portrait;
                updatePortrait();
            }

            @Override
            public void onUploadFailed(RceErrorCode errorCode) {
                RceLog.e(TAG, "upload fail : " + errorCode);
                // The dialog exists only if a photo result with request code 2 and RESULT_OK
                // arrived, so it may still be null here.
                if (updatePortraitLoading != null) {
                    updatePortraitLoading.dismiss();
                }
                Toast.makeText(SetGroupInfoActivity.this, errorCode.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 更新群组头像
     */
    private void updatePortrait() {
        // getDimension returns pixels as a float; the cast truncates, and the value is used for
        // both width and height.
        int widthHeight = (int) getResources().getDimension(R.dimen.rce_dimen_size_75);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthHeight, widthHeight);
        //居中
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addGroupPortrait.setLayoutParams(layoutParams);
        // Shows the uploaded image in the add button, now resized to the portrait size and
        // centred. It also closes the upload dialog that onActivityResult opened.
        addGroupPortrait.setAvatar(Uri.parse(groupPortraitUrl));
        if (updatePortraitLoading != null) {
            updatePortraitLoading.dismiss();
        }
    }

    /**
     * 创建ActionBar
     */
    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // 配置ActionBar
        View mView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ((ImageButton) mView.findViewById(R.id.imgbtn_custom_nav_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //收掉键盘
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The focus and window-token checks keep hideSoftInputFromWindow from being called
                // with no focused view.
                if (inputMethodManager.isActive()) {
                    if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // With the "isFromTXG" extra true, result code 0 (RESULT_CANCELED) is set before
                // finishing. Without it, no result is set explicitly. Both paths close the screen.
                Boolean isFromTXG = Boolean.valueOf(getIntent().getBooleanExtra("isFromTXG", false));
                if (isFromTXG) {
                    setResult(RESULT_CANCELED);
                    finish();

                } else {
                    finish();
                }
            }
        });

        // The title comes from a string resource set once when the action bar is built.
        TextView title = (TextView) mView.findViewById(R.id.tv_custom_nav_title);
        title.setText(R.string.rce_group_name_1);
    }

    /**
     * 创建群
     */
    public void finishCreateGroup(View view) {
        //如果正在创建中，则不允许重复点击
        if (groupCreating) {
            return;
        }
        // Set before any validation so a second tap during the async calls below returns
        // immediately.
        groupCreating = true;
        //群名
        groupName = groupNameClearWriteEditText.getText().trim();
        //处理表情
        groupName = AndroidEmoji.ensure(groupName).toString();

        //如果群名不为空，则不能少于2个字儿
        if (!TextUtils.isEmpty(groupName) && groupName.length() < 2) {
            groupCreating = false;
            Toast.makeText(this, R.string.rce_group_name_length_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (groupMembers == null) {
            groupCreating = false;
            Toast.makeText(getApplicationContext(), R.string.rce_waiting, Toast.LENGTH_SHORT).show();
            return;
        }
        // This dialog stays up through createGroup and the member refetch. It is dismissed on
        // failure or just before finish.
        final LoadingDialog loadingDialog = LoadingDialog.create(this);
        loadingDialog.show();
        // generateDefaultGroupName appends to groupName, so it relies on groupName being empty
        // when called. Members are loaded by this point, so a default name is generated.
        if (TextUtils.isEmpty(groupName)) {
            // 默认生成一个群名字，群名字规则就是根据群成员生成的名字
            generateDefaultGroupName();
        }

        // 创建群
        GroupTask.getInstance().createGroup(groupName, groupPortraitUrl, selectedIds, new SimpleResultCallback<String>() {
            @Override
            public void onSuccessOnUiThread(final String groupId) {
                RceLog.d(TAG, "createGroup : " + groupId);
                // 获取并缓存创建群中每个群成员的StaffInfo
                UserTask.getInstance().getBatchStaffInfoFromServer(selectedIds, new SimpleResultCallback<List<StaffInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                        //收集需要邀请确认的成员
                        List<StaffInfo> invitalist = new ArrayList();
                        for (final StaffInfo staffinfo : staffInfos) {
                            //逐个判断邀请状态，并过滤自己
                            if ((staffinfo.getInvita_state() == 1) && !staffinfo.getUserId().equals(IMTask.IMKitApi.getCurrentUserId())) {
                                invitalist.add(staffinfo);
                            }
                        }
                        //如果有需要邀请的人，弹窗询问邀请;否则直接完成创建
                        if (invitalist.size() > 0) {
                            List<String> invite_users = new ArrayList();//邀请用户名列表
                            String names = "";//被邀请人名字[最多3个，逗号拼接;超过3个时以...结尾]
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                // The name list is filled only on API 24 and above; below that it
                                // stays empty.
                                invite_users = invitalist.stream().map(StaffInfo::getName).collect(Collectors.toList());
                            }
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                // Up to three names are joined with commas, and "..." is appended
                                // when there are more. For example, five invitees give the first
                                // three names followed by "...". Below API 26 names stays empty.
                                names = String.join(",", (invite_users.size() > 3 ? invite_users.subList(0, 3) : invite_users));
                                names += invite_users.size() > 3 ? "..." : "";
                            }
                            PromptDialog.newInstance(SetGroupInfoActivity.this, "",
                                    String.format("%s,已经开启了群聊邀请验证,需要对方同意后才会进入群聊,现在邀请?", names), "邀请")
                                    .setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                                        @Override
                                        public void onPositiveButtonClicked() {
                                            //向需要确认的成员发送邀请消息
                                            StaffInfo staffinfo = CacheTask.getInstance().getMyStaffInfo();
                                            // The sender's alias is preferred over the sender's
                                            // name when the alias is non-empty.
                                            String senderName = staffinfo.getName();//发送者姓名
                                            if (!TextUtils.isEmpty(staffinfo.getAlias())) {
                                                senderName = staffinfo.getAlias();
                                            }
                                            //发送一个邀请链接
                                            String messageInviteLink = RceApp.appHostHttps + "/mobile/#/contactsGroup/groupChatVal?sendId=" + staffinfo.getUserId() + "&groupId=" + groupId;
                                            // One message object is built and reused for every
                                            // invitee. It carries the title, a text with the
                                            // sender and group name, the group portrait URL as
                                            // image, and the link.
                                            RichContentMessage msg = RichContentMessage.obtain("邀请你加入群聊", String.format("\"%s\" 邀请你加入群聊\"%s\",进入可查看详情.", senderName, groupName), groupPortraitUrl, messageInviteLink);
                                            for (final StaffInfo to : invitalist) {
                                                //发送邀请
                                                Message message = Message.obtain(to.getUserId(), Conversation.ConversationType.PRIVATE, msg);
                                                // All send callbacks are empty, so per-recipient
                                                // success or failure does not change what happens
                                                // next.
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
                                            // The toast appears as soon as the sends are queued,
                                            // without waiting for their callbacks.
                                            Toast.makeText(SetGroupInfoActivity.this, "已发送邀请", Toast.LENGTH_SHORT).show();
                                            //加入我的群聊
                                            List<String> groupIds = new ArrayList<>();
                                            groupIds.add(groupId);
                                            // Adds the new group to the user's favourite groups;
                                            // the callback ignores the outcome.
                                            GroupTask.getInstance().addFavGroup(groupIds, new BooleanResultCallback() {
                                                @Override
                                                public void onTrueOnUiThread() {

                                                }
                                            });
                                            //收缩键盘
                                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            // Hides the keyboard using the name field's window
                                            // token, since the focused view may be the dialog's.
                                            inputMethodManager.hideSoftInputFromWindow(groupNameClearWriteEditText.getWindowToken(), 0);
                                            // The caller receives the new group id and the final
                                            // name, including a generated default name.
                                            finishWithGroup(groupId, loadingDialog);
                                        }

                                        @Override
                                        public void onNegativeButtonClicked() {
                                            finishWithGroup(groupId, loadingDialog);
                                        }
                                    }).show();
                        } else {
                            //加入我的群聊
                            List<String> groupIds = new ArrayList<>();
                            // Same completion path as the positive prompt button, used when no
                            // member needs an invitation.
                            groupIds.add(groupId);
                            GroupTask.getInstance().addFavGroup(groupIds, new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {

                                }
                            });
                            //收缩键盘
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(groupNameClearWriteEditText.getWindowToken(), 0);
                            finishWithGroup(groupId, loadingDialog);
                        }
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errCode) {
                        super.onFailOnUiThread(errCode);
                        finishWithGroup(groupId, loadingDialog);
                    }
                });
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errCode) {
                RceLog.e(TAG, "createGroup : " + errCode);
                // Cleared so the user can tap create again after a network error.
                groupCreating = false;
                Toast.makeText(SetGroupInfoActivity.this, getString(R.string.rce_network_error), Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
            }
        });

    }

    /**
     * 返回新建群的结果并关闭页面
     */
    private void finishWithGroup(String groupId, LoadingDialog loadingDialog) {
        Intent intent = new Intent();
        intent.putExtra(Const.TARGET_ID, groupId);
        intent.putExtra(Const.NAME, groupName);
        setResult(RESULT_OK, intent);
        // Without an uploaded portrait, the group's local portrait is set to the file URI of the
        // assembled image recorded in groupPortraitUrlAssembled.
        if (TextUtils.isEmpty(groupPortraitUrl)) {
            //在本地更新群头像
            GroupTask.getInstance().updateLocalGroupPortrait(groupId, groupPortraitUrlAssembled);
        }
        loadingDialog.dismiss();
        finish();
    }

    /**
     * 将选取头像的返回结果交给PhotoUtils处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded to PhotoUtils for request codes 2, 3 and 4. Only code 2 with
        // RESULT_OK first opens the upload dialog, which updatePortrait or onUploadFailed later
        // dismisses.
        switch (requestCode) {
            case PhotoUtils.INTENT_CROP:
                if (resultCode == RESULT_OK) {
                    updatePortraitLoading = LoadingDialog.create(this)
                            .setDetailLabel(getString(R.string.rce_upload_avatar_loading)).show();
                }
                uploadPortrait.getPhotoUtils().onActivityResult(this, requestCode, resultCode, data);
                break;
            case PhotoUtils.INTENT_TAKE:
            case PhotoUtils.INTENT_SELECT:
                uploadPortrait.getPhotoUtils().onActivityResult(this, requestCode, resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * 处理点击事件，有焦点时收起键盘
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // While a view has focus, a touch only hides the keyboard and returns that call's
            // result, so super.onTouchEvent is not reached.
            return inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    /**
     * 回收Bitmap对象
     */
    @Override
    protected void onDestroy() {
        // The isRecycled check avoids recycling twice. The bitmap is null if assembly never
        // completed.
        if (groupPortraitBitmap != null && !groupPortraitBitmap.isRecycled()) {
            groupPortraitBitmap.recycle();
        }
        super.onDestroy();
    }

    /**
     * 通过群成员生成群头像，最多使用前 9 名成员的头像
     */
    private void generateDefaultGroupPortrait() {
        float groupAvatarRectPx = getResources().getDimension(R.dimen.rce_dimen_size_75);
        //最多组装9个头像
        int memberSize = groupMembers.size() > 8 ? 9 : groupMembers.size() + 1;
        List<UserInfo> invitees = new ArrayList<>();
        for (int i = 0; i < groupMembers.size(); i++) {
            StaffInfo staffInfo = groupMembers.get(i);
            if (i < memberSize) {
                //如果没有头像地址，给个null
                Uri uri = TextUtils.isEmpty(staffInfo.getPortraitUrl()) ? null : Uri.parse(staffInfo.getPortraitUrl());
                UserInfo userInfo = new UserInfo(staffInfo.getUserId(), staffInfo.getName(), uri);
                invitees.add(userInfo);
            }
        }
        // 拼图头像的文件名，由选中成员id生成
        final String savePortraitFileName = Utils.shortMD5(selectedIds);
        //组装头像
        PortraitUtils.getInstance().assembleAvatar(savePortraitFileName, (int) groupAvatarRectPx, new PortraitUtils.CreatePortraitCallback() {
            @Override
            public void onCreated(final Bitmap bitmap, File file) {
                // The bitmap and the view update are posted to the UI handler before the image
                // view is touched.
                TaskManager.getInstance().getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        groupPortraitBitmap = bitmap;
                        groupPortrait.setImageBitmap(bitmap);
                    }
                });
                // Set directly in the callback and read later by finishCreateGroup when no upload
                // URL exists.
                groupPortraitUrlAssembled = Uri.fromFile(file).toString();
            }

            @Override
            public void onError() {
                RceLog.e(TAG, "createPortrait error");
            }
        }, invitees);
    }

    /**
     * 生成默认的群名字
     */
    private void generateDefaultGroupName() {
        // groupMembers is null until onCreate's StaffInfo request succeeds. In that case a waiting
        // toast is shown and groupName stays empty.
        if (groupMembers == null || groupMembers.size() == 0) {
            Toast.makeText(getApplicationContext(), R.string.rce_waiting, Toast.LENGTH_SHORT).show();
            return;
        }
        for (StaffInfo staffInfo : groupMembers) {
            // Names that are empty or longer than 16 characters are skipped rather than ending the
            // loop.
            if (TextUtils.isEmpty(staffInfo.getName()) || staffInfo.getName().length() > GROUP_NAME_MAX_CHARACTER_COUNT) {
                continue;
            }
            // The next name is added only if the current text plus that name fits in 16
            // characters; the separator is not counted here. With name lengths 5, 3, 5 and 4, the
            // text grows to 6, then 10, then 16 characters, and the loop stops at the 16 check.
            if (groupName.length() + staffInfo.getName().length() > GROUP_NAME_MAX_CHARACTER_COUNT) {
                break;
            }
            groupName += staffInfo.getName() + "、";
            // Once the text with its trailing separator reaches 16 characters, no more names are
            // tried.
            if (groupName.length() >= GROUP_NAME_MAX_CHARACTER_COUNT) {
                break;
            }
        }
        // Drops the last separator. In the 5, 3, 5 example the 16-character text becomes 15
        // characters, and the trimmed result never exceeds 16.
        if (groupName.endsWith("、")) {
            groupName = groupName.substring(0, groupName.length() - 1);
        }
    }
}
