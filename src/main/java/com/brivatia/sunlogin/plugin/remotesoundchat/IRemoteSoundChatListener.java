/*
 * Listener callback interface reporting a status code with an error code.
 */
package com.brivatia.sunlogin.plugin.remotesoundchat;

/**
 * 对象监听函数
 */
public interface IRemoteSoundChatListener {
  void onStatusChanged(int status, int errorCode);
}
