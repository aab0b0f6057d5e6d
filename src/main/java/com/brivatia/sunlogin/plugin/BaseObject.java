/*
 * Moves messages and runnables from any thread onto the Android main looper, where subclasses
 * consume them by overriding onDispatchMessage. Each postMainThread overload builds a Message and
 * hands it to the Message variant, which lazily creates one handler per object bound to the main
 * looper.
 */
package com.brivatia.sunlogin.plugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class BaseObject
{
	private Handler mMainHandler;

	class MsgHandler extends Handler
	{

		public MsgHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void dispatchMessage(Message msg)
		{
			boolean isDispatched = false;
			// A message carrying a Runnable runs that Runnable and skips onDispatchMessage; other
			// messages go to onDispatchMessage, and only if it returns false do they reach
			// Handler's default dispatch.
			if (msg.getCallback() != null)
			{
				isDispatched = true;
				msg.getCallback().run();
			} else
			{
				isDispatched = onDispatchMessage(msg);
			}

			if (!isDispatched)
			{
				super.dispatchMessage(msg);
			}
		}
	}

	/**
	 * 该方法是为了子类重写的, 该接口调用在主线程.
	 * 
	 * 如果返回值是true表示消息已经接收消耗.
	 * 
	 * @param msg
	 * @return
	 */
	protected boolean onDispatchMessage(Message msg)
	{
		return false;
	}

	public boolean postMainThread(int what, int arg1, int arg2, Object obj)
	{
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		return postMainThread(msg);
	}

	public boolean postMainThread(Runnable r)
	{
		Message msg = Message.obtain(null, r);
		return postMainThread(msg);
	}

	public boolean postMainThread(Message msg)
	{
		if (mMainHandler == null)
		{
			synchronized (this)
			{
				if (mMainHandler == null)
				{
					mMainHandler = new MsgHandler(Looper.getMainLooper());
				}
			}
		}
		msg.setTarget(mMainHandler);
		msg.sendToTarget();
		// Always returns true; the result of sendToTarget is not checked.
		return true;
	}
}
