/*
 * Collects the fields of a publish request, which Gson writes under the snake_case keys given by
 * each SerializedName. The class has setters only, so callers build it and nothing here reads it
 * back.
 */
package io.rongcloud.moment.lib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 发布动态的请求体。
 */
public class PublishFeedData {
    /**
     * An int that is never set, such as type or visibleScope, serializes as 0.
     */
    @SerializedName("type")
    private int type;
    @SerializedName("content")
    private String content;
    @SerializedName("searchable_key")
    private String searchableKey;
    @SerializedName("poi")
    private String poi;
    @SerializedName("visible_scope")
    private int visibleScope;
    /**
     * Lists left null are omitted from the JSON, because Gson with default settings skips null
     * fields.
     */
    @SerializedName("scope_ids")
    private List<String> scopeIds;
    @SerializedName("org_ids")
    private List<String> orgIds;
    @SerializedName("mention_ids")
    private List<String> mentionIds;

    public PublishFeedData() {
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSearchableKey(String searchableKey) {
        this.searchableKey = searchableKey;
    }

    public void setPoi(String poi) {
        this.poi = poi;
    }

    public void setVisibleScope(int visibleScope) {
        this.visibleScope = visibleScope;
    }

    public void setScopeIds(List<String> scopeIds) {
        this.scopeIds = scopeIds;
    }

    public void setOrgIds(List<String> orgIds) {
        this.orgIds = orgIds;
    }

    public void setMentionIds(List<String> mentionIds) {
        this.mentionIds = mentionIds;
    }
}
