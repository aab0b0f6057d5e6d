/*
 * Callbacks for tap, double-tap, long-press and confirmed single-tap gestures, each receiving its
 * MotionEvent.
 */
package com.brivatia.sunlogin.view;

import android.view.MotionEvent;

public interface IOnGestureListener {

  void onSingleTap(MotionEvent e); // 点击

  void onDoubleTap(MotionEvent e); // 双击

  void onLongPress(MotionEvent e); // 长按

  void onSingleTapConfirmed(MotionEvent e); // 确认单点
}
