/*
 * One typed property value held as text and written as the type name followed by the value in
 * brackets. Integer and float values are stored as their string form and parsed back on demand,
 * and merging another property leaves the value unchanged.
 */
package net.braririo.igo.history.props;

import java.io.IOException;
import java.io.Writer;

import net.braririo.igo.history.Property;

public class GameInfo implements Property {

    private static final long serialVersionUID = -6038665452419696163L;
    private final Type mType;
    private String mValue;

    public GameInfo(Type type, CharSequence value) {
        mType = type;
        // The value must be non-null, since its toString is called here.
        mValue = value.toString();
    }

    public GameInfo(Type type, int value) {
        this(type, String.valueOf(value));
    }
    public GameInfo(Type type, float value) {
        this(type, String.valueOf(value));
    }

    @Override
    public Type getType() {
        return mType;
    }

    public float getFloatValue() {
        // Throws NumberFormatException when the text is not a number; a value made from the int 6
        // reads back as 6.0.
        return Float.parseFloat(mValue);
    }

    public int getIntValue() {
        // A value made from the float 6.5 is stored as "6.5", which this parse rejects.
        return Integer.parseInt(mValue);
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public void merge(Property other) {
        // no-op
    }

    public void setValue(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        // A C value of "hi" gives C[hi].
        return new StringBuilder(mType.name()).append('[').append(getValue()).append(']').toString();
    }

    @Override
    public void write(Writer output) throws IOException {
        output.write(mType.name());
        output.write('[');
        // The value is written unescaped, so a ']' inside it ends the bracket early.
        output.write(getValue());
        output.write(']');
    }
    
    @Override
    public void write(StringBuilder output) {
        output.append(mType.name());
        output.append('[');
        output.append(getValue());
        output.append(']');
    }

}
