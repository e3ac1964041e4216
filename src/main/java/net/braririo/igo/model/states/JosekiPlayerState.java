/*
 * A player state for joseki trees. A move on a point that has no child node, but is marked by the
 * node's LB label, is redirected to the child stored at (-1, -1) when that child exists. Every
 * other move goes through PlayerState unchanged.
 */
package net.braririo.igo.model.states;

import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.props.Label;
import net.braririo.igo.model.Model;
import net.braririo.igo.model.ModelState;

public class JosekiPlayerState extends PlayerState implements ModelState {

    private static final long serialVersionUID = 8381321176646921052L;

    public JosekiPlayerState(Type us, Type other) {
        super(us, other);
    }
    
    @Override
    public Type handleInput(Model model, int x, int y) {
        IHistory history = model.getHistory();
        IHistoryNode curr = history.get();
        
        // a labelled point with no child of its own
        // follows the (-1, -1) child, if there is one
        if (curr.getKidFor(x, y) == null) {
            HistoryProperties props = curr.getProperties();
            Label lb = (Label)props.get(Property.Type.LB);
            if (lb != null && lb.hasFor(x, y)) {
                // The redirect happens only when the (-1, -1) child exists; otherwise the original
                // point is played normally.
                if (curr.getKidFor(-1, -1) != null) {
                    return super.handleInput(model, -1, -1);  
                }
            }
        }
        
        return super.handleInput(model, x, y);
    }
    
}
