/*
 * Keeps a map from encoded board positions to stone records and paints those stones into an
 * offscreen ARGB bitmap, which draw then copies onto the view's canvas. The history listener
 * callbacks update the map and patch the bitmap one stone at a time: a stone is painted with its
 * shadow, or erased with a clearing circle. Captures, clear and resource reloads instead wipe the
 * bitmap and repaint every stone through invalidate. onCreate must run first, because it sizes the
 * bitmap, computes the cell geometry and loads the stone drawables; until a canvas exists, the
 * painting helpers do nothing and only the map changes. mLastAdded keeps the latest node's AB/AW
 * positions so onNodeChanged can take them back out.
 */
package net.braririo.igo.ui.layers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.props.Captures;
import net.braririo.igo.history.props.Move;
import net.braririo.igo.history.props.Place;
import net.braririo.igo.model.Stone;
import net.braririo.igo.ui.GobanView;
import net.braririo.igo.ui.LoadsResources;
import net.braririo.igo.ui.ViewLayer;

import org.dalbevia.gtp.R;

public class StonesLayer implements ViewLayer, LoadsResources, IHistory.Listener {

    /**
     * Shared across all instances; whitePaint is built as a copy of this one, so it also gets
     * anti-aliasing and centered text.
     */
    public static final Paint blackPaint;

    public static final Paint whitePaint;
    public static final Paint shadowPaint;
    /**
     * The CLEAR transfer mode makes anything drawn with this paint reset pixels to fully
     * transparent, which is how removeStone erases a stone from the bitmap.
     */
    public static final Paint clearPaint;

    /**
     * The stone radius is 0.9 of half a cell, and the shadow offset and radius are multiples of
     * it: with 40px cells the radius is 18, the shadow offset is 1.8 and the shadow radius is
     * 20.88.
     */
    private static final float STONE_SIZE_REL = .9f;
    private static final float SHADOW_OFFSET = .1f;
    private static final float SHADOW_SCALE = 1.16f;

    public static final Parcelable.Creator<StonesLayer> CREATOR = new Parcelable.Creator<StonesLayer>() {
        @Override
        public StonesLayer createFromParcel(Parcel in) {
            return new StonesLayer(in);
        }

        @Override
        public StonesLayer[] newArray(int size) {
            return new StonesLayer[size];
        }
    };

    /**
     * Holds a stone's colour and board column/row together with its cached pixel centre; it is
     * Serializable so that the whole map can go through writeSerializable.
     */
    private static class StoneInfo implements Serializable {
        private static final long serialVersionUID = 166507327671634535L;

        public StoneInfo(Property.Type color, int pX, int pY) {
            super();
            this.color = color;
            this.pX = pX;
            this.pY = pY;
        }

        final Property.Type color;
        int pX;
        int pY;
        float x;
        float y;

        /**
         * recalculate the x/y position
         * @param cellSize
         * @param cellOffset
         */
        public void recalculate(float cellSize, float cellOffset) {
            // Column 3 with 40px cells and a 20px offset gives x = 140, the centre of the fourth
            // column.
            x = pX*cellSize + cellOffset;
            y = pY*cellSize + cellOffset;
        }
    }

    static {
        blackPaint = new Paint();
        blackPaint.setARGB(255, 40, 40, 40);
        blackPaint.setAntiAlias(true);
        blackPaint.setTextAlign(Paint.Align.CENTER);

        whitePaint = new Paint(blackPaint);
        whitePaint.setARGB(255, 215, 215, 215);

        shadowPaint = new Paint();
        shadowPaint.setARGB(50, 60, 60, 60);
        shadowPaint.setAntiAlias(true);

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Keyed by the encoded position string, so putting a stone on an occupied point replaces the
     * previous record.
     */
    HashMap<String, StoneInfo> mStones;
    /**
     * AB/AW setup positions from the most recent node, recorded by putStones and consumed by
     * onNodeChanged.
     */
    ArrayList<String> mLastAdded;

    /**
     * Transient: the drawables are not parceled and are fetched again in reloadResources.
     */
    private transient GradientDrawable mBlackStone;
    private transient GradientDrawable mWhiteStone;

    private float mCellSize;
    private float mCellOffset;

    /**
     * Makes repeated onCreate calls do nothing until onDestroy resets the flag.
     */
    private boolean initDone = false;
    private final int mSize;

    private float mShadowOffset;
    private float mShadowSize;

    transient Paint mPaint;

    /**
     * Size of the current bitmap; it is parceled so the constructor that reads a Parcel can
     * allocate a bitmap of the same size.
     */
    private int mLastWidth;
    private int mLastHeight;

    transient Canvas mCanvas;
    transient Bitmap mBitmap;

    public StonesLayer(int boardSize) {
        mStones = new HashMap<String, StonesLayer.StoneInfo>();
        mLastAdded = new ArrayList<String>();

        this.mSize = boardSize;

        initPaints();
    }

    private void initPaints() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
    }

    /**
     * Clears all stones and the screen
     * @return this, for chaining
     */
    public StonesLayer clear() {
        // Emptying both collections before invalidate leaves the bitmap fully transparent.
        mStones.clear();
        mLastAdded.clear();
        invalidate();
        return this;
    }

    /*
     * (non-Javadoc)
     * @see net.braririo.igo.ui.ViewLayer#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(Canvas canvas) {
        // The bitmap is the same size as the board area, so it is drawn at the origin without
        // scaling.
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
    }

    /**
     * Translating to the stone's centre lets the stone drawable, whose bounds are centred on the
     * origin, and the shadow circle be drawn in local coordinates. The shadow goes down first,
     * offset left and down, so the stone covers most of it.
     */
    private void drawStone(final StoneInfo s) {
        if (mCanvas != null) {
            mCanvas.save();
            mCanvas.translate(s.x, s.y);

            mCanvas.drawCircle(-mShadowOffset, mShadowOffset, mShadowSize, shadowPaint);
            (s.color == Property.Type.B ? mBlackStone : mWhiteStone)
                    .draw(mCanvas);

            mCanvas.restore();
        }
    }

    /*
     * (non-Javadoc)
     * @see net.braririo.igo.ui.ViewLayer#getDrawOrder()
     */
    @Override
    public Order getDrawOrder() {
        return Order.STONES;
    }

    /**
     * @return the size of the Goban this is a
     *  layer for
     */
    public int getSize() {
        return mSize;
    }

    @Override
    public boolean isTransient() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see net.braririo.igo.ui.ViewLayer#onCreate(android.content.Context,
     *  net.braririo.igo.ui.GobanView, android.graphics.RectF)
     */
    @Override
    public void onCreate(final Context context, final GobanView gobanView, final RectF maxDims) {
        if (!initDone) {
            initDone = true;
            Log.d("igo", "StonesLayer#onCreate " + mStones.size());

            int reqWidth = (int) maxDims.width();
            int reqHeight = (int) maxDims.height();
            // A bitmap of matching size is reused. In that branch only its pixels are wiped; the
            // stone map is kept and redrawn by reloadResources.
            boolean differentDims = mBitmap == null
                    || mBitmap.getWidth() != reqWidth || mBitmap.getHeight() != reqHeight;

            // A bitmap of the wrong size is released before a new one is allocated, so the two are
            // never held at the same time.
            if (differentDims && mBitmap != null) {
                mBitmap.recycle();
                System.gc();
                mBitmap = null;
                mCanvas = null;
            }

            if (!differentDims) {
                mBitmap.eraseColor(Color.TRANSPARENT);
            } else {
                System.gc();
                mLastWidth = (int) maxDims.width();
                mLastHeight = (int) maxDims.height();
                mBitmap = Bitmap.createBitmap(mLastWidth, mLastHeight, Bitmap.Config.ARGB_8888);
            }
            mCanvas = new Canvas(mBitmap);

            // The cell size comes from the width alone, so the board is taken to be square: a
            // width of 760 on a 19-line board gives 40px cells and a 20px centre offset.
            mCellSize = maxDims.width() / mSize;
            mCellOffset = mCellSize / 2;

            // Uses the new cell size for the stone radius and moves every existing stone to its
            // new pixel position before repainting.
            reloadResources(context);
        }
    }

    /*
     * (non-Javadoc)
     * @see net.braririo.igo.ui.LoadsResources#reloadResources(android.content.Context)
     */
    @Override
    public void reloadResources(Context context) {
        // Math.max keeps the radius at least 1px even when the cell offset is still zero. The
        // integer radius truncates, so 18.9 becomes 18.
        float stoneRadius = Math.max(1, mCellOffset * STONE_SIZE_REL);
        int intRadius = (int) stoneRadius;
        mShadowOffset = SHADOW_OFFSET * stoneRadius;
        mShadowSize = SHADOW_SCALE * stoneRadius;

        Resources resources = context.getResources();
        mBlackStone = (GradientDrawable) resources
                .getDrawable(R.drawable.black_stone);
        mWhiteStone = (GradientDrawable) resources
                .getDrawable(R.drawable.white_stone);

        // The bounds are centred on the origin to match the translate in drawStone and
        // removeStone.
        mBlackStone.setBounds(-intRadius, -intRadius, intRadius, intRadius);
        mBlackStone.setGradientRadius(stoneRadius);
        mWhiteStone.setBounds(-intRadius, -intRadius, intRadius, intRadius);
        mWhiteStone.setGradientRadius(stoneRadius);

        if (mStones.size() > 0) {
            // recalculate dimensions, then redraw
            for (StoneInfo s : mStones.values()) {
                s.recalculate(mCellSize, mCellOffset);
            }

            invalidate();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("igo", "StonesLayer#onDestroy");
        // Clearing the flag lets the next onCreate rebuild the bitmap and geometry.
        initDone = false;
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
            mCanvas = null;
            System.gc();
        }
    }

    /*
     * (non-Javadoc)
     * @see net.braririo.igo.history.IHistory.Listener#onNodeAdded(
     *      net.braririo.igo.history.IHistoryNode)
     */
    @Override
    public void onNodeAdded(final IHistoryNode node) {
        // Cleared first so that only this node's setup stones are recorded for a later
        // onNodeChanged.
        mLastAdded.clear();
        putStones(node, Property.Type.AB);
        putStones(node, Property.Type.AW);

        Move m = node.getMove();
        if (m != null) {
            if (!m.isPass()) {
                // The stone only goes into the map here; it is painted below, either by the full
                // repaint after captures or by the single drawStone call.
                putStone(m.getEncodedPos(), m.getType());
            }

            final HistoryProperties props = node.getProperties();
            if (props.has(Property.Type.CT)) {
                // remove stones
                Captures ct = (Captures) props.get(Property.Type.CT);
                for (Stone s : ct.getCaptures()) {
                    // remove returns null for a point that is not in the map, and removeStone
                    // ignores null.
                    StoneInfo info = mStones.remove(s.getEncodedPos());
                    removeStone(info);
                }

                // invalidate now, since we always redraw after captures
                invalidate();

            } else if (!m.isPass()) {
                drawStone(mStones.get(m.getEncodedPos()));
            }
        }
    }

    /**
     * AB/AW stones of the previous node are erased from the bitmap and the map; the node's current
     * ones are put back.
     */
    @Override
    public void onNodeChanged(IHistoryNode node, Move oldMove) {
        // remove any last added stones
        for (String old : mLastAdded) {
            // The order matters: AB/AW stones added for the previous node must be erased before
            // this node's are put back, or points that appear in both sets would be erased after
            // being repainted.
            removeStone(mStones.remove(old));
        }
        mLastAdded.clear();

        // just in case they're a part of the new ones, too
        putStones(node, Property.Type.AB);
        putStones(node, Property.Type.AW);

        // remove the old stone
        if (oldMove != null) {
            removeStone(mStones.remove(oldMove.getEncodedPos()));

            // potentially draw the new stone
            Move newMove = node.getMove();
            if (newMove != null && !newMove.isPass()) {
                StoneInfo info = putStone(newMove.getEncodedPos(), newMove.getType());

                if (mCanvas != null)
                    drawStone(info);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see net.braririo.igo.history.IHistory.Listener#onNodeRemoved(
     *      net.braririo.igo.history.IHistoryNode, net.braririo.igo.history.IHistoryNode)
     */
    @Override
    public void onNodeRemoved(final IHistoryNode old, final IHistoryNode newNode) {
        // remove any added ones
        removeStones(old, Property.Type.AB);
        removeStones(old, Property.Type.AW);
        mLastAdded.clear();

        // check both props and regular
        Move m = old.getMove();
        if (m != null) {
            // Removed from the map before the capture check, so the full repaint in the capture
            // branch no longer includes this stone.
            StoneInfo removed = mStones.remove(m.getEncodedPos());

            final HistoryProperties oldProps = old.getProperties();

            // Captured stones are put back with their own colours, and the whole bitmap is
            // repainted because the clearing circles may have cut into neighbouring stones.
            if (oldProps.has(Property.Type.CT)) {
                // replace captures
                Captures ct = (Captures) oldProps.get(Property.Type.CT);
                for (Stone s : ct.getCaptures()) {
                    // replace capture
                    putStone(s.getEncodedPos(), s.getType());
                }

                // completely refresh the canvas
                invalidate();
            }
            else if (removed != null) {
                removeStone(removed);
            }
        }
    }

    /**
     * Starts from an empty board and replays the root as a newly added node, so its setup stones
     * and any move are placed.
     */
    public void onRewind(IHistoryNode root) {
        clear();
        onNodeAdded(root);
    }

    /**
     * Place a single stone at x,y
     *  and return it
     * @param encodedPos the coordinates
     * @param color color of stone
     * @return the newly added stone, or null if the position is invalid
     */
    private StoneInfo putStone(final String encodedPos, final Property.Type color) {
        // A negative column marks a position that cannot be decoded; the map is left untouched and
        // null is returned.
        int x = Stone.decodeX(encodedPos);
        if (x < 0) {
            // invalid position
            return null;
        }

        int y = Stone.decodeY(encodedPos);

        final StoneInfo s = new StoneInfo(color, x, y);
        s.recalculate(mCellSize, mCellOffset);

        // Any stone already recorded at this position is replaced.
        mStones.put(encodedPos, s);

        return s;
    }

    /**
     * Replace a whole set of stones at once
     * @param node
     */
    private void putStones(IHistoryNode node, Property.Type source) {
        // Adds the node's AB or AW Place stones to the map, records each position in mLastAdded,
        // and paints each stone immediately when a canvas exists.
        if (node.getProperties().has(source)) {
            // UGH this should probably happen in the model or something
            Place p = (Place) node.getProperties().get(source);

            for (Stone s : p.getStones()) {
                // put it normally
                putStone(s.getEncodedPos(), s.getType());
                // note it for later
                mLastAdded.add(s.getEncodedPos());

                if (mCanvas != null)
                    drawStone(mStones.get(s.getEncodedPos()));
            }
        }
    }

    /**
     * Erases one stone by clearing a circle the size of its shadow plus half a pixel for the
     * anti-aliased edge. With an 18px radius, the shadow circle of 20.88 offset by about 2.55
     * covers the stone (18 + 2.55 < 20.88). It reaches past the 20px half-cell, so it can clip
     * neighbouring stones.
     */
    private void removeStone(final StoneInfo s) {
        if (mCanvas != null && s != null) {
            mCanvas.save();
            mCanvas.translate(s.x, s.y);
            mCanvas.drawCircle(-mShadowOffset, mShadowOffset, mShadowSize + .5f, clearPaint);
            mCanvas.restore();
        }
    }

    /**
     * Remove a whole set of stones at once
     * @param node
     * @param source
     */
    private void removeStones(final IHistoryNode node, final Property.Type source) {
        // Takes the node's AB or AW stones out of the map and erases any that were present; unlike
        // putStones, it leaves mLastAdded alone.
        if (node.getProperties().has(source)) {
            // UGH this should probably happen in the model or something
            Place p = (Place) node.getProperties().get(source);

            for (Stone s : p.getStones()) {
                // remove normally
                StoneInfo info = mStones.remove(s.getEncodedPos());

                if (info != null)
                    removeStone(info);
            }
        }
    }

    /**
     * Wipes every pixel with CLEAR, then repaints each stone in the map; HashMap order decides
     * which of two overlapping shadows is drawn last.
     */
    private void invalidate() {
        Log.d("igo", "StonesLayer#invalidate");
        if (mCanvas != null) {
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for (StoneInfo s : mStones.values()) {
                drawStone(s);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the reads in the constructor that takes a Parcel.
        dest.writeInt(mSize);
        dest.writeFloat(mCellSize);
        dest.writeFloat(mCellOffset);
        dest.writeInt(initDone ? 1 : 0);
        dest.writeFloat(mShadowOffset);
        dest.writeFloat(mShadowSize);
        dest.writeInt(mLastWidth);
        dest.writeInt(mLastHeight);
        dest.writeSerializable(mStones);
        dest.writeStringList(mLastAdded);
    }

    protected StonesLayer(Parcel in) {
        // Delegating to the size constructor creates the paint and placeholder collections, which
        // are then overwritten by the parceled map and list further down.
        this(in.readInt());
        mCellSize = in.readFloat();
        mCellOffset = in.readFloat();
        initDone = in.readInt() != 0;
        mShadowOffset = in.readFloat();
        mShadowSize = in.readFloat();
        mLastWidth = in.readInt();
        mLastHeight = in.readInt();
        // The restored bitmap is blank at the last recorded size; stones show only after a redraw.
        // A layer saved before its first onCreate has no size, and onCreate makes its bitmap.
        if (mLastWidth > 0 && mLastHeight > 0) {
            mBitmap = Bitmap.createBitmap(mLastWidth, mLastHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }

        // Unchecked cast: the parcel is assumed to hold the HashMap written by writeToParcel.
        mStones = (HashMap<String, StoneInfo>) in.readSerializable();
        mLastAdded = in.createStringArrayList();
    }

}
