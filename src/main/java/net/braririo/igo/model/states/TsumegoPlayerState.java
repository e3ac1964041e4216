package net.braririo.igo.model.states;

import android.os.Bundle;
import android.util.Log;

import net.braririo.igo.db.Tsumego;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.model.Messenger;
import net.braririo.igo.model.Model;
import net.braririo.igo.model.ModelState;

/**
 * Player state for tsumego mode;
 * will check that the player's move
 * is correct against the solution
 * 
 */
public class TsumegoPlayerState extends PlayerState {

    private static final long serialVersionUID = -5581365903171789956L;
    private final Tsumego mTsumego;
    private final boolean mAllowNew;

    /**
     * Create a tsumego player state
     */
    public TsumegoPlayerState(Type me, Type you, IHistoryNode root,
            Tsumego tsumego) 
    {
        super(me, you);
        
        // Always false here; readSolution runs with it before the tsumego is stored.
        mAllowNew = false; // <-- don't, currently
        tsumego.readSolution(root, mAllowNew);
        mTsumego = tsumego;
    }

    /* (non-Javadoc)
     * @see net.braririo.igo.model.states.PlayerState#handleInput(net.braririo.igo.model.Model, int, int)
     */
    @Override
    public Type handleInput(Model model, int x, int y) {
        // only accept the input if they're
        // putting the stone on the right
        // child node. otherwise, no-op;
        // notify the View that the move
        // is invalid
        final IHistoryNode n = model.getHistory().get().getKidFor(x, y);
        // n is the current node's child at (x, y); null means the move isn't in the tree.
        Type state;
        
        final Bundle data = new Bundle();
        data.putInt("x", x);
        data.putInt("y", y);
        
        // An occupied point sends 100 with the coordinates and leaves both the turn and
        // correctness untouched.
        if (!model.isFree(x, y)) {
            // they can never play on the board
            // at an occupied square
            model.dispatchMessage(Messenger.MSG_INVALID_STONE, data);
            state = getState();
            
        } else if (n == null || mTsumego.isWrong(n)) {
            // An unknown or wrong branch is marked incorrect, and 201 carries the state before and
            // after; the turn stays.
            data.putInt(
                     "tsumego_oldState", 
                     mTsumego.state);
            mTsumego.updateCorrectness(false);
            data.putInt(
                    "tsumego_state", 
                    mTsumego.state);
            model.dispatchMessage(Messenger.MSG_NOTPLAYED, data);
            state = getState();
            
        } else {
            // NOTE n != null
            state = super.handleInput(model, x, y);
            
            // Reaching a leaf on a branch that isn't wrong solves the problem: it is marked
            // correct and 300 is sent with the old and new state.
            if (n.size() == 0 && !mTsumego.isWrong(n)) {
                // if leaf node && not wrong == done
                data.putInt(
                         "tsumego_oldState", 
                         mTsumego.state);
                mTsumego.updateCorrectness(true);
                data.putInt(
                        "tsumego_state", 
                        mTsumego.state);
                model.dispatchMessage(Messenger.MSG_TSUMEGO_CORRECT, data);
                Log.i("igo", "CORRECT!");
            }
            
        }
        
        return state;
    }

    /* (non-Javadoc)
     * @see net.braririo.igo.model.states.PlayerState#onPrevious(net.braririo.igo.model.Model)
     */
    @Override
    public Type onPrevious(Model model) {
        // Steps back with prev(false) and keeps this player's turn, where the base class would
        // hand it over.
        model.prev(false);
        return getState();
    }
    
}
