/*
 * Declares status codes 0 through 10 and a single callback that reports a status change together
 * with an error code.
 */
package com.brivatia.sunlogin.jni;

public interface IConnectorListener {

	int P2P = 0;
	int FORWARD = 1;
	int LOGIN = 2;
	int CONNECTED = 3;
	int DISCONNECTED = 4;
	int FIRSTFRAME = 5;
	int P2P_CONNECTED = 6;
	int P2P_SHAKEHANDLE = 7;
	int FWD_CONNECTED = 8;
	int FWD_SHAKEHANDLE = 9;
	int FWD_DISCONNECT = 10;

	 void onStatusChanged(int status, int error);

}
