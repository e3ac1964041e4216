/*
 * Black's move: the coordinate is kept by Move, and the property reports type B, which
 * MapHistoryNode.getMove checks before W.
 */
package net.braririo.igo.history.props;

import net.braririo.igo.history.Property;

public class BlackMove extends Move {
    
    private static final long serialVersionUID = -171312587882781168L;

    public BlackMove(int x, int y) {
        super(x, y);
    }
    
    public BlackMove(String pos) {
        super(pos);
    }

    @Override
    public Property.Type getType() {
        return Property.Type.B;
    }
    
    @Override
    public boolean isBlack() {
        return true;
    }

}
