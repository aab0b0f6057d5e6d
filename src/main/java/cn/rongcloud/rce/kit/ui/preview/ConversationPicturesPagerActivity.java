/*
 * Shows a conversation's image and short-video messages in a swipeable full-screen pager, starting
 * at the message passed in the intent. If a subclass supplies a list through onResolveData, that
 * list is shown as it is. Otherwise a 10000-slot list of nulls is preallocated and the start
 * message is placed at slot 5000. Two history queries then fill slots leftward and rightward from
 * there, and the pager adapter is only built after both first queries have reported back through
 * countDownTask. Selecting the outermost filled page on either side triggers another query in that
 * direction. Long-pressing a page opens an options dialog that can save the media, forward it, or
 * act on a QR code found in the image; toolbar buttons download, open the preview grid, or load
 * the original image.
 */
package cn.rongcloud.rce.kit.ui.preview;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.qrcode.QRCodeResultActivity;
import cn.rongcloud.rce.kit.qrcode.barcodescanner.CaptureManager;
import cn.rongcloud.rce.kit.qrcode.qrcodemanager.QRCodeManager;
import cn.rongcloud.rce.kit.ui.BaseNoActionbarActivity;
import cn.rongcloud.rce.kit.ui.RceWebActivity;
import cn.rongcloud.rce.kit.ui.group.JoinGroupStatusActivity;
import cn.rongcloud.rce.kit.ui.oa.RceWebViewActivity;
import cn.rongcloud.rce.kit.ui.preview.adapters.ImageViewPagerAdapter;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.LoadingDialog;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupSingleMemberInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.rong.common.FileUtils;
import io.rong.eventbus.EventBus;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imageloader.core.assist.FailReason;
import io.rong.imageloader.core.listener.ImageLoadingListener;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.Event;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imkit.utils.ImageDownloadManager;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongCommonDefine;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.destruct.DestructionTaskManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.SightMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationPicturesPagerActivity extends BaseNoActionbarActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private static final String TAG = "ConversationPicturesPagerActivity";

    //判断底层消息是否是自定义消息
    private boolean isCustom;
    //加载左右居中位置
    private int left_cursor = INIT_START_POSITION_LEFT;
    private int right_cursor = INIT_START_POSITION_RIGHT;
    /**
     * Half of INIT_CAPACITY, which leaves about 5000 free slots on each side of the start message.
     */
    private static final int INIT_START_POSITION_LEFT = 5000;
    private static final int INIT_START_POSITION_RIGHT = 5001;
    //ViewPager条目初始化位置
    private int mStartPosition;
    //从哪个页面跳过来的
    private String mStartFrom;
    /**
     * The constructor argument only reserves capacity. initData adds 10000 nulls so that set() at
     * index 5000 or any nearby index does not throw.
     */
    private ArrayList<Message> mData = new ArrayList<>(INIT_CAPACITY);
    /**
     * Counts the two first history queries still outstanding. The adapter is created when this
     * count reaches zero.
     */
    private int mTaskCount = 2;
    /**
     * These flags block a second request in the same direction while one is in flight.
     */
    private boolean isLeftLoading;
    private boolean isRightLoading;

    private ImageViewPagerAdapter mAdapter;

    private ControlDragViewPager mViewPager;
    private ImageButton mMore, mDownLoad;
    private Button mShowOriginalButton;

    /**
     * mLastPosition and mCurrentPosition track the previous and current pages, so onPageSelected
     * can stop a video on the page just left.
     */
    private int mLastPosition;
    private int mCurrentPosition;

    private static final int JOIN_GROUP_SUCCESS = 1;
    /**
     * Page size of each history request. A reply shorter than this marks that side as having no
     * more messages.
     */
    private static final int GET_MESSAGE_COUNT = 6;
    private static final int FORWARD_REQUEST = 0;
    private static final int INIT_CAPACITY = 10000;
    /**
     * Passed to ControlDragViewPager together with each new edge index when the left or right
     * limit moves.
     */
    private static final int INIT_START_POSITION = 5000;
    /**
     * Intent extra key. When its value names ConversationPicturesPreviewActivity, the more button
     * is hidden.
     */
    public static final String START_FROM = "startFrom";

    private Message mCurrentMessage;
    /**
     * Message type names used to filter the history queries down to images and short videos.
     */
    private ArrayList<String> mObjectNames;

    /**
     * Set when a side returns fewer than GET_MESSAGE_COUNT messages, or none. onPageSelected then
     * stops requesting more on that side.
     */
    private boolean isLeftEnd;
    private boolean isRightEnd;
    /**
     * Static, so it is shared by every instance. It selects the ImageDownloadManager path in
     * downloadImage and is cleared in onDestroy.
     */
    public static boolean isOOM;

    @Override
    protected void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RceLog.i(TAG, "onCreate()");
        setContentView(R.layout.rce_photo_viewpager_preview);

        mObjectNames = new ArrayList<>();
        mObjectNames.add("RC:ImgMsg");
        mObjectNames.add("RC:SightMsg");

        // This extra must be present, because setViewVisibility and onPageSelected read its
        // conversation type without a null check.
        mCurrentMessage = getIntent().getParcelableExtra(Const.MESSAGE);
        mStartFrom = getIntent().getStringExtra(START_FROM);

        mViewPager = (ControlDragViewPager) findViewById(R.id.viewpager);
        mViewPager.addOnPageChangeListener(this);
        mDownLoad = (ImageButton) findViewById(R.id.download);
        mMore = (ImageButton) findViewById(R.id.more);
        mShowOriginalButton = (Button) findViewById(R.id.show_original);

        mDownLoad.setOnClickListener(this);
        mMore.setOnClickListener(this);
        mShowOriginalButton.setOnClickListener(this);

        initData(mCurrentMessage);
        setViewVisibility();

        // Subscribes onEventMainThread. The subscription is removed in onDestroy.
        EventBus.getDefault().register(this);
    }
    /**
     * Encrypted conversations hide both the more and download buttons and lock swiping, so only
     * the opening page can be viewed.
     */
    private void setViewVisibility() {
        if (!TextUtils.isEmpty(mStartFrom) && mStartFrom.equals(ConversationPicturesPreviewActivity.class.getSimpleName())){
            mMore.setVisibility(View.GONE);
        } else{
            mMore.setVisibility(View.VISIBLE);
        }
        if(mCurrentMessage.getConversationType() == Conversation.ConversationType.ENCRYPTED){
            mMore.setVisibility(View.GONE);
            mDownLoad.setVisibility(View.GONE);
            mViewPager.setScrollEnabled(false);
        }
    }

    private void initData(Message msg) {
        //传递列表 最优先使用
        ArrayList<Message> messages = onResolveData();
        // A list supplied by a subclass takes precedence. The adapter is then built at position 0
        // at once, no history queries are made, and mTaskCount stays at 2.
        if (messages != null && messages.size() != 0) {
            mData = messages;
            isCustom = true;
            initAdapter(mData, 0);
            mAdapter.notifyDataSetChanged();
            return;
        }
        // With no supplied list and no message, nothing is loaded and the pager keeps no adapter.
        if (msg == null) {
            return;
        }
        // Pages outside the filled range keep these nulls. Code that reads mData by pager position
        // must therefore allow for null entries.
        for (int i = 0; i < INIT_CAPACITY; i++) {
            mData.add(null);
        }
        // mStartPosition is taken before setLeftData moves left_cursor, so it stays at 5000, the
        // slot that holds the opening message.
        mStartPosition = left_cursor;
        setLeftData(msg);
        //getHistoryMessages根据接口文档注释获取图像消息列表
        getLeftMessages(msg, mObjectNames);
        //获取 当前location 的图像消息列表
        getRightMessages(msg, mObjectNames);
    }
    /**
     * 如果是自定义接口 直接进行setCurrentItem（position）
     *
     * @param position
     */
    protected void setCurrentItem(int position) {
        // In history mode the position is relative to the start slot; for example, position 2
        // selects page 5002.
        if (isCustom) {
            mViewPager.setCurrentItem(position);
        } else {
            mViewPager.setCurrentItem(mStartPosition + position);
        }
    }

    /**
     * The slot is written first and the cursor decremented afterwards, so left_cursor always
     * points at the next free slot. Reply entries are placed in reply order, moving outward: a
     * reply of 6 fills slots 4999 to 4994 and leaves left_cursor at 4993.
     */
    private void setLeftData(Message msg) {
        mData.set(left_cursor, msg);
        left_cursor--;
    }

    /**
     * Mirror of setLeftData. Starting from 5001, a reply of 6 fills slots 5001 to 5006 and leaves
     * right_cursor at 5007.
     */
    private void setRightData(Message msg) {
        mData.set(right_cursor, msg);
        right_cursor++;
    }
    /**
     * 加载左居中位置消息数据
     *
     * @param msg
     * @param objectNames
     */
    private void getLeftMessages(Message msg, ArrayList<String> objectNames) {
        // A call made while a request in this direction is pending is dropped, not queued.
        if (isLeftLoading || objectNames == null || objectNames.size() == 0) {
            return;
        }
        isLeftLoading = true;

        RongIMClient.getInstance().getHistoryMessages(msg.getConversationType(), msg.getTargetId(), objectNames, msg.getSentTime(), GET_MESSAGE_COUNT,
                RongCommonDefine.GetMessageDirection.FRONT, new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        upDateLeftRefresh(messages);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        RceLog.e(TAG, "LeftRefresh ErrorCode: " + e);
                        // The flag is cleared so that a later page selection can retry.
                        // countDownTask still runs, so the adapter is built even when a first
                        // query fails.
                        isLeftLoading = false;
                        // mViewPager is nulled in onDestroy, so an error that arrives after
                        // destruction does nothing further.
                        if (mViewPager != null) {
                            countDownTask();
                        }
                    }
                });
    }

    /**
     * 加载右居中位置消息数据
     *
     * @param msg
     * @param objectNames
     */
    private void getRightMessages(Message msg, ArrayList<String> objectNames) {
        if (isRightLoading || objectNames == null || objectNames.size() == 0) {
            return;
        }
        isRightLoading = true;
        RongIMClient.getInstance().getHistoryMessages(msg.getConversationType(), msg.getTargetId(), objectNames, msg.getSentTime(), GET_MESSAGE_COUNT,
                RongCommonDefine.GetMessageDirection.BEHIND, new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        upDateRightRefresh(messages);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        RceLog.e(TAG, "RightRefresh ErrorCode: " + e);
                        isRightLoading = false;
                        if (mViewPager != null) {
                            countDownTask();
                        }
                    }
                });
    }

    private void upDateLeftRefresh(List<Message> data) {
        // A reply that arrives after onDestroy is dropped, because mViewPager has been nulled
        // there.
        if (mViewPager == null) {
            return;
        }
        // An empty reply ends the left side. The pager's real left edge is set to left_cursor+1,
        // the outermost filled slot.
        if (data == null || data.size() == 0) {
            isLeftEnd = true;
            mViewPager.setRealLeftPosition(left_cursor + 1, INIT_START_POSITION);
            countDownTask();
        } else {
            for (Message message : data) {
                setLeftData(message);
            }
            // A short reply means there are no more messages on this side, so no further left
            // requests are made.
            if (data.size() < GET_MESSAGE_COUNT) {
                isLeftEnd = true;
            }
            // For example, after a full reply of 6 left_cursor is 4993, so 4994 is passed as the
            // new left edge.
            mViewPager.setRealLeftPosition(left_cursor + 1, INIT_START_POSITION);
            countDownTask();

            // The flag is cleared only after the cursor has moved, so the next request is anchored
            // at the new edge message.
            isLeftLoading = false;
        }
    }

    private void upDateRightRefresh(List<Message> data) {
        if (mViewPager == null) {
            return;
        }
        if (data == null || data.size() == 0) {
            isRightEnd = true;
            // The right edge is right_cursor-1, the outermost filled slot on the right; for
            // example, 5006 after a reply of 6.
            mViewPager.setRealRightPosition(right_cursor - 1, INIT_START_POSITION);
            countDownTask();
        } else {
            for (Message message : data) {
                setRightData(message);
            }
            if (data.size() < GET_MESSAGE_COUNT) {
                isRightEnd = true;
            }
            mViewPager.setRealRightPosition(right_cursor - 1, INIT_START_POSITION);
            countDownTask();

            isRightLoading = false;
        }
    }

    /**
     * The count can reach zero only once. Later loads also call this method, and the guard stops
     * them from rebuilding the adapter. For example, the count goes from 2 to 1 when the first
     * reply arrives and from 1 to 0 when the second does, which builds the adapter at slot 5000;
     * any call after that returns at once.
     */
    private void countDownTask() {
        if (mTaskCount <= 0) {
            return;
        }
        mTaskCount--;
        if (mTaskCount == 0) {
            initAdapter(mData, mStartPosition);
        }
    }

    private void initAdapter(ArrayList<Message> messages, int position) {
        // The adapter receives the whole list including its null slots, so pager positions and
        // mData indexes are always the same.
        mAdapter = new ImageViewPagerAdapter(this, messages, position);
        mAdapter.setPagerItemClickListener(new ImageViewPagerAdapter.OnViewPagerChangedListener() {
            @Override
            public void onPlayerCloseClicked() {
                // Tapping a page finishes the activity. The close control of the player also sets
                // RESULT_CANCELED first. A long press passes the pager position, which
                // mediaLongClick uses as an index into mData.
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onItemClick(View view) {
                finish();
            }

            @Override
            public void onItemLongClick(View view, int position) {
                mediaLongClick(position);
            }
        });
        mViewPager.setAdapter(mAdapter);

        // 设置初始位置
        mLastPosition = mStartPosition;
        mCurrentPosition = mStartPosition;

        mViewPager.setCurrentItem(mStartPosition, false);
        mAdapter.setCurrentMessage(mCurrentMessage);

    }

    private void mediaLongClick(int position) {
        final Message message = mData.get(position);
        if (message.getContent() instanceof ImageMessage) {
            final String[] strings = ((ImageMessage) message.getContent()).getThumUri().toString().split("file://");
            QRCodeManager.discernImage(strings[1], new QRCodeManager.AnalyzeCallback() {
                @Override
                public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
                    refreshDialog(message, result);
                }
                @Override
                public void onAnalyzeFailed() {
                    new Thread(new Runnable() {
                        @Override public void run() {
                            final com.google.zxing.Result result = QRCodeManager.scanningImage(strings[1]);
                            runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    if (result != null && !TextUtils.isEmpty(result.toString())){
                                        refreshDialog(message, result.toString());
                                    }else {
                                        refreshDialog(message, null);
                                    }
                                }
                            });
                        }
                    }).start();
                }
            });
        } else {
            refreshDialog(message, null);
        }
    }

    /**
     * Options are added in this order: save always, forward unless the send failed or was
     * cancelled, recognise only when QR text exists, and cancel last. The listener matches on the
     * item text, not on its index, because the optional items shift the indexes.
     */
    private void refreshDialog(final Message message, final String resultStr){

        final String itemSavePicture = getString(R.string.rce_save_picture);
        final String itemTransferPicture = getString(R.string.rce_transfer_picture);
        final String itemDistinguishPicture = getString(R.string.rce_distinguish_picture);
        final String itemCancel = getString(R.string.rce_cancel);

        final List<String> optionItems = new ArrayList<>();
        optionItems.add(itemSavePicture);
        if (message.getSentStatus() != Message.SentStatus.FAILED
                && message.getSentStatus() != Message.SentStatus.CANCELED) {
            optionItems.add(itemTransferPicture);
        }
        if (!TextUtils.isEmpty(resultStr)){
            optionItems.add(itemDistinguishPicture);
        }
        optionItems.add(itemCancel);
        final OptionsPopupDialog dialog = OptionsPopupDialog.newInstance(this,
                optionItems.toArray(new String[optionItems.size()]));
        dialog.setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            @Override
            public void onOptionsItemClicked(int which) {
                // A click index outside the list of options is ignored.
                if (which < 0 || which >= optionItems.size()) {
                    return;
                }
                String selectedItem = optionItems.get(which);

                // Saving sends a video to saveSight and anything else to downloadImage, which
                // returns for content that is not an image.
                if (selectedItem.equals(itemSavePicture)) {
                    if (message.getContent() != null) {
                        if (message.getContent() instanceof SightMessage) {
                            saveSight(message);
                        } else {
                            downloadImage(message);
                        }
                    }
                } else if (selectedItem.equals(itemTransferPicture)) {
                    startForWardActivity(message);
                } else if (selectedItem.equals(itemDistinguishPicture)) {
                    // 识别图中二维码

                    if (!Utils.isNetWorkAvailable(ConversationPicturesPagerActivity.this)){
                        Utils.showToastCenter(ConversationPicturesPagerActivity.this, getString(R.string.rce_tips_net_work_error));
                        return;
                    }
                    final String url = resultStr;
                    // For a group QR code, the server is asked whether the current user belongs to
                    // the group. A member goes straight to the group chat, titled with the locally
                    // stored group name or, failing that, the group id. A user who is not a member
                    // is sent to the join screen with the raw QR text. Other errors only reach the
                    // base callback.
                    if (QRCodeManager.isQRGroupAction(resultStr)) {//群
                        final String groupId = QRCodeManager.getGroupIdByEncodeString(resultStr);
                        GroupTask.getInstance().getGroupMemberFromServer(groupId, CacheTask.getInstance().getUserId(), new SimpleResultCallback<GroupSingleMemberInfo>() {
                            @Override
                            public void onSuccessOnUiThread(GroupSingleMemberInfo result) {
                                if (result != null && result.getStatus() == GroupSingleMemberInfo.GroupMemberStatus.MEMBER) {
                                    GroupInfo groupInfoFromDb = GroupTask.getInstance().getGroupInfoFromDb(groupId);
                                    String groupName = groupId;
                                    if (groupInfoFromDb != null) {
                                        groupName = groupInfoFromDb.getName();
                                    }
                                    IMTask.IMKitApi.startGroupChat(ConversationPicturesPagerActivity.this, groupId, groupName);
                                    finish();
                                }
                            }
                            @Override
                            public void onFailOnUiThread(RceErrorCode rceErrorCode) {
                                super.onFailOnUiThread(rceErrorCode);
                                if (RceErrorCode.GROUP_MEMBER_NOT_FOUND == rceErrorCode) {
                                    Intent intent = new Intent(ConversationPicturesPagerActivity.this, JoinGroupStatusActivity.class);
                                    intent.putExtra("INTENT_JOIN_RESULT", resultStr);
                                    startActivityForResult(intent, JOIN_GROUP_SUCCESS);
                                } else if (RceErrorCode.GROUP_NOT_FOUND == rceErrorCode) {
                                }
                            }
                        });
                    } else if (url.startsWith("http://") || url.startsWith("https://")) {
                        Intent intent = new Intent(ConversationPicturesPagerActivity.this, RceWebActivity.class);
                        intent.setPackage(getPackageName());
                        intent.putExtra("url", url);
                        startActivity(intent);
                        finish();
                    } else if (resultStr.contains("appID") && resultStr.contains("authCode") && resultStr.contains("callbackURL")) {
                        final LoadingDialog loadingDialog = LoadingDialog.create(ConversationPicturesPagerActivity.this)
                                .setDetailLabel(getString(R.string.rce_qr_waiting_loading));
                        loadingDialog.show();
                        final String appID = Utils.getValueByKey("appID", resultStr, "@");
                        final String authCode = Utils.getValueByKey("authCode", resultStr, "@");
                        final String callbackURL = Utils.getValueByKey("callbackURL", resultStr, "@");
                        RceLog.e("@-%s", appID);
                        RceLog.e("@-%s", callbackURL);
                        // serializeNulls keeps a missing appID or authCode in the body as an
                        // explicit JSON null instead of dropping the key.
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        MediaType contentType = MediaType.parse("application/json;charset=utf-8");
                        OkHttpClient client = new OkHttpClient();
                        Map<String, String> paramMap = new HashMap<>();
                        paramMap.put("app_id", appID);
                        paramMap.put("auth_code", authCode);
                        RequestBody requestBody = RequestBody.create(contentType, gson.toJson(paramMap));
                        final String thirdUrl = RceApp.appHostAuth + "/admin-api/user/third_login";
                        Request request = new Request.Builder()
                                .url(thirdUrl)
                                .post(requestBody)
                                .tag(ConversationPicturesPagerActivity.this)
                                .build();
                        OkHttpClient okHttpClient = Utils.createOkHttpBuilder(client)
                                .readTimeout(5000, TimeUnit.MILLISECONDS)
                                .build();
                        Call mCall = okHttpClient.newCall(request);
                        mCall.enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.i("qrlogin", "onFailure");
                                // onFailure runs on the HTTP client's thread, so the dismissal,
                                // toast and finish are posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingDialog.dismiss();
                                        Toast.makeText(ConversationPicturesPagerActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    loadingDialog.dismiss();
                                    String result = response.body().string();
                                    final JSONObject resultJson;
                                    try {
                                        resultJson = new JSONObject(result);
                                        int code = resultJson.getInt("code");
                                        // Any code other than 10000 shows the code and message in
                                        // a toast, and the activity finishes.
                                        if (code != 10000) {
                                            final String msg = resultJson.getString("msg")==null?"":resultJson.getString("msg");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(ConversationPicturesPagerActivity.this, "errorcode：" + code + "-->msg:" + msg, Toast.LENGTH_SHORT).show();
                                                    finish();
                                                }
                                            });
                                            return;
                                        }
                                        // The appKey from the result object encrypts a JSON
                                        // profile of the current user. Both uuid and mobile hold
                                        // the phone number, empId comes from stored preferences
                                        // with "" as the default, and duty is a one-element list
                                        // holding department and position.
                                        JSONObject data = new JSONObject(resultJson.get("result").toString());
                                        String appKey = data.get("appKey").toString().trim();
                                        StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();

                                        Map<String, Object> map = new HashMap<>();
                                        String uuid = myStaffInfo.getMobile();
                                        String name = myStaffInfo.getName();
                                        String mobile = myStaffInfo.getMobile();
                                        String empId = (String) SPUtils.get(ConversationPicturesPagerActivity.this, "zkxEmpId", "");

                                        map.put("uuid", uuid);
                                        map.put("name", name);
                                        map.put("mobile", mobile);
                                        map.put("empId", empId);

                                        List<Map<String, Object>> list = new ArrayList<>();
                                        Map<String, Object> map2 = new HashMap<>();
                                        String department = myStaffInfo.getDepartmentName();
                                        String position = myStaffInfo.getDuty();
                                        map2.put("department", department);
                                        map2.put("position", position);
                                        list.add(map2);

                                        map.put("duty", list);

                                        String obString = new JSONObject(map).toString();
                                        String encrypt = CaptureManager.encrypt(obString, appKey);
                                        RceLog.e("information-after", encrypt);
                                        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                                        // The encrypted profile is appended to callbackURL as the
                                        // information parameter. Because setClass gives an
                                        // explicit target, RceWebViewActivity opens the URL
                                        // whatever the action string is.
                                        String skipUrl = callbackURL + "&information=" + encrypt;
                                        intent.putExtra(Const.URL, skipUrl);
                                        RceLog.e("information-skipUrl", skipUrl);
                                        intent.setClass(ConversationPicturesPagerActivity.this, RceWebViewActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } catch (JSONException e) {
                                        RceLog.e("JSONException", e.getMessage());
                                        e.printStackTrace();
                                        Intent intent = new Intent(ConversationPicturesPagerActivity.this, QRCodeResultActivity.class);
                                        intent.putExtra("qr_result", e.getMessage());
                                        startActivity(intent);
                                        finish();
                                    }
                                } else {
                                    loadingDialog.dismiss();
                                    String errorBody = response.body().string();
                                    Log.i("qrlogin", response.message() + " error : body " + errorBody);
                                    Intent intent = new Intent(ConversationPicturesPagerActivity.this, QRCodeResultActivity.class);
                                    intent.putExtra("qr_result", errorBody);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        });
                    } else {
                        Intent intent = new Intent(ConversationPicturesPagerActivity.this, QRCodeResultActivity.class);
                        intent.putExtra("qr_result", resultStr);
                        startActivity(intent);
                        finish();
                    }
                } else if (selectedItem.equals(itemCancel)) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        });

        // The QR scan can finish after the user has left, so the dialog is only shown while the
        // activity is still alive.
        if (!isActivityDestroy(this)) {
            dialog.show();
        }
    }

    /**
     * isDestroyed exists only from API 17 onward, so it is only called on those versions.
     */
    private boolean isActivityDestroy(Activity activity) {
        //Android 4.2以后需要加上isDestroyed
        return activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    /**
     * Forwards the single message through an implicit action limited to this app's package.
     * onActivityResult takes no action for FORWARD_REQUEST.
     */
    private void startForWardActivity(Message message) {
        ArrayList<Message> messages = new ArrayList<>();
        messages.add(message);
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("cn.rongcloud.action.Forward");
        intent.putParcelableArrayListExtra("message_list", messages);
        intent.putExtra("single_transmit", false);
        startActivityForResult(intent, FORWARD_REQUEST);
    }

    @Override
    protected void onPause() {
        if (mAdapter != null) {
            // mAdapter stays null until both first queries have reported back, so pausing and
            // resuming are skipped until then.
            mAdapter.onPause(mViewPager.getCurrentItem());
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdapter != null) {
            mAdapter.onResume(mViewPager.getCurrentItem());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK or result code 7 is handled. A join-group result then closes the preview, and a
        // forward result is ignored.
        if (resultCode == RESULT_OK || resultCode == 7) {
            switch (requestCode) {
                case FORWARD_REQUEST:
                    break;
                case JOIN_GROUP_SUCCESS:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The current pager position indexes mData directly in both modes. The preview grid is
        // opened for that message and this activity finishes.
        if (view.getId() == R.id.more) {
            // 预览界面跳转
            Intent intent = new Intent(this, ConversationPicturesPreviewActivity.class);
            Message message = mData.get(mViewPager.getCurrentItem());
            intent.putExtra(Const.MESSAGE, message);
            startActivity(intent);
            finish();
        } else if (view.getId() == R.id.download) {
            // Downloads the current page. downloadImage ignores pages that are not images.
            int position = mViewPager.getCurrentItem();
            Message message = mData.get(position);
            downloadImage(message);
        } else if (view.getId() == R.id.show_original) {
            // Loads the full image into the current page's view holder and then hides the button.
            int currentPosition = mViewPager.getCurrentItem();
            final ImageViewPagerAdapter.ViewHolder holder = mAdapter.getViewHolder(currentPosition);
            mAdapter.divideLoadImage(holder, currentPosition, true);
            mShowOriginalButton.setVisibility(View.GONE);
        } else if (view.getId() == R.id.rc_photoView) {
        }
    }

    private void saveSight(Message message) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // When the permission request returns false, the method returns and the save is not
        // retried here.
        if (!PermissionCheckUtil.requestPermissions(this, permissions)) {
            return;
        }

        SightMessage sightMessage = (SightMessage) message.getContent();
        // An already downloaded video is copied at once. Otherwise a modal spinner is shown while
        // the media downloads, and it is dismissed on success, error or cancel; only success
        // copies the file.
        if (Utils.isSightDownloaded(sightMessage)) {
            copySightFile(sightMessage);
        } else {
            final ProgressBar progressbar = new ProgressBar(this);
            progressbar.setBackgroundColor(Color.TRANSPARENT);
            final Dialog dialog = new Dialog(this, R.style.RcDialog);
            dialog.setContentView(progressbar);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            RongIM.getInstance().downloadMediaMessage(message, new IRongCallback.IDownloadMediaMessageCallback() {
                @Override
                public void onSuccess(Message message) {
                    copySightFile((SightMessage) message.getContent());
                    dialog.dismiss();
                }

                @Override
                public void onProgress(Message message, int progress) {

                }

                @Override
                public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                    dialog.dismiss();
                }

                @Override
                public void onCanceled(Message message) {
                    dialog.dismiss();
                }
            });
        }
    }

    private void copySightFile(SightMessage sightMessage) {
        String path = sightMessage.getLocalPath().toString();

        if (path.startsWith("file://")) {
            path = path.substring(7);
        }

        File f = new File(path);
        String dir = RongUtils.getImageSavePath(this);
        // The copy is named from the current time in milliseconds, for example <millis>.mp4, which
        // keeps repeated saves from overwriting each other.
        String fileName = System.currentTimeMillis() + ".mp4";
        File file = FileUtils.copyFile(f, dir + File.separator, fileName);
        if (file != null && file.exists()) {
            // The media scanner is told about the new file so that it appears in the gallery. No
            // toast is shown when the copy fails.
            MediaScannerConnection.scanFile(this, new String[]{dir + File.separator + fileName}, null, null);
            Toast.makeText(this, getString(R.string.rce_save_success), Toast.LENGTH_LONG).show();
        }
    }


    private void downloadImage(Message message) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (!PermissionCheckUtil.requestPermissions(this, permissions)) {
            return;
        }

        if (!(message.getContent() instanceof ImageMessage)) {
            return;
        }
        ImageMessage imgMsg = (ImageMessage) message.getContent();
        final Uri imageUri;

        // The local URI is preferred; the remote URI is used only when no local copy is recorded.
        if (imgMsg.getLocalUri() == null) {
            imageUri = imgMsg.getRemoteUri();
        } else {
            imageUri = imgMsg.getLocalUri();
        }

        if (imageUri == null || TextUtils.isEmpty(imageUri.toString())) {
            Toast.makeText(this, getString(R.string.rc_src_file_not_found), Toast.LENGTH_SHORT).show();
            return;
        }

        final ProgressBar progressbar = new ProgressBar(this);
        progressbar.setBackgroundColor(Color.TRANSPARENT);
        final Dialog dialog = new Dialog(this, R.style.RcDialog);
        dialog.setContentView(progressbar);
        dialog.setCanceledOnTouchOutside(false);

        if (isOOM) {
            ImageDownloadManager.getInstance().downloadImage(imageUri.toString(), new ImageDownloadManager.DownloadStatusListener() {
                @Override
                public void downloadSuccess(String savePath, Bitmap bitmap) {
                    MediaScannerConnection.scanFile(ConversationPicturesPagerActivity.this, new String[]{savePath}, null, null);
                    Toast.makeText(ConversationPicturesPagerActivity.this, getString(R.string.rce_save_picture_at), Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }

                @Override
                public void downloadFailed(ImageDownloadManager.DownloadStatusError errorCode) {
                    dialog.dismiss();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ConversationPicturesPagerActivity.this, getString(R.string.rc_src_file_not_found), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else {
            // The spinner appears when loading starts. On completion the disk-cache file is copied
            // when there is one; otherwise the decoded bitmap is written out as a file named
            // <millis>.jpg. The toast is posted to the main looper.
            ImageLoader.getInstance().loadImage(imageUri.toString(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    dialog.show();
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    dialog.dismiss();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ConversationPicturesPagerActivity.this, getString(R.string.rc_src_file_not_found), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    File f = ImageLoader.getInstance().getDiskCache().get(imageUri.toString());
                    final String fileName = System.currentTimeMillis() + ".jpg";
                    final String dir = RongUtils.getImageSavePath(ConversationPicturesPagerActivity.this);
                    File file = null;
                    if (f != null) {
                        file = FileUtils.copyFile(f, dir + File.separator, fileName);
                    } else {
                        file = FileUtils.convertBitmap2File(bitmap, dir + File.separator, fileName);
                    }
                    dialog.dismiss();
                    if (file != null && file.exists()) {
                        MediaScannerConnection.scanFile(ConversationPicturesPagerActivity.this, new String[]{dir + File.separator + fileName}, null, null);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ConversationPicturesPagerActivity.this, getString(R.string.rce_save_picture_at), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels a pending download of the video on the current page when the activity leaves the
        // foreground. In history mode that slot may be null, which the check handles.
        Message message = mData.get(mViewPager.getCurrentItem());
        if (message != null) {
            MessageContent msgContent = message.getContent();
            if (msgContent != null && msgContent instanceof SightMessage) {
                RongIM.getInstance().cancelDownloadMediaMessage(message, null);
            }
        }
    }

    /**
     * Nulling the pager and adapter makes late history callbacks stop early. isOOM is reset for
     * the next instance, the image memory cache is cleared, and the "image_preview" destruction
     * listeners are removed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isOOM = false;
        EventBus.getDefault().unregister(this);
        mViewPager = null;
        mAdapter = null;
        ImageLoader.getInstance().clearMemoryCache();
        DestructionTaskManager.getInstance().removeListeners("image_preview");
    }

    /**
     * EventBus calls this on the main thread by its method name. When the event concerns the
     * opening message, its read time is copied onto the message on the current page and the pager
     * is refreshed.
     */
    public void onEventMainThread(Event.ReceiveDestructionMessageEvent event) {
        if (event.message.getMessageId() == mCurrentMessage.getMessageId()) {
            Message msg = mData.get(mViewPager.getCurrentItem());
            msg.setReadTime(event.message.getReadTime());
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {
        // In encrypted conversations swiping is locked, so positions are not tracked and no more
        // messages are loaded.
        if (mCurrentMessage.getConversationType().equals(Conversation.ConversationType.ENCRYPTED)){
            return;
        }
        mLastPosition = mCurrentPosition;
        mCurrentPosition = position;

        Message lastMsg = mData.get(mLastPosition);
        if (lastMsg == null){
            return;
        }
        if (lastMsg.getContent() instanceof SightMessage) {
            // A video on the page just left is stopped only when the move was to an adjacent page;
            // a jump of two or more pages skips this.
            if (mAdapter != null && Math.abs(mLastPosition - mCurrentPosition) == 1) {
                mAdapter.stopPlay(mLastPosition);
            }
        }

        // Landing on the outermost filled slot requests more. For example, with left_cursor at
        // 4993, selecting page 4994 requests 6 messages anchored at the message in slot 4994.
        if (position == left_cursor + 1 && !isLeftEnd){
            getLeftMessages(mData.get(left_cursor+1), mObjectNames);
        }
        if (position == right_cursor -1 && !isRightEnd){
            getRightMessages(mData.get(right_cursor-1), mObjectNames);
        }

        Message message = mData.get(mCurrentPosition);
        // A null slot returns early, so the toolbar keeps the state it had on the previous page.
        if (message == null){
            return;
        }
        if ((message.getContent() instanceof SightMessage)) {
            mDownLoad.setVisibility(View.GONE);
            mShowOriginalButton.setVisibility(View.GONE);
        } else if (message.getContent() instanceof ImageMessage) {
            // The show-original button appears only while the page is showing a thumbnail; image
            // pages always show download.
            if (Utils.isShowImageThumb(message)) {
                mShowOriginalButton.setVisibility(View.VISIBLE);
            } else {
                mShowOriginalButton.setVisibility(View.GONE);
            }
            mDownLoad.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Subclasses may return a list here. A non-empty list is shown as it is from index 0, and no
     * history queries or edge loads are made.
     */
    protected ArrayList<Message> onResolveData() {
        return null;
    }

}
