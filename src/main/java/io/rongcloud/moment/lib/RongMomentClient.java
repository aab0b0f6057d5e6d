package io.rongcloud.moment.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import io.rong.common.RLog;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rongcloud.moment.R;
import io.rongcloud.moment.lib.db.MomentDbHandler;
import io.rongcloud.moment.lib.executor.UiThreadExecutor;
import io.rongcloud.moment.lib.message.MomentsCommentMessage;
import io.rongcloud.moment.lib.message.MomentsMentionMessage;
import io.rongcloud.moment.lib.message.MomentsUpdateMessage;
import io.rongcloud.moment.lib.model.CommentBean;
import io.rongcloud.moment.lib.model.CommentIdData;
import io.rongcloud.moment.lib.model.FeedBean;
import io.rongcloud.moment.lib.model.FeedBeansSection;
import io.rongcloud.moment.lib.model.FeedIdData;
import io.rongcloud.moment.lib.model.FeedStatus;
import io.rongcloud.moment.lib.model.TimeLineData;
import io.rongcloud.moment.lib.net.MomentErrorCode;
import io.rongcloud.moment.lib.net.MomentNetClient;
import io.rongcloud.moment.lib.net.MomentNetHandler;
import io.rongcloud.moment.lib.net.callback.MomentCallback;
import io.rongcloud.moment.lib.net.callback.ProgressCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 工作圈的客户端入口（单例）：经 MomentNetHandler 访问工作圈服务器，经 MomentDbHandler 缓存时间线、
 * 动态与评论；处理工作圈的 IM 消息（新动态、评论、提及），维护未读数与封面缓存。
 */
public class RongMomentClient {
    private static final String TAG = "RongMomentClient";
    private static final String PUBLIC_TIMELINE = "__public__";
    private static final String VENDOR_TOKEN = "/vendor/token";
    private static final int DEFAULT_PAGE_SIZE = 20;
    private static final String SP_NAME = "rong_moment_";
    private static final String SP_UNREAD = "unread_count";
    private static final String SP_LAST_FROM = "last_from";
    private static final String SP_CONV_TYPE = "conversation_type";
    private static final String SP_CONV_TARGET = "conversation_target";
    private static final String SP_COVER = "cover_";

    private static final RongMomentClient INSTANCE = new RongMomentClient();

    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    private final List<IUpdateMomentObserver> observers = new ArrayList<>();
    private final MomentNetClient tokenClient;
    private MomentNetHandler netHandler = new MomentNetHandler();
    private MomentDbHandler dbHandler;
    private Context context;
    private String currentUserId;
    private IUploadFileCallback uploadFileCallback;

    private RongMomentClient() {
        tokenClient = new MomentNetClient();
    }

    public static RongMomentClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appKey) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        netHandler.setAppKey(appKey);
        // 配置下发工作圈地址之前，先用设置里的默认地址
        netHandler.setMomentServer(this.context.getString(R.string.host_moment));
    }

    public Context getContext() {
        return context;
    }

    public void setMomentServer(String url) {
        if (!TextUtils.isEmpty(url)) {
            netHandler.setMomentServer(url);
        }
    }

    /**
     * 登录后打开该用户的工作圈数据库并取工作圈服务器的访问令牌。
     */
    public void loginSuccess(String userId) {
        currentUserId = userId;
        if (context != null) {
            dbHandler = new MomentDbHandler(context, userId);
        }
        getVendorToken(null);
    }

    public void closeMomentDb() {
        MomentDbHandler.closeDb();
        dbHandler = null;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void setUploadFileCallback(IUploadFileCallback callback) {
        this.uploadFileCallback = callback;
    }

    /**
     * 同步上传（由应用提供的上传），返回地址；失败或没有上传方式时为空串。
     */
    public String uploadFile(File file) {
        if (uploadFileCallback == null) {
            return "";
        }
        String url = uploadFileCallback.uploadFile(file);
        return url == null ? "" : url;
    }

    /**
     * 取工作圈服务器的访问令牌（GET /vendor/token?user_id=），之后的请求带上它。
     */
    public void getVendorToken(final MomentCallback<String> callback) {
        if (TextUtils.isEmpty(currentUserId)) {
            if (callback != null) {
                callback.onFail(MomentErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("user_id", currentUserId);
        tokenClient.getToken(VENDOR_TOKEN, params, new MomentNetClient.Callback<String>() {
            @Override
            public void onSuccess(String token) {
                netHandler.setVendor(token);
                if (callback != null) {
                    callback.onSuccess(token);
                }
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                RLog.e(TAG, "getVendorToken failed: " + errorCode);
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    // ---------------------------------------------------------------- 观察者与未读

    public void addMomentUpdateObserver(IUpdateMomentObserver observer) {
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void removeMomentUpdateObserver(IUpdateMomentObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    private List<IUpdateMomentObserver> observers() {
        synchronized (observers) {
            return new ArrayList<>(observers);
        }
    }

    /**
     * 把当前的未读数（评论、提及）与最后一位发送人告诉观察者。
     */
    public void notifyUnReadMessage() {
        SharedPreferences sp = prefs();
        int count = sp == null ? 0 : sp.getInt(SP_UNREAD, 0);
        String from = sp == null ? null : sp.getString(SP_LAST_FROM, null);
        for (IUpdateMomentObserver observer : observers()) {
            observer.onUnReadMsgCountChanged(from, count);
        }
    }

    public void clearUnReadMessage() {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putInt(SP_UNREAD, 0).remove(SP_LAST_FROM).apply();
        }
        Conversation.ConversationType type = momentConversationType();
        String target = momentConversationTarget();
        if (type != null && target != null) {
            RongIMClient.getInstance().clearMessagesUnreadStatus(type, target, null);
        }
        notifyUnReadMessage();
    }

    /**
     * IM 收到工作圈消息：新动态通知观察者；评论、提及计入未读，并记下这些消息所在的会话。
     */
    public void onReceiveMessage(Message message, int left, boolean hasPackage, int offline) {
        if (message == null || message.getContent() == null) {
            return;
        }
        if (message.getContent() instanceof MomentsUpdateMessage) {
            for (IUpdateMomentObserver observer : observers()) {
                observer.onMomentUpdate(message.getSenderUserId());
            }
            return;
        }
        String from;
        if (message.getContent() instanceof MomentsCommentMessage) {
            MomentsCommentMessage comment = (MomentsCommentMessage) message.getContent();
            from = comment.getFrom();
            notifyComment(comment.getFeedId(), comment.getCommentId());
        } else if (message.getContent() instanceof MomentsMentionMessage) {
            from = ((MomentsMentionMessage) message.getContent()).getFrom();
        } else {
            return;
        }
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putInt(SP_UNREAD, sp.getInt(SP_UNREAD, 0) + 1)
                    .putString(SP_LAST_FROM, from)
                    .putInt(SP_CONV_TYPE, message.getConversationType().getValue())
                    .putString(SP_CONV_TARGET, message.getTargetId())
                    .apply();
        }
        notifyUnReadMessage();
    }

    /**
     * 消息只带评论的 id：从服务器取该动态（同时更新本地），把其中这条评论（评论或赞）在 UI 线程交给观察者；
     * 评论已不在时不通知。
     */
    private void notifyComment(long feedId, final long commentId) {
        getFeedFromServer(feedId, 0, new MomentCallback<FeedBean>() {
            @Override
            public void onSuccess(FeedBean feed) {
                if (feed == null || feed.getComments() == null) {
                    return;
                }
                for (final CommentBean bean : feed.getComments()) {
                    if (bean.getCommentId() == commentId) {
                        UiThreadExecutor.runTask(new Runnable() {
                            @Override
                            public void run() {
                                for (IUpdateMomentObserver observer : observers()) {
                                    observer.onCommendsUpdate(bean);
                                }
                            }
                        });
                        return;
                    }
                }
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                RLog.e(TAG, "comment " + commentId + " of feed " + feedId + ": " + errorCode);
            }
        });
    }

    public void onConnectionStatusChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
        if (status == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            notifyUnReadMessage();
        }
    }

    // ---------------------------------------------------------------- 工作圈消息记录

    /**
     * 工作圈消息（评论、提及），新的在前；messageId 为 -1 时从最新开始，否则取比它更早的。
     */
    public void getMomentMessage(int count, int messageId, final MomentCallback<List<Message>> callback) {
        Conversation.ConversationType type = momentConversationType();
        String target = momentConversationTarget();
        if (type == null || target == null) {
            if (callback != null) {
                callback.onSuccess(new ArrayList<Message>());
            }
            return;
        }
        RongIMClient.getInstance().getHistoryMessages(type, target, messageId, count, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                if (callback != null) {
                    callback.onSuccess(messages == null ? new ArrayList<Message>() : messages);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                if (callback != null) {
                    callback.onFail(MomentErrorCode.UNKNOWN);
                }
            }
        });
    }

    public void clearHistoryMessage(final MomentCallback<Boolean> callback) {
        Conversation.ConversationType type = momentConversationType();
        String target = momentConversationTarget();
        if (type == null || target == null) {
            if (callback != null) {
                callback.onSuccess(true);
            }
            return;
        }
        RongIMClient.getInstance().clearMessages(type, target, booleanCallback(callback));
    }

    public void deleteHistoryByMessageId(int messageId, final MomentCallback<Boolean> callback) {
        RongIMClient.getInstance().deleteMessages(new int[]{messageId}, booleanCallback(callback));
    }

    private static RongIMClient.ResultCallback<Boolean> booleanCallback(final MomentCallback<Boolean> callback) {
        return new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (callback != null) {
                    callback.onSuccess(result == null || result);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                if (callback != null) {
                    callback.onFail(MomentErrorCode.UNKNOWN);
                }
            }
        };
    }

    // ---------------------------------------------------------------- 时间线与动态

    /**
     * 公共时间线的一页。refresh 为 true 时从最新开始并替换本地时间线，否则取 beforeFeedId 之前的。
     *
     * @param limit -1 表示服务器默认的页大小（20）
     */
    public void getPublicFeedsFromServer(long beforeFeedId, int limit, boolean refresh, MomentCallback<FeedBeansSection> callback) {
        loadTimeLine(null, PUBLIC_TIMELINE, beforeFeedId, limit, refresh, callback);
    }

    /**
     * 某人的时间线的一页，规则同 getPublicFeedsFromServer。
     */
    public void getUserFeedsFromServer(String userId, long beforeFeedId, int limit, boolean refresh,
                                       MomentCallback<FeedBeansSection> callback) {
        loadTimeLine(userId, userId, beforeFeedId, limit, refresh, callback);
    }

    private void loadTimeLine(final String userId, final String timelineKey, final long beforeFeedId, final int limit,
                              final boolean refresh, final MomentCallback<FeedBeansSection> callback) {
        if (!checkDb(callback)) {
            return;
        }
        dbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long before = 0;
                if (!refresh && beforeFeedId > 0 && dbHandler != null) {
                    List<Long> ids = new ArrayList<>();
                    ids.add(beforeFeedId);
                    before = dbHandler.getCreateTimeFromDb(ids).get(0);
                }
                MomentCallback<TimeLineData> timeLineCallback = new MomentCallback<TimeLineData>() {
                    @Override
                    public void onSuccess(TimeLineData data) {
                        final List<Long> ids = data == null || data.getFeedIds() == null ? new ArrayList<Long>() : data.getFeedIds();
                        final MomentDbHandler db = dbHandler;
                        if (db == null) {
                            callback.onFail(MomentErrorCode.UNKNOWN);
                            return;
                        }
                        if (refresh) {
                            db.deleteTimeLineDb(timelineKey);
                        }
                        if (!ids.isEmpty()) {
                            db.saveTimeLineToDb(timelineKey, data);
                        }
                        fetchFeeds(ids, new MomentCallback<List<FeedBean>>() {
                            @Override
                            public void onSuccess(List<FeedBean> feeds) {
                                FeedBeansSection section = new FeedBeansSection();
                                section.setFeedBeans(feeds);
                                section.setEnd(ids.size() < (limit == -1 ? DEFAULT_PAGE_SIZE : limit));
                                callback.onSuccess(section);
                            }

                            @Override
                            public void onFail(MomentErrorCode errorCode) {
                                callback.onFail(errorCode);
                            }
                        });
                    }

                    @Override
                    public void onFail(MomentErrorCode errorCode) {
                        callback.onFail(errorCode);
                    }
                };
                if (userId == null) {
                    netHandler.getTimeLine(before, limit, timeLineCallback);
                } else {
                    netHandler.getUserTimeLine(userId, before, limit, timeLineCallback);
                }
            }
        });
    }

    /**
     * 按 id 取动态：把本地的更新时间交给服务器，服务器只返回变化了的，写入本地后按 id 顺序读出
     * （去掉已删除和本地仍没有的）。
     */
    private void fetchFeeds(final List<Long> ids, final MomentCallback<List<FeedBean>> callback) {
        final MomentDbHandler db = dbHandler;
        if (db == null) {
            callback.onFail(MomentErrorCode.UNKNOWN);
            return;
        }
        if (ids.isEmpty()) {
            callback.onSuccess(new ArrayList<FeedBean>());
            return;
        }
        List<FeedIdData> times = db.getUpdateTimeFromDb(ids);
        netHandler.getFeeds(times, new MomentCallback<List<FeedBean>>() {
            @Override
            public void onSuccess(List<FeedBean> changed) {
                if (changed != null && !changed.isEmpty()) {
                    db.saveFeedsToDb(changed);
                }
                callback.onSuccess(visible(db.getFeedsByIds(ids)));
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                callback.onFail(errorCode);
            }
        });
    }

    private static List<FeedBean> visible(List<FeedBean> feeds) {
        Iterator<FeedBean> iterator = feeds.iterator();
        while (iterator.hasNext()) {
            FeedBean feed = iterator.next();
            if (feed.getFeedStatus() == FeedStatus.DELETED || TextUtils.isEmpty(feed.getCreatorId())) {
                iterator.remove();
            }
        }
        return feeds;
    }

    /**
     * 按 id 取动态（服务器有变化的先更新本地）。
     */
    public void getFeedsByFeedIds(final List<Long> feedIds, final MomentCallback<List<FeedBean>> callback) {
        if (!checkDb(callback)) {
            return;
        }
        dbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                fetchFeeds(feedIds == null ? new ArrayList<Long>() : feedIds, callback);
            }
        });
    }

    public void getPublicFeedsFromDB(int offset, int count, MomentCallback<List<FeedBean>> callback) {
        getFeedsFromDb(PUBLIC_TIMELINE, offset, count, callback);
    }

    /**
     * 本地缓存的时间线（userId 的，或公共的）的一页。
     */
    public void getFeedsFromDb(final String timelineKey, final int offset, final int count, final MomentCallback<List<FeedBean>> callback) {
        if (!checkDb(callback)) {
            return;
        }
        dbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MomentDbHandler db = dbHandler;
                if (db == null) {
                    callback.onFail(MomentErrorCode.UNKNOWN);
                    return;
                }
                callback.onSuccess(visible(db.getFeedsFromDb(timelineKey, offset, count)));
            }
        });
    }

    /**
     * 从服务器取一条动态并更新本地；timestamp 为 0 时不带更新时间。
     */
    public void getFeedFromServer(final long feedId, long timestamp, final MomentCallback<FeedBean> callback) {
        netHandler.getFeed(feedId, timestamp == 0 ? null : timestamp, new MomentCallback<FeedBean>() {
            @Override
            public void onSuccess(FeedBean feed) {
                MomentDbHandler db = dbHandler;
                if (feed != null && db != null) {
                    if (feed.getFeedStatus() == FeedStatus.DELETED) {
                        db.deleteFeedFromDb(feed.getFeedId());
                    } else {
                        List<FeedBean> list = new ArrayList<>();
                        list.add(feed);
                        db.saveFeedsToDb(list);
                    }
                }
                if (callback != null) {
                    callback.onSuccess(feed);
                }
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                if (errorCode == MomentErrorCode.DELETED_FEED && dbHandler != null) {
                    dbHandler.deleteFeedFromDb(feedId);
                }
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    public void publishFeed(final FeedBean feed, final MomentCallback<FeedIdData> callback) {
        netHandler.publishFeed(feed, new MomentCallback<FeedIdData>() {
            @Override
            public void onSuccess(FeedIdData data) {
                MomentDbHandler db = dbHandler;
                if (data != null && db != null) {
                    feed.setFeedId(data.getFeedId());
                    long time = data.getUpdateTime() == null ? System.currentTimeMillis() : data.getUpdateTime();
                    feed.setCreateTime(time);
                    feed.setUpdateTime(time);
                    List<FeedBean> list = new ArrayList<>();
                    list.add(feed);
                    db.saveFeedsToDb(list);
                }
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    public void deleteFeed(final long feedId, final MomentCallback<Boolean> callback) {
        netHandler.deleteFeed(feedId, deleted(new Runnable() {
            @Override
            public void run() {
                dbHandler.deleteFeedFromDb(feedId);
            }
        }, callback));
    }

    /**
     * 发表评论或点赞，成功后写入本地（发表人为当前用户）。
     */
    public void publishComment(final CommentBean comment, final MomentCallback<CommentIdData> callback) {
        netHandler.publishComment(comment, new MomentCallback<CommentIdData>() {
            @Override
            public void onSuccess(CommentIdData data) {
                if (data != null && data.getCommentId() != null && dbHandler != null) {
                    comment.setCommentId(data.getCommentId());
                    comment.setReplyFromId(currentUserId);
                    if (comment.getCreateTime() == 0) {
                        comment.setCreateTime(System.currentTimeMillis());
                    }
                    List<CommentBean> list = new ArrayList<>();
                    list.add(comment);
                    dbHandler.saveCommentsToDb(list);
                }
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    public void deleteComment(long feedId, final long commentId, final MomentCallback<Boolean> callback) {
        netHandler.deleteComment(feedId, commentId, deleted(new Runnable() {
            @Override
            public void run() {
                dbHandler.deleteCommentFromDb(commentId);
            }
        }, callback));
    }

    /**
     * 服务器删除成功后（数据库打开时）执行本地删除 local，再回调 true；失败时回调错误码。
     */
    private MomentCallback<Boolean> deleted(final Runnable local, final MomentCallback<Boolean> callback) {
        return new MomentCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (dbHandler != null) {
                    local.run();
                }
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        };
    }

    // ---------------------------------------------------------------- 封面与文件

    /**
     * 某人的封面地址（服务器），并缓存在本地。
     */
    public void getMomentCover(final String userId, final MomentCallback<String> callback) {
        netHandler.getCoverImage(userId, new MomentCallback<String>() {
            @Override
            public void onSuccess(String cover) {
                SharedPreferences sp = prefs();
                if (sp != null) {
                    sp.edit().putString(SP_COVER + userId, cover).apply();
                }
                if (callback != null) {
                    callback.onSuccess(cover);
                }
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * @return 本地缓存的 userId 的封面地址，没有时为空串
     */
    public String getCoverImageUrl(String userId) {
        SharedPreferences sp = prefs();
        String cover = sp == null ? null : sp.getString(SP_COVER + userId, null);
        return cover == null ? "" : cover;
    }

    public void setMomentCover(final String coverUrl, final MomentCallback<Long> callback) {
        netHandler.setCoverImage(coverUrl, new MomentCallback<Long>() {
            @Override
            public void onSuccess(Long version) {
                SharedPreferences sp = prefs();
                if (sp != null && currentUserId != null) {
                    sp.edit().putString(SP_COVER + currentUserId, coverUrl).apply();
                }
                if (callback != null) {
                    callback.onSuccess(version);
                }
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 下载到缓存目录（文件名由 MediaUtils.getImageName 得出），成功时回调 true。
     */
    public void downLoadFile(String url, String fileName, Map<String, String> params, final MomentCallback<Boolean> callback,
                             ProgressCallback progressCallback) {
        netHandler.downLoadFile(url, fileName, params, new MomentCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        }, progressCallback);
    }

    // ---------------------------------------------------------------- 内部

    private boolean checkDb(MomentCallback<?> callback) {
        if (dbHandler == null) {
            if (callback != null) {
                callback.onFail(MomentErrorCode.UNKNOWN);
            }
            return false;
        }
        return true;
    }

    private SharedPreferences prefs() {
        if (context == null || currentUserId == null) {
            return null;
        }
        return context.getSharedPreferences(SP_NAME + currentUserId, Context.MODE_PRIVATE);
    }

    private Conversation.ConversationType momentConversationType() {
        SharedPreferences sp = prefs();
        if (sp == null || !sp.contains(SP_CONV_TYPE)) {
            return null;
        }
        return Conversation.ConversationType.setValue(sp.getInt(SP_CONV_TYPE, 0));
    }

    private String momentConversationTarget() {
        SharedPreferences sp = prefs();
        return sp == null ? null : sp.getString(SP_CONV_TARGET, null);
    }
}
