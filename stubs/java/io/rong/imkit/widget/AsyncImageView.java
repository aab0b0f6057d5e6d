// Stand-in for the IM kit's portrait/picture view, written from this app's calls: loads the given
// address through Universal-Image-Loader and shows the default picture while loading or on failure.
package io.rong.imkit.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import io.rong.imkit.R;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.model.UserInfo;

public class AsyncImageView extends ImageView {
    private int defaultResId = R.drawable.rc_default_portrait;
    private int cornerRadius;

    public AsyncImageView(Context context) {
        this(context, null);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAvatar(Uri uri) {
        setAvatar(uri == null ? null : uri.toString(), 0);
    }

    /** Loads url; defaultResId (0 for the kit's default portrait) shows until it arrives or when it fails. */
    public void setAvatar(String url, int defaultResId) {
        if (defaultResId != 0) {
            this.defaultResId = defaultResId;
        }
        if (TextUtils.isEmpty(url) || !ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().cancelDisplayTask(this);
            setImageResource(this.defaultResId);
            return;
        }
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
                .showImageOnLoading(this.defaultResId)
                .showImageForEmptyUri(this.defaultResId)
                .showImageOnFail(this.defaultResId)
                .cacheInMemory(true)
                .cacheOnDisk(true);
        if (cornerRadius > 0) {
            options.displayer(new RoundedBitmapDisplayer(cornerRadius));
        }
        ImageLoader.getInstance().displayImage(url, this, options.build());
    }

    /** The user's portrait from the kit's user cache, else defaultResId. */
    public void setAvatar(String userId, String name, int defaultResId) {
        UserInfo info = RongUserInfoManager.getInstance().getUserInfo(userId);
        Uri portrait = info == null ? null : info.getPortraitUri();
        setAvatar(portrait == null ? null : portrait.toString(), defaultResId);
    }

    public void setResource(Uri uri) {
        setAvatar(uri == null ? null : uri.toString(), 0);
    }

    public void setCornerRadius(int radius) {
        cornerRadius = radius;
    }

    public void setDefaultDrawable() {
        ImageLoader.getInstance().cancelDisplayTask(this);
        setImageResource(defaultResId);
    }
}
