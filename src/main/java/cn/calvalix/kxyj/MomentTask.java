/*
 * Connects the moment (feed) kit to the app when the task initialises. It sets the kit's
 * configuration context, server address, user-info source, file-upload hook, department list and
 * click handlers, and reposts the kit's update notifications as EventBus events. User info is
 * resolved through staff info, with a retry from the server when the local lookup fails with
 * NOT_PERMITTED. Favorites look up the feed by id and broadcast a Message built from it to a
 * package-local action. Forwards and user clicks start package-local activities by action. Login,
 * connect and config-refresh hooks pass the user id to the kit, request unread counts and follow
 * server address changes.
 */
package cn.calvalix.kxyj;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.lib.CompanyTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.TaskDispatcher;
import cn.rongcloud.rce.lib.ThemeTask;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.ConfigInfo;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongConfigurationManager;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rongcloud.moment.kit.RongMomentKit;
import io.rongcloud.moment.kit.listener.OnClearMomentUpdateListener;
import io.rongcloud.moment.kit.listener.OnDeptSelectListener;
import io.rongcloud.moment.kit.listener.OnMomentClickListener;
import io.rongcloud.moment.lib.IUpdateMomentObserver;
import io.rongcloud.moment.lib.IUploadFileCallback;
import io.rongcloud.moment.lib.RongMomentClient;
import io.rongcloud.moment.lib.message.MomentsCommentMessage;
import io.rongcloud.moment.lib.model.CommentBean;
import io.rongcloud.moment.lib.model.FeedBean;
import io.rongcloud.moment.lib.net.callback.MomentCallback;
import io.rongcloud.moment.lib.net.callback.MomentUICallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MomentTask extends ITask {
    /**
     * Intent extra keys and the favorites broadcast action shared with the receiving screens. The
     * forward and favorite handlers below are the ones that put them on intents.
     */
    static final String IS_FROM_MOMENT = "is_from_moment";
    static final String MOMENT_MESSAGE = "moment_message";
    static final String MOMENT_FAVORITE_ACTION = "cn.rongcloud.rce.favorites.MomentBroadcastReceiver";
    static final String SINGLE_FORWARD = "single_transmit";
    static final String FORWARD_MESSAGE = "message";
    static final String CONVERSATION_TYPE = "conversation_type";
    static final String IS_FORWARD = "isForward";
    static final String IS_MULTI_SELECT = "isMultiSelect";

    @Override
    public void onInit(final Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        // The kit is initialised with the IM app key from feature config. The moment server set
        // below comes from the same config and is replaced again in onRefreshFeatureConfig.
        RongMomentKit.getInstance().init(context, FeatureConfigManager.getInstance().getRongIMInfo().getAppKey());
        RongMomentKit.getInstance().setContextProvider(new RongMomentKit.ContextProvider() {
            @Override
            public Context onCreateConfigurationContext(Context context) {
                // Moment screens get the IM kit's configuration context, so they share its
                // configuration.
                return RongConfigurationManager.getInstance().getConfigurationContext(context);
            }
        });
        RongMomentClient.getInstance().setMomentServer(FeatureConfigManager.getInstance().getMomentUrl());
        RongMomentKit.getInstance().setUserInfoProvider(new RongMomentKit.UserInfoProvider() {
            @Override
            public void getUserInfo(final String userId, final UserInfoCallback callback) {
                // A null or empty userId is a precondition failure and throws instead of invoking
                // the callback.
                if (TextUtils.isEmpty(userId)) {

                    throw new RuntimeException("userId can't be null");
                }
                UserTask.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
                    @Override
                    public void onSuccessOnUiThread(StaffInfo staffInfo) {
                        // The portrait always comes from generateDefaultAvatar, and a non-empty
                        // alias replaces the name. The requested userId is used as the id.
                        Uri portraitUri = Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(staffInfo));
                        String name = staffInfo.getName();
                        if (!TextUtils.isEmpty(staffInfo.getAlias())) {
                            name = staffInfo.getAlias();
                        }
                        UserInfo userInfo = new UserInfo(userId, name, portraitUri);
                        callback.getUserInfoCallback(userInfo);
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        // Only NOT_PERMITTED triggers the server fetch for this single id; any
                        // other error leaves the callback uncalled.
                        if (errorCode == RceErrorCode.NOT_PERMITTED) {
                            UserTask.getInstance().getBatchStaffInfoFromServer(Collections.singletonList(userId), new SimpleResultCallback<List<StaffInfo>>() {
                                @Override
                                public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                                    // Only the first returned record is used. An empty or null
                                    // list leaves the callback uncalled.
                                    if (staffInfos != null && staffInfos.size() > 0) {
                                        StaffInfo staffInfo = staffInfos.get(0);
                                        Uri portraitUri = Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(staffInfo));
                                        String name = staffInfo.getName();
                                        if (!TextUtils.isEmpty(staffInfo.getAlias())) {
                                            name = staffInfo.getAlias();
                                        }
                                        UserInfo userInfo = new UserInfo(userId, name, portraitUri);
                                        callback.getUserInfoCallback(userInfo);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
        RongMomentKit.getInstance().setOnClearMomentUpdateListener(new OnClearMomentUpdateListener() {
            @Override
            public void onClearMomentUpdate() {
                // Each kit notification is reposted as its own EventBus event: clear, update with
                // the id string, and unread count with its key and count. Comment updates are
                // dropped.
                EventBus.getDefault().post(new Event.ClearMomentUpdateEvent());
            }
        });
        RongMomentClient.getInstance().addMomentUpdateObserver(new IUpdateMomentObserver() {
            @Override
            public void onMomentUpdate(String ids) {
                EventBus.getDefault().post(new Event.MomentUpdateEvent(ids));
            }

            @Override
            public void onCommendsUpdate(CommentBean commentBean) {

            }

            @Override
            public void onUnReadMsgCountChanged(String s, int msgCount) {
                EventBus.getDefault().post(new Event.UnReadMsgCountChangedEvent(s, msgCount));
            }
        });
        IMTask.getInstance().addReceiveMessageRouter(new IMTask.ReceiveMessageRouter() {
            @Override
            public boolean onReceived(Message message, int i) {
                // Returns true only for moment comment messages and false for every other message
                // type.
                if (message.getContent() instanceof MomentsCommentMessage) {
                    return true;
                }
                return false;
            }
        });
        RongMomentClient.getInstance().setUploadFileCallback(new IUploadFileCallback() {
            @Override
            public String uploadFile(File file) {
                // The upload is asynchronous, so this method blocks its calling thread on a
                // one-count latch until the success or failure callback counts it down. The local
                // Result holder carries the path out of the anonymous callback.
                final CountDownLatch latch = new CountDownLatch(1);
                class Result<T> {
                    T t;
                }
                final Result<String> result = new Result<>();
                ThemeTask.getInstance().uploadFile(file, new SimpleResultCallback<String>() {
                    @Override
                    public void onSuccessOnUiThread(String filePath) {
                        result.t = filePath;
                        latch.countDown();
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode rceErrorCode) {
                        // Failure counts the latch down without setting a result, so the method
                        // returns null.
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // On interruption the wait ends early and whatever path is set so far,
                    // possibly null, is returned.
                    e.printStackTrace();
                }
                return result.t;
            }
        });
        RongMomentKit.getInstance().setOnDeptSelectListener(new OnDeptSelectListener() {
            @Override
            public void getDeptList(final MomentCallback<List<String>> callback) {
                CompanyTask.getInstance().getAllRootCompaniesFromDb(new SimpleResultCallback<List<CompanyInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<CompanyInfo> companyInfos) {
                        List<String> list = new ArrayList<>();
                        // Stops at the first company with an empty parent id, so the list holds at
                        // most one root id. It is empty if there is none.
                        for (CompanyInfo company : companyInfos) {
                            if (TextUtils.isEmpty(company.getParentId())) {
                                list.add(company.getId());
                                break;
                            }
                        }
                        callback.onSuccess(list);
                    }
                });
            }
        });
        RongMomentKit.getInstance().setOnMomentClick(new OnMomentClickListener() {
            @Override
            public void onClick(View view, String userId) {
                Intent intent = new Intent();
                // The user-detail screen is started by action, limited to this package, with the
                // id under "USER_ID".
                intent.setPackage(context.getPackageName());
                intent.setAction("cn.rongcloud.action.UserDetail");
                intent.putExtra("USER_ID", userId);
                view.getContext().startActivity(intent);
            }

            @Override
            public void onForwardClick(View view, Uri url) {
                // The tapped image is wrapped as a local-URI ImageMessage in a PRIVATE message
                // with a null target. It is opened in the forward screen as a single forward
                // marked as coming from moments.
                ImageMessage imageMessage = ImageMessage.obtain();
                imageMessage.setLocalUri(url);
                io.rong.imlib.model.Message message = io.rong.imlib.model.Message.obtain(null, Conversation.ConversationType.PRIVATE, imageMessage);
                Intent intent = new Intent();
                intent.setPackage(context.getPackageName());
                intent.setAction("cn.rongcloud.action.Forward");
                intent.putExtra(SINGLE_FORWARD, true);
                intent.putExtra(FORWARD_MESSAGE, message);
                intent.putExtra(IS_FROM_MOMENT, true);
                view.getContext().startActivity(intent);
            }

            @Override
            public void onFavoritesImageClick(final View view, final Uri localUri, final Uri url, long messageId) {
                List<Long> list = new ArrayList<>();
                // The feed is fetched by messageId so its id and creator can fill the Message. The
                // result is broadcast to the package-local favorites action rather than started as
                // an activity.
                list.add(messageId);
                RongMomentClient.getInstance().getFeedsByFeedIds(list, new MomentUICallback<List<FeedBean>>() {
                    @Override
                    public void onSuccessOnUiThread(List<FeedBean> feedBeans) {
                        if (feedBeans == null || feedBeans.isEmpty()) {
                            return;
                        }
                        ImageMessage imageMessage = ImageMessage.obtain();
                        imageMessage.setRemoteUri(url);
                        imageMessage.setLocalUri(localUri);
                        imageMessage.setThumUri(localUri);
                        io.rong.imlib.model.Message message = io.rong.imlib.model.Message.obtain(null, Conversation.ConversationType.PRIVATE, imageMessage);
                        // Only the first feed is read; an empty result is skipped. The feed id
                        // doubles as the message UId for the favorite.
                        message.setUId(String.valueOf(feedBeans.get(0).getFeedId()));
                        // The object name is read from ImageMessage's MessageTag annotation. The
                        // creator id fills both sender and target.
                        message.setObjectName(ImageMessage.class.getAnnotation(MessageTag.class).value());
                        message.setSenderUserId(feedBeans.get(0).getCreatorId());
                        message.setTargetId(feedBeans.get(0).getCreatorId());
                        message.setSentTime(System.currentTimeMillis());
                        Intent intent = new Intent();
                        intent.setPackage(context.getPackageName());
                        intent.putExtra(MOMENT_MESSAGE, message);
                        intent.setAction(MOMENT_FAVORITE_ACTION);
                        view.getContext().sendBroadcast(intent);
                    }
                });
            }

            @Override
            public void onFavoritesTextClick(final View view, final String content, long messageId) {
                // Same feed lookup and broadcast as the image favorite, but carrying a TextMessage
                // built from the clicked content.
                List<Long> list = new ArrayList<>();
                list.add(messageId);
                RongMomentClient.getInstance().getFeedsByFeedIds(list, new MomentUICallback<List<FeedBean>>() {
                    @Override
                    public void onSuccessOnUiThread(List<FeedBean> feedBeans) {
                        if (feedBeans == null || feedBeans.isEmpty()) {
                            return;
                        }
                        TextMessage textMessage = TextMessage.obtain(content);
                        io.rong.imlib.model.Message message = io.rong.imlib.model.Message.obtain(null, Conversation.ConversationType.PRIVATE, textMessage);
                        message.setUId(String.valueOf(feedBeans.get(0).getFeedId()));
                        // The object name comes from TextMessage's MessageTag. The sender and
                        // target are again the first feed's creator.
                        message.setObjectName(TextMessage.class.getAnnotation(MessageTag.class).value());
                        message.setSenderUserId(feedBeans.get(0).getCreatorId());
                        message.setTargetId(feedBeans.get(0).getCreatorId());
                        Intent intent = new Intent();
                        intent.setPackage(context.getPackageName());
                        intent.putExtra(MOMENT_MESSAGE, message);
                        intent.setAction(MOMENT_FAVORITE_ACTION);
                        view.getContext().sendBroadcast(intent);
                    }
                });
            }
        });
    }

    @Override
    public void onLoginSuccess(String token, StaffInfo staffInfo) {
        super.onLoginSuccess(token, staffInfo);
        // Gives the kit the logged-in staff user id after the base login handling.
        RongMomentKit.getInstance().loginSuccess(staffInfo.getUserId());
    }

    @Override
    public void onLoginFail(RceErrorCode rceErrorCode, LoginInfo loginInfo) {
        super.onLoginFail(rceErrorCode, loginInfo);
    }

    @Override
    public void onConnectSuccess(String userId) {
        // Once connected, the moment client is asked to report unread messages, which arrive
        // through onUnReadMsgCountChanged as EventBus events.
        RongMomentClient.getInstance().notifyUnReadMessage();
    }

    @Override
    public void onConnectFail(RongIMClient.ErrorCode errorCode) {
        super.onConnectFail(errorCode);
    }

    @Override
    protected void onRefreshFeatureConfig(ConfigInfo configInfo) {
        // Points the moment client at the server address from the refreshed config, replacing the
        // one set during init.
        RongMomentClient.getInstance().setMomentServer(configInfo.getFeatures().getMoment().getServerAddress());
    }
}
