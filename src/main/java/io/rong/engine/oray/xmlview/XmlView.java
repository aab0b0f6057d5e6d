/*
 * Wraps an inflated layout root and routes its child views' clicks and touches to optional
 * callbacks. Subclasses register child views in the onInitClickView and onInitTouchView hooks. The
 * constructor runs both hooks and passes this object as the listener. onClick and onTouch then
 * forward to the registered listeners, and setVisibility calls the prepare delegate before
 * showing. Each callback receives the object set with setSender, or the XmlView itself when none
 * was set.
 */
package io.rong.engine.oray.xmlview;

import android.view.MotionEvent;
import android.view.View;

public class XmlView implements View.OnClickListener, View.OnTouchListener{
    private View mSelfView;
    private OnSubViewClickListener mSubViewClickListener;
    private OnPrepareViewDelegate mOnPrepareViewDelegate;
    private OnSubViewTouchListener mOnSubViewTouchListener;
    private Object mSender;

    /**
     * The hooks run inside this constructor, before any listener is set. Listeners set later still
     * take effect, because they are read when each event arrives.
     */
    public XmlView(View paramView) {
        mSelfView = paramView;
        onInitView(mSelfView);
    }

    private void onInitView(View paramView) {
        onInitClickView(paramView, this);
        onInitTouchView(paramView, this);
    }

    public void setVisibility(int paramInt) {
        // The delegate runs only when showing, and before the root becomes visible, so it can fill
        // the view first. hide uses GONE, not INVISIBLE.
        if( paramInt == View.VISIBLE && 
        		mOnPrepareViewDelegate != null){
        	Object sender = mSender;
        	if(sender == null){
        		sender = this;
        	}
        	mOnPrepareViewDelegate.onPrepareView(sender, mSelfView);
        }
        mSelfView.setVisibility(paramInt);
    }

    public void onClick(View paramView) {
        if (mSubViewClickListener != null){
        	Object sender = this.mSender;
        	if (sender == null) {
        		sender = this;
        	}
            mSubViewClickListener.onSubViewClick(sender,paramView);
        }
    }

    protected void onInitClickView(View paramView, View.OnClickListener paramOnClickListener) {
    }

    protected void onInitTouchView(View paramView, View.OnTouchListener paramOnTouchListener) {
    }

    public void setOnSubViewClickListener(OnSubViewClickListener paramOnSubViewClickListener) {
        mSubViewClickListener = paramOnSubViewClickListener;
    }

    public void setOnPrepareViewDelegate(OnPrepareViewDelegate paramOnPrepareViewDelegate) {
        mOnPrepareViewDelegate = paramOnPrepareViewDelegate;
    }

    public void setOnSubViewTouchListener(OnSubViewTouchListener paramOnSubViewTouchListener) {
        mOnSubViewTouchListener = paramOnSubViewTouchListener;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void setSender(Object sender){
        mSender = sender;
    }
    
    public boolean isShow() {
    	return mSelfView.getVisibility() == View.VISIBLE;
    }

    public boolean onTouch(View view, MotionEvent paramMotionEvent) {
        if (mOnSubViewTouchListener != null) {
        	Object sender = mSender;
        	if(sender == null){
        		sender = this;
        	}
            return this.mOnSubViewTouchListener.onSubViewTouch(sender, view, paramMotionEvent);
        }
        // With no listener set, returns false, so the touched view keeps its own touch handling.
        return false;
    }

    public View getView() {
        return mSelfView;
    }

    /**
     * Returns false when the id is not found under the root. Otherwise performClick runs that
     * child's listener, for example KeyboardCtrlView toggling a modifier.
     */
    public boolean performSubViewClick(int viewId) {
        View pview = getView().findViewById(viewId);
        if (pview != null) {
            return pview.performClick();
        }
        return false;
    }
}
