/*
 * Draws move numbers on stones and a ring around the stone of the current move. Move numbers are
 * keyed by node depth, taken from getId().getLength(), and map to encoded positions. A
 * NumberingTool mirrors the stones on the board from the same listener events, so a number is
 * drawn only on a stone still present and in the colour opposite to it. In the "nm_three" mode
 * only the three moves before the current one are numbered.
 */
package net.braririo.igo.ui.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.HashSet;

import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.props.Move;
import net.braririo.igo.ui.GobanView;
import net.braririo.igo.ui.ViewLayer;

/**
 * Draws stone numbering
 *
 */
public class NumberingLayer extends AbstractLayer implements IHistory.Listener {

    /**
     * Adds nothing to AnnotationsTool. It exists to track stones and map positions for this layer.
     */
    private static class NumberingTool extends AnnotationsLayer.AnnotationsTool {
        private static final long serialVersionUID = -7110943929742344748L;

        public NumberingTool(int size) {
            super(size);
        }

    }

    public static final Parcelable.Creator<NumberingLayer> CREATOR =
            new Parcelable.Creator<NumberingLayer>() {
        public NumberingLayer createFromParcel(Parcel in) {
            return new NumberingLayer(in);
        }

        public NumberingLayer[] newArray(int size) {
            return new NumberingLayer[size];
        }
    };

    private final NumberingTool mTool;
    private final HashMap<Integer, String> mStoneNumbers;
    private int mCurrentMove = 0;

    private transient Paint mIndPaint;

    /**
     * Any value other than "nm_three" numbers every earlier move.
     */
    private String mMode = "nm_three";

    public NumberingLayer(int size) {
        super(size);

        mTool = new NumberingTool(size);
        mStoneNumbers = new HashMap<Integer, String>();
    }

    private NumberingLayer(Parcel in) {
        super(in);

        mTool = new NumberingTool(mSize);

        @SuppressWarnings("unchecked")
        HashMap<Integer, String> numbers = (HashMap<Integer, String>) in.readSerializable();
        mStoneNumbers = numbers;
        mCurrentMove = in.readInt();
        mMode = in.readString();
    }

    @Override
    protected void initPaints() {
        mIndPaint = new Paint();
        mIndPaint.setAntiAlias(true);
        mIndPaint.setARGB(230, 170, 70, 50);
        mIndPaint.setStrokeWidth(5.0f);
        mIndPaint.setStyle(Paint.Style.STROKE);
    }

    public NumberingLayer clear() {
        mTool.clear();
        mStoneNumbers.clear();
        mCurrentMove = 0;
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        final HashSet<String> drawn = new HashSet<String>();
        // The radius is half a cell, and at least 1.
        final float size = Math.max(1, mTool.getCellSize() * 0.5f);

        String last = mStoneNumbers.get(mCurrentMove);
        drawn.add(last);
        if (last != null) {
            canvas.save();
            mTool.translateTo(canvas, last);

            final float stroke = size * 0.2f;
            mIndPaint.setStrokeWidth(stroke);
            // The ring's stroke is 20% of the radius, and the ring is inset by it. A cell of 40
            // gives radius 20, stroke 4 and a circle of radius 16.
            canvas.drawCircle(0, 0, size - stroke, mIndPaint);
            canvas.restore();
        }

        // In "nm_three", the loop below runs from current-1 down to target+1. A current move of 10
        // gives target 6 and numbers 9, 8 and 7. Otherwise the loop runs down to move 1.
        final int target = "nm_three".equals(mMode) ? Math.max(0, mCurrentMove - 4) : 0;

        float textSize = size + size * 0.5f;

        // These are StonesLayer's shared static paints, so the size set here stays on them after
        // this draw.
        StonesLayer.whitePaint.setTextSize(textSize);
        StonesLayer.blackPaint.setTextSize(textSize);
        Paint paint;
        for (int i = mCurrentMove - 1; i > target; i--) {
            String pos = mStoneNumbers.get(i);
            // The loop goes from newest to oldest, so a point played more than once shows only its
            // latest number.
            if (drawn.contains(pos)) {
                continue;
            } else {
                drawn.add(pos);
            }

            final int type = mTool.getTypeAt(pos);
            // Skips depths with no recorded move and points whose stone has since been captured.
            if (pos == null || type == 0) {
                continue;
            }

            canvas.save();
            mTool.translateTo(canvas, pos);

            // white numbers on black stones, black numbers on white stones
            paint = type == 1 ? StonesLayer.whitePaint : StonesLayer.blackPaint;
            // Only the last two digits are shown, so move 123 reads "23". descent() is used as the
            // baseline, which lowers the text into the stone's centre.
            canvas.drawText(String.valueOf(i % 100), 0, paint.descent(), paint);
            canvas.restore();
        }
    }

    @Override
    public Order getDrawOrder() {
        return Order.NUMBERING;
    }

    @Override
    public boolean isTransient() {
        return true;
    }

    @Override
    public void onCreate(Context context, GobanView view, RectF maxDims) {
        super.onCreate(context, view, maxDims);

        mTool.set(mCellSize, mCellOffset);
    }

    @Override
    public void onNodeAdded(IHistoryNode node) {
        // Records the node's depth as the current move and stores its position, then places its
        // stones in the tool.
        update(node);
        mTool.onNodeAdded(node);
    }

    @Override
    public void onNodeChanged(IHistoryNode node, Move oldMove) {
        Move newMove = node.getMove();
        if (newMove != null && !newMove.isPass()) {
            // Overwrites the position stored for this depth, while mCurrentMove is left unchanged.
            mStoneNumbers.put(node.getId().getLength(), newMove.getEncodedPos());
        }
        // the number is drawn only on a stone that the tool knows
        mTool.onNodeAdded(node);
    }

    @Override
    public void onNodeRemoved(IHistoryNode oldNode, IHistoryNode newNode) {
        update(newNode);
        mTool.onNodeRemoved(oldNode, newNode);

        Move m = oldNode.getMove();
        // The number is dropped only when the old node carried a move, which may be a pass.
        if (m != null) {
            mStoneNumbers.remove(oldNode.getId().getLength());
        }
    }

    @Override
    public void onRewind(IHistoryNode root) {
        update(root);
        mTool.onRewind(root);

        // Cleared after update(root), so any number just stored for the root is dropped too, while
        // mCurrentMove keeps the root's depth.
        mStoneNumbers.clear();
    }

    public void setMode(String mode) {
        mMode = mode;
    }

    private void update(IHistoryNode node) {
        // Sets the move the ring marks and the cutoff that "nm_three" counts back from.
        mCurrentMove = node.getId().getLength();

        Move m = node.getMove();
        if (m != null && !m.isPass()) {
            mStoneNumbers.put(node.getId().getLength(), m.getEncodedPos());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, followed by the current move and the mode.
        dest.writeSerializable(mStoneNumbers);
        dest.writeInt(mCurrentMove);
        dest.writeString(mMode);
    }
}
