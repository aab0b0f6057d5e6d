package cn.rongcloud.rce.kit.gongzuoquan;

/**
 * Rich message the "jielong" page asks to send into the group it was opened from; parsed from the
 * JS bridge and posted on the event bus to the chat screen.
 */
public class SendMessageModel {

    private String title;
    private String content;
    private String imageUrl;
    private String jielongId;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getJielongId() {
        return jielongId;
    }
}
