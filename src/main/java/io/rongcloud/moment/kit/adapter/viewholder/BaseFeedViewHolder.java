/*
 * Binds one moment feed to a list row: the creator's name and portrait, the text content, the post
 * time, a delete button for the current user's own feeds, a praise line and a list of comment
 * lines. bindView stores the feed first and then fills each part in turn. The praise line and the
 * comment rows show user ids at once and swap in display names when RongMomentKit answers a
 * user-info request, finding each name again by its clickable span. Taps are passed to the
 * adapter's OnItemClickListener, mostly with the row's adapter position. A praise/comment popup
 * opened from this row is closed when updateUnReadMsgCount is called.
 */
package io.rongcloud.moment.kit.adapter.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.rong.common.RLog;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.RongMomentKit;
import io.rongcloud.moment.kit.adapter.MomentItemModel;
import io.rongcloud.moment.kit.adapter.PublicMomentAdapter;
import io.rongcloud.moment.kit.utils.TimeUtils;
import io.rongcloud.moment.kit.views.AsyncImageView;
import io.rongcloud.moment.kit.views.AutoExpandTextView;
import io.rongcloud.moment.kit.views.CommentLayout;
import io.rongcloud.moment.kit.views.PCPopupWindows;
import io.rongcloud.moment.kit.views.SpannableTextView;
import io.rongcloud.moment.lib.model.CommentBean;
import io.rongcloud.moment.lib.model.CommentType;
import io.rongcloud.moment.lib.model.FeedBean;
import io.rongcloud.moment.lib.model.FeedContentBean;

import java.util.ArrayList;
import java.util.List;

public class BaseFeedViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener, View.OnLongClickListener, AutoExpandTextView.OnExpandClickListener {
  private static final String TAG = BaseFeedViewHolder.class.getSimpleName();
  private ImageView mPraiseComment;
  private CommentLayout mCommentLayout;
  private AutoExpandTextView mContent;
  private AsyncImageView mHeader;
  private TextView mTime;
  private TextView mDelete;
  private TextView mName;
  private SpannableTextView mPraiseView;
  private View praiseLayout;
  private View commentLayout;
  private View commentPraiseDivider;
  private View triangleView;
  private View mBottomDivider;
  /**
   * Set each time the praise/comment popup is opened, so it only ever refers to the latest popup.
   */
  private OnUnReadMsgCountChangeListener mOnUnReadMsgCountChangeListener;
  protected PublicMomentAdapter.OnItemClickListener mOnItemClickListener;
  private CommentAdapter mAdapter;
  protected Context context;
  /**
   * Feed currently bound to this row. Async user-info callbacks compare against it to tell whether
   * the row has been reused for another feed.
   */
  private FeedBean mFeedBean;

  public interface OnUnReadMsgCountChangeListener {
    void onUnReadMsgChange(int num);
  }

  BaseFeedViewHolder(View view) {
    super(view);
    context = view.getContext();
    mPraiseComment = view.findViewById(R.id.img_praise_comment);
    mCommentLayout = view.findViewById(R.id.view_comment);
    mContent = view.findViewById(R.id.tv_describe);
    mHeader = view.findViewById(R.id.img_head);
    mTime = view.findViewById(R.id.tv_time);
    mDelete = view.findViewById(R.id.tv_delete);
    mName = view.findViewById(R.id.tv_name);
    mPraiseView = view.findViewById(R.id.view_praise);
    praiseLayout = view.findViewById(R.id.ll_praise);
    commentLayout = view.findViewById(R.id.ll_comment);
    commentPraiseDivider = view.findViewById(R.id.divider_praise_comment);
    triangleView = view.findViewById(R.id.img_triangle);
    mBottomDivider = view.findViewById(R.id.bottom_divider);

    mPraiseComment.setOnClickListener(this);
    mDelete.setOnClickListener(this);
    mHeader.setOnClickListener(this);
    mName.setOnClickListener(this);

    mContent.setOnClickListener(this);
    mContent.setOnLongClickListener(this);
    mAdapter = new CommentAdapter();
    mCommentLayout.setAdapter(mAdapter);
    mPraiseView.setClickedBackgroundColor(
        context.getResources().getColor(R.color.rcm_color_bg_link_text_clicked));
  }

  /**
   * mFeedBean must be set before the other steps, because updateCommentAndPraise reads it and the
   * name callback in updateHead checks against it.
   */
  public void bindView(MomentItemModel itemModel) {
    mFeedBean = itemModel.getFeedBean();
    updateHead(itemModel.getFeedBean());
    updateContent(itemModel.getFeedBean());
    updateTime(itemModel.getFeedBean());
    updateCommentAndPraise();
    updateDivider(itemModel);
  }

  /**
   * INVISIBLE rather than GONE keeps the divider's space, so row height does not depend on the
   * flag.
   */
  private void updateDivider(MomentItemModel itemModel) {
    if (!itemModel.isShowDivider()) {
      mBottomDivider.setVisibility(View.INVISIBLE);
    } else {
      mBottomDivider.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The creator id is shown as the name until user info arrives, and the portrait is only replaced
   * when the answer has a portrait URI.
   */
  private void updateHead(final FeedBean feedInfo) {
    mName.setText(feedInfo.getCreatorId());
    // 获取用户信息
    RongMomentKit.getInstance()
        .getUserInfo(
            feedInfo.getCreatorId(),
            new RongMomentKit.UserInfoProvider.UserInfoCallback() {
              @Override
              public void getUserInfoCallback(UserInfo userInfo) {
                // A late answer for a feed this row no longer shows is dropped.
                if (userInfo == null || mFeedBean != feedInfo) {
                  return;
                }
                mName.setText(userInfo.getName());
                if (userInfo.getPortraitUri() != null) {
                  mHeader.displayImage(userInfo.getPortraitUri().toString());
                }
              }
            });
  }

  private void updateContent(FeedBean feedInfo) {
    // The tag is reset on every bind because recycled rows change position.
    mContent.setTag(getAdapterPosition());
    mContent.setOnExpandClickListener(this);
    FeedContentBean contentBean = feedInfo.getContentBean();
    // With no content bean the text view is hidden.
    if (contentBean != null) {
      if (TextUtils.isEmpty(contentBean.getText())) {
        mContent.setVisibility(View.GONE);
      } else {
        mContent.setVisibility(View.VISIBLE);
        mContent.setText(contentBean.getText());
      }
    } else {
      mContent.setVisibility(View.GONE);
    }
  }

  private void updateTime(FeedBean feedInfo) {
    final String time = TimeUtils.getMomentTimeFormat(feedInfo.getCreateTime(), context);
    mTime.setText(time);
    // The delete button is shown only when the signed-in user's id equals the feed's creator id.
    if (RongIMClient.getInstance().getCurrentUserId().equals(feedInfo.getCreatorId())) {
      mDelete.setVisibility(View.VISIBLE);
    } else {
      mDelete.setVisibility(View.GONE);
    }
  }

  /**
   * Public so the caller can refresh praises and comments after changing the bound feed's comment
   * list without a full rebind. It needs bindView to have run first, since it reads mFeedBean.
   */
  public void updateCommentAndPraise() {
    final List<CommentBean> comments = mFeedBean.getComments();
    // An empty list hides the praise block, the comment block, the divider between them and the
    // triangle pointer.
    if (comments.size() == 0) {
      praiseLayout.setVisibility(View.GONE);
      commentPraiseDivider.setVisibility(View.GONE);
      commentLayout.setVisibility(View.GONE);
      triangleView.setVisibility(View.GONE);
    } else {
      List<CommentBean> commentItems = new ArrayList<>();
      List<CommentBean> praiseItems = new ArrayList<>();
      boolean hasComment = false;
      boolean hasPraise = false;
      // Entries are split by type. Entries that are neither COMMENT nor PRAISE are left out of
      // both lists.
      for (CommentBean commentITem : comments) {
        if (commentITem.getCommentType() == CommentType.COMMENT) {
          commentItems.add(commentITem);
          hasComment = true;
        } else if (commentITem.getCommentType() == CommentType.PRAISE) {
          praiseItems.add(commentITem);
          hasPraise = true;
        }
      }

      // The adapter takes the new list itself, and the notify makes CommentLayout rebuild its rows
      // from it.
      mAdapter.setData(commentItems);
      mAdapter.notifyDataSetChanged();

      String mPraiseSplit = context.getResources().getString(R.string.rc_praise_split);
      updatePraises(praiseItems, mPraiseSplit);

      // The triangle pointer appears when either block has content. The divider between the blocks
      // appears only when both do.
      if (hasComment || hasPraise) {
        triangleView.setVisibility(View.VISIBLE);
        if (hasPraise && hasComment) {
          commentPraiseDivider.setVisibility(View.VISIBLE);
        } else {
          commentPraiseDivider.setVisibility(View.GONE);
        }

        if (hasPraise) {
          // updatePraises appends the separator after every name, including the last one, so the
          // trailing copy is cut here. For example, with a two-character separator and text "Ann,
          // Bob, " (10 chars), delete(8, 10) leaves "Ann, Bob". This runs only when praises exist,
          // because empty text would give a negative start.
          mPraiseView.delete(mPraiseView.length() - mPraiseSplit.length(), mPraiseView.length());
          praiseLayout.setVisibility(View.VISIBLE);
        } else {
          praiseLayout.setVisibility(View.GONE);
        }

        if (hasComment) {
          commentLayout.setVisibility(View.VISIBLE);
        } else {
          commentLayout.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Rebuilds the praise line as clickable names, each followed by the separator in the name color.
   * Names come from the user cache, or start as ids that are replaced once the request returns.
   */
  private void updatePraises(
      final List<CommentBean> praiseItems, final String mPraiseSplit) {
    // Cleared first because a reused row still holds the praise text of the feed it showed before.
    mPraiseView.clear();

    int size = praiseItems.size();
    for (int i = 0; i < size; i++) {
      String userId = praiseItems.get(i).getReplyFromId();
      // Each name gets its own listener bound to that user's id, so tapping a name reports that
      // user and not the feed's creator.
      OnNameTextClickedListener onNameTextClicked = new OnNameTextClickedListener(userId);

      UserInfo userInfoFromCache =
          RongMomentKit.getInstance().getUserInfoFromCache(userId);
      int color = context.getResources().getColor(R.color.rcm_color_tv_name);
      ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);

      if (userInfoFromCache != null) {
        mPraiseView.addSpannableString(userInfoFromCache.getName(), color, onNameTextClicked);
        mPraiseView.addSpannableString(mPraiseSplit, foregroundColorSpan, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      } else {
        // One-slot array that receives the clickable span created for this user, so the callback
        // can find where the name sits.
        final ClickableSpan[] spans = new ClickableSpan[1];
        mPraiseView.addSpannableString(
            userId, color, onNameTextClicked, spans);
        mPraiseView.addSpannableString(mPraiseSplit, foregroundColorSpan, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        RongMomentKit.getInstance()
            .getUserInfo(
                userId,
                new RongMomentKit.UserInfoProvider.UserInfoCallback() {
                  @Override
                  public void getUserInfoCallback(UserInfo userInfo) {
                    if (userInfo == null) {
                      return;
                    }
                    // The position is looked up when the answer arrives, not when the request is
                    // sent, because earlier replacements or a rebind may have moved or removed the
                    // span. A -1 from either bound is only logged.
                    final int start = mPraiseView.getSpanStart(spans[0]);
                    final int end = mPraiseView.getSpanEnd(spans[0]);
                    if (start != -1 && end != -1) {
                      mPraiseView.replace(userInfo.getName(), start, end);
                    } else {
                      RLog.d(TAG, "1-start:" + start + ",end:" + end + ",name:" + userInfo.getName() + ",id:" + userInfo.getUserId() + ",text:" + mPraiseView.getText() + ",span:" +
                          spans[0]);
                    }
                  }
                });
      }
    }
    // Called once, after every name and separator has been appended.
    mPraiseView.show();
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // A new popup is created on every tap. The adapter is told about it before its item listeners
    // are set and before it is shown.
    if (id == R.id.img_praise_comment) {
      final PCPopupWindows pcPopupWindows = new PCPopupWindows(context);
      mOnItemClickListener.onPopUpWindowClicked(pcPopupWindows, getAdapterPosition());
      pcPopupWindows.setOnPCClickListener(
          new PCPopupWindows.OnPCItemClickListener() {
            @Override
            public void onPraiseClick() {
              if (mOnItemClickListener != null) {
                mOnItemClickListener.onPraiseButtonClicked(getAdapterPosition());
              }
            }

            @Override
            public void onCommentClick() {
              if (mOnItemClickListener != null) {
                mOnItemClickListener.onCommentButtonClicked(getAdapterPosition());
              }
            }
          });
      // Replaces any earlier listener, so a later updateUnReadMsgCount closes only this latest
      // popup. The count itself is ignored.
      setOnUnReadMsgCountChangeListener(
          new OnUnReadMsgCountChangeListener() {
            @Override
            public void onUnReadMsgChange(int num) {
              pcPopupWindows.dismiss();
            }
          });
      pcPopupWindows.showPopupWindow(v);
    } else if (id == R.id.tv_name || id == R.id.img_head) {
      if (mOnItemClickListener != null) {
        String creatorId = mFeedBean.getCreatorId();
        mOnItemClickListener.onNameOrPortraitClicked(v, creatorId);
      }
    } else if (id == R.id.tv_delete) {
      mOnItemClickListener.onDeleteFeedClicked(getAdapterPosition());
    }
  }

  /**
   * Forwards the count to whatever listener was last set. Nothing happens if no popup has been
   * opened from this row.
   */
  public void updateUnReadMsgCount(int count) {
    if (mOnUnReadMsgCountChangeListener != null) {
      mOnUnReadMsgCountChangeListener.onUnReadMsgChange(count);
    }
  }

  public void setOnUnReadMsgCountChangeListener(OnUnReadMsgCountChangeListener listener) {
    mOnUnReadMsgCountChangeListener = listener;
  }

  public void setOnItemClickListener(PublicMomentAdapter.OnItemClickListener onItemClickListener) {
    mOnItemClickListener = onItemClickListener;
  }


  @Override
  public boolean onLongClick(View v) {
    // Passes the content text currently displayed. Returning false reports the long press as not
    // consumed.
    mOnItemClickListener.onContentLongClicked(mContent.getText());
    return false;
  }

  @Override
  public void onExpandClick(boolean isExpanded) {
    // Lets the adapter record the expand state by position, so it can be restored when the row is
    // bound again.
    mOnItemClickListener.onContentExpandClick(getAdapterPosition(), isExpanded);
  }

  /**
   * Listener for a name span that reports the user id it was built with, rather than the feed
   * creator's id.
   */
  private class OnNameTextClickedListener implements SpannableTextView.OnTextClickedListener {
    private String userId = "";

    OnNameTextClickedListener(final String id) {
      userId = id;
    }

    @Override
    public void onTextClicked(View view) {
      mOnItemClickListener.onNameOrPortraitClicked(view, userId);
    }
  }

  /**
   * Span that logs the clicked widget's tag and draws its text in the name color without an
   * underline.
   */
  private class DeleteTextClick extends ClickableSpan {
    private static final String TAG = "DeleteTextClick";

    @Override
    public void onClick(View widget) {
      RLog.i(TAG, "onClick() widget.getTag() = " + widget.getTag());
    }

    @Override
    public void updateDrawState(TextPaint ds) {
      ds.setColor(context.getResources().getColor(R.color.rcm_color_tv_name));
      ds.setUnderlineText(false);
    }
  }

  /**
   * Supplies CommentLayout with one SpannableTextView per COMMENT entry of the bound feed.
   */
  private class CommentAdapter extends CommentLayout.Adapter {
    private List<CommentBean> mComments = new ArrayList<>();

    CommentAdapter() {
    }

    /**
     * Keeps the given list itself, without copying it.
     */
    public void setData(final List<CommentBean> commentItems) {
      mComments = commentItems;
    }

    @Override
    protected int getItemCount() {
      return mComments.size();
    }

    @Override
    protected View getView(ViewGroup parent) {
      SpannableTextView tv =
          (SpannableTextView)
              LayoutInflater.from(parent.getContext())
                  .inflate(R.layout.rcm_item_comment_public, parent, false);
      tv.setClickedBackgroundColor(
          parent.getContext()
              .getResources()
              .getColor(R.color.rcm_color_bg_link_text_clicked));
      return tv;
    }

    /**
     * Builds "sender [reply text + receiver]: content" in a reused view. Each name comes from the
     * cache, or starts as the id and is replaced when the request returns.
     */
    @Override
    protected void bindView(final int position, View v) {
      final CommentBean commentItem = mComments.get(position);
      final String fromUid = commentItem.getReplyFromId();
      final String toUid = commentItem.getReplyToId();
      // The reply text is added only when there is a receiver id. Otherwise the line reads
      // "sender: content".
      String mReply = "";
      if (!"".equals(toUid)) {
        mReply = context.getResources().getString(R.string.rc_reply);
      }
      String mColon = context.getResources().getString(R.string.rc_reply_colon);
      int color = context.getResources().getColor(R.color.rcm_color_tv_name);
      final SpannableTextView tv = (SpannableTextView) v;
      // Cleared first because CommentLayout may hand back a view that still holds an earlier
      // comment.
      tv.clear();
      OnNameTextClickedListener onNameTextClickedFrom = new OnNameTextClickedListener(fromUid);
      OnNameTextClickedListener onNameTextClickedTo = new OnNameTextClickedListener(toUid);
      // show name
      UserInfo userInfoFromCache =
          RongMomentKit.getInstance().getUserInfoFromCache(fromUid);
      if (userInfoFromCache != null) {
        String from = userInfoFromCache.getName();
        tv.addSpannableString(from, color, onNameTextClickedFrom);
      } else {
        final ClickableSpan[] spans = new ClickableSpan[1];
        tv.addSpannableString(
            fromUid, color, onNameTextClickedFrom, spans);
        // The span is taken right after it is added, so the callback can later find exactly this
        // sender's name.
        final ClickableSpan span = spans[0];
        RongMomentKit.getInstance()
            .getUserInfo(
                fromUid,
                new RongMomentKit.UserInfoProvider.UserInfoCallback() {
                  @Override
                  public void getUserInfoCallback(UserInfo userInfo) {
                    if (userInfo == null) {
                      return;
                    }
                    int start;
                    int end;
                    start = tv.getSpanStart(span);
                    end = tv.getSpanEnd(span);
                    if (start != -1 && end != -1) {
                      tv.replace(userInfo.getName(), start, end);
                    } else {
                      RLog.i(TAG, "2-start:" + start + ",end:" + end + ",name:" + userInfo.getName() + ",id:" + userInfo.getUserId() + ",text:" + mPraiseView.getText() +
                          ",span:" + span);
                    }
                  }
                });
      }
      // show name:end
      if (!TextUtils.isEmpty(toUid)) {
        UserInfo toUserInfo =
            RongMomentKit.getInstance().getUserInfoFromCache(toUid);
        if (toUserInfo != null) {
          String to = toUserInfo.getName();
          tv.addString(mReply).addSpannableString(to, color, onNameTextClickedTo);
        } else {
          final ClickableSpan[] spans = new ClickableSpan[1];
          tv.addString(mReply).addSpannableString(toUid, color, onNameTextClickedTo, spans);
          final ClickableSpan span = spans[0];
          RongMomentKit.getInstance()
              .getUserInfo(
                  toUid,
                  new RongMomentKit.UserInfoProvider.UserInfoCallback() {
                    @Override
                    public void getUserInfoCallback(UserInfo userInfo) {
                      int start;
                      int end;
                      start = tv.getSpanStart(span);
                      end = tv.getSpanEnd(span);
                      if (start != -1 && end != -1) {
                        tv.replace(userInfo.getName(), start, end);
                      } else {
                        RLog.i(TAG, "3-start:" + start + ",end:" + end + ",name:" + userInfo.getName() + ",id:" + userInfo.getUserId() + ",text:" + mPraiseView.getText() +
                            ",span:" + span);
                      }
                    }
                  });
        }
      }
      // Appended after the names so the colon and the content follow the last name span.
      tv.addString(mColon).addString(commentItem.getCommentContent());
      tv.setBackgroundResource(R.drawable.rc_selector_comment_text_view);
      tv.setOnLongClickListener(
          new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              mOnItemClickListener.onCommentItemLongClicked(commentItem.getCommentContent());
              // Returning true consumes the long press, so releasing the finger does not also
              // trigger the click listener below.
              return true;
            }
          });
      tv.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // distance from this comment's bottom to the bottom of the comment block, including the outer container's bottom padding
              ViewGroup parent = (ViewGroup) tv.getParent();
              int paddingBottom = ((ViewGroup) parent.getParent()).getPaddingBottom();
              // Example: block height 300 plus container padding 10, minus this comment's bottom
              // at 120, gives 190 passed on as the distance.
              int distanceToBottom = parent.getHeight() + paddingBottom;
              distanceToBottom -= tv.getBottom();
              mOnItemClickListener.onCommentItemClicked(
                  getAdapterPosition(), commentItem.getCommentId(), distanceToBottom);
            }
          });
      tv.show();
    }
  }
}
