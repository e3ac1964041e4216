/*
 * Board markup properties that draw themselves on the board canvas and report and remove the
 * points they cover.
 */
package net.braririo.igo.history.props;

import android.graphics.Canvas;

import java.util.List;

import net.braririo.igo.ui.layers.AnnotationsLayer;

public interface Annotation extends PointRemovableProperty {

    /**
     * Implementations should be careful about artifact overwriting!
     */
    void draw(Canvas canvas, AnnotationsLayer.AnnotationsTool tool);
    List<String> getPoints();
    
}
