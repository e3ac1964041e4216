/*
 * Highlights points given as GTP vertices with a translucent filled square, and writes nothing
 * when saved. The constructor starts with no points and sets the board size on GtpUtils before add
 * parses any vertex. add turns each vertex into the encoded form the base class stores, which the
 * overridden draw then walks.
 */
package net.braririo.igo.history.props;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.io.IOException;
import java.io.Writer;

import net.braririo.igo.history.Property;
import net.braririo.igo.model.Stone;
import net.braririo.igo.ui.layers.AnnotationsLayer;

import org.dalbevia.gtp.GtpUtils;

/**
 * These are moves the AI suggested are "good"
 *
 */
public class MentionedMove extends MarkAnnotation {

    private static final long serialVersionUID = 4937654000561588675L;

    /**
     * Alpha out of 255, so the highlight lets the board and stones show through.
     */
    private final int PAINT_ALPHA = 100;

    private transient Paint mPaint;

    public MentionedMove(int boardSize) {
        super(Property.Type.MENTIONED, null);
        GtpUtils.setBoardSize(null, boardSize); // set it for the static class

        mPaint = new Paint();
        mPaint.setARGB(PAINT_ALPHA, 255, 247, 0);
    }

    @Override
    public void draw(Canvas canvas, AnnotationsLayer.AnnotationsTool tool) {
        // well, usually only one pt...
        final float radius = tool.getCellSize() * .55f;

        // With radius 0.55 of a cell, a 40-pixel cell gets a 44-pixel square, slightly wider than
        // the cell itself.
        for (String pt : mPoints) {
            final int save = canvas.save();
            tool.translateTo(canvas, pt);
            canvas.drawRect(-radius, -radius, radius, radius, mPaint);

            canvas.restoreToCount(save);
        }
    }

    @Override
    public void write(Writer output) throws IOException {
        // Mentioned moves are NOT saved
    }

    @Override
    public void write(StringBuilder output) {
        // Mentioned moves are NOT saved
    }

    public void add(String point) {
        try {
            int[] dest = new int[2];
            // parseVertex fills dest with x then y; a NumberFormatException it throws is logged
            // below and the point is dropped.
            GtpUtils.parseVertex(point, dest, 0);
            String pos = Stone.getEncodedPos( dest[0], dest[1]);
            if( pos.length() > 0 ) {
                mPoints.add(pos);
            }
            else {
                Log.w("igo", "Couldn't parse ``" + point + "'' -> " + dest[0] + "," + dest[1]);
            }
        }
        catch( NumberFormatException e ) {
            Log.w("igo", "Couldn't add mentioned point " + point, e);
        }
    }

    /**
     * Counts stored points, duplicates included.
     */
    public int size() {
        return mPoints.size();
    }

}
