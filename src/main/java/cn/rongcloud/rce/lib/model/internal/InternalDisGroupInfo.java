/*
 * Gson wrapper pairing one DistributionGroupInfo from data with a long version. setVersion takes
 * an int that widens to the long field, so larger values come only from JSON.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.DistributionGroupInfo;

import com.google.gson.annotations.SerializedName;

public class InternalDisGroupInfo {

    @SerializedName("data")
    private DistributionGroupInfo data;

    @SerializedName("version")
    private long version;

    public long getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public DistributionGroupInfo getData() {
        return data;
    }

    public void setData(DistributionGroupInfo data) {
        this.data = data;
    }

}
