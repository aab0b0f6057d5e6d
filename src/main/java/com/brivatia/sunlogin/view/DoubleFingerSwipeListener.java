/*
 * Callbacks for horizontal and vertical two-finger swipes, each giving the distance moved and the
 * touch point.
 */
package com.brivatia.sunlogin.view;

public interface DoubleFingerSwipeListener {

  void onDoubleFingerSwipeLand(double distance, int touchX, int touchY);

  void onDoubleFingerSwipeVertical(double distance, int touchX, int touchY);


}
