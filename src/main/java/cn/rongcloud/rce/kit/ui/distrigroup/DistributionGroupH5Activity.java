/*
 * Hosts a web page inside an activity and answers the page's script calls, each arriving through
 * an @JavascriptInterface method that usually carries a JavaScript callback name. Most methods
 * either forward a request to PinTask, UserTask or GroupTask, or read and write the shared
 * PickManager selection state. They reply by formatting "javascript:callback(json)" and handing it
 * to dealWithJSFu, which runs it on the WebView's thread. Other methods open native or web pages
 * for group chats, pins, user details and contact picking. The contact picker flow spans several
 * calls: skipTXGSelectContact saves the callback name and preset staff ids, then onActivityResult
 * and updateReceiverView turn the picker result into staff info for that saved callback. Pin group
 * messages delivered through EventBus are forwarded to the page's onReceiveNewTXGroupNotification
 * function.
 */
package cn.rongcloud.rce.kit.ui.distrigroup;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.contact.RobotDetailActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.group.CreateGroupActivity;
import cn.rongcloud.rce.kit.ui.group.CreateGroupH5Activity;
import cn.rongcloud.rce.kit.ui.picker.BasePickActivity;
import cn.rongcloud.rce.kit.ui.picker.InitPickModule;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.PickSummaryViewClick;
import cn.rongcloud.rce.kit.ui.pin.PinCommonActionbarActivity;
import cn.rongcloud.rce.kit.ui.pin.PinConstant;
import cn.rongcloud.rce.kit.ui.pin.PinSelectContactActivity;
import cn.rongcloud.rce.kit.ui.pin.PinSelectContactH5Activity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.PinGroupCreateMessage;
import cn.rongcloud.rce.lib.message.PinGroupDeletedMessage;
import cn.rongcloud.rce.lib.message.PinGroupSetMessage;
import cn.rongcloud.rce.lib.model.DistributionGroupInfo;
import cn.rongcloud.rce.lib.model.PinReceiverInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.model.internal.InternalGetDisGroupList;
import cn.rongcloud.rce.lib.model.internal.InternalGetDisGroupStaffList;
import cn.rongcloud.rce.lib.utils.DeviceInfoUtils;

import com.facebook.stetho.common.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.rong.eventbus.EventBus;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DistributionGroupH5Activity extends BaseTXGroupH5ActionbarActivity {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Request code used by both picker launches in skipTXGSelectContact. onActivityResult checks
     * it before reading picker results.
     */
    private static final int REQUEST_SELECT_RECEIPT = 101;
    /**
     * JavaScript function name saved by skipTXGSelectContact and used by updateReceiverView when
     * the picker returns. A second skipTXGSelectContact call before the result arrives replaces
     * it.
     */
    private String selectContactCallBack;

    /**
     * Staff ids preset by the page in skipTXGSelectContact. When non-empty, updateReceiverView
     * fetches staff info for these ids instead of for the picker's returned contacts.
     */
    private ArrayList<String> selectStaffIds;
    /**
     * Static reference set to the most recently created instance in onCreate.
     */
    public static DistributionGroupH5Activity instance;
    private PinReceiverInfo assistInfo;

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionbar) {
        super.onCreateActionBar(actionbar);
        View bar = actionbar.setActionBar(R.layout.rce_actionbar_option_text_simple);
        bar.setVisibility(View.VISIBLE);
        bar.findViewById(R.id.imgbtn_custom_nav_back).setVisibility(View.VISIBLE);
        bar.findViewById(R.id.imgbtn_custom_nav_option).setVisibility(View.GONE);
        bar.findViewById(R.id.imgbtn_custom_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The bar ends up GONE after it is configured, so the back button wired above is not on
        // screen unless something makes the bar visible again.
        bar.setVisibility(View.GONE);
    }

    /**
     * 获取用户名，mobile、staffno
     *
     * @param callback
     */
    @JavascriptInterface
    public void checkLoginInfo(String callback) {
        String username = "";
        if (CacheTask.getInstance().getAccount() != null) {
            username = CacheTask.getInstance().getAccount();
        } else {
            username = CacheTask.getInstance().getMyStaffInfo().getMobile();
        }
        // Can only be true when the account was null and the mobile was also null, because a
        // non-null account is kept as is. For example, with no account and no mobile, the staff
        // number is used.
        if (null == username) {
            username = CacheTask.getInstance().getMyStaffInfo().getStaffNo();
        }
        String deviceid = CacheTask.getInstance().getDeviceId();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("username", username);
        jsonObject.addProperty("platform", "android");
        jsonObject.addProperty("device_id",deviceid);
        // With callback "cb", this builds
        // javascript:cb({"username":...,"platform":"android","device_id":...}); for example. The
        // string is only sent when a callback name was given.
        String jsStr = String.format("javascript:%s(%s);", callback, jsonObject.toString());
        if (callback != null) {
            dealWithJSFu(jsStr);
        }
    }


    /**
     * 选择联系人列表
     * @param json
     */
    @JavascriptInterface
    public void skipSelectContactList(final String json) {
        LogUtil.e("skipSelectContactList:"+json);
        // Runs on the UI thread because it shows Toasts and posts events that listeners may handle
        // with views. A null parse result (for example from empty JSON) does nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final PickSummaryViewClick pickSummaryViewClick = new Gson().fromJson(json, PickSummaryViewClick.class);
                final Set<String> uncheckableIds = PickManager.getInstance().getUncheckableStaffIds();
                if (null != pickSummaryViewClick) {
                    pickSummaryViewClick.setContext(DistributionGroupH5Activity.this);
                    if (null != pickSummaryViewClick.getStaffIds() && pickSummaryViewClick.getStaffIds().size() > 0) {
                        if (null != uncheckableIds && uncheckableIds.size() > 0) {
                            // Worked case: staffIds [a, b, c] with uncheckable {b} gives idSet {a,
                            // c}. Null ids are skipped too. Order is not kept, since a HashSet is
                            // used.
                            Set<String> idSet = new HashSet<>();
                            for (String staffId : pickSummaryViewClick.getStaffIds()) {
                                if (!uncheckableIds.contains(staffId) && null != staffId) {
                                    idSet.add(staffId);
                                }
                            }
                            if (idSet.size() > 0) {
                                PickManager.getInstance().setCheckedStaffIds(new HashSet<>(idSet));
                                // The event carries the filtered list, so subscribers see the same
                                // ids that were stored in PickManager.
                                pickSummaryViewClick.setStaffIds(new ArrayList<>(idSet));
                                EventBus.getDefault().post(pickSummaryViewClick);
                            } else {
                                // Everything was filtered out. The toast text depends on whether
                                // any txg ids are already checked in PickManager.
                                if (null != PickManager.getInstance().getCheckedTxgIds() && PickManager.getInstance().getCheckedTxgIds().size() > 0) {
                                    Toast.makeText(DistributionGroupH5Activity.this, "通讯组成员已存在", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(DistributionGroupH5Activity.this, "成员已存在", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // No uncheckable ids exist, so the page's ids are stored unchanged.
                            // The set removes duplicates, but the posted event keeps the original
                            // list.
                            PickManager.getInstance().setCheckedStaffIds(new HashSet<>(pickSummaryViewClick.getStaffIds()));
                            EventBus.getDefault().post(pickSummaryViewClick);
                        }
                    } else {
                        // The page sent no staff ids at all. The same two toasts apply as when
                        // every id was filtered out.
                        if (null != PickManager.getInstance().getCheckedTxgIds() && PickManager.getInstance().getCheckedTxgIds().size() > 0) {
                            Toast.makeText(DistributionGroupH5Activity.this, "通讯组成员已存在", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DistributionGroupH5Activity.this, "成员已存在", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * 新选人流程提交
     * @param json
     */
    @JavascriptInterface
    public void doSelectContactConfirm(final String json) {
        LogUtil.d("doSelectContactConfirm:"+json);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!RceApp.isSelectContactH5) {
                    InitPickModule pickModule = new Gson().fromJson(json, InitPickModule.class);
                    if(null != pickModule) {
                        pickModule.setStatus(1);
                        EventBus.getDefault().post(pickModule);
                        if(getIntent().getBooleanExtra("create_group", false)) {
                            finish();
                        } else {
                            finish();
                        }
                    }
                } else {
                    InitPickModule pickModule = new Gson().fromJson(json, InitPickModule.class);
                    if(null != pickModule) {
                        pickModule.setStatus(1);
                        EventBus.getDefault().post(pickModule);
                        if(getIntent().getBooleanExtra("create_group", false)) {
                            finish();
                        } else {
                            finish();
                        }
                    }
                }
            }
        });
    }

    /**
     * 选人控件初始化
     */
    @JavascriptInterface
    public void initSelectedContact(String json) {
        Log.e("initSelectedContact:",json);
        Gson gson = new Gson();
        InitPickModule initPickModule = new InitPickModule();
        Set<String> checkedStaffIds = null;
        // If either of the first two getters throws, the exception is swallowed and that list is
        // left out of the module. The txg getter below has no such guard.
        try {
            checkedStaffIds = PickManager.getInstance().getCheckedStaffIds();
        } catch (Exception e) {

        }
        Set<String> checkedMyGroupsIds = null;
        try {
            checkedMyGroupsIds = PickManager.getInstance().getCheckedMyGroupsIds();
        } catch (Exception e) {

        }
        Set<String> checkedTxgIds = PickManager.getInstance().getCheckedTxgIds();
        if (null != checkedStaffIds) {
            initPickModule.setStaffIds(new ArrayList<>(checkedStaffIds));
        }
        if (null != checkedMyGroupsIds) {
            initPickModule.setGroupIds(new ArrayList<>(checkedMyGroupsIds));
        }
        if (null != checkedTxgIds) {
            initPickModule.setTxgIds(new ArrayList<>(checkedTxgIds));
        }
        // Gson leaves out null fields by default, so any list that was not set does not appear in
        // the JSON given to the callback.
        String jsStr = String.format("javascript:%s(%s);", json, gson.toJson(initPickModule));
        RceLog.e("getReceiverIds", jsStr);
        dealWithJSFu(jsStr);
    }

    /**
     * 根据H5数据更新原生数据
     */
    @JavascriptInterface
    public void updateSelectContactData(String json) {
        Log.e("updateSelectContactData",json);
        if (!TextUtils.isEmpty(json)) {
            final Set<String> uncheckableIds = PickManager.getInstance().getUncheckableStaffIds();
            InitPickModule pickModule = new Gson().fromJson(json, InitPickModule.class);
            if (null != pickModule) {
                List<String> ids = new ArrayList<>();
                // Worked case: staffIds [a, b], uncheckable {a}, groupIds [g1], no txgIds. This
                // yields ids [b, g1] and an empty checked txg set. checkStaff is then called for b
                // and for g1.
                if (null != pickModule.getStaffIds() && pickModule.getStaffIds().size() > 0) {
                    if (null != uncheckableIds && uncheckableIds.size() > 0) {
                        Set<String> idSet = new HashSet<>();
                        for (String staffId : pickModule.getStaffIds()) {
                            if (!uncheckableIds.contains(staffId) && null != staffId) {
                                idSet.add(staffId);
                            }
                        }
                        if (idSet.size() > 0) {
                            ids.addAll(idSet);
                        }
                    } else {
                        ids.addAll(pickModule.getStaffIds());
                    }
                }
                if (null != pickModule.getTxgIds() && pickModule.getTxgIds().size() > 0) {
                    PickManager.getInstance().setCheckedTxgIds(new HashSet<>(pickModule.getTxgIds()));
                } else {
                    // Absent txg ids clear the checked txg set rather than leaving it unchanged,
                    // so the native state always matches what the page last sent.
                    PickManager.getInstance().setCheckedTxgIds(new HashSet<String>());
                }
                if (null != pickModule.getGroupIds() && pickModule.getGroupIds().size() > 0) {
                    ids.addAll(pickModule.getGroupIds());
                }
                if (ids.size() > 0) {
                    // The checked set is replaced first, then each id is also marked one by one
                    // through checkStaff.
                    PickManager.getInstance().setCheckedStaffIds(new HashSet<>(ids));
                    for (String id : ids) {
                        PickManager.getInstance().checkStaff(id, true);
                    }
                } else {
                    // With no ids left, the checked staff set is reset to empty, which clears any
                    // earlier selection.
                    PickManager.getInstance().setCheckedStaffIds(new HashSet<>(ids));
                }
            }
        }

    }

    /**
     * 跳转通讯组成员列表
     *
     * @param callback
     */


    @JavascriptInterface
    public void skipTXGSelectContact(String json ,String callback) {
        Log.e("skipTXGSelectContact", "json:"+json+"--callback:"+callback);
        selectContactCallBack = callback;
        // Parsed on the calling thread and captured by the runnable below. Both branches read it.
        InitPickModule pickModule = new Gson().fromJson(json, InitPickModule.class);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!RceApp.isSelectContactH5) {
                    // Native picker path: shutdownPick is called before
                    // startPickActivityForResult, which is given the preset ids and PinConstant's
                    // maximum count. The cast works because Gson fills List fields with ArrayList.
                    selectStaffIds = (ArrayList<String>) pickModule.getStaffIds();
                    PickManager.getInstance().shutdownPick();
                    BasePickActivity.startPickActivityForResult(DistributionGroupH5Activity.this, PinSelectContactActivity.class, REQUEST_SELECT_RECEIPT, null,
                            selectStaffIds, PinConstant.getMaxSelectCount(), 0);
                } else {
                    // Web picker path: selectStaffIds is only assigned when the page sent at least
                    // one staff id.
                    if(null != pickModule && null != pickModule.getStaffIds() && pickModule.getStaffIds().size() > 0 ) {
                        ArrayList<String> staffIds = new ArrayList<>();
                        staffIds.addAll(pickModule.getStaffIds());
                        selectStaffIds = staffIds;
                    }
                    Intent intent = new Intent(DistributionGroupH5Activity.this, PinSelectContactH5Activity.class);
                    intent.putExtra("base_web_url",RceApp.appHostHttps+"/mobile/#/org/member-select");
                    intent.putExtra("jsName","org");
                    if(null != pickModule && null != pickModule.getStaffIds() && pickModule.getStaffIds().size() > 0){
                        // The preset ids are passed as uncheckedIds in the module given to the web
                        // picker. The module is only attached when there are preset ids.
                        pickModule.setUncheckedIds(pickModule.getStaffIds());
                        intent.putExtra("InitPickModule",pickModule);
                    }
                    startActivityForResult(intent,REQUEST_SELECT_RECEIPT);
                }
            }
        });

    }

    /**
     * 跳转新建群聊页面
     */
    @JavascriptInterface
    public void skipCreateGroupChat(final String json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> receiverIds = new ArrayList<String>();
                Utils.CommonBager bager = new Gson().fromJson(json, Utils.CommonBager.class);
                receiverIds = (ArrayList) bager.getReceiver_ids();
                Intent intent = null;
                if (!RceApp.isSelectContactH5) {
                    intent = new Intent(DistributionGroupH5Activity.this, CreateGroupActivity.class);
                } else {
                    intent = new Intent(DistributionGroupH5Activity.this, CreateGroupH5Activity.class);
                    intent.putExtra("base_web_url",RceApp.appHostHttps+"/mobile/#/org/member-select");
                    intent.putExtra("jsName","org");
                    InitPickModule initPickModule = new InitPickModule();
                    initPickModule.setLimit(PinConstant.getMaxSelectCount());
                    initPickModule.setIsShowGroup(0);
                    intent.putExtra("InitPickModule", initPickModule);
                }
                intent.putStringArrayListExtra("receiver_ids", receiverIds);
                startActivity(intent);
            }
        });

    }

    /**
     * 跳转新建PIN页面
     */
    @JavascriptInterface
    public void skipCreatePin(final String json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> receiverIds = new ArrayList<String>();
                Utils.CommonBager bager = new Gson().fromJson(json, Utils.CommonBager.class);
                receiverIds = (ArrayList) bager.getReceiver_ids();
                Intent intent = new Intent(DistributionGroupH5Activity.this, PinCommonActionbarActivity.class);
                intent.putStringArrayListExtra("txg_receiver_ids", receiverIds);
                intent.putExtra("url", RceApp.appHostHttps+ "/mobile/#/pin/create?type=0&from=1");
                startActivity(intent);
            }
        });
    }

    /**
     * 返回此界面传进来的receiverIds
     *
     * @param callback
     */
    @JavascriptInterface
    public void getReceiverIds(final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> receiverIds = new ArrayList<String>();
                receiverIds = getIntent().getStringArrayListExtra("receiver_ids");
                Utils.CommonBager bager = new Utils.CommonBager();
                bager.setReceiver_ids(receiverIds == null ? new ArrayList<String>() : receiverIds);
                String json = Utils.obtoJsonStr(bager);
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("getReceiverIds", jsStr);
                dealWithJSFu(jsStr);
            }
        });
    }

    /**
     * 通讯组创建
     *
     * @param json
     * @param callback
     */
    @JavascriptInterface
    public void createTXGroup(String json, final String callback) {
        RceLog.e("createTXGroup", json + "");
        DistributionGroupInfo group = null;
        try {
            group = new Gson().fromJson(json, DistributionGroupInfo.class);
        } catch (Exception e) {
            RceLog.e("jsonexception", e.getMessage());
        }
        PinTask.getInstance().createDisGroup(group, new SimpleResultCallback<DistributionGroupInfo>() {
            @Override
            public void onSuccessOnUiThread(DistributionGroupInfo result) {
                JsonObject obj = new JsonObject();
                obj.addProperty("code", RceErrorCode.SUCCESS.getValue());
                obj.addProperty("msg", RceErrorCode.SUCCESS.getMessage());
                String json = obj.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("createDisGroup", jsStr);
                dealWithJSFu(jsStr);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errCode) {
                super.onFailOnUiThread(errCode);
                JsonObject obj = new JsonObject();
                obj.addProperty("code", errCode.getValue());
                obj.addProperty("msg", errCode.getMessage());
                String json = obj.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("createDisGroup", jsStr);
                dealWithJSFu(jsStr);
            }
        });
    }

    /**
     * 通讯组修改
     *
     * @param json
     * @param callback
     */
    @JavascriptInterface
    public void setTXGroup(String json, final String callback) {
        RceLog.e("setTXGroup", json + "");
        DistributionGroupInfo group = null;
        try {
            group = new Gson().fromJson(json, DistributionGroupInfo.class);
        } catch (Exception e) {
            RceLog.e("jsonexception", e.getMessage());
        }
        PinTask.getInstance().setDisgroup(group, new SimpleResultCallback<DistributionGroupInfo>() {
            @Override
            public void onSuccessOnUiThread(DistributionGroupInfo result) {
                JsonObject obj = new JsonObject();
                obj.addProperty("code", RceErrorCode.SUCCESS.getValue());
                obj.addProperty("msg", RceErrorCode.SUCCESS.getMessage());
                String json = obj.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("setDisgroup", jsStr);
                dealWithJSFu(jsStr);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errCode) {
                super.onFailOnUiThread(errCode);
                JsonObject obj = new JsonObject();
                obj.addProperty("code", errCode.getValue());
                obj.addProperty("msg", errCode.getMessage());
                String json = obj.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("setDisgroup", jsStr);
                dealWithJSFu(jsStr);
            }
        });
    }

    /**
     * 通讯组删除
     *
     * @param group_id
     * @param callback
     */
    @JavascriptInterface
    public void deleteTXGroup(String group_id, final String callback) {
        PinTask.getInstance().deleteDisGroup(group_id, new SimpleResultCallback<GsonBaseInfo>() {
            @Override
            public void onSuccessOnUiThread(GsonBaseInfo result) {
                JsonObject obj = new JsonObject();
                obj.addProperty("code", result.getCode());
                obj.addProperty("msg", result.getMsg());
                String json = obj.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("deleteTXGroup", jsStr);
                dealWithJSFu(jsStr);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errCode) {
                super.onFailOnUiThread(errCode);
                JsonObject obj = new JsonObject();
                obj.addProperty("code", errCode.getValue());
                obj.addProperty("msg", errCode.getMessage());
                String json = obj.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("deleteTXGroup", jsStr);
                dealWithJSFu(jsStr);
            }
        });
    }

    /**
     * 通讯组名称校验
     *
     * @param group_name
     * @param callback
     */
    @JavascriptInterface
    public void checkTXGroupName(String group_name, String group_id, final String callback) {
        PinTask.getInstance().checkDisGroupName(group_name, group_id, new SimpleResultCallback<GsonBaseInfo>() {
            @Override
            public void onSuccessOnUiThread(GsonBaseInfo result) {
                JsonObject obj = new JsonObject();
                obj.addProperty("code", result.getCode());
                obj.addProperty("msg", result.getMsg());
                String json = obj.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("checkDisGroupName", jsStr);
                dealWithJSFu(jsStr);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errCode) {
                super.onFailOnUiThread(errCode);
                JsonObject obj = new JsonObject();
                obj.addProperty("code", errCode.getValue());
                obj.addProperty("msg", errCode.getMessage());
                String json = obj.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("checkDisGroupName", jsStr);
                dealWithJSFu(jsStr);
            }
        });
    }

    /**
     * 根据group_id查询通讯组成员列表
     *
     * @param group_id
     * @param callback
     */
    @JavascriptInterface
    public void getTXGroupStaffList(String group_id, final String callback) {
        PinTask.getInstance().getDisGroupStaffListById(group_id, new SimpleResultCallback<InternalGetDisGroupStaffList>() {
            @Override
            public void onSuccessOnUiThread(InternalGetDisGroupStaffList result) {
                String json = Utils.obtoJsonStr(result);
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("getDisGroupStaffListById", jsStr);
                if (callback != null) {
                    dealWithJSFu(jsStr);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errCode) {
                super.onFailOnUiThread(errCode);
                JsonObject obj = new JsonObject();
                obj.addProperty("code", errCode.getValue());
                obj.addProperty("msg", errCode.getMessage());
                String json = obj.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("getDisGroupStaffListById", jsStr);
                if (callback != null) {
                    dealWithJSFu(jsStr);
                }
            }
        });
    }

    /**
     * 根据group_id查询通讯组
     *
     * @param group_id
     * @param callback
     */
    @JavascriptInterface
    public void getTXGroup(String group_id, final String callback) {
        PinTask.getInstance().getDisGroupList("", group_id, 0L, 0L, 0, 0, new SimpleResultCallback<InternalGetDisGroupList>() {
            @Override
            public void onSuccessOnUiThread(InternalGetDisGroupList result) {
                DistributionGroupInfo group = null;
                // An empty data list leaves group null, and that null value is what gets
                // serialized for the callback. Otherwise the first entry is used.
                if (result.getData().size() > 0)
                    group = result.getData().get(0);
                String json = Utils.obtoJsonStr(group);
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("getTXGroup", jsStr);
                if (callback != null) {
                    dealWithJSFu(jsStr);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errCode) {
                super.onFailOnUiThread(errCode);
                JsonObject obj = new JsonObject();
                obj.addProperty("code", errCode.getValue());
                obj.addProperty("msg", errCode.getMessage());
                String json = obj.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("getTXGroup", jsStr);
                if (callback != null) {
                    dealWithJSFu(jsStr);
                }
            }
        });
    }

    /**
     * 根据staffId查询通讯组
     *
     * @param staff_id
     * @param callback
     */
    @JavascriptInterface
    public void getTXGroupByStaffId(String staff_id, final String callback) {
        UserTask.getInstance().getDisGroupByStaffId(staff_id, new SimpleResultCallback<List<DistributionGroupInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<DistributionGroupInfo> result) {
                String json = Utils.obtoJsonStr(result);
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("getTXGroupByStaffId", jsStr);
                if (callback != null) {
                    dealWithJSFu(jsStr);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errCode) {
                super.onFailOnUiThread(errCode);
                JsonObject obj = new JsonObject();
                obj.addProperty("code", errCode.getValue());
                obj.addProperty("msg", errCode.getMessage());
                String json = obj.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("getTXGroupByStaffId", jsStr);
                if (callback != null) {
                    dealWithJSFu(jsStr);
                }
            }
        });
    }

    /**
     * 通讯组列表查询
     *
     * @param keyword
     * @param end
     * @param limit
     * @param callback
     */
    @JavascriptInterface
    public void getTXGroupList(final String keyword, final long end, final int limit, final String callback) {
        // Only when RceApp.isSelectContactH5 is on and RceApp.isPRO is off, a long Toast shows the
        // raw arguments. The query below runs in every case.
        if (RceApp.isSelectContactH5) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!RceApp.isPRO) {
                        Toast.makeText(DistributionGroupH5Activity.this, "getTXGroupList-keyword:" + keyword + "-end:" + end + "-limit:" + limit + "-callback:" + callback, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        PinTask.getInstance().getDisGroupList(keyword, "", 0L, end, limit, 0, new SimpleResultCallback<InternalGetDisGroupList>() {
            @Override
            public void onSuccessOnUiThread(InternalGetDisGroupList result) {
                String json = Utils.obtoJsonStr(result);
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("getDisGroupList", jsStr);
                if (callback != null) {
                    dealWithJSFu(jsStr);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errCode) {
                super.onFailOnUiThread(errCode);
                JsonObject obj = new JsonObject();
                obj.addProperty("code", errCode.getValue());
                obj.addProperty("msg", errCode.getMessage());
                String json = obj.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("getDisGroupList", jsStr);
                if (callback != null) {
                    dealWithJSFu(jsStr);
                }
            }
        });
    }

    /**
     * 保存用户个人设置
     *
     * @param json
     * @param callback
     */
    @JavascriptInterface
    public void setTXGroupForStaff(String json, final String callback) {
        Utils.CommonBager bager = new Gson().fromJson(json, Utils.CommonBager.class);
        UserTask.getInstance().setDisGroupByStaff(bager.getStaff_uid(), bager.getReceiver_names(), new SimpleResultCallback<GsonBaseInfo>() {
            @Override
            public void onSuccessOnUiThread(GsonBaseInfo result) {
                JsonObject obj = new JsonObject();
                obj.addProperty("code", result.getCode());
                obj.addProperty("msg", result.getMsg());
                String json = obj.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("setTXGroupForStaff", jsStr);
                dealWithJSFu(jsStr);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errCode) {
                super.onFailOnUiThread(errCode);
                JsonObject obj = new JsonObject();
                obj.addProperty("code", errCode.getValue());
                obj.addProperty("msg", errCode.getMessage());
                String json = obj.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("setTXGroupForStaff", jsStr);
                if (callback != null) {
                    dealWithJSFu(jsStr);
                }
            }
        });
    }

    /**
     * 保存群聊个人设置
     *
     * @param json
     * @param callback
     */
    @JavascriptInterface
    public void setTXGroupForGroupChat(String json, final String callback) {
        Utils.CommonBager bager = new Gson().fromJson(json, Utils.CommonBager.class);
        GroupTask.getInstance().setDisGroupForGroupChat(bager.getReceiver_ids(), bager.getReceiver_names(), new SimpleResultCallback<GsonBaseInfo>() {
            @Override
            public void onSuccessOnUiThread(GsonBaseInfo result) {
                JsonObject obj = new JsonObject();
                obj.addProperty("code", result.getCode());
                obj.addProperty("msg", result.getMsg());
                String json = obj.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("setDisGroupForGroupChat", jsStr);
                dealWithJSFu(jsStr);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errCode) {
                super.onFailOnUiThread(errCode);
                JsonObject obj = new JsonObject();
                obj.addProperty("code", errCode.getValue());
                obj.addProperty("msg", errCode.getMessage());
                String json = obj.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("setDisGroupForGroupChat", jsStr);
                if (callback != null) {
                    dealWithJSFu(jsStr);
                }
            }
        });
    }

    /**
     * url与当前页面地址一致时关闭页面
     *
     * @param url
     */
    @JavascriptInterface
    public void navBack(String url) {
        if (url.equals(mUrl)) {
            finish();
        }
    }

    /**
     * 跳转用户详情(可传入配置)
     * @param uid
     * @param json
     */
    @JavascriptInterface
    public void skipUserDetailPageWithConfig(final String uid,final String json) {
        RceLog.e("skipUserDetailPage", "");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String robotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
                Intent intent;
                if(uid.equals(robotId)){
                    intent = new Intent(DistributionGroupH5Activity.this, RobotDetailActivity.class);
                }else {
                    intent = new Intent(DistributionGroupH5Activity.this, UserDetailActivity.class);
                    if(!TextUtils.isEmpty(json)){
                        intent.putExtra("config",json);
                    }
                }
                intent.putExtra(Const.USER_ID, uid);
                startActivity(intent);
            }
        });
    }

    /**
     * 跳转用户详情
     *
     * @param uid
     */
    @JavascriptInterface
    public void skipUserDetailPage(final String uid) {
        RceLog.e("skipUserDetailPage", "");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String robotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
                Intent intent;
                if(uid.equals(robotId)){
                    intent = new Intent(DistributionGroupH5Activity.this, RobotDetailActivity.class);
                }else {
                    intent = new Intent(DistributionGroupH5Activity.this, UserDetailActivity.class);
                }
                intent.putExtra(Const.USER_ID, uid);
                startActivity(intent);
            }
        });
    }

    /**
     * 获取版本号
     * @param callback
     */
    @JavascriptInterface
    public void getAppVersion(final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsonObject obj = new JsonObject();
                obj.addProperty("os", "android");
                obj.addProperty("version", DeviceInfoUtils.getVersionName(DistributionGroupH5Activity.this));
                String json = obj.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, json);
                dealWithJSFu(jsStr);
            }});
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Wraps a pin group message for the page. Deleted, set and create contents get type strings
     * RCE:PinGroupDeleted, RCE:PinGroupSet and RCE:PinGroupCreate. Any other content is still
     * sent, but with a bager that has no type or message set.
     */
    private void dealwithReceiverMessage(final Message message, String callbackName) {
        MessageContent content = message.getContent();
        Utils.CommonBager bager = new Utils.CommonBager();
        if (content instanceof PinGroupDeletedMessage) {
            PinGroupDeletedMessage deletedMessage = (PinGroupDeletedMessage) content;
            bager.setMessageType("RCE:PinGroupDeleted");
            bager.setMessage(deletedMessage);
        } else if (content instanceof PinGroupSetMessage) {
            PinGroupSetMessage changedMessage = (PinGroupSetMessage) content;
            bager.setMessageType("RCE:PinGroupSet");
            bager.setMessage(changedMessage);
        } else if (content instanceof PinGroupCreateMessage) {
            PinGroupCreateMessage createdMessage = (PinGroupCreateMessage) content;
            bager.setMessageType("RCE:PinGroupCreate");
            bager.setMessage(createdMessage);
        }
        String json = Utils.obtoJsonStr(bager);
        Log.e("receiverTXGroupMessage", json);
        final String jsStr = String.format("javascript:%s(%s);", callbackName, json);
        // Same delivery as dealWithJSFu, written out inline.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 19) {
                    webView.evaluateJavascript(jsStr, null);
                } else {
                    webView.loadUrl(jsStr);
                }
            }
        });
    }

    /**
     * By EventBus naming convention, this receives each posted Message on the main thread while
     * the activity is registered. Every Message is forwarded to onReceiveNewTXGroupNotification,
     * whatever its content.
     */
    public void onEventMainThread(Message message) {
        dealwithReceiverMessage(message, "onReceiveNewTXGroupNotification");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mUrl != null) Log.e(TAG + "mUrl", mUrl);
        instance = this;
        if (RceApp.isDebugWebView) {
            String debugUrl = getIntent().getStringExtra("debug.jsapi.txg");
            if (debugUrl != null) {
                mUrl = debugUrl;
                reloadWebView();
            }
        }
    }

    @Override
    protected BaseActionWebChromeClient getWebChromeClient() {
        return new BaseActionWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.e(TAG, view.getUrl() + newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
                Log.e(TAG, view.getUrl());
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }
        };
    }

    @Override
    protected BaseTXGroupH5ActionbarActivity.BaseActionWebViewClient getWebViewClient() {
        return new BaseActionWebViewClient () {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        };
    }

    /**
     * Single path for script replies. Bridge methods run off the UI thread and WebView must be
     * used on its own thread, so the call is posted to webView. API 19 and later use
     * evaluateJavascript with the result ignored. Older versions load the javascript: URL.
     */
    private void dealWithJSFu(final String jsStr) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 19) {
                    webView.evaluateJavascript(jsStr, null);
                } else {
                    webView.loadUrl(jsStr);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_RECEIPT) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    updateReceiverView(data);
                }
            }
        }
    }

    /**
     * Builds the staff list for the saved callback. It fetches info for the preset ids, or for the
     * picker's returned contacts when no ids were preset. Picker contacts that are not the current
     * user and not among the fetched ids are then appended.
     */
    private void updateReceiverView(final Intent data) {
        ArrayList<String> miniStaffsTemp = new ArrayList<>();
        if (null != selectStaffIds && selectStaffIds.size() > 0) {
            miniStaffsTemp = selectStaffIds;
        } else {
            for (StaffInfo staffInfo : data.<StaffInfo>getParcelableArrayListExtra("selectedContacts")) {
                miniStaffsTemp.add(staffInfo.getUserId());
            }
        }
        final ArrayList<String> staffs = miniStaffsTemp;
        // Only success is handled here. If the batch fetch fails, this method builds no reply for
        // the page.
        UserTask.getInstance().getBatchStaffInfoFromServer(miniStaffsTemp, new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> result) {
                String currentUserId = IMTask.IMKitApi.getCurrentUserId();
                List<StaffInfo> newAddReceiverList = new ArrayList<StaffInfo>();
                ArrayList<StaffInfo> newReceiverList = data.getParcelableArrayListExtra("selectedContacts");
                RceLog.e("newReceiverList", newReceiverList.toString());
                for (StaffInfo staff : newReceiverList) {
                    // The current user and ids already fetched are skipped, so each added contact
                    // is one the picker returned beyond the preset list.
                    if (!staff.getUserId().equals(currentUserId) && !staffs.contains(staff.getUserId())) {
                        result.add(staff);
                        newAddReceiverList.add(staff);
                    }
                }
                RceLog.e("newAddReceiverList", newAddReceiverList.toString());
                // Worked case: preset [a, b, c], picker returns [a, b], server returns 3 entries.
                // Nothing new is added and 3 > 2, so the picker's [a, b] list is sent instead,
                // which reflects the removal of c. If the picker returned [a, b, c, d], d would be
                // appended to the server's 3 entries.
                if (newAddReceiverList.size() == 0 && result.size() > newReceiverList.size() && newReceiverList.size() != 0)
                    result = newReceiverList;
                if (newAddReceiverList.size() > 0) {
                    RceLog.e("newReceiver_add", "");
                }
                for (StaffInfo staff : result) {
                    staff.setUserId(staff.getUserId());
                }
                String json = Utils.obtoJsonStr(result);
                // Uses the callback name saved by the skipTXGSelectContact call that opened the
                // picker.
                String jsStr = String.format("javascript:%s(%s);", selectContactCallBack, json);
                Log.e("onTxGStaffInfos", jsStr);
                dealWithJSFu(jsStr);
            }
        });
    }
}
