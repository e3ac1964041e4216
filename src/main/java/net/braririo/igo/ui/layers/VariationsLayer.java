/*
 * Marks the board points where the current node's children play, filling each such cell with a
 * translucent blue square and drawing a number or letter label on it. Every history callback
 * rebuilds the position list from the node that is now current. draw paints that list straight
 * onto the supplied canvas on each frame, using the cell geometry held by AbstractLayer. Parceling
 * appends the list and both flags after the superclass state.
 */
package net.braririo.igo.ui.layers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.props.Move;
import net.braririo.igo.model.Stone;
import net.braririo.igo.ui.ViewLayer;

public class VariationsLayer extends AbstractLayer implements IHistory.Listener {

    public static final Parcelable.Creator<VariationsLayer> CREATOR = new Parcelable.Creator<VariationsLayer>() {
        @Override
        public VariationsLayer createFromParcel(Parcel in) {
            return new VariationsLayer(in);
        }

        @Override
        public VariationsLayer[] newArray(int size) {
            return new VariationsLayer[size];
        }
    };

    transient Paint mVariationBgPaint;
    transient Paint mVariationTextPaint;

    /**
     * Positions follow the order of the children, so the label index matches the child index among
     * children that have a drawable move; repeated positions are kept.
     */
    ArrayList<String> mVariations = new ArrayList<String>();

    /**
     * When true (by default), draw sequential numbers as
     *  variation labels; otherwise draw letters
     */
    public boolean labelsAsNumbers = true;

    /**
     * When false, draw returns at once, but the callbacks still keep the list current.
     */
    public boolean enabled = true;

    public VariationsLayer(int size) {
        super(size);
    }

    /**
     * The reads must follow the superclass state in the same order writeToParcel uses.
     */
    private VariationsLayer(Parcel in) {
        super(in);

        mVariations = in.createStringArrayList();
        labelsAsNumbers = in.readInt() != 0;
        enabled = in.readInt() != 0;
    }

    @Override
    protected void initPaints() {
        mVariationBgPaint = new Paint();
        mVariationBgPaint.setARGB(170, 45, 135, 200);
        mVariationBgPaint.setAntiAlias(true);

        mVariationTextPaint = new Paint();
        mVariationTextPaint.setARGB(255, 225, 225, 225);
        mVariationTextPaint.setTextAlign(Paint.Align.CENTER);
        // This size is only a starting value; draw resets it from the cell size each time.
        mVariationTextPaint.setTextSize(16);
        mVariationTextPaint.setDither(true);
    }

    /**
     * The list is emptied without any repaint; the change shows on the next draw.
     */
    public VariationsLayer clear() {
        mVariations.clear();
        return this;
    }

    /*
     * (non-Javadoc)
     * @see net.braririo.igo.ui.ViewLayer#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(Canvas canvas) {
        if (!enabled) return;

        // Labels scale with the board: with 40px cells the text is 36px.
        mVariationTextPaint.setTextSize(mCellSize * .9f);

        for (int i = 0; i < mVariations.size(); ++i) {
            String epos = mVariations.get(i);

            // Gives the cell's top-left corner: column 3 with 40px cells spans x from 120 to 160.
            float x = mCellSize * Stone.decodeX(epos);
            float y = mCellSize * Stone.decodeY(epos);

            canvas.drawRect(x, y, x + mCellSize, y + mCellSize, mVariationBgPaint);
            // The text is centred horizontally on the cell centre, and its baseline sits at the
            // centre plus the descent.
            canvas.drawText(getLabelForVariation(i), mCellOffset + x, mCellOffset + y
                    + mVariationTextPaint.descent(), mVariationTextPaint);
        }// for each variation
    }

    /*
     * (non-Javadoc)
     * @see net.braririo.igo.ui.ViewLayer#getDrawOrder()
     */
    @Override
    public ViewLayer.Order getDrawOrder() {
        return ViewLayer.Order.VARIATIONS;
    }

    /**
     * Index 0 becomes "1" in number mode, or the first INT_TO_CHAR entry in letter mode; an index
     * past the end of the table falls back to its number.
     */
    private String getLabelForVariation(int variationNumber) {
        return labelsAsNumbers
                ? String.valueOf(variationNumber + 1)
                : variationNumber >= 0 && variationNumber < Stone.INT_TO_CHAR.length
                    ? String.valueOf(Stone.INT_TO_CHAR[variationNumber])
                    : String.valueOf(variationNumber + 1);
    }

    @Override
    public boolean isTransient() {
        return true;
    }

    private void update(IHistoryNode node) {
        mVariations.clear();

        // The super-root gets no markers, so the list stays empty.
        if (!node.getId().isSuperRoot()) {
            // collect the moves of the current node's
            //  children
            for (IHistoryNode n : node.getChildren()) {
                Move m = n.getMove();

                // Children that pass or have no move occupy no point, so they get no marker.
                if (m != null && !m.isPass())
                    mVariations.add(m.getEncodedPos());
            }
        }

    }

    @Override
    public void onNodeAdded(IHistoryNode node) {
        update(node);
    }

    @Override
    public void onNodeChanged(IHistoryNode node, Move oldMove) {
        update(node);
    }

    @Override
    public void onNodeRemoved(IHistoryNode oldNode, IHistoryNode newNode) {
        // Uses newNode, the node that is current after the removal, not the removed one.
        update(newNode);
    }

    @Override
    public void onRewind(IHistoryNode root) {
        update(root);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringList(mVariations);
        dest.writeInt(labelsAsNumbers ? 1 : 0);
        dest.writeInt(enabled ? 1 : 0);
    }

}
