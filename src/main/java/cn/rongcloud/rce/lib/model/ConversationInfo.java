/*
 * Gson-mapped conversation settings record with plain getters and setters. Each field is bound to
 * its JSON key by annotation, and any key absent from the JSON leaves its field at the Java
 * default.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 服务器保存的会话设置（t_conversation）：置顶、免打扰、聊天背景。
 */
public class ConversationInfo {
    @SerializedName("id")
    private String id;
    /**
     * Kept as a raw int; this class does not map it to any conversation-type enum.
     */
    @SerializedName("type")
    private int type;
    /**
     * Missing keys leave both flags false, since Gson does not set absent fields.
     */
    @SerializedName("top")
    private boolean top;
    @SerializedName("not_disturb")
    private boolean notDisturb;
    /**
     * Null when the server sends no background.
     */
    @SerializedName("background")
    private String background;

    /**
     * No-argument constructor that Gson can use when creating instances.
     */
    public ConversationInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public boolean isNotDisturb() {
        return notDisturb;
    }

    public void setNotDisturb(boolean notDisturb) {
        this.notDisturb = notDisturb;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }
}
