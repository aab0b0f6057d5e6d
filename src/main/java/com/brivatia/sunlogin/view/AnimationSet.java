/*
 * Extends the platform animation set so that each time a frame's transformation is computed, an
 * optional view given through setDirtyView is invalidated and redraws while the animation runs.
 */
package com.brivatia.sunlogin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;

public class AnimationSet extends android.view.animation.AnimationSet {
  private View mDirtyView;

  public AnimationSet(boolean shareInterpolator) {
    super(shareInterpolator);
  }

  public AnimationSet(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean getTransformation(long currentTime, Transformation t) {
    // No view is invalidated until setDirtyView has been given one.
    if (mDirtyView != null) {
      mDirtyView.invalidate();
    }
    return super.getTransformation(currentTime, t);
  }

  public void setDirtyView(View view) {
    mDirtyView = view;
  }
}
