/*
 * Keeps a Go board in step with a game history and applies the rules for placing stones. Input
 * reaches dispatchInput, which hands it to the registered ModelState for the current type. That
 * state calls back into tryPlay or tryPass, and whatever type it returns becomes current through
 * setState, which runs onMyTurn. A play goes through tryCapture, which checks captures, ko and
 * suicide on the GobanStones board, then through play, which follows a matching history child or
 * adds a new node with its captures. next and prev replay or undo history nodes on the board, and
 * the prisoner counts and ko point kept here are saved to and restored from an Android Bundle.
 */
package net.braririo.igo.model;

import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.props.BlackMove;
import net.braririo.igo.history.props.BlackPlace;
import net.braririo.igo.history.props.Captures;
import net.braririo.igo.history.props.Move;
import net.braririo.igo.history.props.WhiteMove;
import net.braririo.igo.history.props.WhitePlace;

/**
 * The Model class is not thread safe.
 */
public class Model {

    /**
     * Until setMessenger installs another messenger, this default only logs each message code
     * under the "igo" tag, so rule results are just written to the log.
     */
    transient Messenger mMessenger = new Messenger() {

        @Override
        public void dispatchMessage(int what, Bundle args) {
            Log.d("igo", "Msgr:"+what);
        }

    };
    /**
     * Registered states, keyed by the type each one reports from getState; setState and
     * dispatchInput look up the current type here.
     */
    HashMap<ModelState.Type, ModelState> mStates = new HashMap<ModelState.Type, ModelState>();
    /**
     * Null until setState first runs; dispatchInput throws while it is null.
     */
    ModelState.Type mCurrentState;
    /**
     * The state rewind returns to; set by setInitialState, or by the first setState call.
     */
    private ModelState.Type mInitialState;
    IHistory mHistory;

    /**
     * Board sized from the history; setHistory replaces it with a new one.
     */
    GobanStones mStones;
    
    /**
     * Reused capture list, cleared at the start of each play or pass attempt and filled by
     * tryCapture.
     */
    private final List<Stone> mCapturesWorkspace = new LinkedList<Stone>();
    /**
     * Index 0 counts white stones taken by black, index 1 counts black stones taken by white.
     */
    private final int[] mPrisoners = new int[2];
    /**
     * Ko point; -1 in both coordinates means no point is blocked.
     */
    private int mKoX = -1;
    private int mKoY = -1;

    public Model() { }

    public Model(IHistory history) {
        this.setHistory(history);
    }

    /**
     * Input with both coordinates negative goes to handlePass; any other pair, including one with
     * a single negative coordinate, goes to handleInput.
     */
    public void dispatchInput(int x, int y) {
        if (mCurrentState == null)
            throw new IllegalStateException(
                "Model#dispatchMove called without setting state");
        
        ModelState s = mStates.get(mCurrentState);
        
        if (s == null)
            throw new IllegalStateException(
                "Model in undefined state: " + mCurrentState);

        // negative coordinates mean a pass
        ModelState.Type type;
        if (x < 0 && y < 0) {
            type = s.handlePass(this);
        } else {
            type = s.handleInput(this, x, y);
        }

        // setState runs only when the returned type differs, so onMyTurn is not repeated while a
        // state keeps control.
        if (type != mCurrentState) {
            // state changed!
            setState(type);
        }
    }

    // delegate
    public void dispatchMessage(int what, Bundle args) {
        mMessenger.dispatchMessage(what, args);
    }
    
    public IHistory getHistory() {
        return mHistory;
    }

    public int getPrisoners(boolean black) {
        // NOTE: Count of prisoners means those captured by
        // black (so white prisoners)
        return mPrisoners[black == true ? 0 : 1];
    }

    public ModelState.Type getState() {
        return mCurrentState;
    }

    public ModelState getState(ModelState.Type state) {
        return mStates.get(state);
    }
    
    public boolean isFree(int x, int y) {
        return !mStones.contains(x, y);
    }

    /** Registers the given state with this model, 
     *   allowing the state to act as though it's
     *   part of the Model; must be registered in order
     *   to be set as the current state.
     *
     * NOTE: there are no checks for duplicates!
     */
    public void register(ModelState state) {
        // A later state with the same type replaces the earlier one in the map.
        mStates.put(state.getState(), state);
    }

    public void setHistory(IHistory history) {
        mHistory = history;
        // The board is recreated empty, so stones from an earlier history do not carry over.
        mStones = new GobanStones(history.getBoardSize());
    }

    public void setMessenger(Messenger msgr) {
        mMessenger = msgr;
    }

    public void setState(ModelState.Type type) {
        mCurrentState = type;
        // The first state ever set becomes the initial state, unless setInitialState has already
        // chosen one.
        if (mInitialState == null)
            mInitialState = type;

        if (mStates.containsKey(mCurrentState) == false)
            throw new IllegalStateException(
                "Setting unregistered state: " + type);

        // onMyTurn lets the new state prepare before the next input arrives.
        mStates.get(mCurrentState).onMyTurn(this);
    }

    public void setInitialState(ModelState.Type type) {
        // Assigned before setState so that this choice wins over the first-call default there.
        mInitialState = type;
        this.setState(type);
    }

    /**
     * Adds the node's setup stones to the board, black ones from AB and white ones from AW;
     * tryPlay, next and rewind call it for the current node before acting on it.
     */
    private void placeStones(IHistoryNode n) {
        if (n.getProperties().has(Property.Type.AB)) {
            BlackPlace p = (BlackPlace) n.getProperties().get(Property.Type.AB);
            for (Stone s : p.getStones()) {
                mStones.add(s);
            }
        }
        
        if (n.getProperties().has(Property.Type.AW)) {
            WhitePlace p = (WhitePlace) n.getProperties().get(Property.Type.AW);
            for (Stone s : p.getStones()) {
                mStones.add(s);
            }
        }
    }

    /** Once we've determined a move is good, fill in the
     *  following in the History and make the move
     */
    private void play(Property.Type type, int x, int y, List<Stone> captures) {
        IHistoryNode node = null, curr;
        
        // see if we can just follow
        if (mHistory.variations() > 0) {
            // An existing branch can be reused only when the current node already has children.
            curr = mHistory.get();
            // getKidFor picks the child whose move is at (x, y), so repeating or replaying a
            // recorded move follows that child instead of duplicating it.
            node = curr.getKidFor(x, y);
        }
        
        Move move;
        if (node != null) {
            // we followed!
            if (captures.size() > 0) {
                node.getProperties().add(new Captures(captures));
            }
            
            move = node.getMove();
            // Steps into the followed child, using the difference between its branch number and
            // its parent's branch number as the offset.
            mHistory.next(node.getId().getBranch() - node.getParent().getId().getBranch());
        } else {
            // need to add a new node
            HistoryProperties props = new HistoryProperties();
            // Any type other than B is recorded as a white move.
            if (type == Property.Type.B) {
                move = new BlackMove(x, y);
            } else {
                move = new WhiteMove(x, y);
            }
            
            props.add(move);
            
            if (captures.size() > 0) {
                props.add(new Captures(captures));
            }
            
            // The new node becomes current, and the stone added below is tagged with its id.
            node = mHistory.addNodeAndFollow(props);
        }

        // A pass changes the history but places no stone.
        if (!move.isPass())
            mStones.add(node.getId(), move.getType(), x, y);
        
        // move played
        mMessenger.dispatchMessage(Messenger.MSG_VALID, null);
    }

    /**
     * Decides whether a stone of this type may go on the free point (x, y) and fills captures with
     * the stones it would take. It places a temporary stone so that GobanStones can work out
     * groups, inspects each neighbouring group, and removes the temporary stone before any
     * captured group is taken off. It returns false after sending MSG_INVALID_KO or
     * MSG_INVALID_SUICIDE.
     */
    private boolean tryCapture(Property.Type type, int x, int y, List<Stone> captures) {
        
        // first we have to check and see if we capture anything if we play here;
        // lets just place a stone and see how it looks
        mStones.add(null, type, x, y);
        // The temporary stone carries the group id and surrounded value that GobanStones gave it.
        Stone me = mStones.get(x, y);
        int surrounded = me.surrounded;
        
        LinkedList<GobanStones.StoneGroup> killedGroups
            = new LinkedList<GobanStones.StoneGroup>();
        boolean suicide = false; // we killed ourself
        
        GobanStones.StoneGroup g;
        for (Stone s : mStones.neighbors(x, y)) {
            // surrounded starts from the board's value and drops by one for each same-coloured
            // neighbour before it is compared with Stone.SURROUNDED.
            if (s.getType() == me.getType())
                surrounded--;

            g = mStones.group(s);

            // A dead neighbouring group that contains the new stone marks suicide; any other dead
            // group is a capture.
            if (g.isDead()) {
                if (g.id == me.groupId) {
                    suicide = true;
                    
                } else {
                    killedGroups.add(g);
                    
                }
            }
        }

        // Single-stone group based Ko logic
        boolean isKo = false;
        // Ko is checked only when exactly one group of exactly one stone would be taken. A move on
        // the stored ko point is then refused; otherwise the captured stone's point becomes the
        // new ko point. Example: black takes a lone white stone at (3,3), so the ko point becomes
        // (3,3); a white reply at (3,3) that again takes one lone stone is refused.
        if (killedGroups.size() == 1) {
            g = killedGroups.getFirst();

            if (g.members.size() == 1) {
                if (x == mKoX && y == mKoY) {

                    isKo = true;
                } else {
                    Iterator<String> iter = g.members.iterator();
                    String pos = iter.next();
                    mKoX = Stone.decodeX(pos);
                    mKoY = Stone.decodeY(pos);
                }
            }
        }
        
        // The trial stone must be off the board before returning, because play adds the real stone
        // later.
        mStones.remove(x, y);

        boolean result;

        if (isKo) {

            // ko
            mMessenger.dispatchMessage(Messenger.MSG_INVALID_KO, null);
            result = false;
        } else if (killedGroups.size() >= 1) {

            // Captures win over suicide: a move that kills any group is allowed even if its own
            // group looked dead.
            // Taking more than a single stone leaves no ko point.
            if (killedGroups.size() > 1 || killedGroups.getFirst().members.size() > 1) {
                mKoX = -1;
                mKoY = -1;
            }
            // Each member stone found on the board is collected into captures before its group is
            // removed; a position with no stone is logged and skipped.
            for (GobanStones.StoneGroup killed : killedGroups) {
                for (String pos : killed.members) {
                    Stone cap = mStones.get(pos);
                    if (cap == null) {
                        Log.w("igo",
                            "Killing group (" + killed.id +
                            ") with null stone @ " + pos);
                        continue;
                    }

                    captures.add(cap);
                }

                mStones.remove(killed);

                // reset the group id
                for (Stone st : captures) {
                    // Clears group membership on every stone collected so far, which covers all
                    // captured stones once the loop ends.
                    st.groupId = Stone.NO_GROUP;
                }

            }

            result = true;

        } else if (suicide || surrounded == Stone.SURROUNDED) {

            // suicide
            mMessenger.dispatchMessage(Messenger.MSG_INVALID_SUICIDE, null);
            result = false;
        } else {
            // No Kos, so reset the ko position
            mKoX = -1;
            mKoY = -1;
            result = true;
            
        }
        
        return result;
    }

    /**
     * Records a pass for the given colour as a move at (-1, -1) with no captures and runs no rule
     * checks; it follows an existing matching child when there is one.
     */
    public void tryPass(Property.Type type) {
        mCapturesWorkspace.clear();
        play(type, -1, -1, mCapturesWorkspace);
    }
    
    public boolean tryPlay(Property.Type type, int x, int y) {
        // place stones according to history we're in
        this.placeStones(mHistory.get());

        boolean played;
        // An occupied point sends MSG_INVALID_STONE with the point's x and y in the bundle, and
        // nothing else changes.
        if (!isFree(x, y)) {
            Bundle data = new Bundle();
            data.putInt("x", x);
            data.putInt("y", y);
            
            // occupied
            mMessenger.dispatchMessage(Messenger.MSG_INVALID_STONE, data);
            played = false;
        } else {
            played = this.tryCapturePlay(type, x, y); 
        }
        
        return played;
    }

    /**
     * Shared by tryPlay and next: on a legal move it adds the number of captured stones to the
     * mover's prisoners and then records the move through play.
     */
    private boolean tryCapturePlay(Property.Type type, int x, int y) {
        boolean played = false;
        mCapturesWorkspace.clear();
        if (this.tryCapture(type, x, y, mCapturesWorkspace)) {
            
            // Black's captures go to index 0 and white's to index 1, matching getPrisoners.
            mPrisoners[type == Property.Type.B ? 0 : 1] += mCapturesWorkspace.size();

            this.play(type, x, y, mCapturesWorkspace);
            
            played = true;
        }

        return played;
    }

    /**
     * Follows the first child, branch 0, and lets the current state react.
     */
    public void next() {
        this.next(0, true);
    }
    
    /**
     * Steps into child number branch of the current node. A child with a move is replayed through
     * the rule checks and play, which follows it by its coordinates; a child without a move is
     * entered directly. With checkStates, the current state's onNext may switch state. Nothing
     * happens when there is no such child.
     */
    public void next(int branch, boolean checkStates) {
        // place stones according to history we're in
        this.placeStones(mHistory.get());
        
        IHistoryNode n = mHistory.get().getChild(branch);
        
        if (n != null) {
            Move m = n.getMove();
            if (m != null) {
                if (!this.tryCapturePlay(m.getType(), m.getX(), m.getY()))
                    Log.w("igo", "tryCapturePlay returns false!");
            } else mHistory.next(branch);
            
            if (checkStates) {
                ModelState.Type newState = mStates.get(mCurrentState).onNext(this);

                if (newState != mCurrentState) {
                    // state changed!
                    setState(newState);
                }
            }
            
        }
    }
    
    public void prev() {
        this.prev(true);
    }
    
    /**
     * Undoes the current node, in reverse of next. It removes the node's move stone and its AB and
     * AW setup stones, puts back the stones in its CT captures while lowering the capturing side's
     * prisoner count, and then steps the history back. Example: a captured black stone was taken
     * by white, so index 1 drops by one.
     */
    public void prev(boolean checkStates) {
        IHistoryNode n = mHistory.get();
        
        // first remove stones based on properties
        Move m = n.getMove();
        if (m != null) {
            mStones.remove(m.getEncodedPos());
        }
        
        if (n.getProperties().has(Property.Type.AB)) {
            BlackPlace p = (BlackPlace) n.getProperties().get(Property.Type.AB);
            for (Stone s : p.getStones()) {
                mStones.remove(s.getEncodedPos());
            }
        }
        
        if (n.getProperties().has(Property.Type.AW)) {
            WhitePlace p = (WhitePlace) n.getProperties().get(Property.Type.AW);
            for (Stone s : p.getStones()) {
                mStones.remove(s.getEncodedPos());
            }
        }
        
        if (n.getProperties().has(Property.Type.CT)) {
            Captures c = (Captures) n.getProperties().get(Property.Type.CT);
            for (Stone s : c.getCaptures()) {
                mStones.add(s);
                mPrisoners[s.isBlack() ? 1 : 0]--;
            }
        }
        
        mHistory.prev();
        
        if (checkStates) {
            ModelState.Type newState = mStates.get(mCurrentState).onPrevious(this);

            if (newState != mCurrentState) {
                // state changed!
                setState(newState);
            }
        }
    }

    /**
     * Lets each registered state release what it holds; null entries are skipped.
     */
    public void onDestroy() {
        for (ModelState state : mStates.values()) {

            if (state != null) {
                state.onDestroy();
            }
        }
    } 

    /**
     * Moves the stone of the current node's move from the old move's point to the new move's.
     */
    public void moveStone(Move oldMove, Move newMove) {
        mStones.remove(oldMove.getEncodedPos());
        // The new stone is tagged with the current node's id, like the stones placed by play.
        mStones.add(mHistory.get().getId(), newMove.getType(), newMove.getX(), newMove.getY());
    }

    public void onHistoryLoaded() {
        // Resizes the existing board to the loaded history's size instead of recreating it.
        mStones.setBoardSize(mHistory.getBoardSize());
    }
    
    /**
     * The keys must match those in onSaveInstanceState. The messenger is not in the bundle, so the
     * model keeps whichever messenger it already has, and the prisoner counts are copied into the
     * existing array.
     */
    public void onRestoreInstanceState(Bundle data) {
        mHistory = (IHistory) data.getSerializable("history");
        mStones = (GobanStones) data.getSerializable("gobanStones");
        mStates = (HashMap<ModelState.Type, ModelState>) data.getSerializable("states");
        mCurrentState = (ModelState.Type) data.getSerializable("currentState");
        mInitialState = (ModelState.Type) data.getSerializable("initialState");
        int[] prisoners = data.getIntArray("prisoners");
        mPrisoners[0] = prisoners[0];
        mPrisoners[1] = prisoners[1];
        mKoX = data.getInt("koX");
        mKoY = data.getInt("koY");
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("history", mHistory);
        outState.putSerializable("gobanStones", mStones);
        outState.putSerializable("states", mStates);
        outState.putSerializable("currentState", mCurrentState);
        outState.putSerializable("initialState", mInitialState);
        outState.putIntArray("prisoners", mPrisoners);
        outState.putInt("koX", mKoX);
        outState.putInt("koY", mKoY);
    }

    /**
     * Returns to the start of the history: clears the board, prisoners and ko point, and places
     * the start node's setup stones. If a state was ever set, it re-enters the initial state so
     * that its onMyTurn runs.
     */
    public void rewind() {
        mHistory.rewind();
        mStones.clear();
        mPrisoners[0] = mPrisoners[1] = 0;
        mKoX = mKoY = -1;
        this.placeStones(mHistory.get());
        if (mInitialState != null)
            this.setState(mInitialState);
    }
    
    /**
     * After a full rewind, steps into child number position without state checks, makes it the
     * root and resizes the board to its size. A negative position only resets the board, prisoners
     * and ko point and removes the history's transient listeners.
     */
    public void setCollection(int position) {
        mHistory.rewind(true);
        mStones.clear();
        mPrisoners[0] = mPrisoners[1] = 0;
        mKoX = mKoY = -1;
        
        if (position >= 0) {
            this.next(position, false);
            mHistory.setRoot(position);
            mStones.setBoardSize(mHistory.getBoardSize());
            
            
        } else {
            mHistory.removeTransientListeners();
        }
    }

} // class Model
