/*
 * Text labels on board points, each pairing an encoded position with its text, kept as an LB
 * property. Items come from one coordinate or from "pos:text" strings, merge appends another
 * label's items, and both writers put all items in brackets after a single type name. draw sets
 * the text size on the shared stone paints and writes each label at its point.
 */
package net.braririo.igo.history.props;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.braririo.igo.history.Property;
import net.braririo.igo.model.Stone;
import net.braririo.igo.ui.layers.AnnotationsLayer;
import net.braririo.igo.ui.layers.BoardLayer;
import net.braririo.igo.ui.layers.StonesLayer;

public class Label implements Annotation {

    private static final long serialVersionUID = 3447927756865387271L;
    
    /**
     * Kind of a struct class pairing a position with its label text.
     */
    private static final class LabelItem implements Serializable {

        private static final long serialVersionUID = 422011201045942752L;
        
        /**
         * Encoded position in the form Stone.getEncodedPos produces.
         */
        public String pos;
        public String label;
        
        public LabelItem(String p, String l) {
            pos = p;
            label = l;
        }
    }
    
    /**
     * Neither parsing nor merging checks for repeats, so one position can hold several items.
     */
    private final List<LabelItem> mItems = new LinkedList<LabelItem>();
    
    public Label(String label, int x, int y) {
        mItems.add(new LabelItem(Stone.getEncodedPos(x, y), label));
    }
    
    public Label(List<String> items) {
        for (String item : items)
            parseItem(item);
    }

    @Override
    public void draw(Canvas canvas, AnnotationsLayer.AnnotationsTool tool) {
        // The text size is set on shared static paints, so it stays in force for other drawing
        // that uses them.
        StonesLayer.whitePaint.setTextSize(tool.getCellSize() * 0.8f);
        StonesLayer.blackPaint.setTextSize(tool.getCellSize() * 0.8f);
        
        // Half a cell, so the board-coloured square spans exactly one cell around the point.
        float radius = tool.getCellSize() * 0.5f;
        for (LabelItem item : mItems) {
            // Saving and restoring per item undoes translateTo, so each translation starts from
            // the same origin.
            int save = canvas.save();
            tool.translateTo(canvas, item.pos);
            
            // 1: white stone, 0: empty point
            int typeThere = tool.getTypeAt(item.pos);
            // Type 1 selects the white paint; any other value, empty included, selects the black
            // one.
            final Paint textPaint = typeThere == 1
                                        ? StonesLayer.whitePaint
                                        : StonesLayer.blackPaint;
            // On an empty point the cell is first covered with the board paint before the text is
            // drawn.
            if (typeThere == 0) {
                canvas.drawRect(-radius, -radius, radius, radius, BoardLayer.woodPaint);
            }
            
            canvas.drawText(
                    item.label,
                    0, textPaint.descent(),
                    textPaint);

            canvas.restoreToCount(save);
        }
    }

    @Override
    public boolean removePoint(int x, int y) {
        final String encoded = Stone.getEncodedPos(x, y);
        // Coordinates that give no encoded position remove nothing.
        if (encoded != null) {
            Iterator<LabelItem> iter = mItems.iterator();
            LabelItem curr;
            while (iter.hasNext()) {
                curr = iter.next();
                
                if (encoded.equals(curr.pos)) {
                    iter.remove();
                    // Only the first matching item is removed; a repeat at the same point stays.
                    return true;
                }
            }
        }
        
        return false;
    }

    @Override
    public List<String> getPoints() {
        // A new list in insertion order, repeats included.
        LinkedList<String> ret = new LinkedList<String>();
        for (LabelItem l : mItems)
            ret.add(l.pos);
        
        return ret;
    }

    @Override
    public Type getType() {
        return Type.LB;
    }

    public boolean hasFor(Move move) {
        for (LabelItem l : mItems) {
            // Matches against the move's encoded position; each item's position must be non-null
            // here.
            if (l.pos.equals(move.getEncodedPos()))
                return true;
        }
        return false;
    }
    
    public boolean hasFor(int x, int y) {
        // A null encoding never equals a stored position, so nothing matches.
        final String encoded = Stone.getEncodedPos(x, y);
        for (LabelItem l : mItems) {
            if (l.pos.equals(encoded))
                return true;
        }
        return false;
    }

    @Override
    public void merge(Property other) {
        if (other instanceof Label) {
            Label cast = (Label) other;
            // The other label's item objects are appended, not copied, so both labels then share
            // them.
            mItems.addAll(cast.mItems);
        }
    }
    
    private void parseItem(String item) {
        // "dd:A" gives position "dd" and text "A"; "dd:" splits to one part and "a:b:c" to three,
        // so both are dropped without notice.
        String[] parts = item.split(":");
        if (parts.length == 2) {
            mItems.add(new LabelItem(parts[0], parts[1]));
        }
    }

    @Override
    public void write(Writer output) throws IOException {
        // A label with no items writes nothing, not even its type name.
        if (mItems.size() > 0) {
            output.write(getType().name());
            for (LabelItem item : mItems) {
                output.write('[');
                output.write(item.pos);
                output.write(':');
                // The label text is written as is, with no escaping of ']'.
                output.write(item.label);
                output.write(']');
            }
        }
    }

    @Override
    public void write(StringBuilder output) {
        // Same format as the Writer version.
        if (mItems.size() > 0) {
            output.append(getType().name());
            for (LabelItem item : mItems) {
                output.append('[');
                output.append(item.pos);
                output.append(':');
                output.append(item.label);
                output.append(']');
            }
        }
    }

}
