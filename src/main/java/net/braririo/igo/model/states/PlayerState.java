/*
 * A state that waits for one player's turn. It keeps its own state type, the opponent's type, and
 * a stone colour (B for PLAYER_BLACK, W for anything else). A successful play or any pass hands
 * the turn to the opponent; previous and next both return the opponent's type.
 */
package net.braririo.igo.model.states;

import net.braririo.igo.history.Property;
import net.braririo.igo.model.Model;
import net.braririo.igo.model.ModelState;

/**
 * State: Waiting for a Player to take their turn.
 * 
 */
public class PlayerState implements ModelState {

    private static final long serialVersionUID = -3225204020298838321L;
    private final Type mMyType;
    private final Type mYourType;
    private final Property.Type mColor;

    public PlayerState(Type us, Type other) {
        mMyType = us;
        mYourType = other;
        // Any type other than PLAYER_BLACK maps to white.
        mColor = (us == Type.PLAYER_BLACK 
                    ? Property.Type.B 
                    : Property.Type.W);
    }
    
    protected final Property.Type getColor() {
        return mColor;
    }
    
    @Override
    public Type getState() {
        return mMyType;
    }

    @Override
    public Type getOppositeState() {
        return mYourType;
    }

    @Override
    public Type handleInput(Model model, int x, int y) {
        // When tryPlay refuses the point, the state stays the same, so the same player tries
        // again.
        return model.tryPlay(mColor, x, y)
                ? mYourType
                : mMyType;
    }

    @Override
    public void onDestroy() {
        // default: no op
    }

    @Override
    public void onMyTurn(Model model) {
        // default: no op
    }

    @Override
    public Type onNext(Model model) {
        // default: no-op; transition on
        // branch selection
        return getOppositeState();
    }

    @Override
    public Type onPrevious(Model model) {
        // default: no-op; transition on
        // branch selection
        return getOppositeState();
    }

    @Override
    public Type handlePass(Model model) {
        // The result of tryPass is not checked; the turn always passes to the opponent.
        model.tryPass(mColor);
        return mYourType;
    }

}
