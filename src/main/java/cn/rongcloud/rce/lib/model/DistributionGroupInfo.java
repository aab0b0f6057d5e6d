/*
 * Gson-mapped record for a personal distribution group, holding the group's pinGroup_uid and
 * pinGroup_name, its receiver ids and a count, plus separate id, name and itemName fields. Every
 * getter and setter passes its raw field through unchanged.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 分发组（个人通讯组）：名称、成员 id，mainly 为 -1 表示未设置。
 */
public class DistributionGroupInfo {
    @SerializedName("pinGroup_uid")
    private String pinGroup_uid;
    @SerializedName("pinGroup_name")
    private String pinGroup_name;
    /**
     * Null, not an empty list, when the key is absent from the JSON.
     */
    @SerializedName("receiver_ids")
    private List<String> receiver_ids;
    /**
     * Gson builds this class through its no-arg constructor, so the -1 initializer survives when
     * the JSON has no "mainly" key; an explicit "mainly": 0 overwrites it with 0.
     */
    @SerializedName("mainly")
    private int mainly = -1;
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    /**
     * Defaults to 0 when absent, and nothing here checks it against the size of receiver_ids.
     */
    @SerializedName("count")
    private int count;
    @SerializedName("itemName")
    private String itemName;

    public DistributionGroupInfo() {
    }

    public String getPinGroup_uid() {
        return pinGroup_uid;
    }

    public void setPinGroup_uid(String pinGroup_uid) {
        this.pinGroup_uid = pinGroup_uid;
    }

    public String getPinGroup_name() {
        return pinGroup_name;
    }

    public void setPinGroup_name(String pinGroup_name) {
        this.pinGroup_name = pinGroup_name;
    }

    public List<String> getReceiver_ids() {
        return receiver_ids;
    }

    public void setReceiver_ids(List<String> receiver_ids) {
        this.receiver_ids = receiver_ids;
    }

    public int getMainly() {
        return mainly;
    }

    public void setMainly(int mainly) {
        this.mainly = mainly;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }
}
