/*
 * Receives child touch events from an XmlView; its return becomes onTouch's result.
 */
package io.rong.engine.oray.xmlview;

import android.view.MotionEvent;
import android.view.View;

public interface OnSubViewTouchListener {
	boolean onSubViewTouch(Object sender, View paramView, MotionEvent paramMotionEvent);
}
