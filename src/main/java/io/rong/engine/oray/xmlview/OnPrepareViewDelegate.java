/*
 * Callback an XmlView runs with its sender and root view before showing.
 */
package io.rong.engine.oray.xmlview;

import android.view.View;

public interface OnPrepareViewDelegate {
	void onPrepareView(Object sender, View v);
}
