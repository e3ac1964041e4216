package net.braririo.igo.util;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.FloatMath;

import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.props.Annotation;
import net.braririo.igo.history.props.Move;
import net.braririo.igo.history.props.Place;
import net.braririo.igo.model.Stone;

/**
 * Maps a board region given in cell indices (0..size-1) onto the view. mDims is in view pixels.
 * mVirtualDims is mDims times scaleFilter and sets the cell size.
 */
public class ZoomMan {
    private final Rect mZoomRegion = new Rect();

    private final RectF mDims = new RectF(),
            mVirtualDims = new RectF(),
            mFrom = new RectF();
    private final Matrix mMat = new Matrix(), 
            mInverse = new Matrix();

    private final int mSize;
    private final float mScaleFilter;

    private float mCellOffset;
    private float mCellSize;

    public ZoomMan(int size, float scaleFilter) {
        this.mSize = size;
        this.mScaleFilter = scaleFilter;
    }

    public void clear() {
        mZoomRegion.set(0, 0, 0, 0);
    }

    public RectF getDims() {
        return mVirtualDims;
    }

    /* === internal coordinate stuff === */

    private void recalculate() {
        // recalculate matrices
        mMat.reset();
        mInverse.reset();

        // target coordinates (from)
        final float mx = mZoomRegion.left * mCellSize,
                my = mZoomRegion.top * mCellSize,
                bx = (mZoomRegion.right + 1) * mCellSize,
                by = (mZoomRegion.bottom + 1) * mCellSize;

        mFrom.left = mx;
        mFrom.top = my;
        mFrom.right = bx;
        mFrom.bottom = by;

        // A full-board region 0..size-1 has width size-1, so padding applies only to partial
        // views.
        if (mZoomRegion.width() < mSize - 1) {
            // if we're not showing the whole board,
            // allow some "stone padding" on the right and
            // bottom side so the stones don't end up right
            // on the edge
            mFrom.right += mCellSize + mCellOffset;
            mFrom.bottom += mCellSize + mCellOffset;
        }

        // set our transformation matrix
        mMat.setRectToRect(mFrom, mDims, ScaleToFit.START);
        mMat.invert(mInverse);
    }

    public void setBoard(int left, int top, int right, int bottom) {
        mDims.set(left, top, right, bottom);

        mVirtualDims.set(
                left * mScaleFilter,
                top * mScaleFilter,
                right * mScaleFilter,
                bottom * mScaleFilter);

        // e.g. a 380px virtual width on a 19 board gives 20px cells, with centers 10px in.
        mCellSize = mVirtualDims.width() / mSize;
        mCellOffset = mCellSize / 2;

        // recalculate our matrices
        if (!mZoomRegion.isEmpty()) {
            recalculate();
        }
    }

    public final void setZoomRegion(Rect zoom) {
        setZoomRegion(zoom.left, zoom.top, zoom.right, zoom.bottom);
    }

    public final void setZoomRegion(int left, int top, int right, int bottom) {
        mZoomRegion.set(left, top, right, bottom);

        // recalculate our matrices
        if (!mDims.isEmpty()) {
            recalculate();
        }
    }

    /**
     * Fits the region to a problem. It takes setup stones, each variation's first move and markup,
     * pads by one cell, squares the result and snaps to the full board if it covers it. A null
     * node only clamps an oversized region.
     */
    public final void setZoomRegion(IHistoryNode rootNode) {
        if (rootNode != null) {
            // determine the zoom region for the given history node
            mZoomRegion.set(0, 0, -1, -1);

            // placed stones first
            place(mZoomRegion, rootNode, Property.Type.AB);
            place(mZoomRegion, rootNode, Property.Type.AW);

            // then variations
            for (int i = 0; i < rootNode.size(); ++i) {
                IHistoryNode var = rootNode.getChild(i);
                place(mZoomRegion, var);
            }

            // now some things that could be anywhere
            include(mZoomRegion, rootNode, Property.Type.LB);
            include(mZoomRegion, rootNode, Property.Type.TR);
            include(mZoomRegion, rootNode, Property.Type.SQ);
            include(mZoomRegion, rootNode, Property.Type.CR);
            include(mZoomRegion, rootNode, Property.Type.MA);
            include(mZoomRegion, rootNode, Property.Type.SL);

            // add one to the region so we can see some surrounding area
            mZoomRegion.left = Math.max(mZoomRegion.left - 1, -1);
            mZoomRegion.top = Math.max(mZoomRegion.top - 1, -1);
            mZoomRegion.right = Math.min(mZoomRegion.right + 1, mSize);
            mZoomRegion.bottom = Math.min(mZoomRegion.bottom + 1, mSize);

            // make the zoom region a square based on the max dimension
            final float maxDim = Math.max(mZoomRegion.width(),
                    mZoomRegion.height());
            // half the side length, rounded up
            final double half = Math.ceil(maxDim / 2);
            final float centerX = mZoomRegion.exactCenterX(),
                    centerY = mZoomRegion.exactCenterY();
            mZoomRegion.set(
                    (int) Math.round(centerX - half),
                    (int) Math.round(centerY - half),
                    (int) Math.round(centerX + half),
                    (int) Math.round(centerY + half));

            // if the region covers the whole board, clamp it to the board
            if (mZoomRegion.contains(0, 0, mSize - 1, mSize - 1)) {
                mZoomRegion.set(0, 0, mSize - 1, mSize - 1);
            }
            
            // recalculate our matrices
            if (!mDims.isEmpty()) {
                recalculate();
            }
        }
        else {
            // just for safety's sake 
            // make sure the zoom region is *not* too big
            if (mZoomRegion.contains(0, 0, mSize - 1, mSize - 1)) {
                mZoomRegion.set(0, 0, mSize - 1, mSize - 1);
            }

            if (!mDims.isEmpty()) {
                recalculate();
            }
        }
    }

    /* === public facing stuff === */

    public void zoom(Canvas canvas) {
        canvas.concat(mMat);
    }

    /**
     * Converts a view point to cell indices in out and returns true. When either axis falls
     * outside 0..size-1, both are set to -1 and it returns false. coord and out need at least two
     * floats.
     */
    public boolean unzoom(float[] coord, float[] out) {
        mInverse.mapPoints(out, coord);

        // get to board coords
        out[0] /= mCellSize;
        out[1] /= mCellSize;

        // truncate
        boolean isInside = true;
        for (int i = 0; i < 2; ++i) {
            float val = FloatMath.floor(out[i]);
            if (val < 0 || val >= mSize) {
                out[0] = -1;
                out[1] = -1;
                isInside = false;
                break;
            }
            out[i] = val;
        }

        return isInside;
    }

    public float getCellOffset() {
        return mCellOffset;
    }

    public float getCellSize() {
        return mCellSize;
    }

    public int getSize() {
        return mSize;
    }

    /**
     * Adds the stones of the given placement property to the zone
     */
    private static final void place(Rect zone, IHistoryNode rootNode,
            Property.Type type) {
        if (rootNode.getProperties().has(type)) {
            Place placement = (Place) rootNode.getProperties().get(type);
            for (Stone s : placement.getStones()) {
                updateRegion(zone, s.getX(), s.getY());
            }
        }
    }

    /**
     * Adds the node's move, if any, to the zone
     */
    private static final void place(Rect zone, IHistoryNode node) {
        Move move = node.getMove();
        if (move != null) {
            updateRegion(zone, move.getX(), move.getY());
        }
    }

    /**
     * Marks an Annotation as part of the current zoom region
     */
    private static final void include(Rect toUpdate, IHistoryNode node, Property.Type type) {
        if (node.getProperties().has(type)) {
            Property prop = node.getProperties().get(type);
            if (prop instanceof Annotation) {
                Annotation ann = (Annotation) prop;
                for (String point : ann.getPoints()) {
                    final int x = Stone.decodeX(point),
                            y = Stone.decodeY(point);
                    updateRegion(toUpdate, x, y);
                }
            }
        }
    }

    private static final void updateRegion(Rect zone, int x, int y) {
        // right < left marks a zone with no point yet; the first point replaces it.
        if (zone.right < zone.left)
            zone.set(x, y, x, y);
        else
            zone.union(x, y);
    }

    /**
     * Maps cell (x, y) to its center in view coordinates. When x or y is greater than size, it
     * returns false and leaves out untouched.
     */
    public boolean getWindowPos(int x, int y, float[] out) {
        // assume everything is ok until something goes wrong
        boolean ret = true;

        if (x <= mSize && y <= mSize) {
            // e.g. cell 2 with 20px cells is 50px before the zoom matrix is applied.
            float[] pos = new float[] {
                x * mCellSize + mCellOffset,
                y * mCellSize + mCellOffset
            };
            mMat.mapPoints(out, pos);
        }
        else {
            ret = false;
        }

        return ret;
    }
}
