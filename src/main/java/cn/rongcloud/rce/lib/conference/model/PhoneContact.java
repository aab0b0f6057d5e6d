/*
 * Mutable bean for a contact invited by phone number, filled through setters. Equality and hashing
 * use phoneNum only, so in a HashSet two contacts with the same number but different names or ids
 * count as one, and two contacts with null numbers are equal.
 */
package cn.rongcloud.rce.lib.conference.model;

/**
 * 会议电话里按号码邀请的联系人。按号码判等。
 */
public class PhoneContact {
    private String userId;
    private String displayName;
    private String photoUri;
    private String phoneNum;

    public PhoneContact() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rejects null and also lets a subclass instance compare equal on the number
        // alone.
        if (!(o instanceof PhoneContact)) {
            return false;
        }
        String other = ((PhoneContact) o).phoneNum;
        return phoneNum == null ? other == null : phoneNum.equals(other);
    }

    @Override
    public int hashCode() {
        // Matches equals by returning 0 for a null number; changing phoneNum after the contact is
        // put in a hash collection changes its hash, so the collection can no longer find it.
        return phoneNum == null ? 0 : phoneNum.hashCode();
    }
}
