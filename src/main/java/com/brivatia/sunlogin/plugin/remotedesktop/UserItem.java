/*
 * A plain holder for a user's numeric id, type and name. The private jni-prefixed setters only
 * delegate to the public setters, so both paths store values the same way.
 */
package com.brivatia.sunlogin.plugin.remotedesktop;

public class UserItem {
    private int mUserid;

    private int mUsertype;

    private String mUsername;

    public int getUserid() {

        return mUserid;
    }

    public void setUserid(int mUserid) {

        this.mUserid = mUserid;
    }

    public int getUsertype() {

        return mUsertype;
    }

    public void setUsertype(int mUsertype) {

        this.mUsertype = mUsertype;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String mUsername) {
        this.mUsername = mUsername;
    }



    private void jniSetUserid(int id) {
        setUserid(id);
    }

    private void jniSetUsertype(int type) {
        setUsertype(type);
    }



    private void jniSetUsername(String name) {
        setUsername(name);
    }
}
