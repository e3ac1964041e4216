/*
 * Represents one stone played at a single coordinate, or a pass, with subclasses supplying colour
 * and property type. A pass is stored as x equal to -1 and flagged in isPass; the string
 * constructor treats an encoding shorter than two characters, or "tt", as a pass. toString and
 * both write methods render the type name and the bracketed encoded position.
 */
package net.braririo.igo.history.props;

import java.io.IOException;
import java.io.Writer;

import net.braririo.igo.history.Property;
import net.braririo.igo.model.Stone;

public abstract class Move implements Property {

    private static final long serialVersionUID = -8617531301331179676L;

    private final int mX, mY;
    private final boolean isPass;

    public Move(int x, int y) {
        mX = x;
        mY = y;
        // Only x is checked, so any move built with x equal to -1 counts as a pass whatever y is.
        isPass = mX == -1;
    }

    public Move(String encoded) {
        if (encoded.length() < 2 || encoded.equals("tt")) {
            // pass
            mX = -1;
            mY = -1;
            isPass = true;
        } else {
            mX = Stone.decodeX(encoded);
            mY = Stone.decodeY(encoded);
            isPass = false;
        }
    }

    /**
     * Compares coordinates only, so a pass matches equals(-1, -1) and colour is ignored.
     */
    public boolean equals(int x, int y) {
        return mX == x && mY == y;
    }

    public String getEncodedPos() {
        return Stone.getEncodedPos(mX, mY);
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public abstract boolean isBlack();

    public boolean isPass() {
        return isPass;
    }

    /**
     * Left empty, so merging leaves both moves unchanged.
     */
    @Override
    public void merge(Property other) {
        // Moves can't be merged
    }

    @Override
    public String toString() {
        return String.format("%s[%s]",
                getType().name(),
                Stone.getEncodedPos(mX, mY));
    }

    @Override
    public void write(Writer output) throws IOException {
        output.write(getType().name());
        output.write('[');
        output.write(Stone.getEncodedPos(mX, mY));
        output.write(']');
    }

    @Override
    public void write(StringBuilder output) {
        output.append(getType().name());
        output.append('[');
        output.append(Stone.getEncodedPos(mX, mY));
        output.append(']');
    }

}
