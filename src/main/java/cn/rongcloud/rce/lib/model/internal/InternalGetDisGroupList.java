/*
 * Gson model that holds the distribution groups read from the "data" key; the list is null when
 * that key is absent.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.DistributionGroupInfo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 分发组列表。
 */
public class InternalGetDisGroupList {
    @SerializedName("data")
    private List<DistributionGroupInfo> data;

    public InternalGetDisGroupList() {
    }

    public List<DistributionGroupInfo> getData() {
        return data;
    }
}
