/*
 * Connects Java to a native plugin: connect, disconnect, login and logout go to native methods,
 * and connection events come back through jniCallOnConnectorOnEvent. That method posts the event
 * to the main thread through BaseObject. On the main thread, onDispatchMessage unpacks the event,
 * and onConnectorOnEvent runs the onConnected hook on CONNECTED and then notifies connector
 * listeners. Both listener lists are created on first use and reject null and duplicate entries.
 */
package com.brivatia.sunlogin.plugin;

import android.os.Message;
import android.util.Log;

import com.brivatia.sunlogin.bean.PluginParam;
import com.brivatia.sunlogin.jni.JavaCxxManager;

import java.util.ArrayList;

abstract public class JavaPlugin extends JavaCxxManager
{
	private static final String TAG = "JavaPlugin";

	// 连接事件消息 ID
	private final static int MSG_ID_CONNECTEVENT = 1000;

	static
	{
		// The static initializer loads plugin_interface once, before any instance exists or any
		// native method here can run.
		System.loadLibrary("plugin_interface");
	}

	public JavaPlugin()
	{
		onWeakCxxRef();
	}

	public boolean ConnectPlugin(PluginParam pluginParam)
	{
		// Succeeds only when the native call returns 0; a null pluginParam throws
		// NullPointerException before any native call.
		return nativeConnectPlugin(pluginParam.getAddress(), pluginParam.getSession(),
				pluginParam.getRemoteIp(), pluginParam.getP2pService(), pluginParam.getP2pSid()) == 0;
	}

	public boolean CancelPlugin()
	{
		return nativeDisconnectPlugin() == 0;
	}

	/**
	 * 内部回调
	 */
	private ArrayList<IConnectorListener> mConnectorListeners;
	private ArrayList<IAcceptorListener> mAcceptorListeners;

	public interface IConnectorListener extends com.brivatia.sunlogin.jni.IConnectorListener
	{
	}

	interface IAcceptorListener
	{
		void loginok();
		void loginfail();
		void connnect();
		void disconnect();
		
	}

	public boolean addConnectorListener(IConnectorListener l)
	{
		if (l == null)
		{
			return false;
		}
		if (getConnectorListeners().contains(l))
		{
			return false;
		}
		return getConnectorListeners().add(l);
	}

	// 清空监听
	public void removeAllConnectorListener()
	{
		getConnectorListeners().clear();
	}

	public boolean removeConnectorListener(IConnectorListener l)
	{
		if (l == null)
		{
			return false;
		}
		if (!getConnectorListeners().contains(l))
		{
			return false;
		}
		return getConnectorListeners().remove(l);
	}
	
	public boolean addAcceptorListener(IAcceptorListener l)
	{
		if (l == null)
		{
			return false;
		}
		if (getAcceptorListeners().contains(l))
		{
			return false;
		}
		return getAcceptorListeners().add(l);
	}

	public boolean removeAcceptorListener(IAcceptorListener l)
	{
		if (l == null)
		{
			return false;
		}
		if (!getAcceptorListeners().contains(l))
		{
			return false;
		}
		return getAcceptorListeners().remove(l);
	}
	

	/**
	 * JNI 中回调上来
	 * 
	 * @param event
	 * @param error
	 */
	protected void jniCallOnConnectorOnEvent(int event, int error)
	{
		// Packs the event into arg1 and the error into arg2, so listeners always run on the main
		// thread whatever thread calls this.
		postMainThread(MSG_ID_CONNECTEVENT, event, error, null);
	}

	// 自定义主线程消息接受
	@Override
	protected boolean onDispatchMessage(Message msg)
	{
		switch (msg.what)
		{
		// 连接事件消息接受
		case MSG_ID_CONNECTEVENT:
		{
			onConnectorOnEvent(msg.arg1, msg.arg2);
			// Returning true marks the message as consumed, so Handler's default dispatch never
			// sees it.
			return true;
		}
		default:
			return super.onDispatchMessage(msg);
		}
	}

	protected int onConnectorOnEvent(int event, int error)
	{
		if (IConnectorListener.CONNECTED == event)
		{
			onConnected();
		}

		// Reads the field instead of the getter so that no list is created when nothing was
		// registered; a null list yields zero iterations.
		int i = mConnectorListeners == null ? 0 : mConnectorListeners.size();
		// Walks from the last listener to the first, so the most recently added listener hears the
		// event first. A listener that removes itself in onStatusChanged only shifts entries
		// already visited, so no other listener is skipped.
		for (i--; i >= 0; --i)
		{
			IConnectorListener c = mConnectorListeners.get(i);
			c.onStatusChanged(event, error);
		}
		// The return value is always 0, whatever the event.
		return 0;
	}

	protected void onConnected()
	{

	}

	@Override
	protected void finalize()
	{
		Log.i("Sunlogin", "[java] call JavaPlugin.finalize");
		super.finalize();
	}

	private ArrayList<com.brivatia.sunlogin.plugin.JavaPlugin.IConnectorListener> getConnectorListeners()
	{
		if (mConnectorListeners == null)
		{
			mConnectorListeners = new ArrayList<com.brivatia.sunlogin.plugin.JavaPlugin.IConnectorListener>();
		}
		return mConnectorListeners;
	}
	
	private ArrayList<com.brivatia.sunlogin.plugin.JavaPlugin.IAcceptorListener> getAcceptorListeners()
	{
		if (mAcceptorListeners == null)
		{
			mAcceptorListeners = new ArrayList<com.brivatia.sunlogin.plugin.JavaPlugin.IAcceptorListener>();
		}
		return mAcceptorListeners;
	}

	/**
	 * 获取插件信息
	 * 
	 * @param address
	 *            地址
	 * @return
	 */
	public native String nativeGetSession(String address);

	/**
	 * 获取地址参数
	 * 
	 * @return
	 */
	public native String nativeGetAddress();

	protected native int nativeConnectPlugin(String address, String session, String remoteip,
			String serv, String sid);

	protected native int nativeDisconnectPlugin();

	/**
	 * 提供给jni获取插件工具类
	 * 
	 * @return
	 */
	private static Class<?> jniGetPluginUtil()
	{
		// Hands out the class object of PluginUtil, whose helpers are all private static, so they
		// can be reached through that Class object.
		return PluginUtil.class;
	}

	public native void Login(String username, String pwd);

	public native void Logout();
}
