/*
 * Row models for the contact group lists, each exposing an id, names, portrait URL and a numeric
 * view type that the adapter maps to a row layout. The divider subtype carries no data; the group
 * subtype copies its fields from a FavGroupInfo.
 */
package cn.rongcloud.rce.kit.ui.contact;

import cn.rongcloud.rce.lib.model.FavGroupInfo;

public abstract class ItemModel {
    /**
     * Fields are package-private so subclasses and adapters in this package can fill and read them
     * directly.
     */
    String alias;
    String name;
    String portraitUrl;
    String id;
    int defaultIconId;

    public String getId() {
        return id;
    }

    public int getDefaultIconId() {
        return this.defaultIconId;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }

    /**
     * Get ui type of this item.
     *
     * @return type of this item.
     */
    public abstract int getType();

    public static class DivideItemModel extends ItemModel {
        /**
         * View type 0 marks a separator row; MyGroupAdapter hides a row's divider when the next
         * row is of this type.
         */
        static final int TYPE = 0;

        @Override public int getType() {
            return TYPE;
        }
    }

    public static class GroupItemModel extends ItemModel {
        /**
         * View type 5, the only type MyGroupAdapter inflates a row for.
         */
        public static final int TYPE = 5;
        /**
         * Member count used to pick the singular or plural member-count text.
         */
        int memberCount;

        public GroupItemModel(FavGroupInfo entry) {
            this.id = entry.getId();
            this.portraitUrl = entry.getPortraitUrl();
            this.name = entry.getName();
            this.memberCount = entry.getCount();
        }

        @Override public int getType() {
            return TYPE;
        }
    }
}
