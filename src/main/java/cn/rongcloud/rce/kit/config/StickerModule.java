package cn.rongcloud.rce.kit.config;

/**
 * Object names of the messages of the optional sticker extension, so the message list can treat
 * them like other content messages. The extension itself is not part of this app.
 */
public class StickerModule {
    public static final String stickerMessage = "RCE:StickerMsg";
    public static final String stickerEmojiMessage = "RCE:StickerEmojiMsg";
}
