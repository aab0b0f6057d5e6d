// Stand-in for the remote-desktop SDK's native-peer base class, written from this app's calls: it
// creates the native object once (onCreateCxxObject) and posts to the main thread through BaseObject.
package com.brivatia.sunlogin.jni;

import com.brivatia.sunlogin.plugin.BaseObject;

public abstract class JavaCxxManager extends BaseObject {
    /** Handle of the native object this Java object stands for; 0 when there is none. */
    private long mCxxObject;

    protected abstract long onCreateCxxObject();

    /** Called once from the plug-in's constructor, after the subclass's library is loaded. */
    protected void onWeakCxxRef() {
        mCxxObject = onCreateCxxObject();
    }

    /** Declared without throws so that subclasses can call it plainly; only drops the handle. */
    @Override
    protected void finalize() {
        mCxxObject = 0;
    }
}
