package cn.rongcloud.rce.kit.ui.contactx.common.viewHolder;

/**
 * One row of a contact list: its view type (the row's layout id) and its value.
 */
public class ItemWrapper<T> {

    private final int viewType;
    private final T itemValue;

    public ItemWrapper(int viewType, T itemValue) {
        this.viewType = viewType;
        this.itemValue = itemValue;
    }

    public int getViewType() {
        return viewType;
    }

    public T getItemValue() {
        return itemValue;
    }
}
