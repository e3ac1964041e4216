package net.braririo.igo.model.states;

import android.os.Handler;
import android.util.Log;

import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.props.Move;
import net.braririo.igo.model.Model;
import net.braririo.igo.model.ModelState;

/**
 * A moron AI which chooses random moves from
 *  the available moves in a position, with
 *  a small delay.
 *
 */
public class AutoPlayerState extends PlayerState {
    // delay before responding, in ms
    private static final long RESPONSE_DELAY = 500L;
    
    private static final long serialVersionUID = -6464378883001500307L;
    /**
     * Transient, so it is not serialized. After restoring it is null until setHandler is called.
     */
    private transient Handler mHandler;

    public AutoPlayerState(ModelState.Type us, ModelState.Type other, Handler h) {
        super(us, other);
        mHandler = h;
    }

    @Override
    public void onMyTurn(final Model model) {
        IHistoryNode lastPlay = model.getHistory().get();
        // Only existing children of the current node are candidates. With none, this player never
        // responds.
        if (lastPlay.size() == 0) {
            // can't do anything
            return;
        }
        
        // Math.random() lies in [0, 1), so the index is 0..size-1. With 3 children it is 0, 1 or
        // 2.
        final int myMove = (int) (Math.random() * lastPlay.size());
        IHistoryNode picked = lastPlay.getChild(myMove);
        final Move m = picked.getMove();
        
        // The chosen move is fed back as ordinary input after 500 ms, on the handler's thread.
        mHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                Log.i("igo", "*** AutoResponse: " + m);
                model.dispatchInput(m.getX(), m.getY());
            }
        }, RESPONSE_DELAY);
    }
    
    /**
     * Update the Handler used for Moron management
     *  AIs. Used when restoring state
     *
     * @param h the Handler to post responses on
     */
    public void setHandler(Handler h) {
        mHandler = h;
    }

}
