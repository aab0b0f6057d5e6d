/*
 * Lets the user choose chat targets and forward to them one message, a list of messages, or a file
 * shared in from another app. onCreate first runs initData, which reads the launching intent and
 * builds the message to send (copying a shared file to external storage when needed). It then runs
 * initRecyclerView, which fills the list with fixed picker rows and, asynchronously, with recent
 * conversations sorted newest first. Typing in the title bar search box runs a debounced search on
 * a private HandlerThread, and the results replace the list. In multi-select mode the targets
 * collect in selectedContactInfoList, capped at ten. Every send ends in startForwardMessage, and
 * batches are staggered on a background handler.
 */
package cn.rongcloud.rce.kit.ui.forward;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.kit.ui.picker.InitPickModule;
import cn.rongcloud.rce.kit.ui.utils.ReadFfileUtil;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.WaterMark;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserBasicInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.PortraitUtils;

import io.rong.eventbus.EventBus;
import io.rong.imkit.PermissionCheckUtil;
import io.rong.imkit.manager.SendImageManager;
import io.rong.imkit.model.Event;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.RecallNotificationMessage;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class ForwardActivity extends BaseActivity {
    /**
     * Upper bound on targets in multi-select mode; a tap that would add an eleventh target shows a
     * toast that is formatted with this number.
     */
    private static final int DEFAULT_MAX_FORWARD_COUNT = 10;
    /**
     * Step in milliseconds between staggered sends; message i of a batch is posted at i * 300 ms,
     * so three messages go out at 0, 300 and 600 ms.
     */
    private static final int TIME_DELAY = 300;
    private boolean isMulti = false;
    private ForwardAdapter adapter;
    /**
     * Pending work on workHandler is tracked in these fields so that each new keystroke, or
     * onDestroy, can cancel it with removeCallbacks.
     */
    private Runnable searchKeyRunnable, onSearchRobotSuccessRunnable;
    private EditText searchEditText;
    /**
     * Static, so it is shared by every instance of the activity; initData replaces it with a fresh
     * set on each create, and it mirrors the keys of selectedContactInfoList.
     */
    private static HashSet<String> selectedItemIds;
    /**
     * Checked list rows kept beside the id map; onActivityResult walks it to uncheck rows whose
     * ids were removed on the selected-detail page.
     */
    private HashSet<ForwardAdapter.ListItemModel> selectedItems;
    /**
     * The selection itself, keyed by target id. Insertion order lets the confirm button take the
     * first key when exactly one target is picked, and lets the detail page list targets in the
     * order they were picked. Values are plain SelectedContactInfo or the richer
     * ForwardContactInfo.
     */
    private LinkedHashMap<String, SelectedContactInfo> selectedContactInfoList;
    private TextView selectedShowTextView;
    private TextView selectedConfirmTextView;
    private LinearLayout summaryLinearLayout;
    /**
     * Read from the intent with a default of true; when true the single forwardMessage is sent,
     * otherwise every entry of forwardMessages.
     */
    private boolean isSingleForward;
    private Message forwardMessage;
    /**
     * The initial empty list is replaced in initData by the intent extra, which can be null when
     * the launcher did not pass a list.
     */
    private ArrayList<Message> forwardMessages = new ArrayList<>();
    private List<ConversationModel> recentConversations;
    /**
     * Set from the intent; makes startForwardMessage resend the content as an image from its local
     * uri.
     */
    private boolean isFromMoment;
    /**
     * Set from the intent; makes startForwardMessage send the content through the image-message
     * API.
     */
    private boolean isFromGroupQRCode;
    Runnable onSearchGroupSuccessRunnable;
    Runnable onSearchStaffSuccessRunnable;
    ArrayList<String> permissionList;
    private FileMessage fileMessage;
    private String fileActPath = "";       //文件路径
    private Uri fileUri;                //文件Uri 地址
    private RelativeLayout containerView;
    private String fileType;           //文件类型
    /**
     * Background thread for merging search results. It is started in onCreate and quit in
     * onDestroy, and workHandler is its handler.
     */
    HandlerThread handlerThread;
    Handler workHandler;

    /**
     * Storage permissions checked before a shared file is copied; requests for them use code 1450,
     * which onRequestPermissionsResult handles.
     */
    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Set by refreshSelectRecyclerView when the current list still contains the fixed picker rows,
     * which is true for the default list and false for search results.
     */
    boolean isExistSelectModel = false;//是否存在建立新聊天和创建群组

    /**
     * Read-only view of the mode flag that the title bar toggles.
     */
    public boolean isMulti() {
        return isMulti;
    }

    /**
     * The order matters. initData creates the adapter and finds the views that initRecyclerView
     * uses. It runs only on API 19 and up because it is annotated as requiring KitKat. The
     * EventBus registration enables onEventMainThread recall events until onDestroy.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_select_forward_contact);
        if (Build.VERSION.SDK_INT >= 19) {
            initData();
        }
        initRecyclerView();
        EventBus.getDefault().register(this);
        initWorkHandler();
    }


    /**
     * Creates the named looper thread that runs search merging, so list building for results stays
     * off the UI thread until searchSuccess.
     */
    private void initWorkHandler() {
        handlerThread = new HandlerThread("forwardSearch");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Allocates the selection structures, wires the adapter and the summary bar, and then turns
     * the launching intent into forwardMessage or forwardMessages, trying three sources in turn: a
     * message list, a single message, or a file uri shared by another app.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void initData() {
        selectedItems = new HashSet<>();
        selectedItemIds = new HashSet<>();
        selectedContactInfoList = new LinkedHashMap<>();
        recentConversations = new ArrayList<>();
        containerView = (RelativeLayout) findViewById(R.id.layout_select_forward_contact);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_select_forward_contact);
        summaryLinearLayout = (LinearLayout) findViewById(R.id.ll_selected_show_view);
        selectedShowTextView = (TextView) findViewById(R.id.tv_selected_show_view);
        selectedConfirmTextView = (TextView) findViewById(R.id.tv_selected_confirm);
        adapter = new ForwardAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Called once before any selection exists, so both summary buttons start grey with a zero
        // count.
        setSelectedContactViewProperty();
        // Opens the selected-targets detail page with request code 60. Ids removed there come back
        // in ForwardConst.REMOVED and are dropped from the selection in onActivityResult.
        selectedShowTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<SelectedContactInfo> selectedContactInfosList = new ArrayList<>();
                selectedContactInfosList.addAll(selectedContactInfoList.values());
                Intent intent = new Intent(ForwardActivity.this, ForwardSelectedDetailActivity.class);
                intent.putExtra(ForwardConst.FROM_FORWARD_GROUP, false);
                intent.putParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS, selectedContactInfosList);
                startActivityForResult(intent, 60);
            }
        });
        // With exactly one target, the keySet's first element is that target's id and a
        // per-contact confirm dialog opens; any other count opens the multi-target dialog.
        selectedConfirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedContactInfoList.size() == 1) {
                    String uniqID = (String) selectedContactInfoList.keySet().toArray()[0];
                    SelectedContactInfo contactInfo = selectedContactInfoList.get(uniqID);
                    showSingleForwardDialog(contactInfo);
                } else {
                    showMultiForwardMessageDialog();
                }
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            isFromMoment = intent.getBooleanExtra(ForwardConst.IS_FROM_MOMENT, false);
            isFromGroupQRCode = intent.getBooleanExtra(ForwardConst.IS_FROM_QRCODE_GROUP, false);
            // Defaults to true, so a launch without this extra forwards the single message.
            isSingleForward = intent.getBooleanExtra(ForwardConst.SINGLE_FORWARD, true);
            forwardMessages = intent.getParcelableArrayListExtra(ForwardConst.FORWARD_MESSAGE_LIST);
            forwardMessage = intent.getParcelableExtra(ForwardConst.FORWARD_MESSAGE);
            // A supplied list is used as-is; the file-share branches below run only when neither a
            // list nor a single message was passed.
            if (forwardMessages != null) {
                forwardMessages = intent.getParcelableArrayListExtra(ForwardConst.FORWARD_MESSAGE_LIST);
            } else if (forwardMessage == null) {
                //从外部应用传过来的文件分享实现
                String action = intent.getAction();
                String type = intent.getType();
                //获取手机文件路径
                Uri uri = intent.getData();
                // Uris that resolve into this app's own data directory are refused before anything
                // is read from them.
                if (uri != null && isAppPrivateUri(uri)) {
                    Toast.makeText(this, "不支持此信息分享", Toast.LENGTH_SHORT).show();
                } else if (uri != null) {
                    String path = uri.getPath();
                    // The path is resolved first from the content resolver helper and, if that
                    // gives nothing, from the second helper in ReadFfileUtil.
                    fileActPath = ReadFfileUtil.getFilePathFromContentUri(this, uri);
                    if (TextUtils.isEmpty(fileActPath)) {
                        fileActPath = ReadFfileUtil.getFPUriToPath(this, uri);
                    }
                    //判断是否有读写权限
                    if (PermissionCheckUtil.checkPermissions(this, permissions)) {
                        String readAddress = readUri(uri);
                        if (TextUtils.isEmpty(fileActPath)) fileActPath = readAddress;
                        if (fileActPath.contains("/Android/data"))
                            fileActPath = readAddress;//过滤特定目录分享地址
                        fileUri = Uri.parse("file://" + fileActPath);
                        fileMessage = FileMessage.obtain(fileUri);
                        if (fileMessage != null) {
                            fileType = ReadFfileUtil.getFileSuffix(new File(fileActPath));
                            fileMessage.setType(fileType);//自定义文件类型
                            if (PermissionCheckUtil.checkPermissions(this, permissions)) {//支持6.0 以上动态申请
                                // The message gets an empty target and type NONE;
                                // startForwardMessage later builds a fresh Message per target from
                                // its content alone.
                                forwardMessage = Message.obtain("", Conversation.ConversationType.NONE, fileMessage);
                            } else {
                                PermissionCheckUtil.requestPermissions(this, permissions, 1450);
                            }
                        } else {
                            Toast.makeText(this, "获取资源失败,不支持分享!", Toast.LENGTH_SHORT).show();
                            forwardMessage = null;
                        }
                    } else {
                        // Without permission nothing is built yet; onRequestPermissionsResult or
                        // onResume completes the file message once access is granted.
                        PermissionCheckUtil.requestPermissions(this, permissions, 1450);
                    }
                } else {
                    // The second share form is ACTION_SEND with a mime type, where the file uri
                    // arrives in EXTRA_STREAM instead of the intent data.
                    if (action != null && action.equals(Intent.ACTION_SEND) && type != null) {
                        //拿到外部应用 传来的文件uri
                        uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (uri == null) {
                            Toast.makeText(this, "获取文件地址为空,不支持此信息分享", Toast.LENGTH_SHORT).show();
                            // Returning early leaves forwardMessage null and skips the watermark
                            // set at the end of initData.
                            return;
                        }
                        if (isAppPrivateUri(uri)) {
                            Toast.makeText(this, "不支持此信息分享", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        fileActPath = ReadFfileUtil.getFilePathFromContentUri(this, uri);
                        if (TextUtils.isEmpty(fileActPath)) {
                            fileActPath = ReadFfileUtil.getFPUriToPath(this, uri);
                        }
                        if (PermissionCheckUtil.checkPermissions(this, permissions)) {
                            String readAddress = readUri(uri);
                            if (TextUtils.isEmpty(fileActPath)) fileActPath = readAddress;
                            if (fileActPath.contains("/Android/data"))
                                fileActPath = readAddress;//过滤特定目录分享地址
                            fileUri = Uri.parse("file://" + fileActPath);
                            // Shows the resolved local path to the user before the file message is
                            // built.
                            Toast.makeText(this, "文件地址:" + fileActPath, Toast.LENGTH_LONG).show();
                            fileMessage = FileMessage.obtain(fileUri);
                            if (fileMessage != null) {
                                fileType = ReadFfileUtil.getFileSuffix(new File(fileActPath));
                                fileMessage.setType(fileType);
                                forwardMessage = Message.obtain("", Conversation.ConversationType.NONE, fileMessage);
                            } else {
                                Toast.makeText(this, "获取资源失败,不支持分享!", Toast.LENGTH_SHORT).show();
                            }


                        } else {
                            PermissionCheckUtil.requestPermissions(this, permissions, 1450);
                        }

                    } else {
                        Toast.makeText(this, "不支持此信息分享", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        // Applied last, after the container view was found above.
        setForwardWaterMark();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        View titleBar = actionBar.setActionBar(R.layout.rce_activity_select_forward_contact_title_bar);
        titleBar.findViewById(R.id.tv_select_forward_contact_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.closeKeyBoard(ForwardActivity.this, searchEditText);
                finish();
            }
        });
        final TextView multiSelect = (TextView) titleBar.findViewById(R.id.tv_select_forward_contact_multi);
        multiSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label always shows the mode a tap would switch to. The summary bar is
                // visible only in multi-select mode, and refreshSelectRecyclerView rewrites the
                // row listeners for the new mode.
                if (isMulti) {
                    multiSelect.setText(getString(R.string.rce_select_forward_contact_multi));
                    isMulti = false;
                    refreshSelectRecyclerView(isMulti);
                    summaryLinearLayout.setVisibility(View.GONE);
                } else {
                    multiSelect.setText(getString(R.string.rce_select_forward_contact_single));
                    isMulti = true;
                    refreshSelectRecyclerView(isMulti);
                    summaryLinearLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        searchEditText = (EditText) titleBar.findViewById(R.id.ac_et_search);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: every edit cancels the pending search and merge runnables and
                // schedules a new search 1000 ms later on workHandler. Typing "a" then "b" quickly
                // therefore searches only for "ab".
                final String keyWord = searchEditText.getText().toString();
                if (!TextUtils.isEmpty(keyWord)) {
                    workHandler.removeCallbacks(searchKeyRunnable);
                    workHandler.removeCallbacks(onSearchRobotSuccessRunnable);
                    workHandler.removeCallbacks(onSearchGroupSuccessRunnable);
                    workHandler.removeCallbacks(onSearchStaffSuccessRunnable);
                    searchKeyRunnable = new Runnable() {
                        @Override
                        public void run() {
                            searchConversation(keyWord);

                        }
                    };
                    workHandler.postDelayed(searchKeyRunnable, 1000);
                } else {
                    workHandler.removeCallbacks(searchKeyRunnable);
                    workHandler.removeCallbacks(onSearchRobotSuccessRunnable);
                    workHandler.removeCallbacks(onSearchGroupSuccessRunnable);
                    workHandler.removeCallbacks(onSearchStaffSuccessRunnable);
                    // An empty box restores defaultModelList, the same list object that
                    // initRecyclerView built and that its async callbacks fill, so recent
                    // conversations reappear without reloading.
                    adapter.setModelList(defaultModelList);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Starts a robot search and a group database search together. Both callbacks arrive on the UI
     * thread and post merging work to workHandler, which appends to the shared
     * searchResultConversations. Each merge posts a snapshot to searchSuccess, so the list can
     * refresh twice, and the second refresh holds both result sets.
     */
    private void searchConversation(final String keyWord) {
        final List<ConversationModel> searchResultConversations = new ArrayList<>();
        UserTask.getInstance().searchRobotServer(keyWord, new SimpleResultCallback<UserBasicInfo>() {
            @Override
            public void onSuccessOnUiThread(final UserBasicInfo userBasicInfo) {
                if (userBasicInfo != null) {
                    // A robot result without an id is dropped, and the group results may still
                    // show.
                    if (TextUtils.isEmpty(userBasicInfo.getId())) {
                        return;
                    }
                    // onDestroy nulls workHandler, so a callback arriving after the activity is
                    // gone stops here.
                    if (workHandler == null) {
                        return;
                    }
                    workHandler.removeCallbacks(onSearchRobotSuccessRunnable);
                    onSearchRobotSuccessRunnable = new Runnable() {
                        @Override
                        public void run() {
                            ConversationModel conversationModel = new ConversationModel();
                            conversationModel.setName(userBasicInfo.getName());

                            // The file-transfer robot is shown under a localized name in place of
                            // its stored one.
                            if (userBasicInfo.getId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                                conversationModel.setName(ForwardActivity.this.getResources().getString(R.string.rce_file_transfer));
                            }
                            conversationModel.setPortraitUrl(!TextUtils.isEmpty(userBasicInfo.getPortraitUrl()) ? userBasicInfo.getPortraitUrl() : "");
                            conversationModel.setConversationType(Conversation.ConversationType.PRIVATE);
                            conversationModel.setTargetId(userBasicInfo.getId());
                            searchResultConversations.add(conversationModel);
                            // Copied so that the UI thread sorts and reads its own list while the
                            // work thread may still append group results to the shared one.
                            final List<ConversationModel> snapshot = new ArrayList<>(searchResultConversations);


                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    searchSuccess(snapshot);
                                }
                            });
                        }
                    };
                    workHandler.post(onSearchRobotSuccessRunnable);
                }
            }
        });
        // Group hits come from the local database only; each becomes a GROUP model that carries
        // its group type and member count.
        GroupTask.getInstance().searchGroupFromDb(keyWord, new SimpleResultCallback<List<GroupInfo>>() {
            @Override
            public void onSuccessOnUiThread(final List<GroupInfo> groupInfos) {
                if (workHandler == null) {
                    return;
                }
                workHandler.removeCallbacks(onSearchGroupSuccessRunnable);
                onSearchGroupSuccessRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (groupInfos != null) {
                            for (GroupInfo groupInfo : groupInfos) {
                                ConversationModel conversationModel = new ConversationModel();
                                conversationModel.setName(groupInfo.getName());
                                conversationModel.setPortraitUrl(groupInfo.getPortraitUrl());
                                conversationModel.setConversationType(Conversation.ConversationType.GROUP);
                                conversationModel.setTargetId(groupInfo.getId());
                                conversationModel.setGroupType(groupInfo.getType());
                                conversationModel.setMemberCnt(groupInfo.getMemberCnt());
                                searchResultConversations.add(conversationModel);
                            }
                        }
                        final List<ConversationModel> snapshot = new ArrayList<>(searchResultConversations);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                searchSuccess(snapshot);
                            }
                        });
                    }
                };
                workHandler.post(onSearchGroupSuccessRunnable);
            }
        });
    }

    /**
     * Runs on the UI thread. It converts results with handleConversations, which produces only
     * RecentContactModel rows, so the cast below holds. It then re-checks rows already in the
     * selection, replaces the adapter list, and hides the keyboard. The fixed picker rows are
     * absent from search results.
     */
    final void  searchSuccess(final List<ConversationModel> searchResultConversations) {

        List<ForwardAdapter.ListItemModel> models = handleConversations(searchResultConversations);
        //如果搜索结果中之前已经被选的需要勾上
        if (selectedContactInfoList != null && selectedContactInfoList.size() > 0 && models != null && models.size() > 0) {
            for (SelectedContactInfo selectedContactInfo : selectedContactInfoList.values()) {
                for (int i = 0; i < models.size(); i++) {
                    if (models.get(i).getId().equals(selectedContactInfo.getId())) {
                        ((ForwardAdapter.RecentContactModel) models.get(i)).setChecked(true);
                    }
                }
            }
        }
        adapter.setModelList(models);
        adapter.notifyDataSetChanged();
        InputMethodManager imm = (InputMethodManager) ForwardActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ForwardActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Builds the default list: a new-chat row, a select-group row and a divider, added
     * synchronously. Recent conversations are appended to the same list later, once the
     * conversation, group and staff lookups finish in turn.
     */
    private void initRecyclerView() {
        final List<ForwardAdapter.ListItemModel> models = new ArrayList<>();

        //分隔符
        ForwardAdapter.DividerModel dividerModel = new ForwardAdapter.DividerModel();

        ForwardAdapter.SelectModel selectModel = new ForwardAdapter.SelectModel(getString(R.string.rce_select_forward_create_new_chat), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RceApp.isSelectContactH5 picks between the native contact picker and the web
                // one. Both are started with request code 74 and given the forward payload, a
                // limit of 3000 and selfCheckFlag 1.
                if (!RceApp.isSelectContactH5) {
                    Intent intent = new Intent(ForwardActivity.this, ForwardSelectContactActivity.class);
                    intent.putExtra(ForwardConst.IS_FORWARD, true);
                    intent.putExtra(ForwardConst.SINGLE_FORWARD, isSingleForward);
                    intent.putExtra(ForwardConst.CREATE_NEW_CHAT, true);
                    intent.putExtra(ForwardConst.FORWARD_MESSAGE, forwardMessage);
                    intent.putExtra(ForwardConst.FORWARD_MESSAGE_LIST, forwardMessages);
                    intent.putExtra("limit", 3000);
                    intent.putExtra("selfCheckFlag", 1);
                    startActivityForResult(intent, 74);
                } else {
                    Intent intent = new Intent(ForwardActivity.this, ForwardSelectContactH5Activity.class);
                    intent.putExtra(ForwardConst.IS_FORWARD, true);
                    intent.putExtra(ForwardConst.SINGLE_FORWARD, isSingleForward);
                    intent.putExtra(ForwardConst.CREATE_NEW_CHAT, true);
                    intent.putExtra(ForwardConst.FORWARD_MESSAGE, forwardMessage);
                    intent.putExtra(ForwardConst.FORWARD_MESSAGE_LIST, forwardMessages);
                    intent.putExtra("limit", 3000);
                    intent.putExtra("selfCheckFlag", 1);
                    // The web picker page is loaded from the app host plus this route, and its
                    // group tab is switched off through InitPickModule.
                    intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org/member-select");
                    intent.putExtra("jsName", "org");
                    InitPickModule initPickModule = new InitPickModule();
                    initPickModule.setIsShowGroup(0);//是否显示选人页面的群组选项卡
                    intent.putExtra("InitPickModule", initPickModule);
                    startActivityForResult(intent, 74);
                }
            }
        });

        // Opens the group picker with request code 70, passing along the single message or the
        // list to forward.
        ForwardAdapter.SelectModel groupSelectModel = new ForwardAdapter.SelectModel(getString(R.string.rce_select_forward_select_group), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ForwardActivity.this, ForwardSelectGroupActivity.class);
                intent.putExtra(ForwardConst.IS_FORWARD, true);
                intent.putExtra(ForwardConst.SINGLE_FORWARD, isSingleForward);
                intent.putExtra(ForwardConst.FORWARD_MESSAGE, forwardMessage);
                intent.putExtra(ForwardConst.FORWARD_MESSAGE_LIST, forwardMessages);
                startActivityForResult(intent, 70);
            }
        });
        models.add(selectModel);
        models.add(groupSelectModel);
        models.add(dividerModel);
        // Splits conversation targets into group ids and other ids. A private chat with the
        // approval robot is skipped here and again in the staff pass.
        IMTask.IMKitApi.getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(final List<Conversation> conversations) {
                final List<String> groupIds = new ArrayList<>();
                final List<String> userIds = new ArrayList<>();
                if (conversations != null) {
                    for (Conversation conversation : conversations) {
                        if (conversation.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                            groupIds.add(conversation.getTargetId());
                        } else {
                            if (conversation.getConversationType() == Conversation.ConversationType.PRIVATE && conversation.getTargetId().equals(FeatureConfigManager.getInstance().getApprovalRobotId())) {
                                continue;
                            } else {
                                userIds.add(conversation.getTargetId());
                            }
                        }
                    }
                }
                // Group names, counts and portraits come from the local database. Each GROUP
                // conversation becomes a model here, and private ones are handled in the staff
                // callback further down.
                GroupTask.getInstance().getGroupBaseInfosFromDb(groupIds, new SimpleResultCallback<List<GroupInfo>>() {

                    @Override
                    public void onSuccessOnUiThread(List<GroupInfo> groupInfos) {
                        if (conversations != null) {
                            for (Conversation conversation : conversations) {
                                ConversationModel conversationModel = new ConversationModel();
                                conversationModel.setConversation(conversation);
                                if (conversation.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                                    conversationModel.setSentTime(conversation.getSentTime());
                                    conversationModel.setMemberCnt(getMemberCount(conversation.getTargetId(), groupInfos));
                                    conversationModel.setName(getGroupName(conversation.getTargetId(), groupInfos));
                                    // Portrait fallback: the database URL first, then the IM SDK's
                                    // locally cached group portrait, which is also written back to
                                    // the database so the next load finds it.
                                    String groupPortraitUrl = getGroupPortraitUrl(conversation.getTargetId(), groupInfos);//先从数据库中拿群头像
                                    if (TextUtils.isEmpty(groupPortraitUrl)) {
                                        //无群头像时从融云本地获取群头像
                                        Uri mRCPortraitUri = PortraitUtils.getGroupPortraitUri(conversation.getTargetId());
                                        if (mRCPortraitUri != null) {
                                            groupPortraitUrl = mRCPortraitUri.toString();
                                        } else {
                                            groupPortraitUrl = null;
                                        }
                                        if (groupPortraitUrl != null) {
                                            //更新群头像到本地
                                            GroupTask.getInstance().updateLocalGroupPortrait(conversation.getTargetId(), groupPortraitUrl);
                                        }
                                    }
                                    conversationModel.setPortraitUrl(groupPortraitUrl);
                                    conversationModel.setConversationType(Conversation.ConversationType.GROUP);
                                    conversationModel.setTargetId(conversation.getTargetId());
                                    if (getGroupInfoById(conversation.getTargetId(), groupInfos) != null) {
                                        conversationModel.setGroupType(getGroupInfoById(conversation.getTargetId(), groupInfos).getType());
                                    }
                                    // A group with no name resolved from the database is left out
                                    // of the list.
                                    if (conversationModel.getConversationType() == Conversation.ConversationType.GROUP && TextUtils.isEmpty(conversationModel.getName())) {
                                        //群名称为空时不显示群聊
                                        continue;
                                    }
                                    recentConversations.add(conversationModel);
                                }
                            }
                        }
                        // Builds models for private chats. Approval-robot chats are skipped, as
                        // are robot and application accounts other than the file-transfer robot.
                        // Only PRIVATE conversations are added, so groups are not added twice.
                        UserTask.getInstance().getStaffInfoList(userIds, new SimpleResultCallback<List<StaffInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                                String fileTransferRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
                                if (conversations != null) {
                                    for (Conversation conversation : conversations) {
                                        UserBasicInfo userBasicInfo = UserTask.getInstance().getRobotUserInfoFromDb(conversation.getTargetId());
                                        if (conversation.getConversationType() == Conversation.ConversationType.PRIVATE && (conversation.getTargetId().equals(FeatureConfigManager.getInstance().getApprovalRobotId()) || (userBasicInfo != null && (userBasicInfo.getUserType() == UserType.ROBOT || userBasicInfo.getUserType() == UserType.APPLICATION) && !userBasicInfo.getId().equals(fileTransferRobotId)))) {
                                            continue;
                                        } else {

                                            ConversationModel conversationModel = new ConversationModel();
                                            conversationModel.setConversation(conversation);
                                            if (conversation.getConversationType().equals(Conversation.ConversationType.PRIVATE)) {
                                                conversationModel.setSentTime(conversation.getSentTime());
                                                conversationModel.setConversationType(Conversation.ConversationType.PRIVATE);
                                                conversationModel.setTargetId(conversation.getTargetId());
                                                // The file-transfer robot takes its name and
                                                // portrait from its robot record, and with no record
                                                // both stay null.
                                                if (conversation.getTargetId().equals(fileTransferRobotId)) {
                                                    if (userBasicInfo != null && userBasicInfo.getId().equals(fileTransferRobotId)) {
                                                        conversationModel.setName(userBasicInfo.getName());
                                                        conversationModel.setPortraitUrl(userBasicInfo.getPortraitUrl());
                                                    }
                                                } else {
                                                    // The name comes from the fetched staff list, then
                                                    // from the local staff table. The portrait comes
                                                    // from the staff list, then the table, and if still
                                                    // empty a generated default avatar built from the
                                                    // name and id.
                                                    String mUserName = getUserName(conversation.getTargetId(), staffInfos);
                                                    StaffInfo mStaffInfo = UserTask.getInstance().getStaffInfoFromDB(conversation.getTargetId());
                                                    if (TextUtils.isEmpty(mUserName) && mStaffInfo != null) {//本地数据库中获取
                                                        mUserName = mStaffInfo.getName();
                                                    }
                                                    conversationModel.setName(mUserName);
                                                    String portraitUrl = getUserPortraitUrl(conversation.getTargetId(), staffInfos);
                                                    if (TextUtils.isEmpty(portraitUrl) && mStaffInfo != null) {
                                                        portraitUrl = mStaffInfo.getPortraitUrl();
                                                    }
                                                    if (TextUtils.isEmpty(portraitUrl)) {
                                                        portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(getUserName(conversation.getTargetId(), staffInfos), conversation.getTargetId());
                                                    }
                                                    conversationModel.setPortraitUrl(portraitUrl);
                                                }
                                                recentConversations.add(conversationModel);
                                            }
                                        }
                                    }
                                }
                                // recentConversations holds groups first and then private chats;
                                // handleConversations sorts it by sent time so the two kinds
                                // interleave, and the rows are appended after the divider.
                                List<ForwardAdapter.ListItemModel> recentModels = handleConversations(recentConversations);
                                if (recentModels != null) {
                                    models.addAll(recentModels);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });

                    }
                });
            }

            // On failure nothing is appended, so only the two picker rows and the divider are
            // shown.
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        });
        // Assigned before the async callbacks finish; because the callbacks append to this same
        // list object, the saved default picks up the recent rows too.
        defaultModelList = models;
        adapter.setModelList(models);
        adapter.notifyDataSetChanged();
    }

    private List<ForwardAdapter.ListItemModel> defaultModelList;

    /**
     * 根据时间先后顺序  快速排序
     */
    private void sortConversationList(List<ConversationModel> conversations) {

        quickSort(conversations, 0, conversations.size() - 1);
    }

    /**
     * Iterative quicksort with an explicit stack of index pairs, which avoids deep recursion on
     * long lists. high is pushed before low so that low pops first; only sub-ranges of two or more
     * elements are pushed back.
     */
    private void quickSort(List<ConversationModel> list, int low, int high) {
        if (low < high) {
            LinkedList<Integer> stack = new LinkedList<>();
            stack.push(high);
            stack.push(low);

            while (!stack.isEmpty()) {
                int l = stack.pop();
                int h = stack.pop();
                int pivot = partition(list, l, h);
                if (l < (pivot - 1)) {
                    stack.push(pivot - 1);
                    stack.push(l);
                }

                if (h > (pivot + 1)) {
                    stack.push(h);
                    stack.push(pivot + 1);
                }
            }
        }


    }

    /**
     * The watermark is applied only when the feature flag is on, and it is drawn as the
     * container's background.
     */
    private void setForwardWaterMark() {
        if (FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE)) {
            WaterMark waterMark = new WaterMark.Builder(this).build();
            containerView.setBackground(waterMark.getBitmapDrawable());
        }
    }

    /**
     * Hole-filling partition around the first element, ordering by descending sentTime. The
     * pivot's final index is returned, and equal times may change order. Example: times [5, 9, 1]
     * give h=1, slot 0 takes 9, l stops at 1, pivot 5 goes to index 1, result [9, 5, 1].
     */
    private int partition(List<ConversationModel> conversationModels, int l, int h) {
        ConversationModel pivot = conversationModels.get(l);
        while (l < h) {
            while (l < h && conversationModels.get(h).getSentTime() <= pivot.getSentTime()) {
                h--;
            }
            conversationModels.set(l, conversationModels.get(h));
            while (l < h && conversationModels.get(l).getSentTime() >= pivot.getSentTime()) {
                l++;
            }
            conversationModels.set(h, conversationModels.get(l));
        }
        conversationModels.set(l, pivot);
        return l;

    }


    /**
     * 处理最近联系人和用户搜索后的键处理
     */
    private List<ForwardAdapter.ListItemModel> handleConversations(List<ConversationModel> recentConversations) {
        List<ForwardAdapter.ListItemModel> listItemModels = new ArrayList<>();
        if (recentConversations == null || recentConversations.size() == 0) {
            return listItemModels;
        }
        sortConversationList(recentConversations);
        for (final ConversationModel model : recentConversations) {
            final String name = model.getName();
            final String portraitUrl = model.getPortraitUrl();
            final ForwardAdapter.RecentContactModel recentContactModel = new ForwardAdapter.RecentContactModel();
            GroupInfo.GroupType groupType = model.getGroupType();
            recentContactModel.setConversationType(model.getConversationType());
            recentContactModel.setName(name);
            recentContactModel.setId(model.getTargetId());
            recentContactModel.setPortraitUri(portraitUrl);
            recentContactModel.setGroupType(groupType);
            if (isMulti) {
                recentContactModel.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on a selected row removes it from the id set, the row set and the
                        // map, so the three structures stay in step.
                        if (selectedContactInfoList.keySet().contains(recentContactModel.getId())) {
                            selectedItemIds.remove(recentContactModel.getId());
                            selectedItems.remove(recentContactModel);
                            selectedContactInfoList.remove(recentContactModel.getId());
                            setSelectedContactViewProperty();
                            recentContactModel.setChecked(false);
                            adapter.notifyDataSetChanged();
                        } else {
                            // The size is checked before adding, so at most ten targets are
                            // selected; the eleventh tap only shows a toast.
                            if (selectedContactInfoList.size() < DEFAULT_MAX_FORWARD_COUNT) {
                                selectedItemIds.add(recentContactModel.getId());
                                selectedItems.add(recentContactModel);
                                recentContactModel.setChecked(true);
                                // The row's display data is copied into a ForwardContactInfo so
                                // the detail page and the summary can show it without the list
                                // row.
                                ForwardContactInfo contactInfo = new ForwardContactInfo();
                                contactInfo.setId(recentContactModel.getId());
                                contactInfo.setPortraitUrl(recentContactModel.getPortraitUri());
                                contactInfo.setName(recentContactModel.getName());
                                contactInfo.setConversationType(recentContactModel.getConversationType());
                                contactInfo.setDefaultIcon(recentContactModel.getDefaultIcon());
                                contactInfo.setGroupType(recentContactModel.getGroupType());
                                selectedContactInfoList.put(recentContactModel.getId(), contactInfo);
                                setSelectedContactViewProperty();
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(ForwardActivity.this, getString(R.string.rce_forward_message_exceed_max_limit, DEFAULT_MAX_FORWARD_COUNT), Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                });
            } else {
                // In single mode a tap opens a confirm dialog for this one target, and confirming
                // sends at once and closes the activity with result 82.
                recentContactModel.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.closeKeyBoard(ForwardActivity.this, searchEditText);
                        final ForwardMessageDialog forwardMessageDialog = new ForwardMessageDialog(ForwardActivity.this);
                        forwardMessageDialog.setTitle(getString(R.string.rce_selected_contact_title));
                        forwardMessageDialog.setName(name);
                        forwardMessageDialog.setPortraitUri(portraitUrl);
                        forwardMessageDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
                        forwardMessageDialog.setDefaultPortraitIcon(recentContactModel.getDefaultIcon());
                        forwardMessageDialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
                            @Override
                            public void onPositiveButtonClicked() {
                                // Forwarding into a group whose mute status is on is refused with
                                // a toast.
                                if (model.getConversationType() == Conversation.ConversationType.GROUP
                                        && GroupTask.getInstance().getGroupMuteStatus(model.getTargetId()) == GroupTask.GroupMuteStatus.MUTE_ON) {
                                    Toast.makeText(ForwardActivity.this, R.string.group_mute_dialog_text, Toast.LENGTH_SHORT).show();
                                    forwardMessageDialog.dismiss();
                                    return;
                                }
                                // A recalled message is not sent; the activity closes with result
                                // 82.
                                if (forwardMessage != null && forwardMessage.getContent() instanceof RecallNotificationMessage) {//已撤回消息，不能发送
                                    setResult(82);
                                    finish();
                                    return;
                                }
                                if (isSingleForward) {
                                    if (forwardMessage != null) {
                                        startForwardMessage(model.getTargetId(), model.getConversationType(), forwardMessage);
                                    } else {
                                        Toast.makeText(ForwardActivity.this, "消息为空!", Toast.LENGTH_SHORT).show();
                                        finish();
                                        return;
                                    }
                                } else {
                                    // Each message in the batch is posted to the shared background
                                    // handler at i * TIME_DELAY; four messages go out at 0, 300,
                                    // 600 and 900 ms, after this activity has already finished.
                                    for (int i = 0; i < forwardMessages.size(); i++) {
                                        final int finalI = i;
                                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                startForwardMessage(model.getTargetId(), model.getConversationType(), forwardMessages.get(finalI));
                                            }
                                        }, i * TIME_DELAY);
                                    }
                                }
                                // The success toast and result 82 come right away, before the
                                // staggered sends have run.
                                Toast.makeText(ForwardActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_SHORT).show();
                                setResult(82);
                                finish();
                            }

                            @Override
                            public void onNegativeButtonClicked() {

                            }
                        });
                        forwardMessageDialog.show();
                    }
                });
            }

            listItemModels.add(recentContactModel);
        }

        return listItemModels;
    }

    /**
     * 根据多选和单选，刷新RecyclerView顶部的"创建新会话..."/"选择群聊..."和"更多联系人"的显示问题
     */
    @SuppressWarnings("unchecked")
    private void refreshSelectRecyclerView(boolean isMultiSelect) {
        isExistSelectModel = false;//先默认每次都还未插入创建新会话模块
        List<ForwardAdapter.ListItemModel> models = (List<ForwardAdapter.ListItemModel>) adapter.getModelList();
        if (models == null) {
            return;
        }
        for (ForwardAdapter.ListItemModel model : models) {
            if (model instanceof ForwardAdapter.SelectModel) {
                isExistSelectModel = true;
            }
        }
        if (isMultiSelect) {
            if (isExistSelectModel) {
                // Removed before the loop below, since removing from the list while iterating it
                // with for-each would throw ConcurrentModificationException; the new-chat row is
                // expected at index 0.
                models.remove(0);
            }
            for (final ForwardAdapter.ListItemModel listItemModel : models) {
                if (listItemModel instanceof ForwardAdapter.SelectModel) {
                    ForwardAdapter.SelectModel model = (ForwardAdapter.SelectModel) listItemModel;
                    model.setName(getString(R.string.rce_select_forward_more_contact));
                    // The "more contacts" picker gets request code 84, a limit of 10 and copies of
                    // the current selection; its result arrives with result code 80.
                    model.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<SelectedContactInfo> selectedContactInfosList = new ArrayList<>();
                            for (SelectedContactInfo contactInfo : selectedContactInfoList.values()) {

                                SelectedContactInfo temp = new SelectedContactInfo();
                                temp.setName(contactInfo.getName());
                                temp.setId(contactInfo.getId());
                                temp.setPortraitUrl(contactInfo.getPortraitUrl());
                                temp.setConversationType(contactInfo.getConversationType());
                                selectedContactInfosList.add(temp);
                            }
                            if (!RceApp.isSelectContactH5) {
                                Intent intent = new Intent(ForwardActivity.this, ForwardSelectContactActivity.class);
                                intent.putExtra(ForwardConst.IS_MULTI_SELECT, true);
                                intent.putExtra(ForwardConst.CREATE_NEW_CHAT, false);
                                intent.putExtra(ForwardConst.SINGLE_FORWARD, isSingleForward);
                                intent.putExtra(ForwardConst.FORWARD_MESSAGE, forwardMessage);
                                intent.putParcelableArrayListExtra(ForwardConst.FORWARD_MESSAGE_LIST, forwardMessages);
                                intent.putExtra("limit", 10);
                                intent.putExtra("selfCheckFlag", 2);
                                intent.putParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS, selectedContactInfosList);
                                startActivityForResult(intent, 84);
                            } else {
                                Intent intent = new Intent(ForwardActivity.this, ForwardSelectContactH5Activity.class);
                                intent.putExtra(ForwardConst.IS_MULTI_SELECT, true);
                                intent.putExtra(ForwardConst.CREATE_NEW_CHAT, false);
                                intent.putExtra(ForwardConst.SINGLE_FORWARD, isSingleForward);
                                intent.putExtra(ForwardConst.FORWARD_MESSAGE, forwardMessage);
                                intent.putParcelableArrayListExtra(ForwardConst.FORWARD_MESSAGE_LIST, forwardMessages);
                                intent.putExtra("limit", 10);
                                intent.putExtra("selfCheckFlag", 2);
                                intent.putParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS, selectedContactInfosList);
                                intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org/member-select");
                                intent.putExtra("jsName", "org");
                                InitPickModule initPickModule = new InitPickModule();
                                initPickModule.setIsShowGroup(0);//是否显示选人页面的群组选项卡
                                if (selectedContactInfosList.size() > 0) {
                                    List<String> selectMemberList = new ArrayList<>();
                                    for (SelectedContactInfo contactInfo : selectedContactInfosList) {
                                        selectMemberList.add(contactInfo.getId());
                                    }
                                    // For the web picker, the current selection is also passed as
                                    // preselected staff ids.
                                    initPickModule.setStaffIds(selectMemberList);
                                }
                                intent.putExtra("InitPickModule", initPickModule);
                                startActivityForResult(intent, 84);
                            }
                        }
                    });
                } else if (listItemModel instanceof ForwardAdapter.RecentContactModel) {
                    final ForwardAdapter.RecentContactModel model = (ForwardAdapter.RecentContactModel) listItemModel;
                    model.setChecked(false);
                    // Runs for every row, but its effect is that entering multi mode starts with
                    // an empty selection map.
                    if (selectedContactInfoList != null) {
                        selectedContactInfoList.clear();
                    }
                    setSelectedContactViewProperty();
                    model.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The same toggle as in handleConversations, applied to rows that were
                            // built while in single mode.
                            if (selectedContactInfoList.keySet().contains(listItemModel.getId())) {
                                selectedItemIds.remove(listItemModel.getId());
                                selectedItems.remove(listItemModel);
                                selectedContactInfoList.remove(listItemModel.getId());
                                setSelectedContactViewProperty();
                                ((ForwardAdapter.RecentContactModel) listItemModel).setChecked(false);
                                adapter.notifyDataSetChanged();
                            } else {
                                if (selectedContactInfoList.size() < DEFAULT_MAX_FORWARD_COUNT) {
                                    selectedItemIds.add(listItemModel.getId());
                                    selectedItems.add(listItemModel);
                                    ((ForwardAdapter.RecentContactModel) listItemModel).setChecked(true);

                                    ForwardContactInfo contactInfo = new ForwardContactInfo();
                                    contactInfo.setId(listItemModel.getId());
                                    contactInfo.setPortraitUrl(((ForwardAdapter.RecentContactModel) listItemModel).getPortraitUri());
                                    contactInfo.setName(((ForwardAdapter.RecentContactModel) listItemModel).getName());
                                    contactInfo.setConversationType(((ForwardAdapter.RecentContactModel) listItemModel).getConversationType());
                                    contactInfo.setDefaultIcon(((ForwardAdapter.RecentContactModel) listItemModel).getDefaultIcon());
                                    contactInfo.setGroupType(((ForwardAdapter.RecentContactModel) listItemModel).getGroupType());
                                    selectedContactInfoList.put(listItemModel.getId(), contactInfo);
                                    setSelectedContactViewProperty();
                                    adapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(ForwardActivity.this, getString(R.string.rce_forward_message_exceed_max_limit, DEFAULT_MAX_FORWARD_COUNT), Toast.LENGTH_SHORT).show();

                                }
                            }

                        }
                    });
                }
            }
        } else {
            for (ForwardAdapter.ListItemModel model : models) {
                if (model instanceof ForwardAdapter.SelectModel) {
                    ForwardAdapter.SelectModel selectModel = (ForwardAdapter.SelectModel) model;
                    selectModel.setName(getString(R.string.rce_select_forward_select_group));
                    selectModel.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ForwardActivity.this, ForwardSelectGroupActivity.class);
                            intent.putExtra(ForwardConst.IS_FORWARD, true);
                            intent.putExtra(ForwardConst.SINGLE_FORWARD, isSingleForward);
                            intent.putExtra(ForwardConst.FORWARD_MESSAGE, forwardMessage);
                            intent.putParcelableArrayListExtra(ForwardConst.FORWARD_MESSAGE_LIST, forwardMessages);
                            startActivityForResult(intent, 70);
                        }
                    });
                }else if(model instanceof ForwardAdapter.RecentContactModel){
                    final ForwardAdapter.RecentContactModel recentContactModel=(ForwardAdapter.RecentContactModel)model;
                    recentContactModel.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The confirm dialog for one target; confirming sends the single
                            // message or staggers the list at TIME_DELAY steps, then finishes with
                            // result 82.
                            final ForwardMessageDialog forwardMessageDialog = new ForwardMessageDialog(ForwardActivity.this);
                            forwardMessageDialog.setTitle(getString(R.string.rce_selected_contact_title));
                            forwardMessageDialog.setName(recentContactModel.getName());
                            forwardMessageDialog.setPortraitUri(recentContactModel.getPortraitUri());
                            forwardMessageDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
                            forwardMessageDialog.setDefaultPortraitIcon(recentContactModel.getDefaultIcon());
                            forwardMessageDialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    if (isSingleForward) {
                                        if (forwardMessage != null) {
                                            startForwardMessage(recentContactModel.getId(), recentContactModel.getConversationType(), forwardMessage);
                                        } else {
                                            Toast.makeText(ForwardActivity.this, "消息为空!", Toast.LENGTH_SHORT).show();
                                            finish();
                                            return;
                                        }
                                    } else {
                                        for (int i = 0; i < forwardMessages.size(); i++) {
                                            final int finalI = i;
                                            TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startForwardMessage(recentContactModel.getId(), recentContactModel.getConversationType(), forwardMessages.get(finalI));
                                                }
                                            }, i * TIME_DELAY);
                                        }
                                    }
                                    Toast.makeText(ForwardActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_SHORT).show();
                                    setResult(82);
                                    finish();
                                }

                                @Override
                                public void onNegativeButtonClicked() {

                                }
                            });
                            forwardMessageDialog.show();
                        }
                    });

                }
            }

            // A new-chat row is rebuilt here; this one passes a limit of 10 to the picker rather
            // than 3000.
            ForwardAdapter.SelectModel selectModel = new ForwardAdapter.SelectModel(getString(R.string.rce_select_forward_create_new_chat), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!RceApp.isSelectContactH5) {
                        Intent intent = new Intent(ForwardActivity.this, ForwardSelectContactActivity.class);
                        intent.putExtra(ForwardConst.IS_FORWARD, true);
                        intent.putExtra(ForwardConst.CREATE_NEW_CHAT, true);
                        intent.putExtra(ForwardConst.SINGLE_FORWARD, isSingleForward);
                        intent.putExtra(ForwardConst.FORWARD_MESSAGE, forwardMessage);
                        intent.putExtra("limit", 10);
                        intent.putExtra("selfCheckFlag", 1);
                        intent.putExtra(ForwardConst.FORWARD_MESSAGE_LIST, forwardMessages);
                        startActivityForResult(intent, 74);
                    } else {
                        Intent intent = new Intent(ForwardActivity.this, ForwardSelectContactH5Activity.class);
                        intent.putExtra(ForwardConst.IS_FORWARD, true);
                        intent.putExtra(ForwardConst.CREATE_NEW_CHAT, true);
                        intent.putExtra(ForwardConst.SINGLE_FORWARD, isSingleForward);
                        intent.putExtra(ForwardConst.FORWARD_MESSAGE, forwardMessage);
                        intent.putExtra("limit", 10);
                        intent.putExtra("selfCheckFlag", 1);
                        intent.putExtra(ForwardConst.FORWARD_MESSAGE_LIST, forwardMessages);
                        intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org/member-select");
                        intent.putExtra("jsName", "org");
                        InitPickModule initPickModule = new InitPickModule();
                        initPickModule.setIsShowGroup(0);//是否显示选人页面的群组选项卡
                        intent.putExtra("InitPickModule", initPickModule);
                        startActivityForResult(intent, 74);
                    }
                }
            });
            // Re-inserted only when picker rows were present, so a search-result list does not
            // gain one.
            if (isExistSelectModel) {
                models.add(0, selectModel);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Confirm dialog for several targets. On confirm, every target's sends are scheduled on the
     * background handler at offsets that do not overlap, and then the activity finishes right away
     * with result 82.
     */
    private void showMultiForwardMessageDialog() {
        final ForwardMessageDialog promptMessageDialog = new ForwardMessageDialog(ForwardActivity.this);
        promptMessageDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
        promptMessageDialog.setTitle(getString(R.string.rce_multi_selected_contact_title));
        List<String> selectedContactIDList = new ArrayList<>();
        selectedContactIDList.add(IMTask.IMLibApi.getCurrentUserId());
        selectedContactIDList.addAll(selectedContactInfoList.keySet());
        final List<SelectedContactInfo> selectedContactList = new ArrayList<>();
        selectedContactList.addAll(selectedContactInfoList.values());
        promptMessageDialog.setSelectedContactInfoList(selectedContactList);
        promptMessageDialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                int position = 0;
                for (SelectedContactInfo contactInfo : selectedContactList) {
                    final Conversation.ConversationType conversationType;
                    final String targetId;
                    if (contactInfo instanceof ForwardContactInfo) {
                        ForwardContactInfo forwardContactInfo = (ForwardContactInfo) contactInfo;
                        conversationType = forwardContactInfo.getConversationType();
                        targetId = forwardContactInfo.getId();
                    } else {
                        conversationType = contactInfo.getConversationType();
                        targetId = contactInfo.getId();
                    }

                    // Single message: target k is sent at k * 300 ms, so three targets go at 0,
                    // 300 and 600 ms.
                    if (isSingleForward) {
                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (forwardMessage != null) {
                                    startForwardMessage(targetId, conversationType, forwardMessage);
                                } else {
                                    Toast.makeText(ForwardActivity.this, "消息为空!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, position * TIME_DELAY);
                        position++;
                    } else {
                        // Message list: target k starts at size * 300 * k, and message i within it
                        // follows at i * 300. With two targets and three messages, sends land at
                        // 0, 300, 600 and then 900, 1200, 1500 ms.
                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < forwardMessages.size(); i++) {
                                    final int finalI = i;
                                    TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 这里是每条消息发送之间的间隔时间
                                            startForwardMessage(targetId, conversationType, forwardMessages.get(finalI));
                                        }
                                    }, i * TIME_DELAY);
                                }
                            }
                        }, forwardMessages.size() * TIME_DELAY * position);
                        position++;
                    }
                }
                Toast.makeText(ForwardActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_LONG).show();
                setResult(82);
                finish();
            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });
        promptMessageDialog.show();
    }

    /**
     * @param requestCode 请求码
     * @param permissions 请求权限
     * @param grantResults 授权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1450:
                if (PermissionCheckUtil.checkPermissions(this, permissions)) {
                    Intent intent = getIntent();
                    String action = intent.getAction();
                    Uri uri = null;
                    // Only ACTION_VIEW (data) and ACTION_SEND (EXTRA_STREAM) give a uri; with any
                    // other action uri stays null and readUri returns an empty path.
                    if (action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                        uri = intent.getData();
                    } else if (action != null && action.equalsIgnoreCase(Intent.ACTION_SEND)) {
                        uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    }
                    fileActPath = readUri(uri);
                    fileUri = Uri.parse("file://" + fileActPath);
                    fileMessage = FileMessage.obtain(fileUri);
                    if (fileMessage != null) {
                        fileType = ReadFfileUtil.getFileSuffix(new File(fileActPath));
                        fileMessage.setType(fileType);//自定义文件类型
                        if (PermissionCheckUtil.checkPermissions(this, permissions)) {//支持6.0 以上动态申请
                            forwardMessage = Message.obtain("", Conversation.ConversationType.NONE, fileMessage);
                        } else {
                            PermissionCheckUtil.requestPermissions(this, permissions, 1450);
                        }
                    } else {
                        Toast.makeText(this, "获取资源失败,不支持分享!", Toast.LENGTH_SHORT).show();
                        forwardMessage = null;
                    }
                } else {
                    // On denial an alert asks the user to grant the permissions and start again.
                    PermissionCheckUtil.showRequestPermissionFailedAlter(this, "请获取相应权限后,重新开始!");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1450) {
            if (data != null) {
                Uri uri = data.getData();
                int takeFlags = data.getFlags();
                // Keeps only the read and write grant bits from the returned flags; a result
                // flagged read-only yields just FLAG_GRANT_READ_URI_PERMISSION to persist.
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= 19) {
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                }
                // Here the file message points at the content uri directly, and its type is the
                // extension taken from the uri path.
                FileMessage msg = FileMessage.obtain(uri);
                msg.setType(MimeTypeMap.getFileExtensionFromUrl(uri.getPath()));
                forwardMessage = Message.obtain("", Conversation.ConversationType.NONE, msg);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // Ids removed on the detail page are dropped from the id set and the map, and matching
            // checked rows are unchecked.
            if (requestCode == 60) {//已选列表子页面的删除操作
                List<String> removeList = data.getStringArrayListExtra(ForwardConst.REMOVED);
                for (String r : removeList) {
                    //查找该id是否在已选的集合中
                    if (selectedContactInfoList.keySet().contains(r)) {
                        selectedItemIds.remove(r);
                        selectedContactInfoList.remove(r);
                        setSelectedContactViewProperty();
                        for (ForwardAdapter.ListItemModel model : selectedItems) {
                            if (model.getId().equals(r)) {
                                ((ForwardAdapter.RecentContactModel) model).setChecked(false);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        } else if (resultCode == 80) {
            // Ids from the picker are first stored as bare entries holding only id and type.
            // Visible private rows are then reconciled: rows returned by the picker are checked
            // and given full ForwardContactInfo entries, while the others are unchecked and
            // removed. onResume runs next and refreshes the summary.
            if (requestCode == 84) {
                List<String> resultListStaff = data.getStringArrayListExtra(ForwardConst.SELECTED_BACK_STAFFS);
                List<String> resultListGroups = data.getStringArrayListExtra(ForwardConst.SELECTED_BACK_GROUPS);
                for (String r : resultListStaff) {
                    SelectedContactInfo contactInfo = new SelectedContactInfo();
                    contactInfo.setId(r);
                    contactInfo.setConversationType(Conversation.ConversationType.PRIVATE);
                    selectedContactInfoList.put(r, contactInfo);
                }
                for (String s : resultListGroups) {
                    SelectedContactInfo groupContact = new SelectedContactInfo();
                    groupContact.setId(s);
                    groupContact.setConversationType(Conversation.ConversationType.GROUP);
                    selectedContactInfoList.put(s, groupContact);
                }
                List<ForwardAdapter.ListItemModel> models = (List<ForwardAdapter.ListItemModel>) adapter.getModelList();
                for (ForwardAdapter.ListItemModel model : models) {
                    if (model instanceof ForwardAdapter.RecentContactModel) {
                        ForwardAdapter.RecentContactModel recentContactModel = ((ForwardAdapter.RecentContactModel) model);
                        //群依然不勾选
                        if(recentContactModel.getConversationType() == Conversation.ConversationType.PRIVATE) {
                            if (resultListStaff.contains(model.getId())) {
                                recentContactModel.setChecked(true);
                                selectedItemIds.add(recentContactModel.getId());
                                ForwardContactInfo contactInfo = new ForwardContactInfo();
                                contactInfo.setId(recentContactModel.getId());
                                contactInfo.setPortraitUrl(recentContactModel.getPortraitUri());
                                contactInfo.setName(recentContactModel.getName());
                                contactInfo.setConversationType(recentContactModel.getConversationType());
                                contactInfo.setDefaultIcon(recentContactModel.getDefaultIcon());
                                contactInfo.setGroupType(recentContactModel.getGroupType());
                                selectedContactInfoList.put(recentContactModel.getId(), contactInfo);

                            } else {
                                recentContactModel.setChecked(false);
                                selectedItemIds.remove(recentContactModel.getId());
                                selectedContactInfoList.remove(recentContactModel.getId());
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        } else if (resultCode == 86) {
            setResult(82);
            finish();
        } else if (resultCode == 83) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<ForwardAdapter.ListItemModel> models = (List<ForwardAdapter.ListItemModel>) adapter.getModelList();
        for (ForwardAdapter.ListItemModel model : models) {
            if (model instanceof ForwardAdapter.RecentContactModel) {
                if (selectedContactInfoList.keySet().contains(model.getId())) {
                    ((ForwardAdapter.RecentContactModel) model).setChecked(true);
                } else {
                    ((ForwardAdapter.RecentContactModel) model).setChecked(false);
                }
            }
        }
        adapter.notifyDataSetChanged();
        setSelectedContactViewProperty();
        if (fileUri != null && PermissionCheckUtil.checkPermissions(this, permissions)) {
            if (fileMessage != null) return;
            //处理首次因无读写权限导致的无法分享文件
            Intent intent = getIntent();
            String action = intent.getAction();
            Uri uri = null;
            if (action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                uri = intent.getData();
            } else if (action != null && action.equalsIgnoreCase(Intent.ACTION_SEND)) {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
            fileActPath = readUri(uri);
            fileUri = Uri.parse("file://" + fileActPath);
            fileMessage = FileMessage.obtain(fileUri);
            if (fileMessage != null) {
                fileType = ReadFfileUtil.getFileSuffix(new File(fileActPath));
                fileMessage.setType(fileType);//自定义文件类型
                if (PermissionCheckUtil.checkPermissions(this, permissions)) {//支持6.0 以上动态申请
                    forwardMessage = Message.obtain("", Conversation.ConversationType.NONE, fileMessage);
                } else {
                    PermissionCheckUtil.requestPermissions(this, permissions, 1450);
                }
            } else {
                Toast.makeText(this, "获取资源失败,不支持分享!", Toast.LENGTH_SHORT).show();
                forwardMessage = null;
            }

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (selectedContactInfoList!=null){
            selectedContactInfoList.clear();
            selectedContactInfoList = null;
        }
        EventBus.getDefault().unregister(this);
        if (handlerThread != null) {
            workHandler.removeCallbacks(searchKeyRunnable);
            workHandler.removeCallbacks(onSearchRobotSuccessRunnable);
            workHandler.removeCallbacks(onSearchGroupSuccessRunnable);
            workHandler.removeCallbacks(onSearchStaffSuccessRunnable);
            handlerThread.quit();
            handlerThread = null;
        }
        if (workHandler != null) {
            workHandler = null;
        }
    }

    /**
     * Per-conversation data gathered before it is turned into list rows; sentTime is the sort key,
     * and groupType and memberCnt are filled only for groups.
     */
    class ConversationModel {

        private String targetId;
        private Conversation.ConversationType conversationType;
        private String name;
        private String portraitUrl;
        private Conversation conversation;
        private long sentTime;
        //群成员数量,显示群列表逻辑
        private int memberCnt = 0;
        private GroupInfo.GroupType groupType;


        public long getSentTime() {
            return sentTime;
        }

        public void setSentTime(long sentTime) {
            this.sentTime = sentTime;
        }

        public void setTargetId(String targetId) {
            this.targetId = targetId;
        }

        public Conversation.ConversationType getConversationType() {
            return conversationType;
        }

        public void setConversationType(Conversation.ConversationType conversationType) {
            this.conversationType = conversationType;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPortraitUrl() {
            return portraitUrl;
        }

        public void setPortraitUrl(String portraitUrl) {
            this.portraitUrl = portraitUrl;
        }

        public Conversation getConversation() {
            return conversation;
        }

        public void setConversation(Conversation conversation) {
            this.conversation = conversation;
        }

        public String getTargetId() {
            return targetId;
        }

        public int getMemberCnt() {
            return memberCnt;
        }

        public void setMemberCnt(int memberCnt) {
            this.memberCnt = memberCnt;
        }

        public GroupInfo.GroupType getGroupType() {
            return groupType;
        }

        public void setGroupType(GroupInfo.GroupType groupType) {
            this.groupType = groupType;
        }
    }

    /**
     * Linear scan of the fetched staff list for the first entry with this user id; returns null
     * when none matches, and iterating a null list throws NullPointerException.
     */
    private String getUserName(String userId, List<StaffInfo> StaffInfos) {
        for (StaffInfo staffInfo : StaffInfos) {
            String staffUserId = staffInfo.getUserId();
            if (staffUserId.equals(userId)) {
                return staffInfo.getName();
            }
        }

        return null;
    }

    /**
     * Same scan as getUserName, returning the portrait URL, or null when not found.
     */
    private String getUserPortraitUrl(String userId, List<StaffInfo> StaffInfos) {
        for (StaffInfo staffInfo : StaffInfos) {
            String staffUserId = staffInfo.getUserId();
            if (staffUserId.equals(userId)) {
                return staffInfo.getPortraitUrl();
            }
        }

        return null;
    }

    /**
     * Returns the first matching group's member count, or 0 when the id is absent, which is the
     * same as the model's default.
     */
    private int getMemberCount(String targetId, List<GroupInfo> groupInfos) {
        for (GroupInfo groupInfo : groupInfos) {
            String groupid = groupInfo.getId();
            if (groupid.equals(targetId)) {
                return groupInfo.getMemberCnt();
            }
        }
        return 0;
    }

    /**
     * First matching group's name, or null; a null name makes the caller leave the group out.
     */
    private String getGroupName(String targetId, List<GroupInfo> groupInfos) {
        for (GroupInfo groupInfo : groupInfos) {
            String groupid = groupInfo.getId();
            if (groupid.equals(targetId)) {
                return groupInfo.getName();
            }
        }
        return null;
    }

    /**
     * Whole GroupInfo for an id, or null; the caller checks for null before reading the group
     * type.
     */
    private GroupInfo getGroupInfoById(String targetId, List<GroupInfo> groupInfos) {
        for (GroupInfo groupInfo : groupInfos) {
            String groupid = groupInfo.getId();
            if (groupid.equals(targetId)) {
                return groupInfo;
            }
        }
        return null;
    }

    /**
     * First matching group's stored portrait URL, or null, which starts the caller's local-cache
     * fallback.
     */
    private String getGroupPortraitUrl(String targetId, List<GroupInfo> groupInfos) {
        for (GroupInfo groupInfo : groupInfos) {
            String groupid = groupInfo.getId();
            if (groupid.equals(targetId)) {
                return groupInfo.getPortraitUrl();
            }
        }
        return null;
    }


    /**
     * Sends one message to one target. It clears the user info attached to the content, then picks
     * the route: location messages, image resend for moment shares (the content must then be an
     * ImageMessage), image send for group QR codes, media upload for files, and a plain send for
     * the rest. The send callbacks do nothing, so failures are not reported here.
     */
    private void startForwardMessage(String targetId, Conversation.ConversationType type, Message messageToForward) {
        if (messageToForward != null && messageToForward.getContent() != null) {
            messageToForward.getContent().setUserInfo(null);
        }
        if (null != messageToForward.getContent() && messageToForward.getContent() instanceof LocationMessage) { // LocationMessage 单独发送
            // Message.obtain builds a new outgoing message for this target around the same content
            // object.
            Message message = Message.obtain(targetId, type, messageToForward.getContent());
            IMTask.IMKitApi.sendLocationMessage(message, null, null, null);
        } else if (isFromMoment) {
            ImageMessage rcImageMessage = (ImageMessage) messageToForward.getContent();
            List<Uri> uriList = new ArrayList<>();
            uriList.add(rcImageMessage.getLocalUri());
            SendImageManager.getInstance().sendImages(type, targetId, uriList, false);
        } else {
            Message message = Message.obtain(targetId, type, messageToForward.getContent());
            if (isFromGroupQRCode) {
                IMTask.IMKitApi.sendImageMessage(message, null, null, (RongIMClient.SendImageMessageCallback) null);
            } else {
                if (messageToForward.getContent() instanceof FileMessage) {
                    IMTask.IMKitApi.sendMediaMessage(message, null, null, new IRongCallback.ISendMediaMessageCallback() {
                        @Override
                        public void onAttached(Message message) {

                        }

                        @Override
                        public void onSuccess(Message message) {

                        }

                        @Override
                        public void onProgress(Message message, int i) {

                        }

                        @Override
                        public void onError(Message message, RongIMClient.ErrorCode errorCode) {

                        }

                        @Override
                        public void onCanceled(Message message) {

                        }
                    });
                } else {
                    IMTask.IMKitApi.sendMessage(message, null, null, new IRongCallback.ISendMediaMessageCallback() {
                        @Override
                        public void onAttached(Message message) {

                        }

                        @Override
                        public void onSuccess(Message message) {

                        }

                        @Override
                        public void onProgress(Message message, int i) {

                        }

                        @Override
                        public void onError(Message message, RongIMClient.ErrorCode errorCode) {

                        }

                        @Override
                        public void onCanceled(Message message) {

                        }
                    });
                }
            }
        }
    }


    /**
     * 根据勾选人(勾+以前已经选过的人)判断已选和确认按钮的显示逻辑
     */
    protected void setSelectedContactViewProperty() {
        if (selectedContactInfoList == null) {
            return;
        }
        int count = 0;
        for (SelectedContactInfo contactInfo : selectedContactInfoList.values()) {
            if (contactInfo.isCheckable()) {
                count += 1;
            }
        }
        selectedShowTextView.setClickable(count > 0);
        selectedShowTextView.setTextColor(count > 0 ? getResources().getColor(R.color.color_primary) : getResources().getColor(R.color.color_gray_text));
        setSelectedShowText();
        selectedConfirmTextView.setClickable(count > 0);
        selectedConfirmTextView.setTextColor(count > 0 ? getResources().getColor(R.color.color_primary) : getResources().getColor(R.color.color_gray_text));
    }


    /**
     * Counts groups against everything else, and an entry with no type counts as a contact. With
     * no groups the total is shown; with only groups the group count; otherwise both, so two
     * contacts and one group give the contacts string with 2 followed by the groups string with 1.
     */
    private void setSelectedShowText() {
        if (selectedContactInfoList == null || selectedShowTextView == null) {
            return;
        }
        int selectedGroupSize = 0;
        int selectedStaffSize = 0;
        for (SelectedContactInfo contactInfo : selectedContactInfoList.values()) {
            Conversation.ConversationType conversationType = contactInfo.getConversationType();
            if (conversationType != null) {
                if (conversationType.equals(Conversation.ConversationType.GROUP)) {
                    selectedGroupSize += 1;
                } else {
                    selectedStaffSize += 1;
                }
            } else {
                selectedStaffSize += 1;
            }
        }
        if (selectedGroupSize == 0) {
            selectedShowTextView.setText(getString(R.string.rce_selected_contacts_count, selectedContactInfoList.size()));
        } else {

            if (selectedStaffSize == 0) {
                selectedShowTextView.setText(getString(R.string.rce_selected_only_group, selectedGroupSize));
            } else {
                selectedShowTextView.setText(getString(R.string.rce_selected_contacts_count, selectedStaffSize) + getString(R.string.rce_selected_groups_count, selectedGroupSize));
            }
        }
    }

    /**
     * Called by EventBus on the main thread when a remote recall arrives. If the recalled message
     * is being forwarded the screen closes, and list mode also reports RESULT_OK.
     */
    public void onEventMainThread(Event.RemoteMessageRecallEvent event) {
        if (!isForwardMessage(event.getMessageId(), forwardMessage, forwardMessages)) {
            return;
        }
        if (isSingleForward) {
            finish();
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Whether a recalled message is the one, or one of those, being forwarded.
     */
    public static boolean isForwardMessage(int messageId, Message forwardMessage, List<Message> forwardMessages) {
        // Matches by message id; for example id 42 with a list holding ids 7 and 42 returns true,
        // and null list entries are skipped.
        if (forwardMessage != null && forwardMessage.getMessageId() == messageId) {
            return true;
        }
        if (forwardMessages != null) {
            for (Message message : forwardMessages) {
                if (message != null && message.getMessageId() == messageId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Used by the summary confirm button when exactly one target is selected in multi mode. It
     * sends the single message or staggers the list, then finishes with result 82.
     */
    private void showSingleForwardDialog(final SelectedContactInfo info) {
        final ForwardMessageDialog forwardMessageDialog = new ForwardMessageDialog(ForwardActivity.this);
        forwardMessageDialog.setTitle(getString(R.string.rce_selected_contact_title));
        forwardMessageDialog.setName(info.getName());
        forwardMessageDialog.setPortraitUri(info.getPortraitUrl());
        forwardMessageDialog.setLayoutRes(R.layout.rce_dialog_forward_message_selected_contact);
        forwardMessageDialog.setDefaultPortraitIcon(info.getDefaultIcon());
        forwardMessageDialog.setButtonClickedListener(new ForwardMessageDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                if (isSingleForward) {
                    if (forwardMessage != null) {
                        startForwardMessage(info.getId(), info.getConversationType(), forwardMessage);
                    } else {
                        Toast.makeText(ForwardActivity.this, "消息为空!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    for (int i = 0; i < forwardMessages.size(); i++) {
                        final int finalI = i;
                        TaskManager.getInstance().getBackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startForwardMessage(info.getId(), info.getConversationType(), forwardMessages.get(finalI));
                            }
                        }, i * TIME_DELAY);
                    }
                }
                Toast.makeText(ForwardActivity.this, getString(R.string.rce_select_forward_message_success), Toast.LENGTH_SHORT).show();
                setResult(82);
                finish();
            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });
        forwardMessageDialog.show();
    }

    /**
     * 通过 uri 读取文件拷贝到本地
     */
    public String readUri(Uri uri) {
        if (uri == null) {
            return "";
        }
        if (isAppPrivateUri(uri)) {
            return "";
        }
        String path = uri.getPath();
        // Without permission the request is started and an empty path is returned; the copy is
        // retried from onRequestPermissionsResult or onResume.
        if (!PermissionCheckUtil.checkPermissions(ForwardActivity.this, permissions)) {
            PermissionCheckUtil.requestPermissions(ForwardActivity.this, permissions, 1450);
            return "";
        }
        String localAdressPath = "";
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = getContentResolver().openInputStream(uri);
            String fileName = path.substring(uri.getPath().lastIndexOf("/") + 1);
            String dirPath =
                    Environment.getExternalStorageDirectory().getAbsolutePath() + "/rcefile/";
            File dir = new File(dirPath);
            // mkdir creates only the last folder level, directly under the external storage root.
            if (!dir.exists()) {
                dir.mkdir();
            }
            File file = new File(dirPath, fileName);
            outputStream = new FileOutputStream(file);
            byte buffer[] = new byte[2 * 1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            localAdressPath = dirPath + fileName;
            outputStream.flush();
        } catch (Exception e) {
            return "";
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        return localAdressPath;
    }

    /**
     * Closes and ignores close failures, so the finally block can close both streams even when one
     * of them is null or fails.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A uri counts as private when it is a file uri with a private path, or when either
     * ReadFfileUtil helper resolves it to one; null is not private.
     */
    private boolean isAppPrivateUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        if ("file".equalsIgnoreCase(uri.getScheme()) && isAppPrivatePath(uri.getPath())) {
            return true;
        }
        return isAppPrivatePath(ReadFfileUtil.getFilePathFromContentUri(this, uri))
                || isAppPrivatePath(ReadFfileUtil.getFPUriToPath(this, uri));
    }

    /**
     * Both paths are made canonical, which removes ".." and resolves symlinks before comparing.
     * The separator suffix keeps "/data/user/0/x" from matching "/data/user/0/xy/a", while
     * "/data/user/0/x/files/a" matches. A path that cannot be resolved is treated as private.
     */
    private boolean isAppPrivatePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

}
