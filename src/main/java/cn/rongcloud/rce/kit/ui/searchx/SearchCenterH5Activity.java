/*
 * Hosts a search page in a WebView and exposes JavascriptInterface methods that the page calls to
 * read and save search history, search conversations, messages and staff, and open native screens.
 * Each search method takes the name of a page JavaScript function. Results from CacheTask,
 * UserTask or the IM client are turned into JSON and sent back through dealWithJSFu as a
 * javascript:callback(json); call, and failures send an object with code and msg instead. A null
 * callback name means no reply is sent. The skip methods hop to the UI thread before starting
 * activities, and the replies reuse the webView and mUrl inherited from the base activity.
 */
package cn.rongcloud.rce.kit.ui.searchx;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.reference.ReferenceMessage;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.contact.RobotDetailActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.contactx.organization.BaseOrgH5ActionbarActivity;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberH5Activity;
import cn.rongcloud.rce.kit.ui.distrigroup.DistributionGroupH5Activity;
import cn.rongcloud.rce.kit.ui.oa.RceWebViewActivity;
import cn.rongcloud.rce.kit.ui.picker.SinglePickStaffModel;
import cn.rongcloud.rce.kit.ui.pin.PinCommonActionbarActivity;
import cn.rongcloud.rce.kit.ui.searchx.modules.ConversationSearchModule;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.Callback;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.GroupNoticeMessage;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import com.google.gson.JsonObject;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.SearchConversationResult;
import io.rong.message.FileMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the activity and, through the bridge methods below, as the JavaScript object the page
 * talks to; every method annotated with JavascriptInterface can be invoked by page script, usually
 * on a WebView background thread rather than the main thread.
 */
public class SearchCenterH5Activity extends BaseOrgH5ActionbarActivity {
    /**
     * Taken from the runtime class, so a subclass would log under its own name; used only by the
     * chrome client's logging.
     */
    private final String TAG = getClass().getSimpleName();



    /**
     * Builds the custom bar, wires its back button to finish(), then hides the whole bar at the
     * end, so the page itself must offer navigation (see navBack).
     */
    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // setActionBar returns the inflated custom view, and every later lookup goes through it.
        View v = actionBar.setActionBar(R.layout.rce_actionbar_option_text_simple);
        v.setVisibility(View.VISIBLE);
        v.findViewById(R.id.imgbtn_custom_nav_back).setVisibility(View.VISIBLE);
        v.findViewById(R.id.imgbtn_custom_nav_option).setVisibility(View.GONE);
        // This listener stays attached even after the bar is hidden, so showing the view again
        // later restores a working back button.
        v.findViewById(R.id.imgbtn_custom_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Runs last, so the earlier VISIBLE calls only set up the child views; the net result is a
        // hidden bar.
        v.setVisibility(View.GONE);
    }





    /**
     * @paramtype paramtype 搜索历史类型
     * @paramcallback 回调函数名
     */

    @JavascriptInterface
    public void getGlobalSearchHistory(int paramtype,final String callback){
        // The result arrives through SimpleResultCallback's UI-thread hooks, so no runOnUiThread
        // is needed before replying.
        CacheTask.getInstance().getSearchHistory(paramtype, new SimpleResultCallback<List<String>>() {
            @Override
            public void onSuccessOnUiThread(List<String > res) {
                // Checked inside the callback, so the history lookup still runs even when the page
                // wants no answer.
                if(null == callback) {
                    return;//说明不需要回调
                }
                String jsonstr = Utils.obtoJsonStr(res);
                // For a callback named onHistory the script becomes javascript:onHistory(<json of
                // the list>);, so the page function gets the list as its single argument.
                String jsstr = String.format("javascript:%s(%s);",callback, jsonstr);
                Log.e("getSearchHistory", jsstr);
                dealWithJSFu(jsstr);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode error) {
                super.onFailOnUiThread(error);
                if(null == callback) {
                    return;//说明不需要回调
                }
                // Failures share one shape across the bridge: {code, msg} taken from the error
                // code, passed to the same callback that receives successes, so the page must tell
                // them apart by the argument's type.
                JsonObject obj = new JsonObject();
                obj.addProperty("code", error.getValue());
                obj.addProperty("msg", error.getMessage());
                String jsonstr = obj.toString();
                String jsstr = String.format("javascript:%s(%s);",callback, jsonstr);
                Log.e("getSearchHistory", jsstr);
                dealWithJSFu(jsstr);
            }
        });
    }

    @JavascriptInterface
    public void saveGlobalSearchHistory(String msg){
                // Fire-and-forget: nothing is returned to the page, so it cannot learn whether the
                // save worked.
                CacheTask.getInstance().saveToSearchHistoryDb(msg);
    }


    /**
     * Opens the robot screen when uid matches the configured file-transfer robot id, else the user
     * detail screen; configJson is forwarded only to the user screen and only when non-empty.
     */
    @JavascriptInterface
    public void skipUserDetailPage(String uid, String configJson){
        RceLog.e("skipUserDetailPage","");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                // Read at click time on the UI thread, so a robot id changed by the feature config
                // takes effect on the next call.
                String robotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
                if (uid.equals(robotId)) {
                    intent = new Intent(SearchCenterH5Activity.this, RobotDetailActivity.class);
                } else {
                    intent = new Intent(SearchCenterH5Activity.this, UserDetailActivity.class);
                    if(!TextUtils.isEmpty(configJson)) {
                        intent.putExtra("config",configJson);
                    }
                }
                // Set after the branch so both target screens receive the id under the same key.
                intent.putExtra(Const.USER_ID, uid);
                startActivity(intent);
            }
        });
    }

    /**
     * The numeric type is turned back into a ConversationType with setValue, so the page must send
     * the IM library's numeric value; title and sentTime are passed through unchanged.
     */
    @JavascriptInterface
    public void skipConversation(String targetId,int type, String title, long sentTime){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!RceApp.isPRO){
                    Toast.makeText(SearchCenterH5Activity.this,"skipConversation",Toast.LENGTH_SHORT).show();
                }

                // Started on the UI thread because the bridge call itself does not run there.
                IMTask.IMKitApi.startConversation(SearchCenterH5Activity.this, Conversation.ConversationType.setValue(type), targetId, title, sentTime);
            }
        });
    }


    /**
     * @param callback  |{id: "RceRbtId"}
     */
    @JavascriptInterface
    public void getFileTransferRobotId(final String callback) {
        // Always replies with an object, e.g. {"id":"<robot id>"}, so the page reads the id from a
        // field rather than a bare string.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String fileTransferRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
                JsonObject robotIdObj = new JsonObject();
                robotIdObj.addProperty("id", fileTransferRobotId);
                String robotIdJson = robotIdObj.toString();
                final String jsfunStr = String.format("javascript:%s(%s);", callback, robotIdJson);
                RceLog.e("getFileTransferRobotId",jsfunStr);
                // The script string is built even when callback is null, but it is only executed
                // when a name was given.
                if(null != callback){
                    dealWithJSFu(jsfunStr);
                }
            }
        });
    }

    /**
     * @param msg  搜索内容
     * @param targetId 目标id
     * @paramtype type 通讯类型
     * @paramcallback callback 回调函数名
     */
    @JavascriptInterface
    public  void searchConversationMessages(final String msg, int ntype, final String targetId, final String callback) {
        // Searches one conversation chosen by type and targetId for msg, then enriches each hit
        // with the sender's staff name and portrait before replying; the two calls are nested, so
        // the staff lookup waits for the message search.
        IMTask.IMLibApi.searchMessages(Conversation.ConversationType.setValue(ntype), targetId, msg, 0,
                0L, new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(final List<Message> messages) {
                        // A set drops duplicate senders, e.g. 3 hits from users A, A and B request
                        // staff info for just 2 ids.
                        Set<String> needToGetIds = new HashSet<String>();
                        for (Message message : messages) {
                            needToGetIds.add(message.getSenderUserId());
                        }
                        // Runs once per search, so every hit is matched against one shared staff
                        // list rather than each making its own request.
                        UserTask.getInstance().getStaffInfoList(new ArrayList<>(needToGetIds), new Callback<List<StaffInfo>>() {
                            @Override
                            public void onSuccess(List<StaffInfo> staffInfos) {
                                List<MessageSearchResultWrapper> res = new ArrayList<>();
                                for (Message message : messages) {
                                    MessageSearchResultWrapper wrapper = new MessageSearchResultWrapper();
                                    wrapper.sendTime = message.getSentTime();
                                    wrapper.keyword = msg;
                                    // The sender id is the default name, kept when no staff record
                                    // matches it below.
                                    wrapper.senderName = message.getSenderUserId();
                                    wrapper.senderId = message.getSenderUserId();
                                    if (message.getContent() instanceof TextMessage) {
                                        wrapper.messageContent = ((TextMessage) message.getContent()).getContent();
                                    } else if (message.getContent() instanceof FileMessage) {
                                        FileMessage fileMessage = (FileMessage) message.getContent();
                                        // File hits show a localised prefix plus the file name,
                                        // because file messages have no text body.
                                        wrapper.messageContent = getString(R.string.rce_search_file_prefix) + fileMessage.getName();
                                    } else if (message.getContent() instanceof RichContentMessage) {
                                        RichContentMessage rc =  (RichContentMessage) message.getContent();
                                        // Rich content hits join title and content with a single
                                        // space, e.g. title "Report" and content "Q3" give "Report
                                        // Q3".
                                        wrapper.messageContent = (rc.getTitle() + " " + rc.getContent());
                                        StringBuilder sb = new StringBuilder();

                                    } else if (message.getContent() instanceof GroupNoticeMessage) {/** 群通知*/
                                        GroupNoticeMessage groupNoticeMessage = (GroupNoticeMessage) message.getContent();
                                        wrapper.messageContent = getString(R.string.rce_group_notice) + ":" + groupNoticeMessage.getContent();
                                    } else if (message.getContent() instanceof ReferenceMessage) {
                                        ReferenceMessage referenceMessage = (ReferenceMessage) message.getContent();
                                        wrapper.messageContent = referenceMessage.getEditSendText();
                                    } else {
                                        wrapper.messageContent = "";
                                    }
                                    // Linear scan per message; the first staff record whose user
                                    // id equals the sender replaces the default name and sets the
                                    // portrait, otherwise senderPortrait stays null.
                                    for (StaffInfo staffInfo : staffInfos) {
                                        if (message.getSenderUserId().equals(staffInfo.getUserId())) {
                                            wrapper.senderName = staffInfo.getName();
                                            wrapper.senderPortrait = staffInfo.getPortraitUrl();
                                            break;
                                        }
                                    }
                                    res.add(wrapper);
                                }
                                // Hands the reply to the UI thread, since this staff callback
                                // comes through the plain Callback interface rather than the
                                // UI-thread variant used elsewhere.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(null == callback){
                                            return;
                                        }
                                        String jsonstr = Utils.obtoJsonStr(res);
                                        String jsstr = String.format("javascript:%s(%s);",callback,jsonstr);
                                        Log.e("getSearchHistory", jsstr);
                                        dealWithJSFu(jsstr);
                                    }
                                });
                            }

                            @Override
                            public void onFail(RceErrorCode errorCode) {
                                // If the staff lookup fails the page gets only {code, msg}, and
                                // the message hits already found are dropped.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(null == callback){
                                            return;
                                        }
                                        JsonObject obj = new JsonObject();
                                        obj.addProperty("code", errorCode.getValue());
                                        obj.addProperty("msg", errorCode.getMessage());
                                        String jsonstr = obj.toString();
                                        String jsstr = String.format("javascript:%s(%s);",callback, jsonstr);
                                        dealWithJSFu(jsstr);
                                    }
                                });

                            }
                        });
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        // The IM search failure reply reuses the {code, msg} shape; dealWithJSFu
                        // posts to the WebView, so this path still reaches the page on the right
                        // thread.
                        if(null == callback){
                            return;
                        }
                        JsonObject obj = new JsonObject();
                        obj.addProperty("code", e.getValue());
                        obj.addProperty("msg", e.getMessage());
                        String jsonstr = obj.toString();
                        String jsstr = String.format("javascript:%s(%s);",callback, jsonstr);
                        dealWithJSFu(jsstr);
                    }
                });
    }


    /**
     * @param pinuid PIN ID
     * @paramtype type PIN类型
     */
    @JavascriptInterface
    public void skipPinDetailPage(final String pinuid, int type){
        // Opens a pin detail page; pinuid goes both as its own extra and inside the URL.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SearchCenterH5Activity.this, PinCommonActionbarActivity.class);
                intent.putExtra("pinuid", pinuid);
                // For pinuid p1 and type 2 the URL is appHostHttps +
                // /mobile/#/pin/detail?id=p1&type=2&from=1; the values are concatenated without
                // encoding, so ids must already be URL-safe.
                intent.putExtra("url", RceApp.appHostHttps + "/mobile/#/pin/detail" + "?id=" + pinuid + "&type=" + type + "&from=1");
                startActivity(intent);
            }
        });
    }

    /**
     * 跳转通讯录分组页
     * @param groupid
     */
    @JavascriptInterface
    public void skipContactsGroupDetailPage(final String groupid){
        // Opens the contacts-group page by building its web URL from the given group id.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SearchCenterH5Activity.this, DistributionGroupH5Activity.class);
                // For groupid g7 the URL ends in /mobile/#/contactsGroup/detail?gid=g7&from=1.
                intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/contactsGroup/detail" + "?gid=" + groupid + "&from=1");
                startActivity(intent);
            }
        });
    }


    /**
     * @param orgid 组织id
     */
    @JavascriptInterface
    public void skipOrgMember(final String orgid) {
        // Opens the member list of an organisation as another H5 screen; the id goes both in the
        // URL and as the organizationId extra.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!RceApp.isPRO){
                    Toast.makeText(SearchCenterH5Activity.this,"skipOrgMember",Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent(SearchCenterH5Activity.this, OrganizationMemberH5Activity.class);
                intent.putExtra("organizationId", orgid);
                // jsName "org" is passed along with the URL, e.g. orgid 42 gives
                // /mobile/#/org/member-list?orgid=42&from=1.
                intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org/member-list?orgid=" + orgid + "&from=1");
                intent.putExtra("jsName","org");
                startActivity(intent);
            }
        });
    }

    /**
     * @param rid id
     * @param rurl url，为空时打开会话
     * @paramname name
     */
    @JavascriptInterface
    public void skipAppPublicService(final String rid, final String rurl, final String rname){
        // Chooses between the IM conversation with a public service and a plain web page,
        // depending on whether the page sent a URL.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!RceApp.isPRO){
                    Toast.makeText(SearchCenterH5Activity.this,"skipAppPublicService",Toast.LENGTH_SHORT).show();
                }
                // Both null and empty rurl count as missing and open the conversation with rid and
                // rname.
                if (TextUtils.isEmpty(rurl)) {
                    RongIM.getInstance().startConversation(SearchCenterH5Activity.this, Conversation.ConversationType.APP_PUBLIC_SERVICE, rid, rname);
                } else {
                    Intent intent = new Intent(SearchCenterH5Activity.this, RceWebViewActivity.class);
                    intent.putExtra(Const.URL, rurl);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 跳转到群聊
     * @param groupId
     * @param groupName
     */
    @JavascriptInterface
    public void skipGroupConversation(final String groupId, final String groupName){
        // Group chats always open with the GROUP type, so the page sends only id and name.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!RceApp.isPRO){
                    Toast.makeText(SearchCenterH5Activity.this,"skipGroupConversation",Toast.LENGTH_SHORT).show();
                }
                IMTask.IMKitApi.startConversation(SearchCenterH5Activity.this, Conversation.ConversationType.GROUP, groupId, groupName);
            }
        });
    }

    /**
     *  @param key  //搜索的字段
     *  @param callback //回调的方法名
     */
    @JavascriptInterface
    public void searchConversation(final String key, final String callback) {
        // Only private, group and app public service conversations are searched.
        Conversation.ConversationType [] types = new Conversation.ConversationType[] {
                Conversation.ConversationType.PRIVATE,
                Conversation.ConversationType.GROUP,
                Conversation.ConversationType.APP_PUBLIC_SERVICE
        };
        // Limits matching to messages with these object names.
        final String [] objectNames= new String [] {
                "RC:TxtMsg",
                "RC:ImgTextMsg",
                "RC:FileMsg",
                "RCE:GrpNoticeNtfy",
                "RCE:ReferenceMsg",
        };
        // Each result becomes a wrapper carrying the keyword, the conversation and its match
        // count, which the page can use to show how many hits each conversation has.
        IMTask.IMLibApi.searchConversations(key, types, objectNames, new RongIMClient.ResultCallback<List<SearchConversationResult>>() {
            @Override
            public void onSuccess(List<SearchConversationResult> searchConversationResults) {
                // Starts as an empty list, so a search with no hits still replies with an empty
                // JSON list instead of null.
                List<ConversationSearchModule.ConversationSearchResultWrapper> res = new ArrayList<>();
                if (searchConversationResults.size() > 0) {
                    res = new ArrayList<>();
                    for (SearchConversationResult result : searchConversationResults) {
                        res.add(new ConversationSearchModule.ConversationSearchResultWrapper(key, result.getConversation(), result.getMatchCount()));
                    }
                }
                if(null == callback) {
                    return;
                }
                String jsonstr = Utils.obtoJsonStr(res);
                String jsstr = String.format("javascript:%s(%s);",callback, jsonstr);
                Log.e("searchConversation", jsstr);
                dealWithJSFu(jsstr);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                if(null == callback){
                    return;
                }
                JsonObject obj = new JsonObject();
                obj.addProperty("msg", errorCode.getMessage());
                obj.addProperty("code", errorCode.getValue());
                String jsonStr = obj.toString();
                String jsfunStr = String.format("javascript:%s(%s);", callback, jsonStr);
                Log.e("searchConversation", jsfunStr);
                dealWithJSFu(jsfunStr);
            }
        });
    }


    /**
     * 在职员工 搜索
     * @param key
     * @param callback
     */
    @JavascriptInterface
    public void searchDutyStaff(final String key, final String callback) {

        // Searches staff currently on duty for key; like the history call, the reply comes through
        // UI-thread hooks, so dealWithJSFu is called directly.
        UserTask.getInstance().searchStaffInDuty(key, new SimpleResultCallback<List<SearchStaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchStaffInfo> res) {
                if(null == callback){
                    return;
                }
                String jsonstr = Utils.obtoJsonStr(res);
                String jsstr = String.format("javascript:%s(%s);",callback, jsonstr);
                Log.e("searchDutyStaff", jsstr);
                dealWithJSFu(jsstr);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                if(null == callback){
                    return;
                }
                JsonObject obj = new JsonObject();
                obj.addProperty("msg", errorCode.getMessage());
                obj.addProperty("code", errorCode.getValue());
                String jsonStr = obj.toString();
                String jsfunStr = String.format("javascript:%s(%s);", callback, jsonStr);
                Log.e("searchDutyStaff", jsfunStr);
                dealWithJSFu(jsfunStr);
            }
        });
    }

    /**
     * 全局搜通讯录搜索
     * @param key
     * @param callback
     */
    @JavascriptInterface
    public void searchDuty(final String key, final String callback) {
        // Uses searchPosition with key and two fixed arguments; the reply and error handling match
        // searchDutyStaff except for the log tag.
        UserTask.getInstance().searchPosition(key, -1, 0, new SimpleResultCallback<List<SearchStaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<SearchStaffInfo> res) {
                if(null == callback){
                    return;
                }
                String jsonstr = Utils.obtoJsonStr(res);
                String jsstr = String.format("javascript:%s(%s);",callback, jsonstr);
                Log.e("searchDuty", jsstr);
                dealWithJSFu(jsstr);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                if(null == callback){
                    return;
                }
                JsonObject obj = new JsonObject();
                obj.addProperty("msg", errorCode.getMessage());
                obj.addProperty("code", errorCode.getValue());
                String jsonStr = obj.toString();
                String jsfunStr = String.format("javascript:%s(%s);", callback, jsonStr);
                Log.e("searchDuty", jsfunStr);
                dealWithJSFu(jsfunStr);
            }
        });
    }

    /**
     * Closes the activity only when the page reports the URL it was first loaded with (mUrl), so
     * back presses on deeper pages of the search app are left to the page.
     */
    @JavascriptInterface
    public void navBack(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!RceApp.isPRO){
                    Toast.makeText(SearchCenterH5Activity.this,"返回点击",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // equals is called on the page's value, so the page must always pass a URL string.
        if(url.equals(mUrl)){
            finish();
        }
    }

    /**
     * After the base class handles a single staff pick, the search screen closes too, returning
     * the user to where the search was started.
     */
    @Override
    public void onEventMainThread(SinglePickStaffModel event) {
        super.onEventMainThread(event);
        finish();
    }

    /**
     * Adds logging of the current URL with load progress and new-window requests; all behaviour is
     * left to the base chrome client.
     */
    @Override
    protected BaseActionWebChromeClient getWebChromeClient() {
        return new BaseActionWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                 Log.e(TAG,view.getUrl() + (newProgress));
                 super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
                Log.e(TAG,view.getUrl());
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }
        };
    }

    /**
     * Every override only delegates to the base client, so page loading and URL interception
     * behave exactly as in BaseActionWebViewClient.
     */
    @Override
    protected BaseActionWebViewClient getWebViewClient() {
        return new BaseActionWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view,url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view,url);
            }
        };
    }

    /**
     * The single way results reach the page: the script is posted to the WebView's thread, so
     * callers on any thread can use it, and replies run in posting order.
     */
    private void dealWithJSFu(final String jsStr){
        webView.post(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists from API 19; older devices fall back to loading the
                // javascript: URL, which runs the script but gives no return value.
                if (Build.VERSION.SDK_INT >= 19 ) {
                    webView.evaluateJavascript(jsStr, null);
                } else {
                    webView.loadUrl(jsStr);
                }
            }
        });
    }

    /**
     * One message search hit as handed to Utils.obtoJsonStr for the page; sendTime comes from the
     * message's sent time, and senderName falls back to senderId when no staff record is found.
     */
    public static class MessageSearchResultWrapper {
        String keyword;
        String messageContent;
        long sendTime;
        String senderId;
        String senderName;
        String senderPortrait;
    }



}
