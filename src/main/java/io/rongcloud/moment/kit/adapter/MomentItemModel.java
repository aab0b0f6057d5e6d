/*
 * Holds one row of a moment list: an optional FeedBean, an integer row kind that the adapters map
 * through ItemType, and two flags with defaults of false and true. Constructors that take no
 * FeedBean leave it null, so getFeedBean may return null.
 */
package io.rongcloud.moment.kit.adapter;

import io.rongcloud.moment.lib.model.FeedBean;

public class MomentItemModel {
    private FeedBean feedBean;//朋友圈数据类

    private int itemType;//item 类型

    /**
     * Defaults to false; only the two constructors taking a boolean, or setSymbol, change it.
     */
    private boolean symbol = false;

    /**
     * Starts true, so the divider shows unless setDividerVisible(false) is called.
     */
    private boolean isShowDivider = true;

    public MomentItemModel(){

    }

    public MomentItemModel(int itemType) {
        this.itemType = itemType;
    }

    public MomentItemModel(int itemType, boolean symbol) {
        this.itemType = itemType;
        this.symbol = symbol;
    }

    public MomentItemModel(FeedBean feedBean, int itemType) {
        this.feedBean = feedBean;
        this.itemType = itemType;
    }

    public MomentItemModel(FeedBean feedBean, int itemType, boolean symbol) {
        this.feedBean = feedBean;
        this.itemType = itemType;
        this.symbol = symbol;
    }

    public FeedBean getFeedBean() {
        return feedBean;
    }

    public void setFeedBean(FeedBean feedBean) {
        this.feedBean = feedBean;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public boolean isSymbol() {
        return symbol;
    }

    public void setSymbol(boolean symbol) {
        this.symbol = symbol;
    }

    public void setDividerVisible(boolean isShowDivider){
        this.isShowDivider = isShowDivider;
    }

    public boolean isShowDivider(){
        return isShowDivider;
    }
}
