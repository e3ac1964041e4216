package net.braririo.igo.model;

import java.io.Serializable;

/** States are responsible for manipulating the Model
 *   in response to Input, Messages, or other events
 */
public interface ModelState extends Serializable {

    public Type getOppositeState();

    public Type getState();

    /**
     * Return the state the Model should switch to; returning the current one keeps it active
     * without calling onMyTurn again.
     */
    public Type handleInput(Model m, int x, int y);
    public Type handlePass(Model m);

    public void onDestroy();

    /** Called when the Model is switched to this state,
     *   before the next input is received
     */
    public void onMyTurn(Model m);

    /** The State simply returns the new state
     */
    public Type onNext(Model m);
    public Type onPrevious(Model m);

    /**
     * Each value keys at most one registered state in the Model.
     */
    public static enum Type {
        FREE_HANDICAP,
        
        PLAYER_BLACK,
        PLAYER_WHITE,
        
        INFLUENCE,
        
        ANNOTATION,
        ANNOTATION_LABEL,
        
        EDIT_MOVE,
        DELETE_BRANCH,
    }

}
