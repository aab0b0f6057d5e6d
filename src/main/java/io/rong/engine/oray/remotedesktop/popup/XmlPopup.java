/*
 * Wraps the inflated root in an XmlView and hands that XmlView to the subclasses' two-argument
 * onInitView as the click listener. Listener, prepare-view and visibility calls are forwarded to
 * it as well.
 */
package io.rong.engine.oray.remotedesktop.popup;

import android.content.Context;
import android.view.View;

import io.rong.engine.oray.xmlview.OnPrepareViewDelegate;
import io.rong.engine.oray.xmlview.OnSubViewClickListener;
import io.rong.engine.oray.xmlview.XmlView;

/**
 * Xml View 弹出窗口<br/>
 * 
 */
public class XmlPopup extends Popup {
	protected XmlView mXmlView;

	public XmlPopup(Context context) {
		super(context);
	}

	public XmlPopup(Context context, int layout) {
		super(context, layout);
	}

	protected void onInitView(View root) {
		// Created once here; with the one-argument constructor this hook never runs, so mXmlView
		// stays null for the setters and for show below.
		if (mXmlView == null) {
			mXmlView = new XmlView(root);
			mXmlView.setSender(this);
		}
		onInitView(root, mXmlView);
	}

	protected void onInitView(View root, View.OnClickListener listener) {
	}

	public void setOnSubViewClickListener(OnSubViewClickListener listener) {
		mXmlView.setOnSubViewClickListener(listener);
	}

	/**
	 * 装载 View 回调
	 * 
	 * @param callback
	 */
	public void setOnPrepareViewDelegate(OnPrepareViewDelegate callback) {
		mXmlView.setOnPrepareViewDelegate(callback);
	}

	/**
	 * 显示
	 */
	public void show(View anchor) {
		mXmlView.setVisibility(View.VISIBLE);
		super.show(anchor);
	}

}
