/*
 * Receives clicks on an XmlView's child views, along with the sender.
 */
package io.rong.engine.oray.xmlview;

import android.view.View;

public interface OnSubViewClickListener {
	void onSubViewClick(Object sender, View paramView);
}
