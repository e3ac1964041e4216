package net.braririo.igo.model.states;

import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.props.BlackMove;
import net.braririo.igo.history.props.Move;
import net.braririo.igo.history.props.WhiteMove;
import net.braririo.igo.model.Messenger;
import net.braririo.igo.model.Model;
import net.braririo.igo.model.ModelState;

/**
 * EditMoveState lets you update the move
 *  of the current node in your tree.
 *
 */
public class EditMoveState implements ModelState {
    private static final long serialVersionUID = -3225204020298838321L;
    
    @Override
    public Type getState() {
        return ModelState.Type.EDIT_MOVE;
    }

    @Override
    public Type getOppositeState() {
        return ModelState.Type.EDIT_MOVE;
    }

    @Override
    public void onDestroy() {
        // nothing
    }

    @Override
    public Type handleInput(Model model, int x, int y) {
        Type next = null;
        
        IHistoryNode n = model.getHistory().get();
        Move oldMove = n.getMove();
        
        // simply update the last move
        if (oldMove != null && model.isFree(x, y)) {
            // update the move
            Move newMove;
            // The replacement keeps the colour of the old move; only its point changes.
            if (oldMove.isBlack()) {
                newMove = new BlackMove(x, y);
            } else {
                newMove = new WhiteMove(x, y);
            }
            
            n.getProperties().add(newMove);
            model.moveStone(oldMove, newMove);
            // The old move, not the new one, is what listeners are handed.
            model.getHistory().notifyNodeChanged(oldMove);
            
            // After an accepted edit, play resumes with the opponent of the edited move's colour.
            next = oldMove.isBlack() ? 
                    ModelState.Type.PLAYER_WHITE : ModelState.Type.PLAYER_BLACK;
                    
        } else if (oldMove != null &&
                oldMove.getX() == x && oldMove.getY() == y) {
            // return to normal state
            model.dispatchMessage(Messenger.MSG_EDITMOVE_CANCEL, null);
            // Tapping the current move's own point sends message 504 and leaves edit mode with the
            // move unchanged.
            next = oldMove.isBlack() ? 
                    ModelState.Type.PLAYER_WHITE : ModelState.Type.PLAYER_BLACK;
            
        } else {
            // bad move
            model.dispatchMessage(Messenger.MSG_INVALID_STONE, null);
            // Any other occupied point, or any point when the node has no move, is rejected with
            // message 100, and editing continues.
            next = ModelState.Type.EDIT_MOVE;
            
        }
        
        return next;
    }

    @Override
    public Type onNext(Model model) {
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
        // we don't manage passes; go back
        model.prev(false);
        // A pass is never recorded here. It calls prev(false) and stays in edit mode.
        return ModelState.Type.EDIT_MOVE;
    }

    @Override
    public void onMyTurn(Model model) {
        // i do nothing
    }

}
