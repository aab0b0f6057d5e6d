/*
 * Feeds a RecyclerView with the detail screen of one moment: a content row, a row of praising
 * users' portraits and a run of comment rows, all held in one list of Model objects. Each model's
 * getType value is both the view type and the layout to inflate. onCreateViewHolder picks one of
 * three holders by that type and gives each the shared OnItemWidgetClickListener, and taps, long
 * presses, delete requests and popup choices are passed to that listener rather than handled here.
 * Most mutators change the list and issue the matching RecyclerView notify call themselves, but
 * setData and the constructor do not notify. Comment rows carry a position counter so that only
 * the first comment of the run shows the comment icon, and addComment and remove keep that counter
 * up to date.
 */
package io.rongcloud.moment.kit.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.rong.common.RLog;
import io.rong.imlib.model.UserInfo;
import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.RongMomentKit;
import io.rongcloud.moment.kit.activity.ScanPicturesActivity;
import io.rongcloud.moment.kit.utils.TimeUtils;
import io.rongcloud.moment.kit.views.AsyncImageView;
import io.rongcloud.moment.kit.views.AutoExpandTextView;
import io.rongcloud.moment.kit.views.NineGridImageView;
import io.rongcloud.moment.kit.views.PCPopupWindows;
import io.rongcloud.moment.kit.views.SpannableTextView;
import io.rongcloud.moment.kit.views.TagGroup;
import io.rongcloud.moment.lib.RongMomentClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Every holder shares BaseViewHolder with Model as its bound type, so onBindViewHolder can pass
 * any row's model without knowing which concrete holder it got.
 */
public class DetailMomentAdapter
        extends RecyclerView.Adapter<DetailMomentAdapter.BaseViewHolder<DetailMomentAdapter.Model, DetailMomentAdapter.OnItemWidgetClickListener>> {

    private static final String TAG = "DetailMomentAdapter";

    /**
     * View types are the layout resource ids themselves, so a model's getType result can be
     * compared directly in onCreateViewHolder and names the layout that is inflated.
     */
    public static final int TYPE_CONTENT = R.layout.rcm_item_feed_detail_content;

    public static final int TYPE_PRAISE = R.layout.rcm_item_feed_detail_praise;

    public static final int TYPE_COMMENT = R.layout.rcm_item_feed_detail_comment;

    /**
     * Backing list, held by reference and changed in place by the mutators below; it must be set
     * before the adapter is attached, since getItemCount reads it unguarded.
     */
    private List<Model> models;

    /**
     * Handed to holders only when they are created, so holders that already exist keep whatever
     * listener was set before they were made.
     */
    private OnItemWidgetClickListener mOnItemWidgetClickListener;

    public DetailMomentAdapter() {

    }

    /**
     * Keeps the caller's list itself, so later changes made through this adapter show up in that
     * list too.
     */
    public DetailMomentAdapter(List<Model> models) {
        this.models = models;
    }

    /**
     * Swaps the list reference without any notify call; the caller has to refresh the RecyclerView
     * afterwards.
     */
    public void setData(List<Model> models) {
        this.models = models;
    }

    /**
     * Stops after the first praise row it removes, and reports the removal at position 1 whatever
     * index the row actually had.
     */
    public void removeAllPraise() {
        for (int i = 0; i < models.size(); i++) {
            Model model = models.get(i);
            if (model.getType() == TYPE_PRAISE) {
                models.remove(model);
                notifyItemRemoved(1);
                return;
            }
        }
    }

    /**
     * The list must not be empty, because the last row is read to continue the numbering; for
     * example, if the last comment has position 2 the new one gets 3, and if the last row is the
     * content or praise row the new comment gets 0 and will show the comment icon.
     */
    public void addComment(CommentModel model) {
        Model lastModel = models.get(models.size() - 1);
        if (lastModel.getType() == TYPE_COMMENT) {
            model.position = ((CommentModel) lastModel).position + 1;
        } else {
            model.position = 0;
        }
        models.add(model);
        // Passes the index of the added item, which is the new size minus one.
        notifyItemInserted(models.size() - 1);
    }

    /**
     * Removes by object equality. The notify index is the index the comment had before removal;
     * a comment no longer in the list is ignored.
     */
    public void removeComment(CommentModel model) {
        int index = models.indexOf(model);
        if (index < 0) {
            return;
        }
        models.remove(model);
        notifyItemRemoved(index);
    }

    /**
     * Removes by index and returns the removed model; when the removed comment was first in its
     * run (position 0), the following comment is promoted to position 0 so the icon moves to it.
     */
    public Model remove(int position) {
        Model model = models.remove(position);
        if (model.getType() == TYPE_COMMENT) {
            // At this point the list has already shrunk, so the comment that followed the removed
            // one now sits at index position.
            if (((CommentModel) model).position == 0) {
                if (position < models.size()) {
                    Model nextModel = models.get(position);
                    if (nextModel.getType() == TYPE_COMMENT) {
                        ((CommentModel) nextModel).position = 0;
                        // The adapter has not yet been told about the removal, so the promoted
                        // comment is reported at its old index, position + 1; the removal itself
                        // is reported next.
                        notifyItemChanged(position + 1);
                    }
                }
            }
        }
        notifyItemRemoved(position);
        return model;
    }

    /**
     * Inserts at the given index and notifies; no comment positions are renumbered here.
     */
    public void add(int position, Model model) {
        models.add(position, model);
        notifyItemInserted(position);
    }

    /**
     * Returns null for an unknown view type, so every model must report one of the three TYPE_
     * constants.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        BaseViewHolder holder = null;
        if (viewType == TYPE_CONTENT) {
            View view = inflater.inflate(R.layout.rcm_item_feed_detail_content, parent, false);
            holder = new ContentViewHolder(view);
        } else if (viewType == TYPE_PRAISE) {
            View view = inflater.inflate(R.layout.rcm_item_feed_detail_praise, parent, false);
            holder = new PraiseViewHolder(view);
        } else if (viewType == TYPE_COMMENT) {
            View view = inflater.inflate(R.layout.rcm_item_feed_detail_comment, parent, false);
            holder = new CommentViewHolder(view);
        }
        // Passes on the listener current at creation time; a later setOnItemWidgetClickListener
        // call only reaches holders created after it.
        if (holder != null) {
            holder.setOnItemWidgetClickListener(mOnItemWidgetClickListener);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(
            BaseViewHolder<Model, OnItemWidgetClickListener> holder,
            int position) {
        holder.bindView(models.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // The type is read from the model, so the row's layout follows whatever Model subclass
        // sits at that index.
        return models.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    public void setOnItemWidgetClickListener(
            OnItemWidgetClickListener mOnItemWidgetClickListener) {
        this.mOnItemWidgetClickListener = mOnItemWidgetClickListener;
    }

    /**
     * Binds the moment itself: author portrait and name, relative time, text, picture grid, a
     * delete link for the author and the button that opens the praise/comment popup.
     */
    public static class ContentViewHolder
            extends BaseViewHolder<ContentModel, OnItemWidgetClickListener> {

        private AsyncImageView imgPortrait;

        private SpannableTextView tvName;

        private TextView tvTime;

        private TextView tvDelete;

        private AutoExpandTextView atvContent;

        private NineGridImageView nivPictures;

        private ImageView imgPraiseOrComment;

        private View imgTriangle;

        private Context mContext;

        public ContentViewHolder(View view) {
            super(view);
            mContext = view.getContext();
            imgPortrait = view.findViewById(R.id.img_portrait);
            tvName = view.findViewById(R.id.tv_name);
            tvTime = view.findViewById(R.id.tv_time);
            tvDelete = view.findViewById(R.id.tv_delete);
            atvContent = view.findViewById(R.id.tv_content);
            nivPictures = view.findViewById(R.id.niv_pictures);
            imgPraiseOrComment = view.findViewById(R.id.img_praise_comment);
            imgTriangle = view.findViewById(R.id.img_triangle);

            tvName.setClickedBackgroundColor(
                    mContext.getResources()
                            .getColor(R.color.rcm_color_bg_link_text_clicked));

            // Returning false leaves the long press unconsumed, so other handling of the event can
            // still run after the listener is told.
            atvContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemWidgetClickListener.onContentLongClicked(atvContent.getText());
                    return false;
                }
            });
        }

        @Override
        public void bindView(ContentModel model) {

            String userId = model.userId;
            // The triangle is shown only when the model says praise or comments follow this row.
            if (model.hasCommentOrPraise) {
                imgTriangle.setVisibility(View.VISIBLE);
            } else {
                imgTriangle.setVisibility(View.GONE);
            }
            // The delete link is shown and wired only when the current user wrote the moment; for
            // other authors it is hidden.
            if (RongMomentClient.getInstance()
                                .getCurrentUserId()
                                .equals(userId)) {
                tvDelete.setText(mContext.getResources()
                                         .getString(R.string.rc_moment_comment_delete));
                tvDelete.setVisibility(View.VISIBLE);
                tvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnItemWidgetClickListener.onFeedDeleteClick();
                    }
                });
            } else {
                tvDelete.setVisibility(View.GONE);
            }

            UserInfo userInfo = RongMomentKit.getInstance()
                                             .getUserInfoFromCache(userId);
            int linkColor = mContext.getResources()
                                    .getColor(R.color.rcm_color_tv_name);
            tvName.clear();
            SpannableTextView.OnTextClickedListener listener =
                    new SpannableTextView.OnTextClickedListener() {
                        @Override
                        public void onTextClicked(View v) {
                            mOnItemWidgetClickListener.onNameOrPortraitClick(tvName,
                                                                             userId);
                        }
                    };
            // On a cache miss the raw user id and the default portrait are shown at once, and the
            // asynchronous lookup later replaces both if it returns a user.
            if (userInfo == null) {
                tvName.addSpannableString(userId, linkColor, listener);
                imgPortrait.setImageResource(R.drawable.rcm_default_portrait);
                RongMomentKit.getInstance()
                             .getUserInfo(userId,
                                          new RongMomentKit.UserInfoProvider.UserInfoCallback() {
                                              @Override
                                              public void getUserInfoCallback(UserInfo info) {
                                                  if (info == null) {
                                                      return;
                                                  }
                                                  // Clears before adding so the fetched name replaces
                                                  // the placeholder id instead of being appended to
                                                  // it.
                                                  tvName.clear();
                                                  tvName.addSpannableString(info.getName(),
                                                                            linkColor, listener)
                                                        .show();
                                                  if (info.getPortraitUri() != null) {
                                                      imgPortrait.displayImage(
                                                              info.getPortraitUri().toString());
                                                  }
                                              }
                                          });
            } else {
                tvName.addSpannableString(userInfo.getName(), linkColor, listener);
                if (userInfo.getPortraitUri() != null) {
                    imgPortrait.displayImage(userInfo.getPortraitUri().toString());
                }
            }
            tvName.show();

            // The view is hidden for rows without content and made visible again for rows with it.
            if (TextUtils.isEmpty(model.content)) {
                atvContent.setVisibility(View.GONE);
            } else {
                atvContent.setVisibility(View.VISIBLE);
                atvContent.setText(model.content);
            }

            tvTime.setText(TimeUtils.getMomentTimeFormat(model.createTime, mContext));

            // A new grid adapter is set on each bind so that its click handler captures the
            // current model's URL list.
            nivPictures.setAdapter(new NineGridImageView.Adapter() {
                @Override
                protected ImageView getImageView() {
                    return new AsyncImageView(mContext);
                }

                @Override
                protected void onDisplay(ImageView view, int position, String url) {
                    ((AsyncImageView) view).displayImage(url);
                }

                @Override
                protected void onItemClick(ImageView view, int position, String url) {
                    Intent intent = new Intent(mContext, ScanPicturesActivity.class);
                    // urlList is cast to ArrayList for the intent extra, so it must be an
                    // ArrayList; the viewer receives the whole list plus the tapped URL.
                    intent.putStringArrayListExtra("image_uri_all",
                                                   (ArrayList<String>) model.urlList);
                    intent.putExtra("image_uri_current", url);
                    mContext.startActivity(intent);
                }
            });
            nivPictures.load(model.urlList);

            // One listener serves both portrait and name, and reports the portrait view in both
            // cases.
            View.OnClickListener portraitClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemWidgetClickListener.onNameOrPortraitClick(imgPortrait, userId);
                }
            };

            imgPortrait.setOnClickListener(portraitClickListener);
            tvName.setOnClickListener(portraitClickListener);

            // Each tap builds a fresh popup and hands it to the listener before its item listener
            // is set and it is shown, so the host can keep a reference to it.
            imgPraiseOrComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PCPopupWindows pcPopupWindows = new PCPopupWindows(mContext);
                    mOnItemWidgetClickListener.onPopupWindowClick(pcPopupWindows);
                    pcPopupWindows.setOnPCClickListener(new PCPopupWindows.OnPCItemClickListener() {
                        @Override
                        public void onPraiseClick() {
                            mOnItemWidgetClickListener.onPraiseClick();
                        }

                        @Override
                        public void onCommentClick() {
                            mOnItemWidgetClickListener.onCommentClick();
                        }
                    });
                    pcPopupWindows.showPopupWindow(imgPraiseOrComment);
                }
            });
        }
    }

    /**
     * Data for the single content row; urlList feeds the picture grid and hasCommentOrPraise
     * controls the triangle.
     */
    public static class ContentModel implements Model {

        public String userId;

        public String content;

        public long createTime;

        public boolean hasCommentOrPraise;

        public List<String> urlList;

        @Override
        public int getType() {
            return TYPE_CONTENT;
        }
    }

    /**
     * Shows one small portrait per praising user inside a TagGroup, each tappable to report that
     * user.
     */
    public static class PraiseViewHolder
            extends BaseViewHolder<PraiseModel, OnItemWidgetClickListener> {

        private TagGroup tgPraise;

        private Context mContext;

        public PraiseViewHolder(View view) {
            super(view);
            mContext = view.getContext();
            tgPraise = view.findViewById(R.id.tg_praise);
        }

        @Override
        public void bindView(PraiseModel model) {
            // Holders are reused, so portraits from an earlier bind are removed before this
            // model's are added.
            tgPraise.removeAllViews();
            List<String> userIds = model.userIds;

            int width = (int) mContext.getResources()
                                      .getDimension(R.dimen.moment_dimens_size_36);
            int height = (int) mContext.getResources()
                                       .getDimension(R.dimen.moment_dimens_size_36);

            // One LayoutParams instance, a square of the 36 dimension, is shared by every portrait
            // added below.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
            // Each user id gets its own AsyncImageView with rounded corners, a click listener
            // reporting that id, and the id stored as its tag.
            for (String id : userIds) {
                final AsyncImageView imageView = new AsyncImageView(mContext);
                int radius = (int) mContext.getResources()
                                           .getDimension(R.dimen.moment_dimens_size_2);
                imageView.setRadius(radius);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnItemWidgetClickListener.onNameOrPortraitClick(v, id);
                    }
                });
                final UserInfo userInfo = RongMomentKit.getInstance()
                                                       .getUserInfoFromCache(id);
                // On a cache miss the default portrait is shown and replaced only if the lookup
                // returns a user with a portrait URI.
                if (userInfo == null) {
                    imageView.setImageResource(R.drawable.rcm_default_portrait);
                    RongMomentKit.getInstance()
                                 .getUserInfo(id,
                                              new RongMomentKit.UserInfoProvider.UserInfoCallback() {
                                                  @Override
                                                  public void getUserInfoCallback(UserInfo info) {
                                                      if (info != null && info.getPortraitUri() != null) {
                                                          imageView.displayImage(
                                                                  info.getPortraitUri().toString());
                                                      }
                                                  }
                                              });
                } else {
                    if (userInfo.getPortraitUri() != null) {
                        imageView.displayImage(userInfo.getPortraitUri().toString());
                    }
                }
                imageView.setLayoutParams(params);
                imageView.setTag(id);

                tgPraise.add(imageView);
            }
            // Asks for a new layout after all portraits are added so the group can arrange them.
            tgPraise.requestLayout();
        }
    }

    public static class PraiseModel implements Model {

        public List<String> userIds;

        @Override
        public int getType() {
            return TYPE_PRAISE;
        }
    }

    /**
     * Shows one comment: author portrait and name, time, and text that may start with a reply
     * prefix naming the user being answered.
     */
    public static class CommentViewHolder
            extends BaseViewHolder<CommentModel, OnItemWidgetClickListener> {

        private AsyncImageView imgPortrait;

        private SpannableTextView tvContent;

        private SpannableTextView tvName;

        private TextView tvTime;

        private ImageView commentIconView;

        private View commentDivider;

        private Context mContext;

        /**
         * Remembers the model of the latest bind so that a user lookup finishing after the holder
         * has been rebound can detect the change and do nothing.
         */
        private CommentModel boundModel;

        public CommentViewHolder(View view) {
            super(view);
            mContext = view.getContext();
            imgPortrait = view.findViewById(R.id.img_portrait);
            tvContent = view.findViewById(R.id.tv_content);
            tvName = view.findViewById(R.id.tv_name);
            tvTime = view.findViewById(R.id.tv_time);
            commentIconView = view.findViewById(R.id.img_icon_comment);
            commentDivider = view.findViewById(R.id.divider_comment);

            tvContent.setIntercept(false);
            tvName.setClickedBackgroundColor(
                    mContext.getResources()
                            .getColor(R.color.rcm_color_bg_link_text_clicked));
        }

        @Override
        public void bindView(final CommentModel model) {
            boundModel = model;
            tvContent.clear();

            // Only the first comment of a run, position 0, shows the comment icon; later comments
            // have their icon drawable cleared.
            if (model.position == 0) {
                commentIconView.setImageResource(R.drawable.rcm_comment);
            } else {
                commentIconView.setImageDrawable(null);
            }
            // The divider is hidden only for the comment at adapter position 1, directly after the
            // content row.
            if (getAdapterPosition() == 1) {
                commentDivider.setVisibility(View.INVISIBLE);
            } else {
                commentDivider.setVisibility(View.VISIBLE);
            }
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemWidgetClickListener.onNameOrPortraitClick(imgPortrait, model.fromId);
                }
            };

            SpannableTextView.OnTextClickedListener listener1 =
                    new SpannableTextView.OnTextClickedListener() {
                        @Override
                        public void onTextClicked(View v) {
                            mOnItemWidgetClickListener.onNameOrPortraitClick(tvName, model.fromId);
                        }
                    };
            imgPortrait.setOnClickListener(listener);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time, so the position passed reflects
                    // any inserts or removals since the bind.
                    mOnItemWidgetClickListener.onCommentItemClick(getAdapterPosition(), model);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemWidgetClickListener.onContentLongClicked(model.content);
                    // Long press reports the comment text and, returning false, does not consume
                    // the event.
                    return false;
                }
            });
            final int linkColor = mContext.getResources()
                                          .getColor(R.color.rcm_color_tv_name);
            UserInfo info = RongMomentKit.getInstance()
                                         .getUserInfoFromCache(model.fromId);

            tvName.clear();
            // On a cache miss the author id and default portrait are shown until the lookup
            // answers, and the answer is dropped if it is null or the holder now shows another
            // model.
            if (info == null) {
                imgPortrait.setImageResource(R.drawable.rcm_default_portrait);
                tvName.addSpannableString(model.fromId,
                                          linkColor,
                                          listener1);
                RongMomentKit.getInstance()
                             .getUserInfo(model.fromId,
                                          new RongMomentKit.UserInfoProvider.UserInfoCallback() {
                                              @Override
                                              public void getUserInfoCallback(UserInfo info) {
                                                  if (info == null || boundModel != model) {
                                                      return;
                                                  }
                                                  if (info.getPortraitUri() != null) {
                                                      imgPortrait.displayImage(
                                                              info.getPortraitUri().toString());
                                                  }
                                                  tvName.clear();
                                                  tvName.addSpannableString(info.getName(),
                                                                            linkColor,
                                                                            listener1)
                                                        .show();
                                              }
                                          });
            } else {
                if (info.getPortraitUri() != null) {
                    imgPortrait.displayImage(info.getPortraitUri().toString());
                }
                tvName.addSpannableString(info.getName(),
                                          linkColor,
                                          listener1);
            }
            tvName.show();

            tvTime.setText(TimeUtils.getMomentTimeFormat(model.createTime, mContext));

            SpannableTextView.OnTextClickedListener listener2 =
                    new SpannableTextView.OnTextClickedListener() {
                        @Override
                        public void onTextClicked(View v) {
                            mOnItemWidgetClickListener.onNameOrPortraitClick(tvContent, model.toId);
                        }
                    };
            // With no toId the text is just the comment; otherwise it is built as the reply
            // string, then the target's name as a link, then the colon string, then the comment.
            if (TextUtils.isEmpty(model.toId)) {
                tvContent.addString(model.content);
            } else {
                String reply = mContext.getResources()
                                       .getString(R.string.rc_reply);
                String colon = mContext.getResources()
                                       .getString(R.string.rc_reply_colon);
                tvContent.addString(reply);

                UserInfo userInfo = RongMomentKit.getInstance()
                                                 .getUserInfoFromCache(model.toId);
                if (userInfo == null) {
                    // Holds the span created for the placeholder id so that the callback can find
                    // the span's current range and swap in the real name.
                    final ClickableSpan[] spans = new ClickableSpan[1];
                    tvContent.addSpannableString(model.toId, linkColor,
                                                              listener2,
                                                              spans);
                    RongMomentKit.getInstance()
                                 .getUserInfo(model.toId, new RongMomentKit.UserInfoProvider.UserInfoCallback() {
                                     @Override
                                     public void getUserInfoCallback(UserInfo info) {
                                         // The span's range is looked up when the answer arrives
                                         // rather than at bind, because the text may have changed
                                         // in the meantime.
                                         int start = tvContent.getSpanStart(spans[0]);
                                         int end = tvContent.getSpanEnd(spans[0]);
                                         // A -1 at either end means the placeholder span could not
                                         // be located, so only a log line is written and the text
                                         // is left as it is.
                                         if (start != -1 && end != -1) {
                                             tvContent.replace(info.getName(), start, end);
                                         } else {
                                             RLog.i(TAG,
                                                    "start:" + start + ","
                                                            + "end:" + end + ","
                                                            + "name:" + info.getName() + ","
                                                            + "id:" + info.getUserId() + ","
                                                            + "text:" + tvContent.getText() + ","
                                                            + "span:" + spans[0]);
                                         }
                                     }
                                 });
                } else {
                    tvContent.addSpannableString(userInfo.getName(), linkColor,
                                                              listener2);
                }
                // Appended after the name in both branches, so the colon and comment text follow
                // the target name whether it came from the cache or is still the placeholder id.
                tvContent.addString(colon)
                         .addString(model.content);
            }
            tvContent.show();
        }
    }

    /**
     * Data for one comment row; fromId is the author, toId the user being replied to (empty for a
     * plain comment).
     */
    public static class CommentModel implements Model {

        public Long commentId;

        public String fromId;

        public String toId;

        public String content;

        public long createTime;

        /**
         * Index of this comment within the run of comments: 0 for the first, then increasing by
         * one, maintained by addComment and remove.
         */
        public int position;

        @Override
        public int getType() {
            return TYPE_COMMENT;
        }
    }

    /**
     * Row contract: getType must return one of the TYPE_ layout ids so the adapter can pick the
     * holder and layout.
     */
    public static interface Model {

        int getType();
    }

    /**
     * T is the model the holder binds and V the listener type; the listener is stored protected so
     * subclasses' click handlers can reach it.
     */
    public abstract static class BaseViewHolder<T extends Model, V>
            extends RecyclerView.ViewHolder {

        protected V mOnItemWidgetClickListener;

        public BaseViewHolder(View view) {
            super(view);
        }

        public abstract void bindView(T model);

        public void setOnItemWidgetClickListener(V onItemWidgetClickListener) {
            this.mOnItemWidgetClickListener = onItemWidgetClickListener;
        }
    }

    /**
     * Callbacks through which every user action on a row leaves the adapter; the host implements
     * them to react to taps, long presses, deletes and popup choices.
     */
    public interface OnItemWidgetClickListener {

        void onPopupWindowClick(PCPopupWindows pcPopupWindows);

        void onContentLongClicked(String string);

        void onPraiseClick();

        void onCommentClick();

        void onNameOrPortraitClick(View view, String userId);

        void onCommentItemClick(int position, CommentModel commentModel);

        void onCommentItemLongClick(String content);

        void onFeedDeleteClick();
    }
}
