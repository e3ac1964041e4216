package net.braririo.igo.model.states;

import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.props.BlackPlace;
import net.braririo.igo.model.Messenger;
import net.braririo.igo.model.Model;
import net.braririo.igo.model.ModelState;
import net.braririo.igo.model.Stone;

/**
 * A 'state' which allows handicap stones to be
 *  placed on the root node in any position
 *  desired. Passes, prev and next are ignored.
 *  Once mHandicaps have been played, it will roll
 *  over to PlayerWhite
 *
 */
public class FreeHandicapState implements ModelState {
    private static final long serialVersionUID = -4455332313161825739L;
    
    private final int mHandicaps;
    /**
     * Counts stones placed so far. It is compared with mHandicaps after each tap.
     */
    private int mHandisPlayed = 0;

    public FreeHandicapState(int handicaps) {
        mHandicaps = handicaps;
        mHandisPlayed = 0;
    }
    
    @Override
    public Type getState() {
        return ModelState.Type.FREE_HANDICAP;
    }

    @Override
    public Type getOppositeState() {
        return ModelState.Type.FREE_HANDICAP;
    }

    @Override
    public Type handleInput(Model model, int x, int y) {
        // setup handicap
        IHistoryNode root = model.getHistory().getRoot();
        // Stones always go on the root node, whichever node is current.
        HistoryProperties props = root.getProperties();
        BlackPlace place = new BlackPlace(Stone.getEncodedPos(x, y));
        // All handicap stones live in one AB property. The first stone creates it and later stones
        // are merged into it.
        if (props.has(Property.Type.AB)) {
            BlackPlace old = (BlackPlace) props.get(Property.Type.AB);
            for (Stone s : old.getStones()) {
                if (s.getX() == x && s.getY() == y) {
                    // already placed; the tap is not counted
                    model.dispatchMessage(Messenger.MSG_INVALID_STONE, null);
                    return ModelState.Type.FREE_HANDICAP;
                }
            }
            old.merge(place);
        } else {
            // add the first handicap stone
            props.add(place);
        }
        
        // Message 400 is sent after every stone, including the last.
        model.dispatchMessage(Messenger.MSG_HANDICAP_PLACED, null);
        
        
        // Pre-increment, then exact equality. With mHandicaps 3, taps one and two stay here and
        // the third returns PLAYER_WHITE, since White moves first after handicap stones.
        ModelState.Type result = (++mHandisPlayed == mHandicaps) ?
                ModelState.Type.PLAYER_WHITE : ModelState.Type.FREE_HANDICAP;
        
        return result;
    }

    @Override
    public void onDestroy() {
        // no op
    }

    @Override
    public void onMyTurn(Model model) {
        // not my turn!
    }

    @Override
    public Type onPrevious(Model model) {
        // can't move back!
        return ModelState.Type.FREE_HANDICAP;
    }

    @Override
    public Type handlePass(Model model) {
        // silly human!
        return ModelState.Type.FREE_HANDICAP;
    }

    @Override
    public Type onNext(Model model) {
        return ModelState.Type.FREE_HANDICAP;
    }

}
