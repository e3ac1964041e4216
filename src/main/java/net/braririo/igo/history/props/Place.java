package net.braririo.igo.history.props;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.braririo.igo.history.Property;
import net.braririo.igo.model.Stone;

/**
 * Something that places stones directly
 *
 */
public abstract class Place implements Property, PointRemovableProperty {

    private static final long serialVersionUID = -8336572396312490774L;
    /**
     * Ranges are expanded into single stones, and the list never holds "xy:xy".
     */
    private final List<Stone> mStones = new LinkedList<Stone>();

    public Place(int x, int y) {
        // A single point is encoded and then parsed, so it goes through the same path as list
        // input.
        parseStone(Stone.getEncodedPos(x, y));
    }

    public Place(final List<String> items) {
        for (String i : items) {
            parseStone(i);
        }
    }

    /**
     * Only the first len entries are read, so len must not exceed items.length.
     */
    public Place(String[] items, int len) {
        for (int i = 0; i < len; ++i) {
            parseStone(items[i]);
        }
    }

    /**
     * This is called from the constructors through parseStone, before subclass fields are set.
     * Implementations must not depend on those fields.
     */
    public abstract boolean isBlack();

    public List<Stone> getStones() {
        return mStones;
    }

    @Override
    public void merge(Property other) {
        // Only a property of the same type is merged. Its stones are appended, and duplicates are
        // kept.
        if (other.getType() == getType()) {
            Place cast = (Place) other;
            for (Stone s : cast.mStones) {
                mStones.add(s);
            }
        }
    }

    /**
     * Parses the point data and adds the stones it describes
     * @param data Either a single point "xy" or a
     *              rectangle "xy:xy"
     */
    private void parseStone(final String data) {
        // Same range rule as the marks: "aa:bb" gives four stones, and an inverted range gives
        // none.
        String[] pts = data.split(":");
        if (pts.length == 1) {
            // normal stone placement
            mStones.add(new Stone(isBlack() ? Type.B : Type.W, data));
        } else {
            int startX = Stone.decodeX(pts[0]);
            int startY = Stone.decodeY(pts[0]);

            int endX = Stone.decodeX(pts[1]);
            int endY = Stone.decodeY(pts[1]);

            // I think they stop counting if the coords are "inverted", so
            // we don't have to worry about w < 0 or something like that
            for (int x = startX; x <= endX; ++x) {
                for (int y = startY; y <= endY; ++y) {
                    mStones.add(new Stone(isBlack() ? Type.B : Type.W,
                            x, y));
                }
            }
        }
    }

    @Override
    public boolean removePoint(int x, int y) {
        Iterator<Stone> iter = mStones.iterator();
        while( iter.hasNext() ) {
            Stone curr = iter.next();
            // Only the first matching stone is removed on each call.
            if( curr.getX() == x && curr.getY() == y ) {
                iter.remove();
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // Unlike write(), this prints the type name even when there are no stones.
        StringBuilder b = new StringBuilder();
        b.append(getType().name());
        for (Stone s : mStones) {
            b.append('[');
            b.append(s.getEncodedPos());
            b.append(']');
        }

        return b.toString();
    }

    @Override
    public void write(Writer output) throws IOException {
        // An empty placement writes nothing at all, not even the type name.
        if( mStones.size() <= 0 ) {
            return;
        }

        // TODO we can optimize this
        // to a.b:c.d if the list is all
        // rectangular
        output.write(getType().name());
        for( Stone s : mStones ) {
            output.write('[');
            output.write(s.getEncodedPos());
            output.write(']');
        }
    }

    @Override
    public void write(StringBuilder output) {
        if( mStones.size() <= 0 ) {
            return;
        }

        // TODO we can optimize this
        // to a.b:c.d if the list is all
        // rectangular
        output.append(getType().name());
        for( Stone s : mStones ) {
            output.append('[');
            output.append(s.getEncodedPos());
            output.append(']');
        }
    }

}
