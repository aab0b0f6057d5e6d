/*
 * Detects two-finger swipes from raw touch events. When the second finger goes down, the starting
 * positions and spacings are recorded, and each move event is compared against them. A swipe is
 * reported when a finger has moved at least 50 pixels, both fingers moved the same way along one
 * axis within 20 of each other, and their spacing on the other axis stayed within 15 of its start.
 * Vertical and horizontal callbacks can both fire on one move event, and isSwipeing stays true
 * from a report until ACTION_UP.
 */
package com.brivatia.sunlogin.view;

import android.view.MotionEvent;

public class DoubleFingerSwipe {

  private double firstx1, firstx2, firsty1, firsty2;
  private double movex1, movex2, movey1, movey2;
  private double firstDisX, firstDisY;
  private double maxDisX, maxDisY;
  private double minDisX, minDisY;
  private double disX, disY;

  private double moveXavg;
  private double moveYavg;
  private double firstXavg;
  private double firstYavg;
  private DoubleFingerSwipeListener listener;
  private boolean isSwipeing;
  private boolean intercept;

  public DoubleFingerSwipe(DoubleFingerSwipeListener listener) {
    this.listener = listener;
  }

  public void setIntercept(boolean intercept) {
    this.intercept = intercept;
  }

  public boolean onTouchEvent(MotionEvent event) {
    // Events with any other pointer count, except the final release, are consumed but ignored.
    if (event.getPointerCount() != 2 && event.getAction() != MotionEvent.ACTION_UP) return true;
    // While intercept is set, even ACTION_UP returns here, so isSwipeing keeps its value.
    if (intercept) return true;
    switch (event.getAction()) {
      // This matches only when the pointer at index 1 goes down, because getAction keeps the
      // pointer index bits.
      case MotionEvent.ACTION_POINTER_2_DOWN: // 第二个手指按下的时候记录
        // 1.双指最初坐标
        firstx1 = event.getX(0);
        firstx2 = event.getX(1);
        firsty1 = event.getY(0);
        firsty2 = event.getY(1);

        // 2.双指最初横坐标间距
        firstDisX = firstx1 - firstx2;
        disX = firstDisX;

        // 3.双指最初横坐标间距的变化范围
        minDisX = firstDisX - 15;
        maxDisX = firstDisX + 15;

        // 4.双指最初纵坐标均值
        firstYavg = (firsty1 + firsty2) / 2;

        // 5.双指最初纵坐标间距
        firstDisY = firsty1 - firsty2;
        disY = firstDisY;

        // 6.双指最初纵坐标间距的变化范围
        minDisY = firstDisY - 15;
        maxDisY = firstDisY + 15;

        // 7.双指最初横坐标均值
        firstXavg = (firstx1 + firstx2) / 2;
        break;

      case MotionEvent.ACTION_MOVE: {
        // 1.实时双指坐标
        movex1 = event.getX(0);
        movex2 = event.getX(1);
        movey1 = event.getY(0);
        movey2 = event.getY(1);

        // 2.实时双指坐标的改变量是否达到50，防误操作
        boolean isMovex1 = Math.abs(movex1 - firstx1) >= 50;
        boolean isMovey1 = Math.abs(movey1 - firsty1) >= 50;
        boolean isMovex2 = Math.abs(movex2 - firstx2) >= 50;
        boolean isMovey2 = Math.abs(movey2 - firsty2) >= 50;
        boolean isMoved = isMovex1 || isMovey1 || isMovex2 || isMovey2;

        // 3.当前横坐标间距是否在最初值的15以内，若否，则为双指操作
        boolean isDisXStable = (disX > minDisX && disX < maxDisX);

        // Example: finger one moves down 60 and finger two moves down 55, a difference of 5, which
        // is under 20, and the product is positive, so the fingers count as moving together.
        boolean isSameVerticalMove =
                Math.abs(movey1 - firsty1 - movey2 + firsty2) < 20 && (movey1 - firsty1) * (movey2 - firsty2) > 0;

        // 4.当前纵坐标间距是否在最初值的15以内，若否，则为双指操作
        boolean isDisYStable = (disY > minDisY && disY < maxDisY);

        boolean isSameHorizontalMove =
                Math.abs(movex1 - firstx1 - movex2 + firstx2) < 20 && (movex1 - firstx1) * (movex2 - firstx2) > 0;

        // 5.最初的双指纵坐标均值-实时双指纵坐标的平均值
        moveYavg = firstYavg - (event.getY(0) + event.getY(1)) / 2;

        // 6.实时双指横坐标间距
        disX = event.getX(0) - event.getX(1);

        if (isMoved && isDisXStable && isSameVerticalMove) {
          // The cast applies to the sum, so the midpoint is integer-divided.
          listener.onDoubleFingerSwipeVertical(moveYavg, (int) (event.getX(0) + event.getX(1)) / 2,
                  (int) (event.getY(0) + event.getY(1)) / 2);
          isSwipeing = true;
        }

        // 7.最初的双指横坐标均值-实时双指横坐标的平均值
        moveXavg = firstXavg - (event.getX(0) + event.getX(1)) / 2;

        // 8.实时双指纵坐标间距
        disY = event.getY(0) - event.getY(1);

        if (isMoved && isDisYStable && isSameHorizontalMove) {
          listener.onDoubleFingerSwipeLand(moveXavg, (int) (event.getX(0) + event.getX(1)) / 2,
                  (int) (event.getY(0) + event.getY(1)) / 2);
          isSwipeing = true;
          break;
        }
        break;
      }
      case MotionEvent.ACTION_UP:
        isSwipeing = false;
        break;

      default:
        break;
    }

    return true;
  }

  public boolean isSwipeing() {
    return isSwipeing;
  }
}
