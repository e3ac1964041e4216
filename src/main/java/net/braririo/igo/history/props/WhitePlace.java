package net.braririo.igo.history.props;

import java.util.List;

import net.braririo.igo.history.Property;

/**
 * Represents a direct placement of a stone with the AW property
 *
 */
public class WhitePlace extends Place {

    private static final long serialVersionUID = -6197231888142094417L;

    public WhitePlace(final List<String> items) {
        super(items);
    }

    public WhitePlace(int x, int y) {
        super(x, y);
    }

    @Override
    public boolean isBlack() {
        // This is a constant, because Place calls it from its constructor before this class's
        // fields are set.
        return false;
    }

    @Override
    public Property.Type getType() {
        // AW is written as the property tag, and isBlack() being false makes the parsed stones
        // white.
        return Property.Type.AW;
    }
}
