/*
 * Setup stones for Black, stored by Place from one encoded point, a list of points, an array with
 * a count, or board coordinates, and tagged as the AB property.
 */
package net.braririo.igo.history.props;

import java.util.Arrays;
import java.util.List;

import net.braririo.igo.history.Property;

public class BlackPlace extends Place {

    private static final long serialVersionUID = -7304395546582867589L;

    public BlackPlace(String item) {
        // A single point becomes a one-element list.
        super(Arrays.asList(item));
    }
    public BlackPlace(List<String> items) {
        super(items);
    }
    public BlackPlace(String[] items, int count) {
        super(items, count);
    }
    
    public BlackPlace(int x, int y) {
        super(x, y);
    }

    @Override
    public boolean isBlack() {
        return true;
    }

    @Override
    public Property.Type getType() {
        return Property.Type.AB;
    }
}
