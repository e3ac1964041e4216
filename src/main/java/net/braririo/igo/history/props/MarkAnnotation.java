/*
 * Holds one kind of board mark over a list of encoded points, and draws and writes it.
 * Constructors fill the list from one coordinate or from point and rectangle strings through
 * parsePoint, and merge and removePoint edit it later. draw moves the canvas to each point and
 * picks a paint that contrasts with whatever lies there, then draws a stroked circle (CR), a cross
 * (MA), a filled circle (SL), a square outline (SQ) or a triangle (TR). Both write methods emit
 * the type name followed by each point in brackets.
 */
package net.braririo.igo.history.props;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.braririo.igo.history.Property;
import net.braririo.igo.model.Stone;
import net.braririo.igo.ui.layers.AnnotationsLayer;
import net.braririo.igo.ui.layers.StonesLayer;

/**
 * Represents an annotation on the goban
 *
 */
public class MarkAnnotation implements Annotation {

    /**
     * Cosine of 45 degrees, used to shrink the half-cell radius for the circles and the triangle.
     */
    private static final float CORNER_MOD = (float) (Math.sqrt(2) / 2);
    private static final long serialVersionUID = 3020849008636552658L;
    /**
     * Stroke width as a fraction of the half-cell radius: a 40-pixel cell gives radius 20 and a
     * 4-pixel stroke.
     */
    private static final float STROKE_PERC = 0.2F;

    /**
     * Compared against tool.getTypeAt; only TYPE_BLACK changes the paint choice, so TYPE_NONE and
     * TYPE_WHITE both get a black mark.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_BLACK = 1;
    public static final int TYPE_WHITE = 2;

    private final Type mType;
    /**
     * Encoded board positions, one per marked point; neither merge nor parsePoint checks for
     * repeats, so duplicates can occur.
     */
    protected List<String> mPoints = new LinkedList<String>();

    public MarkAnnotation(Type type, int x, int y) {
        mType = type;
        mPoints.add(Stone.getEncodedPos(x, y));
    }

    /**
     * A null list leaves the mark with no points, which both write methods then skip.
     */
    public MarkAnnotation(Type type, List<String> items) {
        mType = type;
        if (items == null) {
            return;
        }

        for (String item : items) {
            parsePoint(item);
        }
    }

    @Override
    public void draw(Canvas canvas, AnnotationsLayer.AnnotationsTool tool) {
        // well, usually only one pt...
        final float radius = tool.getCellSize() * 0.5f;

        // Each point gets its own save and restore, so each translateTo starts from the
        // untranslated canvas.
        for (String pt : mPoints) {
            final int save = canvas.save();
            tool.translateTo(canvas, pt);
            int typeThere = tool.getTypeAt(pt);
            draw(canvas, pt, radius, typeThere);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Draws around the origin because the caller has already translated to the point. With radius
     * 20, corner is about 14.14, so CR and SL circles have radius about 7.07, while MA and SQ span
     * the whole 40-pixel cell.
     */
    private void draw(Canvas canvas, String pt, float radius, int typeThere) {
        // the opposite of the stone that is here
        Paint base = typeThere == TYPE_BLACK
                ? StonesLayer.whitePaint
                : StonesLayer.blackPaint;
        // The shared stone paint is copied so the stroke and style changes below leave
        // StonesLayer's paints untouched.
        Paint paint = new Paint(base);
        paint.setStrokeWidth(STROKE_PERC * radius);

        final float corner = CORNER_MOD * radius;
        final float diag = corner;
        switch (mType) {
        case CR:
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(0, 0, corner / 2, paint);
            break;

        case MA:
            canvas.drawLine(-radius, -radius, radius, radius, paint);
            canvas.drawLine(radius, -radius, -radius, radius, paint);
            break;

        case SL:
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(0, 0, corner / 2, paint);
            break;

        case SQ:
            canvas.drawLine(-radius, -radius, radius, -radius, paint); // top
            canvas.drawLine(radius, -radius, radius, radius, paint); // right
            canvas.drawLine(radius, radius, -radius, radius, paint); // bottom
            canvas.drawLine(-radius, radius, -radius, -radius, paint); // left;
            break;

        case TR:
            // Apex at (0, -radius) and base corners at (plus or minus diag, diag), so with radius
            // 20 the apex sits 20 above the center and the base about 14.14 below.
            canvas.drawLine(0, -radius, diag, diag, paint); // top
            canvas.drawLine(diag, diag, -diag, diag, paint); // right
            canvas.drawLine(-diag, diag, 0, -radius, paint); // bottom
            break;
        }
    }

    @Override
    public List<String> getPoints() {
        return mPoints;
    }

    @Override
    public Type getType() {
        return mType;
    }

    @Override
    public void merge(Property other) {
        // Marks of another type are ignored; matching points are appended, so points both marks
        // share end up twice.
        if( other.getType() == mType ) {
            MarkAnnotation cast = (MarkAnnotation) other;
            for( String p : cast.mPoints ) {
                mPoints.add(p);
            }
        }
    }

    protected void parsePoint(String data) {
        // A single point is stored as given; "start:end" expands to every point of the rectangle,
        // x outer and y inner. If start decodes to (0,1) and end to (1,2), four points are added;
        // a start past the end on either axis adds none.
        String[] pts = data.split(":");
        if (pts.length == 1) {
            mPoints.add(data);
        } else {
            int startX = Stone.decodeX(pts[0]);
            int startY = Stone.decodeY(pts[0]);

            int endX = Stone.decodeX(pts[1]);
            int endY = Stone.decodeY(pts[1]);

            // I think they stop counting if the coords are "inverted", so
            // we don't have to worry about w < 0 or something like that
            for (int x = startX; x <= endX; ++x) {
                for (int y = startY; y <= endY; ++y) {
                    mPoints.add( Stone.getEncodedPos(x, y) );
                }
            }
        }
    }

    @Override
    public boolean removePoint(int x, int y) {
        boolean removed = false;
        final String encoded = Stone.getEncodedPos(x,y);
        if( encoded == null ) {
            // off the board
            return removed;
        }

        // Stops at the first match, so a point stored twice needs two calls to clear.
        Iterator<String> iter = mPoints.iterator();
        while( iter.hasNext() ) {
            String curr = iter.next();
            if( encoded.equals(curr) ) {
                iter.remove();
                removed = true;
                break;
            }
        }

        return removed;
    }

    @Override
    public void write(Writer output) throws IOException {
        // An empty mark writes nothing at all, not even its type name.
        if( mPoints.size() <= 0 ) {
            // no reason to bother
            return;
        }

        // Output has the form TYPE[p1][p2]..., one bracket pair per stored point in list order.
        output.write(mType.name());
        for( String point : mPoints ) {
            output.write('[');
            output.write(point);
            output.write(']');
        }
    }

    @Override
    public void write(StringBuilder output) {
        if( mPoints.size() <= 0 ) {
            // no reason to bother
            return;
        }

        // Same format as the Writer version, appended to the builder instead.
        output.append(mType.name());
        for( String point : mPoints ) {
            output.append('[');
            output.append(point);
            output.append(']');
        }
    }

}
