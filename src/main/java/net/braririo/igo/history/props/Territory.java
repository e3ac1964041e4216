/*
 * Shades each territory point with a translucent square one full cell wide, black for TB and white
 * for any other type.
 */
package net.braririo.igo.history.props;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

import net.braririo.igo.history.Property;
import net.braririo.igo.ui.layers.AnnotationsLayer;
import net.braririo.igo.ui.layers.StonesLayer;

/**
 * Represents an annotation on the goban
 *
 */
public class Territory extends MarkAnnotation {

    private static final long serialVersionUID = 4937654000561588675L;

    private final int PAINT_ALPHA = 100;

    private transient Paint mPaint;

    public Territory(Property.Type type, List<String> items) {
        super(type, items);
        // The shared stone paint is copied so lowering its alpha leaves StonesLayer's paint
        // unchanged.
        mPaint = new Paint(type == Property.Type.TB
                ? StonesLayer.blackPaint
                : StonesLayer.whitePaint);
        mPaint.setAlpha(PAINT_ALPHA);
    }

    @Override
    public void draw(Canvas canvas, AnnotationsLayer.AnnotationsTool tool) {
        // well, usually only one pt...
        final float radius = tool.getCellSize() * .5f;

        for (String pt : mPoints) {
            final int save = canvas.save();
            tool.translateTo(canvas, pt);
            canvas.drawRect(-radius, -radius, radius, radius, mPaint);

            canvas.restoreToCount(save);
        }
    }

}
