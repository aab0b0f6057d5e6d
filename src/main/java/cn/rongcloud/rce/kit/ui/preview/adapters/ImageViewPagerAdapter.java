/*
 * Builds one ViewPager page per message in items, inflating a fresh view each time. While a page
 * is instantiated, its ViewHolder is kept in holders under its position; public methods that take
 * a position act only on such pages. Image messages show the thumbnail and then, unless
 * Utils.isShowImageThumb says otherwise, the original. Sight messages show a cover with a play
 * button; playing downloads the video first when needed. Taps, long presses and the player close
 * button are forwarded to the OnViewPagerChangedListener.
 */
package cn.rongcloud.rce.kit.ui.preview.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.preview.ConversationPicturesPagerActivity;
import cn.rongcloud.rce.kit.ui.utils.Utils;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imageloader.core.assist.FailReason;
import io.rong.imageloader.core.listener.ImageLoadingListener;
import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.SightMessage;

import java.util.ArrayList;

/**
 * 会话图片/小视频预览的页面：图片用 PhotoView 显示（先缩略图，再原图），
 * 小视频显示封面和播放按钮，点播放时（必要时先下载）用 VideoView 播放。
 * 单击退出预览，长按交给页面弹出保存/转发/识别二维码菜单。
 */
public class ImageViewPagerAdapter extends PagerAdapter {
    private final Context context;
    /**
     * The caller's list itself is kept; startPlay replaces entries with downloaded messages, so
     * the caller sees them too.
     */
    private final ArrayList<Message> items;
    /**
     * Holds only pages that are currently instantiated; entries are added in instantiateItem and
     * removed in destroyItem.
     */
    private final SparseArray<ViewHolder> holders = new SparseArray<>();
    private OnViewPagerChangedListener listener;
    private Message currentMessage;

    public ImageViewPagerAdapter(Context context, ArrayList<Message> items, int position) {
        this.context = context;
        this.items = items;
    }

    public void setPagerItemClickListener(OnViewPagerChangedListener listener) {
        this.listener = listener;
    }

    public void setCurrentMessage(Message message) {
        this.currentMessage = message;
    }

    /**
     * Null for a position whose page is not currently instantiated.
     */
    public ViewHolder getViewHolder(int position) {
        return holders.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager destroy and re-create every page on notifyDataSetChanged,
        // so rebinding happens through instantiateItem.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.rce_item_image_pager, container, false);
        final ViewHolder holder = new ViewHolder(view);
        // Registered before binding, replacing any holder stored earlier for the same position.
        holders.put(position, holder);
        Message message = items.get(position);
        // The same tap and long-press handlers go on the photo and on the video cover, so both
        // page kinds behave alike.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v);
                }
            }
        };
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onItemLongClick(v, position);
                }
                // The long press is consumed even without a listener, so no click follows it.
                return true;
            }
        };
        holder.photoView.setOnClickListener(clickListener);
        holder.photoView.setOnLongClickListener(longClickListener);
        holder.videoThumb.setOnClickListener(clickListener);
        holder.videoThumb.setOnLongClickListener(longClickListener);
        holder.videoClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPlayerCloseClicked();
                }
            }
        });
        holder.videoPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlay(holder, position);
            }
        });
        // A null message or other content still adds an empty page, keeping positions aligned with
        // items.
        if (message != null) {
            if (message.getContent() instanceof SightMessage) {
                bindSight(holder, (SightMessage) message.getContent());
            } else if (message.getContent() instanceof ImageMessage) {
                divideLoadImage(holder, position, !Utils.isShowImageThumb(message));
            }
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Stops a running video before the page's view goes away, then drops the holder.
        ViewHolder holder = holders.get(position);
        if (holder != null && holder.videoView.isPlaying()) {
            holder.videoView.stopPlayback();
        }
        holders.remove(position);
        container.removeView((View) object);
    }

    /**
     * 显示图片：先显示缩略图，original 为 true 时再加载原图（本地文件优先，没有则用远端地址）
     */
    public void divideLoadImage(final ViewHolder holder, int position, boolean original) {
        // Null when the page is not instantiated, e.g. a getViewHolder result for an off-screen
        // position.
        if (holder == null) {
            return;
        }
        Message message = items.get(position);
        if (message == null || !(message.getContent() instanceof ImageMessage)) {
            return;
        }
        ImageMessage image = (ImageMessage) message.getContent();
        // Switches the page to image mode in case it showed a video before.
        holder.photoView.setVisibility(View.VISIBLE);
        holder.videoLayout.setVisibility(View.GONE);
        Uri thumb = image.getThumUri();
        if (thumb != null) {
            ImageLoader.getInstance().displayImage(thumb.toString(), holder.photoView);
        }
        // Thumbnail only; the original is not requested.
        if (!original) {
            return;
        }
        // A local file is preferred over the remote URI; with neither, the thumbnail stays.
        Uri uri = image.getLocalUri() != null ? image.getLocalUri() : image.getRemoteUri();
        if (uri == null) {
            return;
        }
        // The original loads into the same view and replaces the thumbnail when done; the progress
        // bar shows only while it loads.
        ImageLoader.getInstance().displayImage(uri.toString(), holder.photoView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                holder.progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                holder.progressBar.setVisibility(View.GONE);
                if (failReason != null && failReason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
                    // Only sets the pager activity's static flag here; nothing in this class
                    // clears it.
                    ConversationPicturesPagerActivity.isOOM = true;
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                holder.progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Resets a sight page to its cover state: player hidden, cover and play button shown. Used
     * both on first bind and by stopPlay.
     */
    private void bindSight(ViewHolder holder, SightMessage sight) {
        holder.photoView.setVisibility(View.GONE);
        holder.videoLayout.setVisibility(View.VISIBLE);
        holder.videoView.setVisibility(View.GONE);
        holder.videoThumb.setVisibility(View.VISIBLE);
        holder.videoPlay.setVisibility(View.VISIBLE);
        if (sight.getThumbUri() != null) {
            ImageLoader.getInstance().displayImage(sight.getThumbUri().toString(), holder.videoThumb);
        }
    }

    private void startPlay(final ViewHolder holder, final int position) {
        final Message message = items.get(position);
        if (message == null || !(message.getContent() instanceof SightMessage)) {
            return;
        }
        SightMessage sight = (SightMessage) message.getContent();
        // An already downloaded video plays straight from its local path.
        if (Utils.isSightDownloaded(sight)) {
            play(holder, sight.getLocalPath());
            return;
        }
        holder.progressBar.setVisibility(View.VISIBLE);
        // The play button is hidden during the download so it cannot be tapped again until the
        // download fails or is cancelled.
        holder.videoPlay.setVisibility(View.GONE);
        RongIM.getInstance().downloadMediaMessage(message, new IRongCallback.IDownloadMediaMessageCallback() {
            @Override
            public void onSuccess(Message downloaded) {
                holder.progressBar.setVisibility(View.GONE);
                // The downloaded message replaces the old one, so later plays of this position
                // find the local path and skip downloading.
                items.set(position, downloaded);
                play(holder, ((SightMessage) downloaded.getContent()).getLocalPath());
            }

            @Override
            public void onProgress(Message m, int progress) {
            }

            @Override
            public void onError(Message m, RongIMClient.ErrorCode code) {
                // On error or cancel the play button comes back so the user can retry.
                holder.progressBar.setVisibility(View.GONE);
                holder.videoPlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCanceled(Message m) {
                holder.progressBar.setVisibility(View.GONE);
                holder.videoPlay.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows the player over the cover and starts it from the given URI.
     */
    private void play(ViewHolder holder, Uri uri) {
        holder.videoThumb.setVisibility(View.GONE);
        holder.videoPlay.setVisibility(View.GONE);
        holder.videoView.setVisibility(View.VISIBLE);
        holder.videoView.setVideoURI(uri);
        holder.videoView.start();
    }

    /**
     * Stops playback and puts the page back to its cover. This does nothing for pages that are not
     * instantiated. Image pages only get the playback check.
     */
    public void stopPlay(int position) {
        ViewHolder holder = holders.get(position);
        if (holder == null) {
            return;
        }
        if (holder.videoView.isPlaying()) {
            holder.videoView.stopPlayback();
        }
        Message message = items.get(position);
        if (message != null && message.getContent() instanceof SightMessage) {
            bindSight(holder, (SightMessage) message.getContent());
        }
    }

    public void onResume(int position) {
        ViewHolder holder = holders.get(position);
        // Resumes only a page whose player is visible, i.e. one started through play and not reset
        // by stopPlay since.
        if (holder != null && holder.videoView.getVisibility() == View.VISIBLE && !holder.videoView.isPlaying()) {
            holder.videoView.start();
        }
    }

    public void onPause(int position) {
        ViewHolder holder = holders.get(position);
        if (holder != null && holder.videoView.isPlaying()) {
            holder.videoView.pause();
        }
    }

    /**
     * Looks up each view of one inflated page by id.
     */
    public static class ViewHolder {
        public ImageView photoView;
        public ProgressBar progressBar;
        public View videoLayout;
        public ImageView videoThumb;
        public ImageView videoPlay;
        public VideoView videoView;
        public View videoClose;

        ViewHolder(View view) {
            photoView = (ImageView) view.findViewById(R.id.rc_photoView);
            progressBar = (ProgressBar) view.findViewById(R.id.rce_progress);
            videoLayout = view.findViewById(R.id.rce_video_layout);
            videoThumb = (ImageView) view.findViewById(R.id.rce_video_thumb);
            videoPlay = (ImageView) view.findViewById(R.id.rce_video_play);
            videoView = (VideoView) view.findViewById(R.id.rce_video_view);
            videoClose = view.findViewById(R.id.rce_video_close);
        }
    }

    public interface OnViewPagerChangedListener {
        void onPlayerCloseClicked();

        void onItemClick(View view);

        void onItemLongClick(View view, int position);
    }
}
