/*
 * Wraps a native sound-chat library as a JavaPlugin. The static block loads the library when the
 * class initializes, and onCreateCxxObject hands the native object handle to the base class.
 * Capture start and stop pass straight to native calls, and their boolean results are returned
 * unchanged. The capitalized deprecated methods delegate to the camelCase ones.
 */
package com.brivatia.sunlogin.plugin.remotesoundchat;

import com.brivatia.sunlogin.plugin.JavaPlugin;

import java.util.ArrayList;

public class RemoteSoundChatJni extends JavaPlugin {
  public static final String TAG = "RemoteSoundChatJni";
  private ArrayList<IRemoteSoundChatListener> mRemoteSoundChatListeners;

  //调用 c++通过jni加载
  static { System.loadLibrary("soundchat"); }

  private native int nativeCreateCxxObject();

  public boolean startCapture() {
    return nativeStartCaptureRemoteSound();
  }

  /**
   * 启动录音
   */
  @Deprecated
  public boolean StartCapture() {
    return nativeStartCaptureRemoteSound();
  }

  public boolean stopCapture() {
    return nativeStopCaptureRemoteSound();
  }

  @Deprecated
  public boolean StopCapture() {
    return nativeStopCaptureRemoteSound();
  }

  private native boolean nativeStartCaptureRemoteSound();

  private native boolean nativeStopCaptureRemoteSound();

  public boolean addRemoteSoundChatListener(IRemoteSoundChatListener listener) {
    return true;
  }

  /**
   * Returns false for a null listener, an uncreated list or a listener that is not registered, and
   * true only after an entry is removed.
   */
  public boolean removeRemoteSoundChatListener(IRemoteSoundChatListener
          listener) {
    if (listener == null) return false;

    if (mRemoteSoundChatListeners == null) return false;

    if (mRemoteSoundChatListeners.contains(listener)) {
      mRemoteSoundChatListeners.remove(listener);
      return true;
    }

    return false;
  }

  @Deprecated
  public void AddListener(IRemoteSoundChatListener listener) {
    addRemoteSoundChatListener(listener);
  }

  @Deprecated
  public void RemoveListener(IRemoteSoundChatListener listener) {
    removeRemoteSoundChatListener(listener);
  }

  @Override
  protected long onCreateCxxObject() {
    // The native int handle is widened to long here.
    return nativeCreateCxxObject();
  }
}
