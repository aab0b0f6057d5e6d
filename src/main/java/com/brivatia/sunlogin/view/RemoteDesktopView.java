package com.brivatia.sunlogin.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.brivatia.sunlogin.entity.KeyMapping;
import com.brivatia.sunlogin.plugin.remotedesktop.RemoteDesktopJni;
import com.brivatia.sunlogin.util.LogUtil;
import com.brivatia.sunlogin.util.ThreadPoolManage;
import com.brivatia.sunlogin.util.UIUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ClickableViewAccessibility")
public class RemoteDesktopView extends View implements ScaleGestureDetector.OnScaleGestureListener,
        TouchGestureDetector.OnTouchGestureListener, DoubleFingerSwipeListener{
    /** 日志标签 */
    private final String TAG = "RemoteDesktopView";

    // debugging
    private static final boolean VERBOSE = true;

    // parameters for the encoder
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
    private static final int FRAMES_PER_SECOND = 5;
    private static final int IFRAME_INTERVAL = 3;          // seconds between I-frames
    private static final int BIT_RATE = 400000;      //400kbps

    /**  Completion of calculation frame rate timeout timer task, the value should be more than a normal value  ms */
    private static final int COMPUTE_FSP_TIMEOUT = 5000;
    /** Interval to complete the calculation of interval frame rate   */
    private static final int COMPUTE_FSP_UNUSE = 1000 * 60;

    static final int SCALE_MIN = 0;
    static final int SCALE_MAX = 1;
    static final int SCALE_MID = 2;
    /** The PC side desktop pixel density , density of typical PC desktop  */
    static final float COMPUTER_DENSITY = 80f;

    private int mScaleMode = SCALE_MID;

    // Screen file width and height
    private int mScreenWidth;
    private int mScreenHeight;

    private boolean blackbackgroud;
    /** trigger TouchEvent listener */
    protected TouchGestureDetector mTouchGestureImpl;
    private PointF mCursorPoint;
    /** Desktop zoom center point , the use of MOVE mode */
    private PointF mScaleCenter = new PointF();
    /** Desktop zoom bounds: min, max and mid */
    private Rect[] mBeyonRect;
    /** Drag pull out desktop layer */
    public Rect mDesktopRect = new Rect();

    // Draw a bitmap matrix , enlarge , move , rotate
    private Matrix mMatrix = new Matrix();
    private Matrix mInvertMatrix = new Matrix();
    // Whether remote control is active
    private boolean isControl;
    //Phone model control, the default mobile control
    public static boolean androidMode = false;
    //keyboardhight
    private int keyboardHight = 0;
    // upkeyboardhight
    private int upkeyboardHight = 0;
    //keyboardViewhight
    private int keyboardViewHight = 0;
    // stop move desktop
    private boolean stopMoveDesktop = false;
    /** screen click event is intercepted , use when interface module word as an event processing mode */
    private boolean interceptSingleTap = false;
    /** computer desktop width */
    private int mDesktopWidth;
    /** computer desktop height */
    private int mDesktopHeight;
    private int mTouchSlop;
    private float mDownX, mDownY;

    private RemoteDesktopJni mJNI;

    private OnFpsListener mFpsListener;
    private long mLastComputeFrameCount;
    private long mLastComputeTime;

    private OnSingleTapListener mOnSingleTapListener;
    private ScaleGestureDetector scaleGestureDetector;
    /** Judge whether the multi-finger gesture slide */
    private DoubleFingerSwipe doubleFingerSwipe;
    // Scaling state
    private boolean isScaleing = false;
    /** scale rect */
    private Rect mDragBegin, mDragEnd;
    /** The context */
    private Context mContext;
    /** Record whether to start the timer state */
    private boolean isStartSurfaceRecorder = false;
    /** Input surface for MediaCodec encoder  */
    private Surface mInputSurface;
    /** Encode the data comes from the phone screen shots */
    private Canvas mInputCanvas;
    /** MediaCodec coding  */
    private MediaCodec mEncoder;
    /** Muxer writer  */
    private MediaMuxer mMuxer;
    private boolean mMuxerStarted;
    /** MediaCodec encoding information  */
    private MediaCodec.BufferInfo mBufferInfo;
    /** Index for the media file tracks  */
    private int mTrackIndex;

    private long mFakePts;
    /** Video file storage path and name  */
    private File mOutputfile;
    /** Timer with MediaCodec cooperation  */
    private Timer mRecorderTimer;
    /** Timer tasks with MediaCodec cooperation  */
    private TimerTask mRecorderTimerTask;

    private MoveDesktopTool tool;
    private boolean isFirstDrag = true;
    private boolean isOnDragging = false;
    private boolean isOnWheelScroll = false;
    private RectF tempRect1 = new RectF();
    private RectF tempRect2 = new RectF();

    public RemoteDesktopView(Context context) {
        super(context);
        this.mContext = context;
        _init();
    }

    public RemoteDesktopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        _init();
    }

    public RemoteDesktopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        _init();
    }

    // Initialization
    private void _init() {
        /** get screen Width and height */
        mScreenWidth = UIUtils.getScreenWidth(getContext());
        mScreenHeight = UIUtils.getScreenHeight(getContext());

        mDragBegin = new Rect();
        mDragEnd = new Rect();
        // Create a GestureDetector object
        scaleGestureDetector = new ScaleGestureDetector(this.getContext(), this);
        doubleFingerSwipe = new DoubleFingerSwipe(this);
        mTouchGestureImpl = new TouchGestureDetector(this.getContext(), this);
        mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        if (mCursorPoint != null) {
            mCursorPoint.x = this.getWidth() / 2;
            mCursorPoint.y = this.getHeight() / 2;
        }
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * set desktop Jni class
     */
    public void setDesktopJni(RemoteDesktopJni jni) {
        mJNI = jni;
    }

    /**
     * Set keyboard height
     *
     * @param hight
     */
    public void setKeyboardHight(int hight) {
        keyboardHight = hight;
    }

    /**
     * set keyboardView Hight
     *
     * @param hight
     */
    public void setkeyboardViewHight(int hight) {
        keyboardViewHight = hight;
    }

    /**
     * Binding Tool
     */
    public void bindMoveDesktopTool(MoveDesktopTool tool) {
        this.tool = tool;
    }

    /**
     * Set the top offset the desktop may be scrolled down to
     */
    public void setUpkeyboardHight(int upHight) {
        upkeyboardHight = upHight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        // Android info
        if (androidMode) {
            final int action = event.getActionMasked();
            //The current operation pointer IDindex
            final int pointerId = event.getPointerId(event.getActionIndex());
            float x = 0, y = 0;
            int downState = 0;
            final float[] points = new float[2];
            points[0] = event.getX();
            points[1] = event.getY();
            // In Android mode touches are mapped to remote coordinates and sent as raw
            // single-touch events. The gesture detector below still receives them as well.
            boolean isInRectDesktop = transformPointToDesktop(points);
            x = points[0];
            y = points[1];
            int touchCount = event.getPointerCount();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downState = 1;
                    mDownX = event.getX();
                    mDownY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    downState = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 如果没有超出其滑动的可识别值
                    if (Math.abs(event.getX() - mDownX) < mTouchSlop
                            && Math.abs(event.getY() - mDownY) < mTouchSlop) {
                        return true;
                    } else {
                        downState = 1;
                    }
                    break;
            }
            /**
             * 当只有一个操作点的时候发送点击事件
             */
            if (touchCount == 1 && isInRectDesktop) {
                mJNI.SendSingleTouch((int) x, (int) y, downState, pointerId);
                LogUtil.i("remoteclick", "isdown:"
                        + downState + "id:" + pointerId
                        + "downX:" + x
                        + "downY:" + y);
            }
        } else {
            // In desktop mode two-finger swipe and pinch detection both see every event. Their
            // state flags are checked in onDrag so dragging does not overlap them.
            doubleFingerSwipe.onTouchEvent(event);
            scaleGestureDetector.onTouchEvent(event);
        }
        if (mTouchGestureImpl != null) {
            ret = mTouchGestureImpl.onTouchEvent(event);
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        onKeyDownUp(keyCode, event, false);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG,"onKeyDown");
        onKeyDownUp(keyCode, event, true);
        return super.onKeyDown(keyCode, event);
    }

    private boolean onKeyDownUp(int keyCode, KeyEvent event, boolean isDown) {
        // Only keys present in KeyMapping are forwarded. Unmapped keys and empty mappings fall
        // through, and super still handles every key.
        String strKey = KeyMapping.mAndroidKeysMap.get(keyCode);
        if (strKey != null) {
            if (strKey.length() > 0) {
                if (isDown) {
                    mJNI.SendKeyDown(strKey, 0);
                } else {
                    mJNI.SendKeyUp(strKey, 0);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // On a size change the rect, the bounds and the cursor are all cleared, so the layout
            // calls below rebuild them for the new size.
            mDesktopRect.setEmpty();
            mBeyonRect = null;
            mCursorPoint = null;
        }
        layoutDesktop(changed, left, top, right, bottom);
        layoutCursor(changed, left, top, right, bottom);
    }

    private void layoutDesktop(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // 计算边界
        computeBeyond(width, height, mDesktopWidth, mDesktopHeight);
        // Only an empty rect is reset to the mode's bound, so a user's zoom or pan survives a
        // layout pass where the size did not change.
        if (mDesktopRect.isEmpty()) {
            if (mScaleMode == SCALE_MIN) {
                mDesktopRect.set(mBeyonRect[SCALE_MIN].left, mBeyonRect[SCALE_MIN].top,
                        mBeyonRect[SCALE_MIN].right, mBeyonRect[SCALE_MIN].bottom);
            } else if (SCALE_MAX == mScaleMode) {
                mDesktopRect.set(mBeyonRect[SCALE_MAX].left, mBeyonRect[SCALE_MAX].top,
                        mBeyonRect[SCALE_MAX].right, mBeyonRect[SCALE_MAX].bottom);
            } else if (SCALE_MID == mScaleMode) {
                mDesktopRect.set(mBeyonRect[SCALE_MID].left, mBeyonRect[SCALE_MID].top,
                        mBeyonRect[SCALE_MID].right, mBeyonRect[SCALE_MID].bottom);
            }
        }
    }

    private void layoutCursor(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (mCursorPoint == null) {
            mCursorPoint = new PointF();
            mCursorPoint.x = width / 2;
            mCursorPoint.y = height / 2;
        }
    }

    /**
     * mDragEnd records the rect clamped to the full-screen size. adjustView snaps back to it when
     * a pinch overshoots SCALE_MAX.
     */
    private void zoomIn(Rect oldRect, PointF oldPoint,
                        PointF newPoint, float scale) {
        float beginWidth = oldRect.width();
        float beginHeight = oldRect.height();
        float endWidth = beginWidth * scale;
        float endHeight = beginHeight * scale;
        //When the magnification exceeds the full screen bound
        Rect rectFullScreen = mBeyonRect[SCALE_MAX];
        if (endWidth > rectFullScreen.width() || endHeight > rectFullScreen.height()) {
            overlapRect(oldRect, oldPoint, newPoint, rectFullScreen.width(), rectFullScreen.height(), mDragEnd);
        }
        overlapRect(oldRect, oldPoint, newPoint, endWidth, endHeight, mDesktopRect);
        invalidate();
    }

    /**
     * The result is the size newWidth x newHeight, placed so that the desktop point under
     * oldCenter moves to newCenter. For example, scaling a rect at left 0, width 100 by 2 around
     * x=50 gives left -50, width 200.
     */
    private void overlapRect(Rect oldrect, PointF oldCenter, PointF newCenter, float newWidth, float newHeight, Rect newrect) {
        float difX = oldCenter.x - oldrect.left;
        float difY = oldCenter.y - oldrect.top;
        float newX = difX * newWidth / oldrect.width();
        float newY = difY * newHeight / oldrect.height();
        float x = -(newX - difX) + (newCenter.x - oldCenter.x);
        float y = -(newY - difY) + (newCenter.y - oldCenter.y);
        double unrounded = oldrect.left + x;
        // Adding .5 before the int cast rounds to the nearest value for positive numbers, but
        // negative offsets are truncated toward zero.
        int left = (int) (unrounded + .5);
        unrounded = oldrect.top + y;
        int top = (int) (unrounded + .5);
        newrect.set(left, top, (int) (left + newWidth), (int) (top + newHeight));
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The input method talks to this view through MyInputConnection, which sends committed
        // text to the remote side instead of editing local text.
        return new MyInputConnection(this, false);
    }

    public void switchTouchMode(int touchMode) {
        mTouchGestureImpl = new TouchGestureDetector
                (this.getContext(),
                        RemoteDesktopView.this);
        if (mCursorPoint != null) {
            mCursorPoint.x = this.getWidth() / 2;
            mCursorPoint.y = this.getHeight() / 2;
        }
    }

    /**
     * calculate rect in the proper position
     */
    public void adjustView() {
        Rect beginRect = mDesktopRect;
        Rect minRect = mBeyonRect[SCALE_MIN];
        Rect maxRect = mBeyonRect[SCALE_MAX];
        Rect endRect = new Rect();
        final int vDeskTopWidth = mDesktopRect.width();
        final int vDeskTopHeight = mDesktopRect.height();
        final int minRectWidth = minRect.width();
        final int minRectHeight = minRect.height();
        final int maxRectWidth = maxRect.width();
        final int maxRectHeight = maxRect.height();
        // Smaller than the minimum bound
        if (vDeskTopWidth < minRectWidth
                && vDeskTopHeight < minRectHeight) {
            endRect.set(minRect);
        } else if (vDeskTopWidth > maxRectWidth
                && vDeskTopHeight > maxRectHeight) {
            endRect.set(mDragEnd);
        } // original display mode
        else {
            endRect.set(beginRect);
        }
        int width = this.getWidth();
        int height = this.getHeight();
        // The rectangle is larger than the zoom screen after the desktop
        // If the left and right areas are out of bounds
        if (endRect.width() > width && endRect.height() > height) {
            // First check the left and right areas are out of bounds
            // If the left out of bounds
            if (endRect.left > 0) {
                endRect.offset(-endRect.left, 0);
            } // The lower right corner not covered left and first check
            else if (endRect.right < width) {
                endRect.offset(width - endRect.right, 0);
            }
            // If it is out of bounds
            if (endRect.top > 0) {
                endRect.offset(0, -endRect.top);
            } else if (endRect.bottom < height) {
                endRect.offset(0, height - endRect.bottom);
            }
        } // The rectangle wider than the zoom screen after the desktop
        else if (endRect.width() > width) {
            // If the left and right areas do not cover screen
            if (endRect.left > 0) {
                endRect.offset(-endRect.left, 0);
            } else if (endRect.right < width) {
                endRect.offset(width - endRect.right, 0);
            }
            // An axis that fits inside the view is centred. For example, view height 1920 and rect
            // height 608 give top (1920-608)/2 = 656.
            int t = (int) ((height - endRect.height()) / 2f
                    + .5f);
            endRect.offset(0, t - endRect.top);
        } // The rectangle is higher than the zoom screen after the desktop
        else if (endRect.height() > height) {
            // Left and right areas if not covered with the middle
            // If the top and bottom areas if the test box does not overlap
            if (endRect.top > 0) {
                endRect.offset(0, -endRect.top);
            } else if (endRect.bottom < height) {
                endRect.offset(0, (height - endRect.bottom));
            }
            int t = (int) ((width - endRect.width()) / 2f
                    + .5f);
            endRect.offset((t - endRect.left), 0);
        }
        // Animates in 10 linear steps 10 ms apart, about 100 ms, writing each step into
        // mDesktopRect.
        ScreenAnimation anime = new ScreenAnimation(beginRect, endRect);
        LogUtil.v(TAG, "beginRect:" + beginRect
                + ", endRect:" + endRect);
        anime.SetAnimationListener(new Listener());
        anime.Start();
    }

    class Listener implements IAnimationListener {
        @Override
        public void change(Rect rect) {
            LogUtil.v(TAG, "animation... rect:"
                    + rect);
            mDesktopRect.set(rect);
            invalidate();
        }

        @Override
        public void begin(Rect rect) {
        }

        @Override
        public void end(Rect rect) {
        }
    }

    /**
     * Animation interface
     *
     */
    interface IAnimationListener {
        /**
         * notify matrix value changed
         *
         * @param values
         */
        void change(Rect values);

        /**
         * notify animation begining
         *
         * @param values
         */
        void begin(Rect values);

        /**
         * notify animation ending
         *
         * @param values
         */
        void end(Rect values);
    }

    class ScreenAnimation {
        Rect BeginRect;
        Rect EndRect;
        Handler mHandler;
        IAnimationListener listener;
        int mMaxSteps = 10;
        int mSteps = 0;

        public ScreenAnimation(Rect begin, Rect end) {
            BeginRect = new Rect(begin);
            EndRect = new Rect(end);
        }

        public void SetAnimationListener(IAnimationListener l) {
            listener = l;
        }

        public void Start() {
            if (mHandler == null) {
                // new Handler() binds to the calling thread's looper, so Start must be called from
                // a thread that has a looper, normally the UI thread.
                mHandler = new Handler();
            }
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Rect vScreen = new Rect();
                    // Integer maths: the step is multiplied before dividing by mMaxSteps, so the
                    // last step lands exactly on EndRect.
                    ++mSteps;
                    vScreen.left = BeginRect.left
                            + (EndRect.left - BeginRect.left)
                            * mSteps / mMaxSteps;
                    vScreen.top = BeginRect.top
                            + (EndRect.top - BeginRect.top)
                            * mSteps / mMaxSteps;
                    vScreen.right = BeginRect.right
                            + (EndRect.right - BeginRect.right)
                            * mSteps / mMaxSteps;
                    vScreen.bottom = BeginRect.bottom
                            + (EndRect.bottom - BeginRect.bottom)
                            * mSteps / mMaxSteps;
                    if (listener != null) {
                        listener.change(vScreen);
                    }
                    if (mSteps < mMaxSteps) {
                        mHandler.postDelayed(this, 10);
                    } else {
                        // Execution completed
                        listener.end(vScreen);
                    }
                }
            };
            mHandler.postDelayed(r, 10);
        }
    }

    /**
     * Single tap screen event handling
     */
    @Override
    public void onSingleTap(MotionEvent e) {
        if (mOnSingleTapListener != null) {
            mOnSingleTapListener.onSingleTap(e);
        }
        if (!isControl()) {
            return;
        }
        float[] points = new float[2];
        points[0] = e.getX();
        points[1] = e.getY();
        boolean bInDesktop = transformPointToDesktop(points);
        // interceptSingleTap lets the listener above take a tap without it becoming a remote
        // click. The listener is always told first, even when not in control.
        if (bInDesktop && !interceptSingleTap && !androidMode) {
            mJNI.SendMouseLBDown("", (int) points[0], (int) points[1], true);
            mJNI.SendMouseLBUp("", (int) points[0], (int) points[1], true);
        }
    }

    public boolean transformPointToDesktop(float[] points) {
        // The hit test uses mDesktopRect, while the mapping uses the inverse of the CENTER-fitted
        // matrix. When the bitmap's aspect ratio differs from the rect, a point inside the rect
        // but in the letterbox maps outside the bitmap. The array is overwritten in place only
        // when this returns true.
        if(!mDesktopRect.contains((int)points[0],(int)points[1])){
            return false;
        }
        // This inverse matrix is the one from the last onDraw. Before the first frame it is the
        // identity, so view coordinates pass through unchanged.
        mInvertMatrix.mapPoints(points);
        LogUtil.v(TAG, "desktop, x:" + points[0]
                + ", y:" + points[1]);
        return true;
    }

    @Override
    public void onDoubleTap(MotionEvent e) {
        if (androidMode) {
            return;
        }
        if (!isControl()) {
            return;
        }
        float[] points = new float[2];
        points[0] = e.getX();
        points[1] = e.getY();
        boolean bInDesktop = transformPointToDesktop(points);
        if (bInDesktop) {
            // A double click is sent as two full down/up pairs at the same point.
            mJNI.SendMouseLBDown("", (int) points[0], (int) points[1], true);
            mJNI.SendMouseLBUp("", (int) points[0], (int) points[1], true);
            mJNI.SendMouseLBDown("", (int) points[0], (int) points[1], true);
            mJNI.SendMouseLBUp("", (int) points[0], (int) points[1], true);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (androidMode) {
            return;
        }
        if (!isControl()) {
            return;
        }
        float[] points = new float[2];
        points[0] = e.getX();
        points[1] = e.getY();
        boolean bInDesktop = transformPointToDesktop(points);
        if (bInDesktop && !interceptSingleTap) {
            mJNI.SendMouseRBDown("", (int) points[0], (int) points[1], true);
            mJNI.SendMouseRBUp("", (int) points[0], (int) points[1], true);
        }
    }

    @Override
    public boolean onWheelScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (androidMode) {
            return false;
        }
        //In the process of the mouse moving , rolling shaft is invalid , make sure continuous scrolling
        if (isOnDragging) {
            isOnWheelScroll = false;
            return false;
        }

        int action = e2.getAction();
        float[] points = new float[2];
        points[0] = e2.getX();
        points[1] = e2.getY();
        boolean isInRectDesktop = transformPointToDesktop(points);
        if (isInRectDesktop) {

            //If a finger , release the wheel shaft is invalid , make sure continuous scrolling
            if (MotionEvent.ACTION_UP == (action & MotionEvent.ACTION_MASK)) {
                isOnWheelScroll = false;
                return false;
            }

            isOnWheelScroll = true;
            // Both branches do the same thing, so the scroll always moves the view by the finger
            // movement on both axes.
            if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                // Land
                scrollDesktop(-(int) distanceX, -(int) distanceY);
            } else {
                // Vertical
                scrollDesktop(-(int) distanceX, -(int) distanceY);
            }
        } else {
            isOnWheelScroll = false;
        }
        return false;
    }

    @Override
    public boolean onDrag(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (androidMode) {
            return false;
        }
        if (isControl() && !isScaleing && !doubleFingerSwipe.isSwipeing()) {
            //In the process of scrolling wheel shaft mouse cursor does not generate response , make sure continuous scrolling
            if (isOnWheelScroll) {
                isOnDragging = false;
                return false;
            }

            float[] begin = new float[2];
            begin[0] = e1.getX();
            begin[1] = e1.getY();

            float[] end = new float[2];
            end[0] = e2.getX();
            end[1] = e2.getY();
            if (transformPointToDesktop(begin)) {
                // The end point is always mapped, so a drag that leaves the desktop still sends
                // remote coordinates.
                mInvertMatrix.mapPoints(end);

                LogUtil.v(TAG, "onDrag, action:" + e2.getAction());

                // The first drag callback presses the left button at the start point. Later
                // callbacks move the pointer, and ACTION_UP releases the button and re-arms the
                // first-drag state.
                if (isFirstDrag) {
                    isFirstDrag = false;
                    mJNI.SendMouseLBDown("", (int)begin[0],(int)begin[1], true);
                } else {

                    int action = e2.getAction();
                    //As long as one finger is released was deemed completed drag
                    if (MotionEvent.ACTION_UP == (action & MotionEvent.ACTION_MASK)) {
                        isFirstDrag = true;
                        isOnDragging= false;
                        mJNI.SendMouseLBUp("", (int)end[0],(int)end[1], true);
                        return false;
                    }

                    isOnDragging = true;
                    mJNI.SendMouseMove("", (int)end[0],(int)end[1], true);
                }

            } else {
                isOnDragging = false;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Drag screen , determine whether to allow its continued movement of
     *
     * @param x
     *            current drag point X axis
     * @return
     */
    public boolean canMoveX(float x) {
        return !(x > mDesktopRect.right);
    }

    /**
     * Drag screen , determine whether to allow its continued movement of
     *
     * @param y
     *            current drag point y axis
     * @return
     */
    public boolean canMoveY(float y) {
        return !(y > mDesktopRect.bottom);
    }


    /**
     * Roll desktop distanceX distanceY unified
     * distanceX distance left move the cursor is positive

     */

    private int scrollDesktop(int distanceX, int distanceY) {
        // The offset is clamped so that a desktop larger than the viewport never exposes a gap,
        // where the usable height excludes both keyboard heights. It returns the X offset applied,
        // or the Y offset when X is 0.
        if (distanceX == 0 && distanceY == 0) {
            return 0;
        }
        // Set desktop rendering
        final Rect dstRect = mDesktopRect;
        // If the display does not have a distance between the top and bottom edges of the up and down
        // The following comparison on the viewport height is the width of the viewport
        // The result is that the ultimate effect rolling or overflow desktop
        final int viewHeight = this.getHeight() - keyboardHight - keyboardViewHight;
        final int viewWidth = this.getWidth();
        if (dstRect.width() <= viewWidth && dstRect.height() <= viewHeight) {
            return 0;
        }
        if (dstRect.width() <= viewWidth) {
            distanceX = 0;
        }
        // If the desktop zoomed after the left border not go over
        // Mobile desktop boundary should not go
        else if (distanceX > 0 && (dstRect.left + distanceX) > 0) {
            distanceX = -dstRect.left;
        } else if (distanceX < 0 && (dstRect.right + distanceX) < viewWidth) {
            distanceX = viewWidth - dstRect.right;
        }
        // If the desktop zoomed top and bottom edges are not at all over
        // Mobile desktop boundary should not go
        if (dstRect.height() < viewHeight) {
            distanceY = 0;
        } else if (distanceY > 0 && (dstRect.top + distanceY) > upkeyboardHight) {
            distanceY = upkeyboardHight - dstRect.top;
        } else if (distanceY < 0 && (dstRect.bottom + distanceY) < viewHeight) {
            distanceY = viewHeight - dstRect.bottom;
        }
        if (distanceX == 0 && distanceY == 0) {
            return 0;
        }
        // invalidate is called before the offset is applied. That is fine because drawing happens
        // on a later frame.
        invalidate();
        dstRect.offset(distanceX, distanceY);
        return distanceX == 0 ? distanceY : distanceX;
    }

    /**
     * IMEmove desktop view up to leave a movable area
     */
    public void moveOverKeyboard() {
        post(new moveOverKeyboardThread());

    }

    class moveOverKeyboardThread extends Thread {
        @Override
        public void run() {

            synchronized (ALPHA) {
                int i = 0;
                while (i <= 60) {
                    i++;
                    // 61 steps of 10 px move the desktop up 610 px at once, without a redraw, on
                    // the UI thread.
                    mDesktopRect.offset(0, -10);
                }
            }
            super.run();
        }
    }


    /**
     * Move this view
     */

    private boolean enterThread = true;

    public void moveDesktopView(final int directionX, final int directionY, final int startX, final int startY) {
        final Handler handler = new Handler();
        if (enterThread) {
            // enterThread blocks a second loop while one is running. The runnable moves the rect
            // every 10 ms until stop is set or the start point leaves the desktop, and it never
            // calls invalidate.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!stopMoveDesktop
                            && transformPointToDesktop(new float[]{startX, startY})) {
                        mDesktopRect.offset(directionX, directionY);
                        handler.removeCallbacks(this);
                        handler.postDelayed(this, 10);
                        enterThread = false;
                    } else {
                        enterThread = true;
                    }
                }
            }, 10);
        }

    }

    //Stop moving desktop view
    public void setStopMoveDesktop(boolean stopMove) {
        stopMoveDesktop = stopMove;
    }

    /**
     * Move the desktop view to the right side
     */
    public void moveRectToRightEdge() {
        // The right edge lines up with the full screen width rather than the view width, which
        // differ when the view does not span the screen.
        mDesktopRect.offset((UIUtils.getScreenWidth(getContext()) -
                mDesktopRect.right), 0);
    }

    /**
     * Move desktop view to the bottom
     */
    public void moveRectToBottomEdge() {
        mDesktopRect.offset(0, UIUtils.getScreenHeight(getContext()) -
                mDesktopRect.bottom);
    }

    /**
     * Update him end the resolution , bring up the Fragment , use this
     *
     * @return always true
     */
    public boolean updateDesktopRect(int width, int height) {
        // A new size clears the rect and the bounds, so the next layout rebuilds them for it.
        if (width != mDesktopWidth || height != mDesktopHeight) {
            mDesktopRect.setEmpty();
            mBeyonRect = null;
        }
        mDesktopWidth = width;
        mDesktopHeight = height;
        return true;
    }

    /**
     * Set whether the phone control before the phone possession , non possession
     * true: possession
     * false: non possession
     *
     * @return whether the state changed
     */
    public boolean setControl(boolean control) {
        // The return value reports whether the state changed, so callers can skip repeated work.
        if (isControl != control) {
            isControl = control;
            return true;
        } else {
            return false;
        }
    }

    public void setAndroidMode(boolean android) {
        androidMode = android;
    }

    /**
     * Whether control is held
     * true: with
     * false: non possession
     * @return
     */
    public boolean isControl() {
        return isControl;
    }

    /**
     * Calculate the edge section
     *
     * @param width
     * @param height
     */
    private void computeBeyond(int width, int height, int desktopWidth, int desktopHeight) {
        // The three bounds are computed lazily and cached. onLayout sets mBeyonRect to null when
        // the size changes, so they are rebuilt then.
        if (mBeyonRect == null) {
            mBeyonRect = new Rect[3];
            mBeyonRect[SCALE_MIN] = new Rect();
            mBeyonRect[SCALE_MAX] = new Rect();
            mBeyonRect[SCALE_MID] = new Rect();
        }
        //Calculate the boundary values according to the initial value of the default
        Rect rectOrig = mBeyonRect[SCALE_MIN];
        if (rectOrig.isEmpty()) {
            minRect(width, height, desktopWidth, desktopHeight, rectOrig);
        }
        //Calculated as full-screen boundary values
        Rect rectFullScreen = mBeyonRect[SCALE_MAX];
        if (rectFullScreen.isEmpty()) {
            DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
            // The remote desktop is scaled from 80 dpi to the device dpi for a 1:1 physical size.
            // For example, 1920 px at 480 dpi gives 1920*480/80 = 11520 px.
            desktopWidth = (int) ((dm.densityDpi * desktopWidth / COMPUTER_DENSITY) + .5f);
            desktopHeight = (int) ((dm.densityDpi * desktopHeight / COMPUTER_DENSITY) + .5f);
            // If the scaled desktop is smaller than the view in either dimension, it falls back to
            // maxRect's fill-the-view size.
            if (desktopWidth < width || desktopHeight < height) {
                maxRect(width, height, desktopWidth, desktopHeight, rectFullScreen);
            } else {
                rectFullScreen.set(0, 0, desktopWidth, desktopHeight);
            }
        }
        Rect center = mBeyonRect[SCALE_MID];
        if (center.isEmpty()) {
            // midRect receives the dpi-scaled size only on the pass that also filled SCALE_MAX.
            // Only the ratio is used, so the rounding changes it very slightly.
            midRect(width, height, desktopWidth, desktopHeight, center);
        }
    }

    /**
     * Calculate the default value, the default as much as possible to expand without full screen , the desktop ratio ratio
     *
     * @param iWidth
     *            the control of the width
     * @param iHeight
     *            the control of the height
     * @param dWidth
     *            desktop width
     * @param dHeight
     *            desktop height
     * @param rect
     */
    private static void minRect(int iWidth, int iHeight, int dWidth, int dHeight, Rect rect) {
        // The desktop is fitted inside the view, keeping its aspect ratio, and centred along the
        // other axis. A desktop height of 0 makes the ratio infinite or NaN.
        float scale = (float) dWidth / dHeight;
        float scaleScreen = (float) iWidth / iHeight;
        // desktop rectangular a layer above the screen rectangle
        if (scale > scaleScreen) {
            // For example, a 1920x1080 desktop in a 1080x1920 view has scale 1.78, so the height
            // is 1080/1.78 = 608 and offY = (1920-608)/2 = 656.
            int fitHeight = (int) (iWidth / scale + .5f);
            int offY = (int) ((iHeight - fitHeight) / 2f + .5f);
            rect.set(0, offY, iWidth, fitHeight + offY);
        } // desktop rectangle is lower than the screen rectangle one layer
        else {
            int fitWidth = (int) (iHeight * scale + .5f);
            int offX = (int) ((iWidth - fitWidth) / 2f + .5f);
            rect.set(offX, 0, fitWidth + offX, iHeight);
        }
    }

    private void midRect(int iWidth, int iHeight, int dWidth, int dHeight, Rect rect) {
        float scale = (float) dWidth / dHeight;
        // The desktop is fitted to the full view height and centred horizontally, so it may be
        // wider than the view. In landscape Android mode it is fitted to the full width instead.
        int fitWidth = (int) (iHeight * scale + .5f);
        int offX = (int) ((iWidth - fitWidth) / 2f + .5f);
        rect.set(offX, 0, fitWidth + offX, iHeight);
        // androidMode is a static field, so setting it on one instance changes the mode for every
        // RemoteDesktopView.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && androidMode) {
            int fitHeight = (int) (iWidth / scale + .5f);
            int offY = (int) ((iHeight - fitHeight) / 2f + .5f);
            rect.set(0, offY, iWidth, fitHeight + offY);
        }
    }

    /**
     * Computing non-initial value , the default desktop area wider than the screen , length
     *
     * @param iWidth
     *            the control of the width
     * @param iHeight
     *            the control of the height
     * @param dWidth
     *            desktop width
     * @param dHeight
     *            desktop height
     * @param rect
     */
    private static void maxRect(int iWidth, int iHeight, int dWidth, int dHeight, Rect rect) {
        // This is the opposite of minRect: the desktop fills the view along the shorter axis and
        // overflows along the other.
        float scale = (float) dWidth / dHeight;
        float scaleScreen = (float) iWidth / iHeight;
        // desktop rectangular screen rectangle is higher than the first layer
        if (scale > scaleScreen) {
            // For example, a 1920x1080 desktop in a 1080x1920 view has fitWidth = 1920*1.78 = 3413,
            // and offX = (1080-3413)/2 = -1166, so the rect is centred and overflows both sides.
            int fitWidth = (int) (iHeight * scale + .5f);
            int offX = (int) ((iWidth - fitWidth) / 2f + .5f);
            rect.set(offX, 0, fitWidth + offX, iHeight);
        } // desktop rectangular screen rectangle in a layer above the lower
        else {
            int fitHeight = (int) (iWidth / scale + .5f);
            int offY = (int) ((iHeight - fitHeight) / 2f + .5f);
            rect.set(0, offY, iWidth, fitHeight + offY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!blackbackgroud) {
            Bitmap bitmap = null;
            if (mJNI != null) {
                bitmap = mJNI.getBitmap();
                if (onGetBitmapSizeListener != null && bitmap != null) {
                    onGetBitmapSizeListener.onGetBitmapSize(bitmap.getWidth(), bitmap.getHeight());
                }
            }
            if (androidMode && tool != null) {
                tool.invalidate();
            }
            // Drawing needs both a laid-out desktop rect and a bitmap. mInvertMatrix only changes
            // here, so touch mapping uses the transform of the last frame that was drawn.
            if (!mDesktopRect.isEmpty() && bitmap != null) {
                tempRect1.set(0, 0, bitmap.getWidth(),
                        bitmap.getHeight());
                tempRect2.set(mDesktopRect);
                // CENTER keeps the bitmap's aspect ratio inside mDesktopRect. Its inverse maps
                // view coordinates back to remote desktop pixels in transformPointToDesktop.
                mMatrix.setRectToRect(tempRect1, tempRect2,
                        Matrix.ScaleToFit.CENTER);
                mMatrix.invert(mInvertMatrix);
                canvas.drawBitmap(bitmap, mMatrix, null);
            }
            computeFps();
        }
    }

    /**
     * Whether to draw a black background , only black background
     *
     */
    public void setBlackBackground(boolean bBlack) {
        blackbackgroud = bBlack;
    }

    private Timer mTimer;

    /**
     * Drawing interface
     */
    public void startDraw() {
        // Drawing needs the JNI source, so setDesktopJni must be called first.
        if (mJNI == null) {
            throw new RuntimeException();
        }

        // Repeated calls are ignored while a timer exists. stopDraw clears it so drawing can be
        // started again.
        if (mTimer != null) {
            return;
        }

        mTimer = new Timer(true);
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                RemoteDesktopView.this.postInvalidate();
            }

        };
        // A daemon timer requests a redraw every 50 ms, about 20 fps. postInvalidate is used
        // because the timer thread cannot call invalidate.
        mTimer.schedule(tt, 50, 50);
    }

    /**
     * Stop drawing interface
     */
    public void stopDraw() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        LogUtil.e(TAG, "record end.....");
    }

    public static interface OnFpsListener {
        public void onFps(int fps);
    }

    public void setOnFpsListener(OnFpsListener listener) {
        mFpsListener = listener;
    }

    public OnFpsListener getOnFpsListener() {
        return mFpsListener;
    }

    public static interface OnSingleTapListener {
        void onSingleTap(MotionEvent event);
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        mOnSingleTapListener = listener;
    }

    public OnSingleTapListener getOnSingleTapListener() {
        return mOnSingleTapListener;
    }

    /**
     * FPS is worked out from the JNI frame counter over windows longer than 5 s. A gap longer than
     * 60 s only resets the baseline. The first call after frames begin also just records a
     * baseline.
     */
    private void computeFps() {
        if (mFpsListener == null) {
            return;
        }

        // With no JNI source or no frames received yet nothing is measured.
        if (mJNI == null || mJNI.getTotalFrame() == 0) {
            return;
        }

        if (0 == mLastComputeTime) {
            mLastComputeTime = System.currentTimeMillis();
            mLastComputeFrameCount = mJNI.getTotalFrame();
            return;
        }

        long currentTime = System.currentTimeMillis();
        long intervalTime = currentTime - mLastComputeTime;

        if (intervalTime > COMPUTE_FSP_UNUSE) {
            mLastComputeTime = System.currentTimeMillis();
            mLastComputeFrameCount = mJNI.getTotalFrame();
        } else if (intervalTime > COMPUTE_FSP_TIMEOUT) {

            long currentFrames = mJNI.getTotalFrame();

            double diffFrames = (currentFrames - mLastComputeFrameCount);
            // The interval is converted to seconds as a double. For example, 7,400 ms gives
            // 7.4 s, so 70 new frames report 9 fps.
            double intervalSecond = intervalTime / 1000.0;

            mLastComputeTime = currentTime;
            mLastComputeFrameCount = currentFrames;
            int frameRate = (int) (diffFrames / intervalSecond);    /* fps */

            mFpsListener.onFps(frameRate);
        }
    }


    @Override
    public void onDoubleFingerSwipeVertical(double diff, int x, int y) {
        float[] points = new float[2];
        points[0] = x;
        points[1] = y;
        boolean bInDesktop = transformPointToDesktop(points);
        if (bInDesktop) {
            sendVerticalMouseWheel((float) diff, (int) points[0], (int) points[1], 30);
        }
    }

    @Override
    public void onDoubleFingerSwipeLand(double diff, int x, int y) {
        float[] points = new float[2];
        points[0] = x;
        points[1] = y;
        boolean bInDesktop = transformPointToDesktop(points);
        if (bInDesktop) {
            sendLandscapeMouseWheel((float) diff, (int) points[0], (int) points[1], 30);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        PointF center = new PointF(
                UIUtils.getScreenWidth(getContext()) / 2f, UIUtils.getScreenHeight(getContext()) / 2f);
        mScaleCenter.set(center);
        float scale = detector.getScaleFactor();
        // Each onScale call scales from the rect saved at onScaleBegin, around the screen centre.
        // The factor is treated as the total zoom since the pinch began.
        zoomIn(mDragBegin, center, center, scale);
        // Returning false tells ScaleGestureDetector not to consume the event, so getScaleFactor
        // stays relative to the start of the gesture. That is why zoomIn scales mDragBegin and not
        // the current rect.
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        isScaleing = true;
        doubleFingerSwipe.setIntercept(true);
        // The rect at the start of the pinch is saved as the base for all scale steps. The swipe
        // detector is paused for the pinch so two-finger scrolling does not fire.
        mDragBegin.set(mDesktopRect);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        isScaleing = false;
        doubleFingerSwipe.setIntercept(false);
        adjustView();
    }

    /**
     * Vertical rolling shaft
     *
     * @param dis
     * @param x
     * @param y
     */
    private void sendVerticalMouseWheel(float dis, int x, int y, int delta) {
        mJNI.SendMouseHover("", x, y, true);
        // Only movements beyond 1 px are sent, as a fixed 30-unit notch. Upward or positive swipes
        // scroll with a negative delta.
        if (dis > 1) {
            mJNI.SendMouseWheel("", x, y, -delta, true);
        } else if (dis < -1) {
            mJNI.SendMouseWheel("", x, y, delta, true);
        }
    }

    /**
     * Horizontal rolling shaft
     *
     * @param dis
     * @param x
     * @param y
     * @param delta
     */
    private void sendLandscapeMouseWheel(float dis, int x, int y, int delta) {
        mJNI.SendMouseHover("", x, y, true);
        //Left
        if (dis > 1) {
            // The sign is the reverse of the vertical case: a positive swipe sends a positive
            // horizontal delta.
            mJNI.SendMouseHWheel("", x, y, delta, true);
        } else if (dis < -1.0) {
            mJNI.SendMouseHWheel("", x, y, -delta, true);
        }
    }

    @SuppressLint("NewApi")
    private void prepareEncoder(File outputfile) throws IOException {
        mBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = null;
        if (androidMode) {
            format = MediaFormat.createVideoFormat(MIME_TYPE, mScreenWidth, mScreenHeight);
        } else {
            // In desktop mode width and height are swapped, giving a portrait-shaped frame. The
            // drawing matrix in startRecorder targets the same (mScreenHeight, mScreenWidth) box.
            format = MediaFormat.createVideoFormat(MIME_TYPE, mScreenHeight, mScreenWidth);
        }
        // COLOR_FormatSurface means frames arrive through the Surface from createInputSurface, not
        // through input byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAMES_PER_SECOND);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        Log.d(TAG, "format: " + format);
        // Create an encoder
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        // createInputSurface is only allowed between configure and start, which is why these three
        // calls come in this order.
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // Surface the frames are drawn onto for encoding
        mInputSurface = mEncoder.createInputSurface();
        // Start the encoding
        mEncoder.start();
        // Create the muxer that writes the encoded stream to an MP4 file
        Log.d(TAG, "output will go to " + outputfile);
        // The muxer is created here but not started. It starts in drainEncoder once the encoder
        // reports its real output format.
        mMuxer = new MediaMuxer(outputfile.toString(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mTrackIndex = -1;
        mMuxerStarted = false;
    }

    /**
     * Drain pending encoder output into the muxer
     */
    @SuppressLint("NewApi")
    private void drainEncoder(boolean endOfStream) {
        Log.d(TAG, "drainEncoder(" + endOfStream + ")");
        if (mEncoder == null) {
            return;
        }
        if (VERBOSE)
            if (endOfStream) {
                Log.d(TAG, "sending EOS to encoder");
                // Ending input on a surface encoder is done through signalEndOfInputStream, not by
                // queueing an empty buffer. This call is nested under the VERBOSE check, so it
                // only runs while VERBOSE is true.
                mEncoder.signalEndOfInputStream();
            }
        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        // When mBufferInfo is null the method returns before dequeueing anything. That happens
        // when no encoder has been prepared by prepareEncoder.
        if (mBufferInfo == null) {
            return;
        }

        while (true) {
            int encoderStatus = -1;
            try {
                // A 10,000 us (10 ms) timeout per dequeue. An exception ends the drain.
                encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            // With endOfStream false the loop returns as soon as no output is ready, so the timer
            // thread is not blocked; with endOfStream true it keeps polling until the
            // end-of-stream flag arrives.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                } else {
                    if (VERBOSE) Log.d(TAG, "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (mMuxerStarted) {
                    // The muxer can take only one track format; a second
                    // INFO_OUTPUT_FORMAT_CHANGED after start cannot be honoured, so it is treated
                    // as fatal.
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mEncoder.getOutputFormat();
                Log.d(TAG, "encoder output format changed: " + newFormat);
                // now that we have the Magic Goodies, start the muxer
                mTrackIndex = mMuxer.addTrack(newFormat);
                mMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    if (VERBOSE) Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // Codec config data is already carried in the output format given to the
                    // muxer, so zeroing the size keeps it from being written again as a sample.
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    // adjust the ByteBuffer values to match BufferInfo (not needed?)
                    encodedData.position(mBufferInfo.offset);
                    // The buffer window is narrowed to offset..offset+size so the muxer reads only
                    // the valid encoded bytes.
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    // Timestamps are synthesized, not taken from the encoder: each written sample
                    // advances by 200,000 us, matching the 200 ms recorder timer period, so five
                    // samples make one second of video regardless of real capture timing.
                    mBufferInfo.presentationTimeUs = mFakePts;
                    mFakePts += 200L * 1000L;
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    if (VERBOSE) Log.d(TAG, "sent " + mBufferInfo.size + " bytes to muxer");
                }
                // Every dequeued output buffer is handed back, including skipped config buffers;
                // otherwise the encoder runs out of output buffers and stalls.
                mEncoder.releaseOutputBuffer(encoderStatus, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w(TAG, "reached end of stream unexpectedly");
                    } else {
                        if (VERBOSE) Log.d(TAG, "end of stream reached");
                    }
                    break;      // out of while
                }
            }
        }
    }

    /**
     * Release encoder resources
     */
    @SuppressLint("NewApi")
    private void releaseEncoder() {
        if (VERBOSE) Log.d(TAG, "releasing encoder objects");
        if (mEncoder != null) {
            // The encoder is stopped before its input surface is released, and the muxer is
            // stopped last so the MP4 is finalised after the final samples are written.
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mMuxer != null) {
            if (mMuxerStarted) {
                mMuxer.stop();
                mMuxerStarted = false;
            }
            mMuxer.release();
            mMuxer = null;
        }
        // Resetting this flag keeps the timer task's finally block from posting a canvas to a
        // surface that has been released.
        isStartSurfaceRecorder = false;
    }

    @SuppressLint("SimpleDateFormat")
    public void prepareEncoder() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = sDateFormat.format(new Date());
        try {
            // Files are named by local time to the second, so two recordings started in the same
            // second get the same path.
            mOutputfile = new File(UIUtils.getSdCardPath().sdPath,
                    "oray/video/" + date + ".mp4");
            if (!mOutputfile.exists()) {
                mOutputfile.getParentFile().mkdirs();
            }
            // Exceptions are logged and dropped; startRecorder then sees mEncoder or mMuxer null,
            // releases what was made and does not start the recorder task.
            prepareEncoder(mOutputfile);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Set the recording state; turning it off drains and releases the encoder
     *
     */
    public void setSurfaceRecord(boolean isStartSurfaceRecord) {
        // Turning recording off drains and releases the encoder on the caller's thread, unlike
        // stopRecorder. The recorder timer is cancelled here as well.
        isStartSurfaceRecorder = isStartSurfaceRecord;
        if (!isStartSurfaceRecord) {
            if (mRecorderTimer != null) {
                mRecorderTimer.cancel();
                mRecorderTimer = null;
                mRecorderTimerTask = null;
            }
            // Flush the buffered encoder output
            drainEncoder(true);
            // Release Resources
            releaseEncoder();
        }
    }

    public boolean isSurfacceRecording() {
        return isStartSurfaceRecorder;
    }


    /**
     * Start recording
     */
    public void startRecorder() {
        // The flag is set before the encoder exists. The finally block in the task also checks
        // that mInputSurface is not null before posting.
        isStartSurfaceRecorder = true;
        // Create an MediaCoder encoder
        prepareEncoder();
        if (mEncoder == null || mMuxer == null) {
            releaseEncoder();
            return;
        }
        //Timer coding superimposed for the canvas
        mRecorderTimer = new Timer();
        mRecorderTimerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    drainEncoder(false);
                    // The locked canvas must be handed back with unlockCanvasAndPost; that happens
                    // in the finally block so a failed draw still releases it.
                    mInputCanvas = mInputSurface.lockCanvas(null);
                    mInputCanvas.drawColor(0xFF000000);
                    Matrix matrix = new Matrix();
                    if (androidMode) {
                        Bitmap bitmap = mJNI.getBitmap();
                        if(bitmap!=null) {
                            // Landscape bitmaps are turned 90 degrees to fit the portrait-sized
                            // encoder frame. The matrix is built from the bitmap's size after
                            // the turn.
                            if(bitmap.getWidth()>bitmap.getHeight()){
                                //Horizontal
                                bitmap = UIUtils.adjustPhotoRotation(bitmap,90);
                            }
                            RectF srcRect = new RectF(0, 0, bitmap.getWidth(),
                                    bitmap.getHeight());
                            RectF dstRect = new RectF(mDesktopRect);
                            matrix.setRectToRect(srcRect, dstRect,
                                    Matrix.ScaleToFit.CENTER);
                        }
                        mInputCanvas.drawBitmap(bitmap, matrix, null);
                    } else {
                        // The bitmap bounds are read here, since tempRect1 belongs to onDraw on
                        // the UI thread while this task runs on the timer thread.
                        Bitmap desktopBitmap = mJNI.getBitmap();
                        matrix.setRectToRect(new RectF(0, 0, desktopBitmap.getWidth(),
                                        desktopBitmap.getHeight()), new RectF
                                        (0, 0,
                                                mScreenHeight, mScreenWidth),
                                Matrix.ScaleToFit.START);
                        mInputCanvas.drawBitmap(desktopBitmap, matrix, null);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (mInputCanvas != null && mInputSurface != null
                                && isStartSurfaceRecorder)
                            mInputSurface.unlockCanvasAndPost(mInputCanvas);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // Runs right away and then every 200 ms, which is 5 fps and matches FRAMES_PER_SECOND and
        // the 200 ms step in mFakePts.
        mRecorderTimer.schedule(mRecorderTimerTask, 0, 200L);
    }

    /**
     * Stop recording
     */
    public void stopRecorder() {
        // The flag is cleared before the timer is cancelled, so a task still in progress does not
        // post its canvas.
        isStartSurfaceRecorder = false;
        if (mRecorderTimer != null) {
            mRecorderTimer.cancel();
            mRecorderTimer = null;
            mRecorderTimerTask = null;
        }
        // Draining to end of stream can poll for a while, so it runs on a pooled thread instead of
        // the caller's thread. The file is handed to the media scanner only after the encoder has
        // been released.
        ThreadPoolManage.getShortPool().execute(new Runnable() {
            @Override
            public void run() {
                // Flush the buffered encoder output
                drainEncoder(true);
                // Release Resources
                releaseEncoder();
                UIUtils.scanFile(getContext(), mOutputfile.getAbsolutePath());
            }
        });
    }

    private OnGetBitmapSizeListener onGetBitmapSizeListener;

    public void setOnGetBitmapSizeListener(OnGetBitmapSizeListener onGetBitmapSizeListener) {
        this.onGetBitmapSizeListener = onGetBitmapSizeListener;
    }

    public void removeOnGetBitmapSizeListener() {
        this.onGetBitmapSizeListener = null;
    }

    public interface OnGetBitmapSizeListener {
        void onGetBitmapSize(float Width, float Height);
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent e) {

    }

    class MyInputConnection extends BaseInputConnection {

        public MyInputConnection(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            LogUtil.d(TAG, "commitText");
            String strInput = String.valueOf(text);
            // Single lowercase letters and digits go as key presses. A single uppercase letter is
            // sent as a string with length 0, while longer text sends its length.
            if (strInput.length() <= 1 && strInput.matches("[a-z0-9]")) {
                mJNI.SendKeyDown(strInput.toString(), 0);
                mJNI.SendKeyUp(strInput.toString(), 0);
            } else if (strInput.length() <= 1 && strInput.matches("[A-Z]")) {
                mJNI.SendStringMessage(strInput, 0);
            } else {
                mJNI.SendStringMessage(strInput, strInput.length());
                LogUtil.d(TAG, "SendStringMessage");
            }
            return true;
        }
    }
}
