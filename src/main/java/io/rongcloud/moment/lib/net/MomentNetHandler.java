/*
 * Turns moment operations (settings, cover image, timelines, feeds, comments and file transfer)
 * into relative REST paths with JSON bodies and hands them to one MomentNetClient. Each request
 * passes an anonymous MomentNetClient.Callback that forwards the typed result or MomentErrorCode
 * to the caller's MomentCallback. Some results are reshaped on the way: the cover string, the
 * settings version, or true after a delete. Server URL, app key and vendor token go to static
 * MomentNetClient setters rather than to this handler's own client instance. Most methods skip a
 * null callback, but getMomentConfigurations and setCoverImage call theirs unchecked.
 */
package io.rongcloud.moment.lib.net;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import io.rongcloud.moment.lib.model.CommentBean;
import io.rongcloud.moment.lib.model.CommentIdData;
import io.rongcloud.moment.lib.model.ConfigInfo;
import io.rongcloud.moment.lib.model.CoverInfo;
import io.rongcloud.moment.lib.model.FeedBean;
import io.rongcloud.moment.lib.model.FeedIdData;
import io.rongcloud.moment.lib.model.FeedIdDataList;
import io.rongcloud.moment.lib.model.PublishFeedData;
import io.rongcloud.moment.lib.model.TimeLineData;
import io.rongcloud.moment.lib.model.internal.GsonBaseResult;
import io.rongcloud.moment.lib.net.callback.MomentCallback;
import io.rongcloud.moment.lib.net.callback.ProgressCallback;
import io.rongcloud.moment.lib.utils.JsonUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MomentNetHandler {
    /**
     * Created in the constructor and shared by every request method of this handler.
     */
    private MomentNetClient momentNetClient;

    public MomentNetHandler() {
        this.momentNetClient = new MomentNetClient();
    }

    public void setMomentServer(String momentServerUrl) {
        MomentNetClient.setMomentBaseUrl(momentServerUrl);
    }

    public void setAppKey(String appKey) {
        MomentNetClient.setAppKey(appKey);
    }
    /**
     * A null or empty token is ignored, so the client keeps whatever vendor token it had before.
     */
    public void setVendor(String vendorToken){
        if(!TextUtils.isEmpty(vendorToken)){
            MomentNetClient.setVendorToken(vendorToken);
        }
    }

    /**
     * Relative paths; each %s is filled by String.format with an id. GET_FEED and DELETE_FEED are
     * the same path and differ only by the HTTP method used.
     */
    private static final String GET_CONFIG_ALL = "/setting";
    private static final String GET_COVER = "/setting/%s/cover";
    private static final String SET_COVER = "/setting/cover";
    private static final String GET_TIME_LINE = "/timeline";
    private static final String GET_USER_TIME_LINE = "/%s/timeline";
    private static final String GET_FEED = "/feed/%s";
    private static final String GET_FEEDS = "/feeds";
    private static final String GET_COMMENTS = "/%s/comments";
    private static final String PUBLISH_FEED = "/feed";
    private static final String DELETE_FEED = "/feed/%s";
    private static final String PUBLISH_COMMENT = "/comment";
    private static final String DELETE_COMMENT = "/comment/%s/%s";

    /**
     * The callback is invoked with no null check, so a null resultCallback fails when the response
     * arrives.
     */
    public void getMomentConfigurations(@NonNull final MomentCallback<ConfigInfo> resultCallback) {
        momentNetClient.get(GET_CONFIG_ALL, new MomentNetClient.Callback<ConfigInfo>() {
            @Override
            public void onSuccess(ConfigInfo data) {
                resultCallback.onSuccess(data);
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                resultCallback.onFail(errorCode);
            }
        });
    }

    /**
     * The user id is put into the path as given, with no escaping: "u1" gives "/setting/u1/cover".
     * On success only the cover string from CoverInfo reaches the caller.
     */
    public void getCoverImage(String usrId, final MomentCallback<String> resultCallback) {
        String realUrl = String.format(GET_COVER, usrId);
        momentNetClient.get(realUrl, new MomentNetClient.Callback<CoverInfo>() {
            @Override
            public void onSuccess(CoverInfo data) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(data.getCover());
                }
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                if (resultCallback != null) {
                    resultCallback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Sends a PUT with body {"cover": imageUrl}. The response is read as ConfigInfo, and only its
     * version is passed on. The callback must be non-null.
     */
    public void setCoverImage(String imageUrl, final MomentCallback<Long> callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("cover", imageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        momentNetClient.put(SET_COVER, json.toString(), new MomentNetClient.Callback<ConfigInfo>() {
            @Override
            public void onSuccess(ConfigInfo data) {
                callback.onSuccess(data.getVersion());
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                callback.onFail(errorCode);
            }
        });

    }


    /**
     * The before parameter is always sent, while limit is appended only when it is not -1. With
     * before=0 and limit=20 the path is "/timeline?before=0&limit=20". With limit=-1 it is
     * "/timeline?before=0".
     */
    public void getTimeLine(long before, int limit, final MomentCallback<TimeLineData> resultCallback) {
        String url = GET_TIME_LINE;
        url += String.format("?before=%s", before);
        if (limit != -1) {
            url += String.format("&limit=%s", limit);
        }
        momentNetClient.get(url, new MomentNetClient.Callback<TimeLineData>() {
            @Override
            public void onSuccess(TimeLineData data) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(data);
                }
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                if (resultCallback != null) {
                    resultCallback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Builds the same query as getTimeLine, but under the user's path: "u1" with before=5 and
     * limit=-1 gives "/u1/timeline?before=5".
     */
    public void getUserTimeLine(String userId, long before, int limit, final MomentCallback<TimeLineData> resultCallback) {
        String url = String.format(GET_USER_TIME_LINE, userId);
        url += String.format("?before=%s", before);
        if (limit != -1) {
            url += String.format("&limit=%s", limit);
        }
        momentNetClient.get(url, new MomentNetClient.Callback<TimeLineData>() {

            @Override
            public void onSuccess(TimeLineData data) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(data);
                }
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                if (resultCallback != null) {
                    resultCallback.onFail(errorCode);
                }
            }
        });

    }

    /**
     * A null feed returns at once without calling either callback, so the caller gets no result at
     * all. Otherwise the feed's fields are copied into PublishFeedData, serialized by JsonUtil and
     * POSTed. getFeedType() must be non-null because its value is read directly.
     */
    public void publishFeed(FeedBean feed, final MomentCallback<FeedIdData> resultCallback) {
        if (feed == null) {
            return;
        }
        PublishFeedData publishFeedData = new PublishFeedData();
        publishFeedData.setType(feed.getFeedType().getValue());
        publishFeedData.setContent(feed.getJsonContent());
        publishFeedData.setSearchableKey(feed.getSearchableKey());
        publishFeedData.setPoi(feed.getPoi());
        publishFeedData.setVisibleScope(feed.getVisibleScope());
        publishFeedData.setScopeIds(feed.getScopeIds());
        publishFeedData.setOrgIds(feed.getOrgIds());
        publishFeedData.setMentionIds(feed.getMentions());
        String json = JsonUtil.objectToString(publishFeedData);
        momentNetClient.post(PUBLISH_FEED, json, new MomentNetClient.Callback<FeedIdData>() {
            @Override
            public void onSuccess(FeedIdData data) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(data);
                }
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                if (resultCallback != null) {
                    resultCallback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Success reports true without looking at the GsonBaseResult body. feedId 42 becomes a DELETE
     * on "/feed/42".
     */
    public void deleteFeed(long feedId, final MomentCallback<Boolean> callback) {
        String realUrl = String.format(DELETE_FEED, feedId);
        momentNetClient.delete(realUrl, new MomentNetClient.Callback<GsonBaseResult>() {
            @Override
            public void onSuccess(GsonBaseResult data) {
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
        });

    }

    /**
     * The timestamp is optional. When it is null the query is left off, and fid 7 with timestamp
     * 1000 gives "/feed/7?timestamp=1000".
     */
    public void getFeed(long fid, Long timeStamp, final MomentCallback<FeedBean> callback) {
        String realUrl = String.format(GET_FEED, fid);
        if (null != timeStamp) {
            realUrl = realUrl + "?timestamp=" + timeStamp;
        }
        momentNetClient.get(realUrl, new MomentNetClient.Callback<FeedBean>() {
            @Override
            public void onSuccess(FeedBean data) {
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

    /**
     * The id list is wrapped in FeedIdDataList so the JSON body has a feeds field. It is POSTed,
     * and the reply is read as a list of FeedBean.
     */
    public void getFeeds(List<FeedIdData> feedIdDataList, final MomentCallback<List<FeedBean>> callback) {
        FeedIdDataList requestBody = new FeedIdDataList();
        requestBody.setFeeds(feedIdDataList);
        String json = JsonUtil.objectToString(requestBody);
        momentNetClient.post(GET_FEEDS,json,new MomentNetClient.Callback<List<FeedBean>>() {

            @Override
            public void onSuccess(List<FeedBean> result) {
                if (callback != null) {
                    callback.onSuccess(result);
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
     * Builds a body with keys feed_id, type, content and reply_to. commentBean and its comment
     * type must be non-null. org.json's put removes a key whose value is null, so a null getter
     * result leaves that key out.
     */
    public void publishComment(CommentBean commentBean, final MomentCallback<CommentIdData> callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("feed_id", commentBean.getFeedId());
            json.put("type", commentBean.getCommentType().getValue());
            json.put("content", commentBean.getCommentContent());
            json.put("reply_to", commentBean.getReplyToId());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        momentNetClient.post(PUBLISH_COMMENT, json.toString(), new MomentNetClient.Callback<CommentIdData>() {
            @Override
            public void onSuccess(CommentIdData data) {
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

    /**
     * The feed id fills the first placeholder and the comment id the second: fid 7 and cid 3 give
     * "/comment/7/3". Success reports true without reading the body.
     */
    public void deleteComment(long fid, long cid, final MomentCallback<Boolean> callback) {
        String realUrl = String.format(DELETE_COMMENT, fid, cid);
        momentNetClient.delete(realUrl, new MomentNetClient.Callback<GsonBaseResult>() {
            @Override
            public void onSuccess(GsonBaseResult data) {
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
        });

    }


    /**
     * The feed id goes in front of the path: fid 7 gives "/7/comments". The reply is read as a
     * list of CommentBean.
     */
    public void getCommentsByFid(long fid, final MomentCallback<List<CommentBean>> callback) {
        String realUrl = String.format(GET_COMMENTS, fid);
        momentNetClient.get(realUrl, new MomentNetClient.Callback<List<CommentBean>>() {
            @Override
            public void onSuccess(List<CommentBean> data) {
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

    /**
     * Uses raw callback types, so the download result is forwarded as a plain Object. Progress is
     * relayed only when a ProgressCallback was given.
     */
    public void downLoadFile(String url, String fileName, Map<String, String> params, final MomentCallback callback, final ProgressCallback progressCallback) {
        momentNetClient.downloadFile(url, fileName, params, new MomentNetClient.Callback() {
            @Override
            public void onSuccess(Object result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        }, new ProgressCallback() {
            @Override
            public void onProgress(int progress) {
                if (progressCallback != null) {
                    progressCallback.onProgress(progress);
                }
            }
        });
    }

    /**
     * The client's String result is forwarded as is. Upload progress goes through a null-checked
     * relay, like downloads.
     */
    public void uploadFile(String tag, String uploadUrl, Map<String, Object> extraParams, String mediaType, final MomentCallback callback, final ProgressCallback progressCallback) {
        momentNetClient.uploadFile(tag, uploadUrl, extraParams, mediaType, new MomentNetClient.Callback<String>() {

            @Override
            public void onSuccess(String result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFail(MomentErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        }, new ProgressCallback() {
            @Override
            public void onProgress(int progress) {
                if (progressCallback != null) {
                    progressCallback.onProgress(progress);
                }
            }
        });
    }

}
