/*
 * Draws the board background, which is a flat wood-coloured rectangle or a tiled wood bitmap
 * depending on the "simple_board" preference. Over it go the grid lines, the star points and the
 * coordinate labels. The label arrays and the bitmap come from resources in onCreate because the
 * bitmap is not parcelled. Grid positions derive from the cell size and offset computed in the
 * base class.
 */
package net.braririo.igo.ui.layers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import net.braririo.igo.ui.GobanView;
import net.braririo.igo.ui.LoadsResources;
import net.braririo.igo.ui.ViewLayer;

import org.dalbevia.gtp.R;

/**
 * Draws the background board
 *
 */
public class BoardLayer extends AbstractLayer implements ViewLayer, LoadsResources {
	
	/**
	 * A static paint shared by every BoardLayer, used for the flat background.
	 */
	public static final Paint woodPaint = new Paint();
	
	static {
		woodPaint.setARGB(255, 226, 165, 108);
	}
	
	public static final Parcelable.Creator<BoardLayer> CREATOR
			= new Parcelable.Creator<BoardLayer>() {
		public BoardLayer createFromParcel(Parcel in) {
			return new BoardLayer(in);
		}

		public BoardLayer[] newArray(int size) {
			return new BoardLayer[size];
		}
	};
	
	private transient Paint mLinePaint;
	private transient Paint mStarPaint;
	
	private String[] mCoordsHorz;
	private String[] mCoordsVert;
	
	private BitmapDrawable mWoodDrawable;
	
	private boolean mSimpleGraphics = false;

	public BoardLayer(int size) {
		super(size);
		
		// The constructor without preferences forces simple graphics, so no wood bitmap is ever
		// needed.
		mSimpleGraphics = true;
	}
	
	public BoardLayer(SharedPreferences prefs, int size) {
		super(size);
		reloadPrefs(prefs);
	}
	
	protected BoardLayer(Parcel in) {
		super(in);
		
		// Read after the base fields and in the same order as writeToParcel.
		mCoordsHorz = in.createStringArray();
		mCoordsVert = in.createStringArray();
		
		mSimpleGraphics = in.readInt() != 0;
	}
	
	@Override
	protected void initPaints() {
		// Called from the AbstractLayer constructor. The star paint copies this colour and
		// alignment before adding its round caps.
		mLinePaint = new Paint();
		mLinePaint.setColor(Color.BLACK);
		mLinePaint.setTextAlign(Paint.Align.CENTER);
		
		mStarPaint = new Paint(mLinePaint);
		mStarPaint.setStrokeCap(Paint.Cap.ROUND);
		mStarPaint.setStrokeWidth(5.0f);
		mStarPaint.setAntiAlias(true);
	}

	@Override
	public void draw(Canvas canvas) {
		if (mSimpleGraphics) {
			canvas.drawRect(mBoardDims, woodPaint);
		} else {
			// Bounds are truncated to whole pixels.
			mWoodDrawable.setBounds((int) mBoardDims.left, (int) mBoardDims.top,
					(int) mBoardDims.right, (int) mBoardDims.bottom);
			mWoodDrawable.draw(canvas);
		}
		
		// Lines run between cell centres, measured from the canvas origin. Example: width 380 with
		// size 19 gives cell 20 and offset 10, so lines span from 10 to 370.
		float x1 = mCellOffset,
				x2 = mBoardDims.width() - mCellOffset,
				y1 = mCellOffset,
				y2 = mCellOffset;
		
		// draw lines horizontally
		for (int i = 0; i < mSize; i++) {
			canvas.drawLine(x1, y1, x2, y1, mLinePaint);
			y1 += mCellSize;
		}
		
		// The loop leaves y1 one cell past the last line (390 in the example), so stepping back to
		// 370 makes the vertical lines end on the last horizontal line.
		y1 -= mCellSize;
		
		// draw lines vertically
		for (int i = 0; i < mSize; i++) {
			canvas.drawLine(x1, y2, x1, y1, mLinePaint);
			x1 += mCellSize;
		}
		
		// Star points are drawn as round dots 30% of a cell wide.
		mStarPaint.setStrokeWidth(mCellSize * 0.3f);
		
		// draw star points
		// TODO: proper star point values for each board size
		final float corner = mCellSize * (mSize == 9 ? 2 : 3);
		final float edge = mBoardDims.width() - mCellOffset;
		final float center = mBoardDims.width() / 2.0f;
		
		canvas.drawPoint(mCellOffset + corner, mCellOffset + corner, mStarPaint);
		canvas.drawPoint(mCellOffset + corner, edge - corner, mStarPaint);
		canvas.drawPoint(edge - corner, mCellOffset + corner, mStarPaint);
		canvas.drawPoint(edge - corner, edge - corner, mStarPaint);
		canvas.drawPoint(center, center, mStarPaint);
		// Only size 19 adds the four stars at the midpoints of the sides.
		if (mSize == 19) {
			canvas.drawPoint(center, mCellOffset + corner, mStarPaint);
			canvas.drawPoint(edge - corner, center, mStarPaint);
			canvas.drawPoint(center, edge - corner, mStarPaint);
			canvas.drawPoint(mCellOffset + corner, center, mStarPaint);
		}
		
		// draw coords
		final float yside = mCellOffset - 1;
		final float xside = yside / 2;
		float scroll = mCellOffset + xside;
		
		mLinePaint.setTextSize(yside);
		for (int i = 0; i < mSize; i++) {
			canvas.drawText(mCoordsHorz[i], scroll, yside, mLinePaint);
			canvas.drawText(mCoordsVert[mSize-1-i], xside, scroll + xside, mLinePaint);
			scroll += mCellSize;
		}
	}
	
	@Override
	public Order getDrawOrder() {
		return Order.BOARD;
	}

	@Override
	public void onCreate(Context context, GobanView view, RectF maxDims) {
		// the wood drawable is not parcelled, and simple graphics may have been turned off since
		if (!initDone || (!mSimpleGraphics && mWoodDrawable == null)) {
			reloadResources(context);
		}
		
		super.onCreate(context, view, maxDims);
	}
	
	@Override
	public void reloadResources(Context context) {
		mCoordsHorz = context.getResources().getStringArray(R.array.coords_horz_simple);
		mCoordsVert = context.getResources().getStringArray(R.array.coords_vert_simple);

		if (!mSimpleGraphics) {
			mWoodDrawable = (BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.wood_tile);
		}
	}
	
	public void reloadPrefs(SharedPreferences prefs) {
		// Defaults to the wood bitmap when the preference is unset.
		mSimpleGraphics = prefs.getBoolean("simple_board", false);
	}
	
	public void reloadPrefs(Context context) {
		reloadPrefs(PreferenceManager.getDefaultSharedPreferences(context));
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		// The coordinate labels are parcelled, but the wood bitmap is not.
		dest.writeStringArray(mCoordsHorz);
		dest.writeStringArray(mCoordsVert);
		
		dest.writeInt(mSimpleGraphics ? 1 : 0);
	}

}
