/*
 * Text property that stores its value with ']' unescaped: the constructor turns each "\]" into
 * "]", and toString and both writers escape it back.
 */
package net.braririo.igo.history.props;

import java.io.IOException;
import java.io.Writer;

import net.braririo.igo.history.Property;

/**
 * A convenience wrapper for GameInfo that handles
 * control characters inside the text
 */
public class GameInfoText extends GameInfo {

    private static final long serialVersionUID = 882204677086256159L;

    public GameInfoText(Property.Type type, String value) {
        // Input "a\]b" is stored as "a]b"; a null value throws here.
        super(type, value.replace("\\]", "]"));
    }

    @Override
    public String toString() {
        return String.format("%s[%s]", getType().name(), getValue().replace("]", "\\]"));
    }
    
    @Override
    public void write(Writer output) throws IOException {
        output.write(getType().name());
        output.write('[');
        output.write(getValue().replace("]", "\\]"));
        output.write(']');
    }

    @Override
    public void write(StringBuilder output) {
        // Goes through toString so both outputs escape the same way.
        output.append(toString());
    }

}
