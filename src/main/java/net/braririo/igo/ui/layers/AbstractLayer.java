/*
 * Holds the board geometry that every drawing layer shares: the number of lines, the cell size,
 * the offset to a cell's centre and the board rectangle. The geometry is computed once in onCreate
 * from the rectangle the view offers, and it is carried across a Parcel. Subclasses override
 * initPaints, draw and getDrawOrder. Their parcel constructors must read their own fields after
 * this class's fields and in the same order that their writeToParcel writes them.
 */
package net.braririo.igo.ui.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import net.braririo.igo.ui.GobanView;
import net.braririo.igo.ui.ViewLayer;

/**
 * Wrapper around common board parameters
 *
 */
public class AbstractLayer implements ViewLayer {

    public static final Parcelable.Creator<AbstractLayer> CREATOR =
            new Parcelable.Creator<AbstractLayer>() {
        public AbstractLayer createFromParcel(Parcel in) {
            return new AbstractLayer(in);
        }

        public AbstractLayer[] newArray(int size) {
            return new AbstractLayer[size];
        }
    };

    /**
     * Marked transient, so Java serialization skips it, but writeToParcel still writes its four
     * edges.
     */
    protected transient RectF mBoardDims = new RectF();
    protected final int mSize;
    protected float mCellSize;
    protected float mCellOffset;
    protected boolean initDone = false;

    public AbstractLayer(int size) {
        this.mSize = size;
        // Runs before any subclass field initializers, so a field set in initPaints must not have
        // an initializer of its own or it would be overwritten.
        initPaints();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getSize() {
        return mSize;
    }

    /**
     * Subclasses should override this to setup their paint objects
     */
    protected void initPaints() {
        // do nothing
    }

    @Override
    public void onCreate(Context context, GobanView view, RectF maxDims) {
        // Only the first onCreate after construction or onDestroy computes the geometry. A layer
        // restored from a parcel with the flag set keeps its parcelled geometry and ignores
        // maxDims. Example: width 380 with size 19 gives a cell of 20 and an offset of 10, which
        // is the centre of the first cell.
        if (!initDone) {
            initDone = true;
            mBoardDims.set(maxDims);
            mCellSize = mBoardDims.width() / mSize;
            mCellOffset = mCellSize / 2;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the flag so the next onCreate recomputes the geometry for whatever rectangle it
        // is given.
        initDone = false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel constructor reads back in exactly this order: size, cell size, offset, flag,
        // then left, top, right and bottom.
        dest.writeInt(mSize);
        dest.writeFloat(mCellSize);
        dest.writeFloat(mCellOffset);
        dest.writeInt(initDone ? 1 : 0);
        dest.writeFloat(mBoardDims.left);
        dest.writeFloat(mBoardDims.top);
        dest.writeFloat(mBoardDims.right);
        dest.writeFloat(mBoardDims.bottom);
    }

    protected AbstractLayer(Parcel in) {
        // Chains to the public constructor, so initPaints also runs for restored layers.
        this(in.readInt());
        mCellSize = in.readFloat();
        mCellOffset = in.readFloat();
        initDone = (in.readInt() != 0);
        // Replaces the rectangle made by the field initializer before the parcelled edges are
        // filled in.
        mBoardDims = new RectF();
        mBoardDims.left = in.readFloat();
        mBoardDims.top = in.readFloat();
        mBoardDims.right = in.readFloat();
        mBoardDims.bottom = in.readFloat();
    }

    @Override
    public Order getDrawOrder() {
        // Subclasses must override this and draw, because the base versions always throw.
        throw new RuntimeException("getDrawOrder not implemented");
    }

    @Override
    public void draw(Canvas canvas) {
        throw new RuntimeException("draw not implemented");
    }

}
