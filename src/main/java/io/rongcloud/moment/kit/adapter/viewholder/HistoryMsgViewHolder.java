/*
 * Binds one history-message row, either a comment or praise on a feed or, for any other message
 * content, a mention of the user, followed by a preview of that feed. bindView stores the message,
 * its content and the feed in fields; the click listeners set up in the constructor read those
 * fields later, so they act on whatever row was bound last. User names and portraits come from the
 * kit's cache first. On a cache miss the raw user id is shown and an async lookup fills in the
 * real values. A comment that can't be matched to its feed falls back to a deleted-state display.
 */
package io.rongcloud.moment.kit.adapter.viewholder;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.rong.common.RLog;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.RongMomentKit;
import io.rongcloud.moment.kit.adapter.HistoryMsgAdapter;
import io.rongcloud.moment.kit.listener.OnMomentClickListener;
import io.rongcloud.moment.kit.utils.TimeUtils;
import io.rongcloud.moment.kit.views.AsyncImageView;
import io.rongcloud.moment.kit.views.SpannableTextView;
import io.rongcloud.moment.lib.message.MomentsCommentMessage;
import io.rongcloud.moment.lib.model.CommentBean;
import io.rongcloud.moment.lib.model.CommentType;
import io.rongcloud.moment.lib.model.FeedBean;
import io.rongcloud.moment.lib.model.FeedContentBean;
import io.rongcloud.moment.lib.model.FeedStatus;
import io.rongcloud.moment.lib.model.HistoryMsgData;
import io.rongcloud.moment.lib.model.MediaData;

import java.util.List;

public class HistoryMsgViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = HistoryMsgViewHolder.class.getSimpleName();
    private Context context;
    /**
     * Written by bindView and read by the row, long-press and portrait listeners, so these three
     * fields must be set before any of them fire.
     */
    private FeedBean feedBean;
    private Message message;
    private MessageContent messageContent;

    private AsyncImageView imgPortrait;
    private SpannableTextView tvUserName;
    private SpannableTextView tvComment;
    private ImageView imgPraise;
    private TextView tvTime;
    private SpannableTextView tvContent;
    private AsyncImageView imgContent;

    private HistoryMsgAdapter.OnItemClickListener itemClickListener;
    private HistoryMsgAdapter.OnItemLongClickListener itemLongClickListener;


    public HistoryMsgViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        imgPortrait = (AsyncImageView) itemView.findViewById(R.id.img_portrait);
        tvUserName = (SpannableTextView) itemView.findViewById(R.id.tv_user_name);
        tvComment = (SpannableTextView) itemView.findViewById(R.id.tv_comment);
        tvComment.setIntercept(false);
        imgPraise = (ImageView) itemView.findViewById(R.id.img_praise);
        tvTime = (TextView) itemView.findViewById(R.id.tv_time);
        tvContent = (SpannableTextView) itemView.findViewById(R.id.tv_content);
        tvContent.setIntercept(false);
        imgContent = (AsyncImageView) itemView.findViewById(R.id.img_content);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClicked(feedBean);
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemLongClickListener != null) {
                    // Returning true consumes the long press, so the plain click listener does not
                    // also fire for the same gesture.
                    itemLongClickListener.onItemLongClicked(feedBean, message, getAdapterPosition());
                }
                return true;
            }
        });
        imgPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnMomentClickListener onMomentClick = RongMomentKit.getInstance().getOnMomentClick();
                // Stays empty for mention rows, whose content is not a comment message, so the
                // listener then receives an empty user id.
                String userId = "";
                // This local hides the field of the same name; it re-reads the content from the
                // message that is bound now.
                MessageContent messageContent = message.getContent();
                if (messageContent instanceof MomentsCommentMessage) {
                    userId = ((MomentsCommentMessage) messageContent).getFrom();
                }
                if (onMomentClick != null)
                    onMomentClick.onClick(v, userId);
            }
        });
    }

    public void setItemClickListener(HistoryMsgAdapter.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItemLongClickListener(HistoryMsgAdapter.OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    /**
     * Order matters here: bindMentionMsg hides imgContent, and showFeedContent runs afterwards, so
     * the feed preview has the final say over that view's visibility.
     */
    public void bindView(HistoryMsgData messageData) {
        message = messageData.getMessage();
        messageContent = message.getContent();
        feedBean = messageData.getFeedBean();


        if (messageContent instanceof MomentsCommentMessage) {
            bindCommentMsg();
        } else {
            bindMentionMsg();
        }
        showFeedContent();
    }

    private void bindCommentMsg() {
        // Returns before anything is written to the name, comment or time views; bindView still
        // goes on to show the feed preview.
        if (feedBean.getComments() == null) {
            RLog.e(TAG, "bindCommentMsg comments is null");
            return;
        }
        final MomentsCommentMessage commentMessage = (MomentsCommentMessage) messageContent;
        long commentId = commentMessage.getCommentId();
        CommentBean comment = null;
        // Linear search by id; the first comment whose id matches is used.
        for (CommentBean commentBean : feedBean.getComments()) {
            if (commentBean.getCommentId() == commentId) {
                comment = commentBean;
                break;
            }
        }
        // Any of three cases sends the row to the deleted display: the comment id was not found,
        // the feed has no creator id, or the feed is marked DELETED.
        if (comment == null || TextUtils.isEmpty(feedBean.getCreatorId()) || feedBean.getFeedStatus() == FeedStatus.DELETED) {
            RLog.e(TAG, "bindCommentMsg comment is null commentId = " + commentId);
            performCommentDelete();
            return;
        }
        UserInfo userInfo = RongMomentKit.getInstance().getUserInfoFromCache(comment.getReplyFromId());
        if (userInfo != null) {
            tvUserName.setText(userInfo.getName());
            if (userInfo.getPortraitUri() != null) {
                imgPortrait.displayImage(userInfo.getPortraitUri().toString());
            }
        } else {
            tvUserName.setText(comment.getReplyFromId());
            // The tag records which user this row expects, so the callback below can drop a reply
            // that arrives after the row was rebound to another user.
            imgPortrait.setTag(comment.getReplyFromId());
            RongMomentKit.getInstance().getUserInfo(comment.getReplyFromId(), new RongMomentKit.UserInfoProvider.UserInfoCallback() {
                @Override
                public void getUserInfoCallback(UserInfo u) {
                    if (u == null || !u.getUserId().equals(imgPortrait.getTag()))
                        return;
                    if (u.getPortraitUri() != null) {
                        imgPortrait.displayImage(u.getPortraitUri().toString());
                    }
                    tvUserName.setText(u.getName());
                }
            });
        }
        // A praise shows only the praise icon, with no text; every other comment type shows text
        // and hides the icon.
        if (comment.getCommentType() == CommentType.PRAISE) {
            tvComment.setVisibility(View.GONE);
            imgPraise.setVisibility(View.VISIBLE);
        } else {
            tvComment.setVisibility(View.VISIBLE);
            imgPraise.setVisibility(View.GONE);
            tvComment.setTextColor(context.getResources().getColor(R.color.rcm_color_tv_history_comment));
            String mColonString = context.getResources().getString(R.string.rc_reply_colon);
            final int blue = context.getResources().getColor(R.color.rcm_color_tv_name);
            // Shared by both reply branches; clicking the replied-to name reports the reply-to id
            // from the message, not the one from the comment bean.
            SpannableTextView.OnTextClickedListener textClickedListener = new SpannableTextView.OnTextClickedListener() {
                @Override
                public void onTextClicked(View v) {
                    OnMomentClickListener onMomentClick = RongMomentKit.getInstance().getOnMomentClick();
                    if (onMomentClick != null) {
                        onMomentClick.onClick(v, commentMessage.getReplyTo());
                    }
                }
            };
            // A non-empty reply target yields "<replied><name><colon><content>", with the name
            // coloured and clickable; otherwise only the comment content is shown.
            if (!TextUtils.isEmpty(commentMessage.getReplyTo())) {//回复消息非空校验
                String mRepliedString = context.getResources().getString(R.string.rc_replied);
                tvComment.clear();
                tvComment.addString(mRepliedString);
                UserInfo userInfoS = RongMomentKit.getInstance().getUserInfoFromCache(comment.getReplyToId());
                if (userInfoS != null) {
                    tvComment.addSpannableString(userInfoS.getName(), blue, textClickedListener)
                            .addString(mColonString)
                            .addString(comment.getCommentContent());
                } else {
                    // The one-element array receives the span created around the placeholder id,
                    // so the async callback can find where that id now sits in the text.
                    ClickableSpan[] spans=new ClickableSpan[1];
                    tvComment.addSpannableString(commentMessage.getReplyTo(), blue, textClickedListener,spans)
                            .addString(mColonString)
                            .addString(comment.getCommentContent());
                    ClickableSpan span=spans[0];
                    RongMomentKit.getInstance().getUserInfo(commentMessage.getReplyTo(), new RongMomentKit.UserInfoProvider.UserInfoCallback() {
                        @Override
                        public void getUserInfoCallback(UserInfo u) {
                            // The callback looks up the span's current position instead of reusing
                            // offsets from bind time. A start or end of -1 is treated as the span
                            // being gone, and then only a log entry is written.
                            int start=tvComment.getSpanStart(span);
                            int end=tvComment.getSpanEnd(span);
                            if(start!=-1&&end!=-1){
                                tvComment.replace(u.getName(),start,end);
                            }else{
                                RLog.e(TAG,"start:"+start+",end:"+end+",name:"+u.getName()+",id:"+u.getUserId()+",text:"+",span:"+span);
                            }
                        }
                    });
                }
                tvComment.show();
            } else {
                tvComment.clear();
                tvComment.setText(comment.getCommentContent());
            }
        }
        // The time shown is the comment's creation time, not the message's sent time.
        String timeStr = TimeUtils.getConversationFormatDate(comment.getCreateTime(), tvTime.getContext());
        tvTime.setText(timeStr);
    }

    /**
     * Shows the feed creator as the sender, a fixed "mentioned me" text and the message's sent
     * time. Unlike the comment path, it sets the tag even on a cache hit.
     */
    private void bindMentionMsg() {
        UserInfo userInfo = RongMomentKit.getInstance().getUserInfoFromCache(feedBean.getCreatorId());
        if (userInfo != null) {
            imgPortrait.setTag(feedBean.getCreatorId());
            tvUserName.setText(userInfo.getName());
            imgPortrait.setImageURI(userInfo.getPortraitUri());
        } else {
            tvUserName.setText(feedBean.getCreatorId());
            imgPortrait.setTag(feedBean.getCreatorId());
            RongMomentKit.getInstance().getUserInfo(feedBean.getCreatorId(), new RongMomentKit.UserInfoProvider.UserInfoCallback() {
                @Override
                public void getUserInfoCallback(UserInfo u) {
                    // A null user, given for an empty id, is ignored here as on the comment paths.
                    if (u == null) {
                        return;
                    }
                    if (!u.getUserId().equals(imgPortrait.getTag()))
                        return;
                    imgPortrait.setImageURI(u.getPortraitUri());
                    tvUserName.setText(u.getName());
                }
            });
        }

        // Made visible again because a recycled row may have hidden it for a praise.
        tvComment.setVisibility(View.VISIBLE);
        tvComment.setText(R.string.rc_mention_me);
        tvComment.setTextColor(context.getResources().getColor(R.color.rcm_color_tv_history_comment));
        imgContent.setVisibility(View.GONE);
        // Cleared so a praise icon left from a previous binding does not show on a mention row.
        imgPraise.setVisibility(View.GONE);
        tvTime.setText(TimeUtils.getConversationFormatDate(message.getSentTime(), tvTime.getContext()));
    }

    private void showFeedContent() {
        FeedContentBean feedContent = feedBean.getContentBean();
        // Without feed content the feed preview views are hidden.
        if (feedContent == null) {
            imgContent.setVisibility(View.GONE);
            tvContent.setVisibility(View.GONE);
            return;
        }
        doShowFeedContent(feedContent);
    }

    /**
     * Media wins over text: if there is at least one media item, only the first item's thumbnail
     * is shown and the text is hidden.
     */
    private void doShowFeedContent(FeedContentBean feedContent) {
        List<MediaData> mediaDatas = feedContent.getMediaData();
        if (mediaDatas != null && mediaDatas.size() > 0) {
            MediaData mediaData = mediaDatas.get(0);
            String imageUrl = mediaData.getThumbnail();
            imgContent.setVisibility(View.VISIBLE);
            imgContent.displayImage(imageUrl);
            tvContent.setVisibility(View.GONE);
        } else {
            imgContent.setVisibility(View.GONE);
            tvContent.setVisibility(View.VISIBLE);
            String text = feedContent.getText();
            // Text longer than 15 characters is cut to its first 15; for example, a 20-character
            // text shows characters 0 to 14 only. Shorter, empty or null text is passed through
            // unchanged.
            if (!TextUtils.isEmpty(text) && text.length() > 15) {
                tvContent.setText(feedContent.getText().substring(0, 15));
            } else {
                tvContent.setText(text);
            }
        }
    }

    /**
     * Reached when the comment can't be shown. If the status is null or DELETED, or the creator id
     * is empty, the feed counts as deleted. Otherwise the feed is intact and only its comment is
     * missing, so the "message deleted" text is used. For example, an active feed with a creator
     * but no matching comment id shows that message text.
     */
    private void performCommentDelete() {
        tvComment.setVisibility(View.VISIBLE);
        if (feedBean.getFeedStatus() == null || feedBean.getFeedStatus() == FeedStatus.DELETED || TextUtils.isEmpty(feedBean.getCreatorId())) {
            tvComment.setText(R.string.rc_moment_feed_deleted);
        } else {
            Resources resource = tvComment.getContext().getResources();
            tvComment.setText(resource.getString(R.string.rc_moment_feed_msg_deleted));
        }
        // Uses the empty-item colour so deleted entries look different from live comments.
        tvComment.setTextColor(context.getResources().getColor(R.color.rcm_color_tv_item_empty));
        imgPraise.setVisibility(View.GONE);
        // Remains empty, clearing the time view, when the content is not a comment message.
        String timeStr = "";
        if (messageContent instanceof MomentsCommentMessage) {
            MomentsCommentMessage commentMessage = (MomentsCommentMessage) messageContent;
            UserInfo userInfo = RongMomentKit.getInstance().getUserInfoFromCache(commentMessage.getFrom());
            if (userInfo != null) {
                tvUserName.setText(userInfo.getName());
                if (userInfo.getPortraitUri() != null) {
                    imgPortrait.displayImage(userInfo.getPortraitUri().toString());
                }
            } else {
                tvUserName.setText(commentMessage.getFrom());
                imgPortrait.setTag(commentMessage.getFrom());
                RongMomentKit.getInstance().getUserInfo(commentMessage.getFrom(), new RongMomentKit.UserInfoProvider.UserInfoCallback() {
                    @Override
                    public void getUserInfoCallback(UserInfo u) {
                        if (u == null || !u.getUserId().equals(imgPortrait.getTag()))
                            return;
                        if (u.getPortraitUri() != null) {
                            imgPortrait.displayImage(u.getPortraitUri().toString());
                        }
                        tvUserName.setText(u.getName());
                    }
                });
            }
            // With no comment bean to read from, the time is taken from the message's own creation
            // time.
            timeStr = TimeUtils.getConversationFormatDate(commentMessage.getCreateTime(), tvTime.getContext());
        }
        tvTime.setText(timeStr);
    }

}
