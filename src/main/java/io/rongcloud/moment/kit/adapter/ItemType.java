package io.rongcloud.moment.kit.adapter;

/**
 * Adapter 中的 ItemType 对应的整数类型
 */
public enum ItemType {
    TYPE_TEXT(0),//文本
    TYPE_IMAGE(1),//图片
    TYPE_VIDEO(2),//视频
    TYPE_TEXT_AND_IMAGE(3),//图文
    TYPE_HEADER_COVER(4),//头部封面
    TYPE_DELETE(5),//删除状态
    TYPE_FOOTER_COVER(6),//底部封面
    TYPE_EMPTY(7),//空数据
    TYPE_YEAR(8);//年份

    int type;

    ItemType(int type){
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Maps a raw view type back to its enum; any value outside 0 to 8 falls back to TYPE_DELETE,
     * so unknown types render as the deleted placeholder.
     */
    public static ItemType getItemType(int type){
        for (ItemType itemType : ItemType.values()) {
            if( type == itemType.getType()){
                return itemType;
            }
        }
        return TYPE_DELETE;
    }
}
