/*
 * Static drawing helpers that build a rect-to-rect transform matrix, draw bitmaps onto a canvas,
 * and allocate blank bitmaps, using the screen size when a requested dimension is zero. The
 * private constructor prevents instances.
 */
package com.brivatia.sunlogin.plugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brivatia.sunlogin.util.UIUtils;

/**
 * @Description: 插件提供需要调用的c方法
 */
public final class PluginUtil
{

	private PluginUtil()
	{

	}

	private static Matrix jniGetMatrix(Rect rectsource, Rect retdetination, int nTransformType)
	{
		Matrix.ScaleToFit scaleToFit = Matrix.ScaleToFit.START;
		// Type 1 selects CENTER, 2 END and 3 FILL; 4 and any other value select START.
		switch (nTransformType)
		{
		case 1:
			scaleToFit = Matrix.ScaleToFit.CENTER;
			break;
		case 2:
			scaleToFit = Matrix.ScaleToFit.END;
			break;
		case 3:
			scaleToFit = Matrix.ScaleToFit.FILL;
			break;
		case 4:
			scaleToFit = Matrix.ScaleToFit.START;
			break;

		default:
			scaleToFit = Matrix.ScaleToFit.START;
			break;
		}
		// Every call resets and returns the same shared mMatrix, so a matrix kept from an earlier
		// call changes with the next one. For example, source 0,0,100,50 to destination
		// 0,0,200,200 with CENTER scales by min(2,4)=2 and shifts down by 50.
		mMatrix.reset();
		mTempRect1.set(rectsource.left, rectsource.top, rectsource.right, rectsource.bottom);
		mTempRect2.set(retdetination.left, retdetination.top, retdetination.right,
				retdetination.bottom);
		mMatrix.setRectToRect(mTempRect1, mTempRect2, scaleToFit);
		return mMatrix;
	}

	private static void jniDrawBitmap(Canvas canvas, Bitmap bitmap, Rect retdistxywh)
	{
		// A null source rect draws the whole bitmap scaled into the destination rect, and a null
		// paint uses default drawing.
		canvas.drawBitmap(bitmap, null, retdistxywh, null);
	}

	private static void jniDrawBitmap(Canvas canvas, Bitmap retbitmap, Matrix matrix,
			Paint paint)
	{
		canvas.drawBitmap(retbitmap, matrix, paint);
	}

	private static Bitmap jniCreateEmptyBitmap(int w, int h, String strcfg)
	{
		// An unknown config name makes valueOf throw IllegalArgumentException before the size
		// check runs.
		Bitmap.Config config = Bitmap.Config.valueOf(strcfg);
		// If either dimension is zero, both are replaced, so a 0 by 500 request becomes a
		// full-screen bitmap.
		if (w == 0 || h == 0)
		{
			try
			{
				w = UIUtils.getScreenWidth(UIUtils.getContext());
				h = UIUtils.getScreenHeight(UIUtils.getContext());
			} catch (Exception e)
			{
				e.printStackTrace();
				// If the screen size lookup throws, the size falls back to 720 by 1280 passed
				// through dp2px.
				w = UIUtils.dp2px(720, UIUtils.getContext());
				h = UIUtils.dp2px(1280, UIUtils.getContext());
			}

		}
		return Bitmap.createBitmap(w, h, config);
	}

	private static Matrix mMatrix = new Matrix();
	private static RectF mTempRect1 = new RectF();
	private static RectF mTempRect2 = new RectF();

}
