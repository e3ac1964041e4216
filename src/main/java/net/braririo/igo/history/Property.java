package net.braririo.igo.history;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

/**
 * Represents a key-value 'property' pair
 */
public interface Property extends Serializable {

    /**
     * Constants are named after SGF property identifiers, except MENTIONED, which is the app's
     * own. Each carries its value-shape flags.
     */
    public enum Type {
        
        // move properties
        B,
        BL,
        BM,
        DO,
        IT,
        KO,
        MN,
        OB,
        OW,
        TE,
        W,
        WL,
        
        // setup properties
        AB(Property.CP_LIST),
        AE(Property.CP_LIST),
        AW(Property.CP_LIST),
        PL,

        // node annotations
        C,
        CR(Property.CP_LIST),
        /**
         * Composed and listed but without PVT_WEAKCOMPOSE, so a composition failure is not
         * ignored.
         */
        LB(Property.PVT_COMPOSE | Property.PVT_LIST),
        MA(Property.CP_LIST),
        SL(Property.CP_LIST),
        SQ(Property.CP_LIST),
        TR(Property.CP_LIST),
        TW(Property.CP_LIST),
        TB(Property.CP_LIST),
        
        // game properties
        AP(Property.PVT_COMPOSE),           // composed 
        CA, 
        FF, 
        GM, 
        ST,
        /**
         * Weakly composed; AbstractHistory.getBoardSize reads it back as a single int through
         * GameInfo.
         */
        SZ(Property.PVT_WEAKCOMPOSE),       // weak composed
        HA,
        KM,
        
        // other stuff
        AN,
        BR,
        BT,
        CP,
        DT, 
        EV,
        GC,
        GN,
        ON,
        OT,
        PB,
        PC,
        PW,
        RE,
        RO,
        RU,
        SO,
        TM,
        US,
        WR,
        WT,
        WV,
        AI, 
        BA, 
        WA,
        CT,
                
        // igo properties
        MENTIONED;
        
        /**
         * A bitset of the PVT_ values; 0 means a plain single value.
         */
        public final int flags;
        Type() {
            this(0);
        }
        Type(int flags) { this.flags = flags; }
        
    };
    
    // property flags
    public static final int PVT_LIST = 0x1;
    public static final int PVT_CPLIST = 0x2;
    public static final int PVT_EMPTY = 0x4;    // when parsed, value is ignored, and should be null
    public static final int PVT_COMPOSE = 0x8;  // value should be :-composed
    public static final int PVT_WEAKCOMPOSE = 0x10; // same as compose, but failure is ignored
    /**
     * 0x13, the union of the three flags, shared by AB, AE, AW and the point-marking annotations.
     */
    public static final int CP_LIST = PVT_WEAKCOMPOSE | PVT_CPLIST | PVT_LIST;
    
    public Type getType();
    
    /**
     * Merges another property's value into our own
     * @param other
     */
    public void merge(Property other);

    /** 
     * Writes this property's SGF string representation
     *  to the Writer
     * @param out
     * @throws IOException 
     */
    public void write(Writer out) throws IOException;
    
    public void write(StringBuilder out);
    
    
}
