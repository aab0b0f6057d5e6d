/*
 * Read-only result of LinkPreviewTask.parse: the page URL plus title, description and image URL.
 * Any of the last three may be null when the page supplied none.
 */
package cn.rongcloud.rce.kit.share.model;

/**
 * 链接预览的结果：地址、标题、描述和配图
 */
public class Link {
    private String url;
    private String title;
    private String description;
    private String image;

    public Link(String url, String title, String description, String image) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }
}
