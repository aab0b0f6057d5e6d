// Stand-in for the IM kit's voice message player (the speaker is a device; MediaPlayer plays).
package io.rong.imkit.manager;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public class AudioPlayManager {
    private static final AudioPlayManager sInstance = new AudioPlayManager();
    private MediaPlayer player;

    public static AudioPlayManager getInstance() {
        return sInstance;
    }

    /**
     * This stub's startPlay has no listener argument. The kit's version also takes an
     * IAudioPlayListener, which it tells when playback starts, stops and completes.
     */
    public void startPlay(Context context, Uri uri) {
        stopPlay();
        if (uri == null) {
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(context, uri);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlay();
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            stopPlay();
        }
    }

    public void stopPlay() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
    }
}
