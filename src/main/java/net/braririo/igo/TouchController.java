/*
 * Turns touches on the board view into moves and on-screen feedback. Once attached to a GobanView,
 * the same object serves as the view's touch listener and as one of its drawing layers. Each event
 * is mapped through the view's ZoomMan from screen coordinates to board coordinates, which are
 * kept in touchPoint and drawn as crosshairs while the finger is down. On small and normal
 * screens, a popup magnifier follows the finger, showing the view's drawing cache. Lifting the
 * finger sends the point to the model, cancelling does not, and disconnect releases the view, the
 * model and the popup.
 */
package net.braririo.igo;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import net.braririo.igo.frag.Goban;
import net.braririo.igo.model.Model;
import net.braririo.igo.ui.GobanView;
import net.braririo.igo.ui.ViewLayer;
import net.braririo.igo.ui.ZoomView;
import net.braririo.igo.util.ZoomMan;

import org.dalbevia.gtp.R;

public class TouchController implements View.OnTouchListener, ViewLayer {

    /**
     * Magnifier edge in dp; attachTo scales it by display density, so a density of 2.0 gives 230
     * px.
     */
    private static final int ZOOM_GLASS_SIZE = 115;

    private Model mModel;
    private transient GobanView mView;
    private transient ZoomMan mZoomMan;

    /**
     * True from a down event until the matching up or cancel; draw shows crosshairs only while
     * this and mValidPoint hold.
     */
    private transient boolean mDown;
    /**
     * Result of the last unzoom call; false suppresses the crosshairs, while tryPlay still applies
     * its own non-negative check to touchPoint.
     */
    private transient boolean mValidPoint;
    /**
     * Board position in cell units, written by unzoom; draw multiplies it by the cell size and
     * tryPlay truncates it to ints.
     */
    private final transient float[] touchPoint = new float[2];
    /**
     * Raw view coordinates of the latest event, handed to the zoom view to place the magnified
     * area.
     */
    private final transient float[] touchCoord = new float[2];
    private transient int mZoomGlassSize;

    private boolean mShowZoom;

    private final Paint mPaint = new Paint();
    /**
     * Reused buffer for getLocationOnScreen, so showWindow allocates no array per event.
     */
    private final int[] screenWorkspace = new int[2];
    private transient PopupWindow mZoomWindow;
    private transient ZoomView mZoomView;

    /**
     * Sets up only the crosshair paint; the view, ZoomMan and pixel sizes come later from
     * attachTo.
     */
    private TouchController(Model model) {
        mModel = model;

        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2);
    }
    
    /**
     * Registers with the fragment once the model is set; attachTo must still run before touches or
     * draws arrive, since both use mView and mZoomMan.
     */
    public TouchController(Goban fragment, Model model) {
        this(model);
        fragment.attachController(this);
    }

    public void attachTo(View view) {
        // The view must be a GobanView; the assert is checked only with assertions enabled,
        // otherwise a wrong type fails at the cast.
        assert view instanceof GobanView;
        mView = (GobanView)view;
        mView.setOnTouchListener(this);
        mView.putLayer(this);

        mZoomMan = mView.getZoomMan();

        Resources res = mView.getContext().getResources();
        float density = res.getDisplayMetrics().density;
        mZoomGlassSize = (int)(ZOOM_GLASS_SIZE * density);

        // Rescales the stroke from 2 px to 2 dp, e.g. 4 px at density 2.0.
        mPaint.setStrokeWidth(2 * density);

        // the zoom glass is only shown on small and normal screens
        int layoutSize = res.getConfiguration().screenLayout &
            Configuration.SCREENLAYOUT_SIZE_MASK;
        mShowZoom = layoutSize < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Dismisses the popup even when no view was attached; a later attachTo reconnects a view but
     * leaves mModel null.
     */
    public void disconnect() {
        if (mView != null)
            mView.setOnTouchListener(null);
        hideWindow();
        mView = null;
        mModel = null;
    }

    @Override
    public int describeContents() {
        // Needs no special parcel handling, and writeToParcel writes no fields, so no touch state
        // survives parcelling.
        return 0;
    }

    @Override
    public void draw(Canvas canvas) {
        // Example: with cell size 40, offset 20 and touchPoint (3, 5), the vertical line is at x =
        // 140 and the horizontal one at y = 220.
        if (mDown && mValidPoint) {
            // draw xhairs
            final float cs = mZoomMan.getCellSize();
            final float co = mZoomMan.getCellOffset();
            final float x = co + touchPoint[0] * cs;
            final float y = co + touchPoint[1] * cs;

            canvas.drawLine(x, co, x, mZoomMan.getDims().height() - co, mPaint);
            canvas.drawLine(co, y, mZoomMan.getDims().height() - co, y, mPaint);
        }
    }
    
    @Override
    public Order getDrawOrder() {
        return Order.INPUT;
    }

    @Override
    public void onDestroy() {
        disconnect();
    }

    /**
     * Places the popup one glass height above the view, e.g. a view at screen y 300 with a 230 px
     * glass puts it at y 70. The popup and its ZoomView are built once and reused, and later calls
     * only re-show it when dismissed, so calling this on every move costs little.
     */
    private PopupWindow showWindow() {
        mView.getLocationOnScreen(screenWorkspace);
        int x = screenWorkspace[0];
        int y = screenWorkspace[1] - mZoomGlassSize;

        if (mZoomWindow == null) {
            mZoomWindow = new PopupWindow(mView.getContext());

            // set content
            mZoomView = new ZoomView(mView.getContext(), 
                mZoomGlassSize, mZoomGlassSize);
            mZoomWindow.setContentView(mZoomView);

            // configure
            mZoomWindow.setBackgroundDrawable(
                mView.getContext().getResources().getDrawable(
                    android.R.color.transparent));
            mZoomWindow.setTouchable(false);
            mZoomWindow.setAnimationStyle(R.style.Animations_ZoomWindow);

            // set size
            mZoomWindow.setWidth(mView.getMeasuredWidth());
            mZoomWindow.setHeight(mView.getMeasuredHeight());

            // show
            mZoomWindow.showAtLocation(mView, Gravity.NO_GRAVITY, x, y); 
        } else if (!mZoomWindow.isShowing()) {
            mZoomWindow.showAtLocation(mView, Gravity.NO_GRAVITY, x, y); 
        }

        return mZoomWindow;
    }

    private void hideWindow() {
        if (mZoomWindow != null)
            mZoomWindow.dismiss();
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        boolean handled = true;
        // Masking strips the pointer-index bits so multi-touch variants of each action reach the
        // same case.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDown = true;
                updatePosition(ev);
                // The drawing cache supplies the bitmap the magnifier shows; it stays enabled
                // until the gesture ends.
                mView.setDrawingCacheEnabled(true);

                if (mShowZoom) {
                    showWindow();

                    // Refreshed on every down, whether or not the cell differs from the end of the
                    // previous gesture.
                    mZoomView.setBitmap(mView.getDrawingCache(), touchCoord[0], touchCoord[1]);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // The popup is re-shown if needed; entering a new cell passes a fresh cached
                // bitmap, while moves within a cell only shift the magnifier to the new raw
                // coordinates.
                if (mShowZoom) {
                    showWindow();
                }

                // if the point changed...
                if (updatePosition(ev) && mShowZoom) {
                    // update view
                    mZoomView.setBitmap(mView.getDrawingCache(), touchCoord[0], touchCoord[1]);

                } else if (mShowZoom) {
                    // just tell the zoom view we've moved
                    mZoomView.update(touchCoord[0], touchCoord[1]);
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing this hides the crosshairs on the next redraw, which postInvalidate
                // below requests.
                mDown = false;

                // try to play, unless the gesture was cancelled
                if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
                    tryPlay((int)touchPoint[0], (int)touchPoint[1]);

                hideWindow();

                // Disabling the cache also discards its bitmap until the next down.
                mView.setDrawingCacheEnabled(false);
                mView.postInvalidate();
                // falls through: the up and cancel events are reported as not handled
            default:
                handled = false;
        }

        return handled;
    }

    private void tryPlay(int x, int y) {
        // Plays only when both coordinates are non-negative; the caller truncates them, so a point
        // of (2.7, 4.1) plays at (2, 4).
        if (x >= 0 && y >= 0) {
            mModel.dispatchInput(x, y);
        }
    }

    /**
     * Handles updating the touchPoint vector for the given MotionEvent
     *
     * @return true if the point changed
     */
    private boolean updatePosition(MotionEvent ev) {
        boolean changed = false;

        touchCoord[0] = ev.getX();
        touchCoord[1] = ev.getY();

        float lastX = touchPoint[0];
        float lastY = touchPoint[1];
        // unzoom writes the board position into touchPoint and reports whether it is valid.
        mValidPoint = mZoomMan.unzoom(touchCoord, touchPoint);

        // Redraws are requested only when the board position moved, so events within one position
        // cost no repaint.
        if (touchPoint[0] != lastX || touchPoint[1] != lastY) {
            mView.invalidate();
            mView.postInvalidate();
            changed = true;
        }

        return changed;
    }
    
	@Override
	public void onCreate(Context context, GobanView gobanView, RectF viewport) {
		// Creation through the view only attaches; the context and viewport are not used.
		attachTo(gobanView);
	}
	
	// Parcelable impl
	@Override
	public void writeToParcel(Parcel dest, int flags) {}
}
