/*
 * Carries one chosen contact or group between screens through a Parcel. The constructor that takes
 * a Parcel must read the fields in exactly the order writeToParcel writes them. Enum fields travel
 * as their constant names, and null is kept as null. Equality and hashing look only at id, so
 * entries with the same id collapse into one in a set even if their type or name differ.
 */
package cn.rongcloud.rce.kit.ui.group;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.rce.lib.model.GroupInfo;
import io.rong.imlib.model.Conversation;

/**
 * 已选中的联系人或群组（转发、选人页面之间传递），以 id 区分
 */
public class SelectedContactInfo implements Parcelable {
    private String id;
    private String name;
    private String portraitUrl;
    private Conversation.ConversationType conversationType;
    private GroupInfo.GroupType groupType;
    private int defaultIcon;
    /**
     * True by default, so an entry built with the no-arg constructor is selectable unless
     * setCheckable(false) is called.
     */
    private boolean checkable = true;

    public SelectedContactInfo() {
    }

    /**
     * The read order must mirror writeToParcel field by field; a field added on one side only
     * would shift every later value.
     */
    protected SelectedContactInfo(Parcel in) {
        id = in.readString();
        name = in.readString();
        portraitUrl = in.readString();
        String type = in.readString();
        // valueOf throws IllegalArgumentException if the name is not a constant of the enum, so
        // both sides need the same constants.
        conversationType = type == null ? null : Conversation.ConversationType.valueOf(type);
        String group = in.readString();
        groupType = group == null ? null : GroupInfo.GroupType.valueOf(group);
        defaultIcon = in.readInt();
        // The boolean is stored as 1 or 0; any value other than 1 reads back as false.
        checkable = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(portraitUrl);
        dest.writeString(conversationType == null ? null : conversationType.name());
        dest.writeString(groupType == null ? null : groupType.name());
        dest.writeInt(defaultIcon);
        dest.writeInt(checkable ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<SelectedContactInfo> CREATOR = new Creator<SelectedContactInfo>() {
        @Override
        public SelectedContactInfo createFromParcel(Parcel in) {
            return new SelectedContactInfo(in);
        }

        @Override
        public SelectedContactInfo[] newArray(int size) {
            return new SelectedContactInfo[size];
        }
    };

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

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(Conversation.ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public GroupInfo.GroupType getGroupType() {
        return groupType;
    }

    public void setGroupType(GroupInfo.GroupType groupType) {
        this.groupType = groupType;
    }

    public int getDefaultIcon() {
        return defaultIcon;
    }

    public void setDefaultIcon(int defaultIcon) {
        this.defaultIcon = defaultIcon;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SelectedContactInfo)) return false;
        SelectedContactInfo that = (SelectedContactInfo) o;
        // Only id is compared, and two null ids count as equal; for example, a contact and a group
        // that share the id string "42" are equal.
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hashes, and a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }
}
