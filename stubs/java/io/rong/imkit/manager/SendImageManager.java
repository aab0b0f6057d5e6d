// Stand-in for the IM kit's picture sender, written from this app's calls: each picture becomes an
// image message of the conversation and is sent one after another.
package io.rong.imkit.manager;

import android.net.Uri;

import java.util.List;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;

public class SendImageManager {
    private static final SendImageManager sInstance = new SendImageManager();

    public static SendImageManager getInstance() {
        return sInstance;
    }

    public void sendImages(Conversation.ConversationType conversationType, String targetId, List<Uri> images, boolean isFull) {
        if (images == null) {
            return;
        }
        for (Uri image : images) {
            Uri local = RongUtils.copyToCache(RongContext.getInstance(), image);
            if (local == null) {
                continue;
            }
            ImageMessage content = ImageMessage.obtain(local, local);
            content.setIsFull(isFull);
            RongIM.getInstance().sendImageMessage(Message.obtain(targetId, conversationType, content), null, null, null);
        }
    }
}
