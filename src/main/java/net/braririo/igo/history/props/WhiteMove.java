/*
 * Fixes Move to white: getType returns W and isBlack false, while both constructors pass
 * coordinates or an encoded string straight to Move.
 */
package net.braririo.igo.history.props;

import net.braririo.igo.history.Property;

/**
 * A move by white
 *
 */
public class WhiteMove extends Move {

    private static final long serialVersionUID = 3707869736459935614L;

    public WhiteMove(int x, int y) {
        super(x, y);
    }

    public WhiteMove(String encoded) {
        super(encoded);
    }

    @Override
    public Property.Type getType() {
        return Property.Type.W;
    }

    @Override
    public boolean isBlack() {
        return false;
    }
}
