/*
 * Holds a stone's colour and board point, and converts points to and from two-letter strings in
 * which each coordinate becomes the letter at that index in INT_TO_CHAR. Model and the board use
 * the string form as a position key, and groupId and surrounded are working values that change
 * during capture checks.
 */
package net.braririo.igo.model;

import java.io.Serializable;

import net.braririo.igo.history.Property;

/** Represents a location for GobanStones
 *
 * Internal stones have position info decoupled from HistoryProperties
 *  entries
 */
public class Stone implements Serializable{

    /**
     * Index-to-letter table: coordinate 0 is 'a' and 25 is 'z', so encodable coordinates run from
     * 0 to 25.
     */
    public static final char[] INT_TO_CHAR =
        new char[] { 'a', 'b', 'c', 'd', 'e', 'f',
                     'g', 'h', 'i', 'j', 'k', 'l', 
                     'm', 'n', 'o', 'p', 'q', 'r',
                     's', 't', 'u', 'v', 'w', 'x',
                     'y', 'z', };

    /**
     * Two-letter code returned for the point (-1, -1).
     */
    public static final String ENCODED_PASS = "tt";
    
    protected static final int MOVE_NOT_PLAYED = -1;
    protected static final int NO_GROUP = -1;
    /**
     * Value at which Model's capture check treats a move that takes nothing as suicide.
     */
    protected static final int SURROUNDED = 4;
    
    private static final long serialVersionUID = 2655880252999295705L;

    private final int mX, mY;
    private final Property.Type mType;
    
    /**
     * Working values for group checks; a new or copied stone starts with NO_GROUP and 0, because
     * the copy constructor takes only type and position.
     */
    protected int groupId = NO_GROUP;
    protected int surrounded = 0;

    public Stone(Property.Type type, int x, int y) {
        mX = x; mY = y;
        mType = type;
    }

    public Stone(Property.Type type, String encodedPos) {
        this(type, Stone.decodeX(encodedPos),
                   Stone.decodeY(encodedPos));
    }

    public Stone(Stone s) {
        this(s.getType(), s.getX(), s.getY());
    }

    public String getEncodedPos() {
        return getEncodedPos(mX, mY);
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public boolean isBlack() {
        return mType == Property.Type.B;
    }
    
    public Property.Type getType() {
        return mType;
    }

    /**
     * Example: (3, 15) gives "dp" and (-1, -1) gives ENCODED_PASS; any other pair outside 0 to 25,
     * such as (26, 0) or (-1, 5), gives an empty string.
     */
    public static String getEncodedPos(int x, int y) {
        String pos;
        if (x == -1 && y == -1) {
            pos = ENCODED_PASS;
            
        } else if (x < INT_TO_CHAR.length && y < INT_TO_CHAR.length &&
            x >= 0 && y >= 0) {
            char[] tmp = new char[] {
                INT_TO_CHAR[x],
                INT_TO_CHAR[y],
            };
            
            pos = new String(tmp);
            
        } else {
            pos = "";
        }
        
        return pos; 
    } // getEncodedPos

    /**
     * Searches INT_TO_CHAR linearly for the first character and returns -1 if it is not in the
     * table; charAt throws on an empty string. Decoding ENCODED_PASS yields 19, because the pass
     * is not special-cased.
     */
    public static int decodeX(String pos) {
        char c = pos.charAt(0);
        
        for (int i = 0; i < INT_TO_CHAR.length; i++) {
            if (INT_TO_CHAR[i] == c) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same search on the second character, so the string needs at least two characters.
     */
    public static int decodeY(String pos) {
        char c = pos.charAt(1);

        for (int i = 0; i < INT_TO_CHAR.length; i++) {
            if (INT_TO_CHAR[i] == c) {
                return i;
            }
        }

        return -1;
    }

}
