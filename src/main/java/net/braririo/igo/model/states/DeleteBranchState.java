package net.braririo.igo.model.states;

import android.os.Bundle;

import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.model.Messenger;
import net.braririo.igo.model.Model;
import net.braririo.igo.model.ModelState;

/**
 * DeleteBranchState lets you delete a single branch
 *  from the tree
 *
 */
public class DeleteBranchState implements ModelState {
    private static final long serialVersionUID = -3225204020298838321L;
    
    @Override
    public Type getState() {
        return ModelState.Type.DELETE_BRANCH;
    }

    @Override
    public Type getOppositeState() {
        // There is no opposite state, so toggling keeps delete mode.
        return ModelState.Type.DELETE_BRANCH;
    }

    @Override
    public void onDestroy() {
        // nothing
    }

    @Override
    public Type handleInput(Model model, int x, int y) {
        IHistoryNode n = model.getHistory().get();
        // This state only reports the tap and does not delete anything. Message 5050 carries the
        // point in a Bundle under the keys "x" and "y".
        IHistoryNode branch = n.getKidFor(x, y);
        // With no child at the point, message 5051 is sent with no arguments.
        if (branch != null) {
            Bundle args = new Bundle();
            args.putInt("x", x);
            args.putInt("y", y);
            model.dispatchMessage(Messenger.MSG_DELETE_BRANCH, args);
        } else {
            // no kid; error
            model.dispatchMessage(Messenger.MSG_INVALID_NOBRANCH, null);
        }
        
        return ModelState.Type.DELETE_BRANCH;
    }

    @Override
    public Type onNext(Model model) {
        // Either navigation key leaves delete mode without moving. Play resumes with the colour
        // opposite the current node's move; with no move, such as at the root, black plays.
        model.dispatchMessage(Messenger.MSG_EDITMOVE_CANCEL, null);
        IHistoryNode n = model.getHistory().get();
        return n.getMove() != null && n.getMove().isBlack() ? 
                ModelState.Type.PLAYER_WHITE :
                ModelState.Type.PLAYER_BLACK;
    }

    @Override
    public Type onPrevious(Model model) {
        // same as next
        return onNext(model);
    }

    @Override
    public Type handlePass(Model model) {
        return ModelState.Type.DELETE_BRANCH;
    }

    @Override
    public void onMyTurn(Model model) {
        // i do nothing
    }

}
