/*
 * Gson model for one distribution group: the group's uid and name, plus its members from "data" as
 * Item objects.
 */
package cn.rongcloud.rce.lib.model.internal;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 分发组的成员列表，原样交给网页。
 */
public class InternalGetDisGroupStaffList {
    @SerializedName("uid")
    private String uid;
    @SerializedName("name")
    private String name;
    @SerializedName("data")
    private List<Item> data;

    public InternalGetDisGroupStaffList() {
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public List<Item> getData() {
        return data;
    }

    public static class Item {
        private String id;
        private String name;
        /**
         * Maps the JSON key "portrait_url".
         */
        @SerializedName("portrait_url")
        private String portraitUrl;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPortraitUrl() {
            return portraitUrl;
        }
    }
}
