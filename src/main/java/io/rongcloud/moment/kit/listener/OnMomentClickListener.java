package io.rongcloud.moment.kit.listener;

import android.net.Uri;
import android.view.View;

/**
 * Host actions the moment screens hand over: open a user's profile, forward a picture and add a
 * feed's picture or text to the favourites.
 */
public interface OnMomentClickListener {
    void onClick(View view, String userId);

    void onForwardClick(View view, Uri url);

    void onFavoritesTextClick(View view, String content, long messageId);

    void onFavoritesImageClick(View view, Uri localUri, Uri url, long messageId);
}
