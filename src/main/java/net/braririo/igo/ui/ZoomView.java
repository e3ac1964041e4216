/*
 * Draws a circular magnifier over a source bitmap. setBitmap or update takes a point in bitmap
 * coordinates and places the lens near it, raised a little and kept inside the view. onDraw masks
 * the bitmap to a circle on an offscreen bitmap, then paints a fading shadow, that circle and a
 * dark ring. Nothing is drawn until a non-recycled bitmap is set.
 */
package net.braririo.igo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

public class ZoomView extends View {

	private static final int PADDING = 6;
	private static final int[] SHADOW_COLORS = {
		Color.BLACK,
		Color.BLACK,
		Color.TRANSPARENT
	};
	private static final float[] SHADOW_POSITIONS = {
		0f, 0.7f, 1f
	};

	private final float mDiameter, mRadius;
	private final float mVerticalOffset;
	private final float mShadowRadius;

	private final float mMinY;
	private float mDrawCoordX;
	private float mDrawCoordY;

	private transient Matrix mTranslate = new Matrix();
	private transient Paint mTmpPaint = new Paint();
	private transient Paint mMaskPaint = new Paint();
	private transient Paint mZoomPaint = new Paint();
	private transient Paint mZoomFramePaint = new Paint();

	private transient Bitmap mBitmap;
	private transient Bitmap mTmpBitmap;
	private transient Canvas mTmpCanvas;

	public ZoomView(Context context, int diameter, int height) {
		super(context);

		mDiameter = diameter;
		// The lens circle sits inside the padding: a diameter of 100 gives (100 - 12) * 0.5 = 44.
		mRadius = (mDiameter - PADDING - PADDING) * 0.5f;

		mVerticalOffset = mRadius * 0.2f;

		// For radius 44 the shadow reaches 50.6, so mMinY is 6.6 and the shadow above the lens is
		// not cut off at the top.
		mShadowRadius = mRadius * 1.15f;
		mMinY = mShadowRadius - mRadius;

		mTmpBitmap = Bitmap.createBitmap(
				diameter,
				height,
				Bitmap.Config.ARGB_8888);

		mTmpCanvas = new Canvas(mTmpBitmap);
		mTmpPaint.setARGB(0xff, 0xaa, 0x46, 0x32);

		mMaskPaint.setAntiAlias(true);
		mMaskPaint.setColor(0xffff0000);
		// SRC_IN keeps source pixels only where the destination is already opaque, so the bitmap
		// shows only inside the circle filled with mTmpPaint.
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		mZoomPaint.setAntiAlias(true);
		mZoomPaint.setShader(
				new RadialGradient(
						mRadius,
						mRadius,
						mShadowRadius,
						SHADOW_COLORS,
						SHADOW_POSITIONS,
						Shader.TileMode.CLAMP
						)
				);

		mZoomFramePaint.setARGB(0xff, 0x14, 0x14, 0x14);
		mZoomFramePaint.setStrokeCap(Paint.Cap.ROUND);
		mZoomFramePaint.setStrokeWidth(3f);
		mZoomFramePaint.setAntiAlias(true);
		mZoomFramePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mBitmap.isRecycled()) {
			return;
		}


		Canvas c = mTmpCanvas;
		// The opaque fill gives the mask its shape; pixels outside the circle are never drawn and
		// stay transparent.
		c.drawCircle(mRadius, mRadius, mRadius, mTmpPaint);
		c.drawBitmap(mBitmap, mTranslate, mMaskPaint);

		canvas.translate(mDrawCoordX, mDrawCoordY);
		canvas.drawCircle(mRadius, mRadius, mShadowRadius, mZoomPaint);
		canvas.drawBitmap(mTmpBitmap, 0f, 0f, null);
		canvas.drawCircle(mRadius, mRadius, mRadius, mZoomFramePaint);
	}

	public void setBitmap(Bitmap newBitmap, float offX, float offY) {
		mBitmap = newBitmap;
		update(offX, offY);
	}

	public void update(float offX, float offY) {
		// With offX 200 and radius 44, x is 156; translating the source by -156 puts the touched
		// point at the lens centre.
		final float x = offX - mRadius;
		final float y = offY - mRadius;

		mDrawCoordX = x;
		mDrawCoordY = y - mVerticalOffset;

		if (mDrawCoordY + mDiameter > getMeasuredHeight()) {
			mDrawCoordY = getMeasuredHeight() - mDiameter;
		}
		// The upper bound is checked before mMinY, so if the view is too short the minimum wins.
		if (mDrawCoordY < mMinY) {
			mDrawCoordY = mMinY;
		}
		if (mDrawCoordX + mDiameter > getMeasuredWidth()) {
			mDrawCoordX = getMeasuredWidth() - mDiameter;
		}
		if (mDrawCoordX < 0) {
			mDrawCoordX = 0;
		}

		// Uses the unclamped x and y, so the lens content stays centred on the point even when the
		// lens itself is pushed aside by the edge checks.
		mTranslate.setTranslate(-x, -y);
		invalidate();
	}
}
