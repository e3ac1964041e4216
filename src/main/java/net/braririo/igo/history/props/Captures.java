/*
 * Stones captured by a move, kept as a CT property that merging leaves unchanged and that both
 * write methods skip, so it never shows up in written output.
 */
package net.braririo.igo.history.props;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import net.braririo.igo.history.Property;
import net.braririo.igo.model.Stone;

public class Captures implements Property {

    private static final long serialVersionUID = 3704957199775260564L;
    
    private final List<Stone> mCaptures;
    
    public Captures(List<Stone> captures) {
        // The caller's list is copied, so later changes to it do not reach this property.
        mCaptures = new ArrayList<Stone>(captures);
    }
    
    public List<Stone> getCaptures() {
        // Returns the internal list itself, so changes made through it alter this property.
        return mCaptures;
    }
    
    @Override
    public Type getType() {
        return Type.CT;
    }

    @Override
    public void merge(Property other) {
        // do nothing
    }

    @Override
    public void write(Writer output) throws IOException {
        // nothing
    }

    @Override
    public void write(StringBuilder output) {
        // nothing
    }

}
