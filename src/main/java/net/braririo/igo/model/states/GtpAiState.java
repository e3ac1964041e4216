/*
 * Drives one side of the game from a GTP engine reached through GtpAccess. On its first turn,
 * onMyTurn sets the engine up once: board size, clear, komi, handicap or AB stones, level, then a
 * replay of the main line. On every turn it undoes engine moves if the history went back, sends
 * the opponent's last move and requests a reply. The reply arrives on GtpAiHandler, which plays,
 * passes or resigns and hands the turn over. When the engine is not yet connected, setup is queued
 * and the move request is deferred until the queue has been sent from onConnect. Two passes in a
 * row start FinalScoreTask.
 */
package net.braririo.igo.model.states;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;

import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.props.Move;
import net.braririo.igo.history.props.Place;
import net.braririo.igo.model.Messenger;
import net.braririo.igo.model.Model;
import net.braririo.igo.model.ModelState;
import net.braririo.igo.model.Stone;

import org.dalbevia.gtp.GtpAccess;
import org.dalbevia.gtp.GtpUtils;

/**
 * State: We're attached to a GTP AI
 * 
 */
public class GtpAiState extends PlayerState {
    
    /**
     * Runs on the Looper of the thread that created it and receives the replies to requests made
     * with mHandler; msg.what selects the outcome.
     */
    private final class GtpAiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            
            // Any reply except QUEUE_DONE first dispatches MSG_AI_THINK with the colour bundle,
            // before the case itself is handled.
            if (msg.what != GtpUtils.QUEUE_DONE) {
                // if we're not just completing
                // the queue...
                mModel.dispatchMessage(
                        Messenger.MSG_AI_THINK,
                        getIsBlackBundle());
            }
            
            switch (msg.what) {
                case GtpUtils.RESULT_ERROR:
                    mModel.dispatchMessage(Messenger.MSG_AI_ERROR, null);
                    break;
                    
                case GtpUtils.RESULT_OK:
                    final Bundle bd = msg.getData();
                    final int id = bd.getInt("id");
                    // Only the reply whose id matches mLastRequest is applied. onPrevious resets
                    // mLastRequest to REQSTATE_INIT, so a move that arrives after a cancel is
                    // dropped here.
                    if (id != mLastRequest) {
                        // this is an old request that has arrived late.
                        Log.d("igo", "Received old request: " + id);
                        break;
                    }
                    
                    final int x = bd.getInt("x");
                    final int y = bd.getInt("y");
                    Log.d("igo", "Received move(" + id + "): " + x + ", "
                            + y);
                    
                    // The move is played in this state's colour, and the turn passes to the
                    // opposite state whatever tryPlay returns.
                    mModel.tryPlay(
                            GtpAiState.this.getColor(),
                            x, y);
                    mModel.setState(GtpAiState.this.getOppositeState());
                    break;
                    
                case GtpUtils.RESULT_PASS:
                    // The head of the history holds the last move sent to the engine. If that move
                    // was a pass, this pass is the second in a row, so the game is ended instead
                    // of the pass being recorded.
                    final IHistoryNode curr = mModel.getHistory().get();
                    if (curr != null && curr.getMove() != null
                            && curr.getMove().isPass()) {
                        // we just passed.
                        doMutualEnd();
                        break;
                    }
                    mModel.dispatchMessage(
                            Messenger.MSG_PASS,
                            getIsBlackBundle());
                    mModel.tryPass(getColor());
                    mModel.setState(getOppositeState());
                    break;
                    
                // A resignation only dispatches MSG_GAME_RESIGN; the state is not changed.
                case GtpUtils.RESULT_RESIGN:
                    Log.i("igo", "GtpAi: resign");
                    mModel.dispatchMessage(
                            Messenger.MSG_GAME_RESIGN,
                            getIsBlackBundle());
                    break;
                    
                case GtpUtils.QUEUE_DONE:
                    Log.d("igo", "Queue send complete; "
                            + mLastRequest);
                    // The setup commands queued before the connection have now been sent. A move
                    // request deferred by onMyTurn is issued only at this point, so it reaches the
                    // engine after the setup.
                    if (mLastRequest == REQSTATE_ONCONNECT) {
                        mLastRequest = GtpUtils.getMove(
                                mGtpClient, isBlack(), mHandler);
                    }
                    break;
            }
        }
        
    }
    
    /**
     * Static and holding only a WeakReference, so a running task does not keep the state alive.
     * Each callback re-reads the reference and skips its work when the state has been collected.
     */
    private static final class FinalScoreTask
        extends AsyncTask<Void, Void, String>
    {
        
        private final WeakReference<GtpAiState> mHome;
        
        public FinalScoreTask(GtpAiState home) {
            mHome = new WeakReference<GtpAiState>(home);
        }
        
        @Override
        protected void onPreExecute() {
            final GtpAiState home = mHome.get();
            if (home != null && home.mModel != null) {
                home.mModel.dispatchMessage(
                        Messenger.MSG_GAME_ENDING, null);
            }
        }
        
        @Override
        protected String doInBackground(Void... params) {
            final GtpAiState home = mHome.get();
            if (home != null && home.mGtpClient != null) {
                // Blocks on the engine, so it runs on the AsyncTask worker thread rather than the
                // UI thread.
                return GtpUtils.getFinalScore(home.mGtpClient);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
            final GtpAiState home = mHome.get();
            if (home != null) {
                final Bundle b = new Bundle();
                // The result is null when the state or its client was gone in doInBackground;
                // MSG_GAME_END is still sent, with that null under "result".
                b.putString("result", result);
                home.mModel.dispatchMessage(
                        Messenger.MSG_GAME_END,
                        b);
            }
        }
        
    }

    /**
     * An inner class, so its connection callbacks can reach the outer mHandler, mModel and colour
     * bundle.
     */
    public class AiGtpAccess extends GtpAccess {

        public AiGtpAccess(Context context) {
            super(context);
            
        }

        @Override
        protected void onConnect() {
            super.onConnect();
            // begin queued actions
            synchronized (GtpAiState.this) {
                Log.i("igo", "Connected to Gtp Client");
                if (GtpUtils.isQueue()) {
                    Log.d("igo", "--Sending queued messages");
                    // Sends the queued commands. The QUEUE_DONE reply on mHandler then issues any
                    // deferred move request.
                    GtpUtils.sendQueue(mGtpClient, mHandler);
                }
            }
            
            mModel.dispatchMessage(
                    Messenger.MSG_AI_CONNECTED,
                    getIsBlackBundle());
        }

        @Override
        protected void onDisconnect() {
            super.onDisconnect();
            
            mModel.dispatchMessage(
                    Messenger.MSG_AI_DISCONNECTED,
                    getIsBlackBundle());
        }
        
    }

    /**
     * Transient, so readObject creates it again after deserialization.
     */
    private transient Handler mHandler = new GtpAiHandler();
    private transient Model mModel;
    
    private static final long serialVersionUID = 4879713451189377195L;
    /**
     * Transient and final, so it is not serialized; canEstimateTerritory checks it for null.
     */
    private final transient GtpAccess mGtpClient;
    private transient Bundle mIsBlackBundle;

    // no request
    private static final int REQSTATE_INIT = -1;
    /**
     * Two negative sentinels kept in mLastRequest in place of a request id: REQSTATE_INIT means no
     * request, and REQSTATE_ONCONNECT means a move request waits for the connection.
     */
    private static final int REQSTATE_ONCONNECT = -2;
    private int mLastRequest = REQSTATE_INIT;
    
    /**
     * History depth (getId().getLength()) of the last move sent to the engine; onMyTurn compares
     * it with the current depth to detect an undo.
     */
    private int mLastPlay = 0;
    /**
     * Set on the first onMyTurn, so engine setup runs only once for each instance.
     */
    private boolean mInitd = false;

    /**
     * Connects as part of construction and throws IllegalStateException when connectToPlayer
     * fails; getInstance catches this exception.
     */
    private GtpAiState(Context context, Type playerType, Type oppositeType,
            String gtpAction, Model model)
    {
        super(playerType, oppositeType);
        mModel = model;
        
        mGtpClient = new AiGtpAccess(context);
        
        if (!mGtpClient.connectToPlayer(gtpAction)) {
            Log.w("igo", "Connect failed");
            throw new IllegalStateException("Could not connect to AI: "
                    + gtpAction);
        }
    }
    
    /**
     * Board input during the engine's turn is rejected with MSG_WRONGTURN, and the state stays the
     * same.
     */
    @Override
    public Type handleInput(Model model, int x, int y) {
        mModel.dispatchMessage(
                Messenger.MSG_WRONGTURN,
                getIsBlackBundle());
        
        return getState();
    }
    
    @Override
    public Type handlePass(Model model) {
        mModel.dispatchMessage(
                Messenger.MSG_WRONGTURN,
                getIsBlackBundle());
        
        return getState();
    }
    
    /**
     * The colour never changes because the state type is final, so one bundle is built lazily and
     * reused for every message. It is transient, so it is rebuilt after deserialization.
     */
    private Bundle getIsBlackBundle() {
        // cache this Bundle
        if (mIsBlackBundle == null) {
            mIsBlackBundle = new Bundle();
            mIsBlackBundle.putBoolean("isBlack", isBlack());
        }
        
        return mIsBlackBundle;
    }

    private final boolean isBlack() {
        return getState() == Type.PLAYER_BLACK;
    }

    /**
     * Hands cleanup to the GTP client; this state holds no other resources.
     */
    @Override
    public void onDestroy() {
        mGtpClient.onDestroy();
    }

    @Override
    public synchronized void onMyTurn(Model model) {
        Log.d("igo", "GtpAiState#onMyTurn");
        
        mModel = model;
        if (!mInitd) {
            // first turn on this model;
            // init the AI
            
            Log.d("igo", "GtpAiState:: init'ing");
            
            mInitd = true;
            final IHistoryNode root = model.getHistory().getRoot();
            final HistoryProperties props = root.getProperties();
            
            // list of preset requests:
            if (!mGtpClient.isConnected()) {
                Log.d("igo", "Not connected; queueing init");
                
                GtpUtils.startQueue();
            }
            
            if (props.has(Property.Type.SZ)) {
                GtpUtils.setBoardSize(
                        mGtpClient, 
                        props.getInfo(Property.Type.SZ).getIntValue());
            }

            // Sent after the size and before komi, handicap and replayed moves, so those all apply
            // to an empty board of the right size.
            GtpUtils.clearBoard(mGtpClient);
            
            if (props.has(Property.Type.KM)) {
                GtpUtils.setKomi(
                        mGtpClient, 
                        props.getInfo(Property.Type.KM).getFloatValue());
            }
            
            // NOTE: HA and AB are treated as mutually exclusive
            if (
                    props.has(Property.Type.HA) 
                    && !props.has(Property.Type.AB))
            {
                // we have "HA", and no "AB" ? 
                // great; just set handicap
                GtpUtils.setHandicap(
                        mGtpClient, 
                        props.getInfo(Property.Type.HA).getIntValue());
            } else if (props.has(Property.Type.AB)) {
                // make em' play out all the stones
                final Place handicap = (Place)props.get(Property.Type.AB);
                // Each AB stone is sent as a black move, one at a time.
                for (Stone s : handicap.getStones()) {
                    GtpUtils.play(mGtpClient, true, s.getX(), s.getY());
                }
            }
            
            if (props.has(Property.Type.AI)) {
                GtpUtils.setLevel(
                        mGtpClient,
                        props.getInfo(Property.Type.AI).getIntValue());
            }
            
            // replay the existing main line so the AI
            // is in sync with the game tree
            IHistoryNode curr = root;
            // Follows child 0 from the root up to the current node, sending each move with its own
            // colour; the current node's move is sent below.
            while (curr != null && curr != model.getHistory().get()) {
                final Move m = curr.getMove(); 
                if (m != null) {
                    GtpUtils.play(mGtpClient, m.isBlack(), m.getX(), m.getY());
                }
                
                curr = curr.getChild(0);
            }
            
            Log.d("igo", "GtpAiState:: init done!");
        }
        
        final IHistoryNode last = model.getHistory().get();
        Log.d("igo", "undo check " + last.getId().getLength() + "<= "
                + mLastPlay);
        // A head at or above mLastPlay means the user stepped back since the last send. Example:
        // mLastPlay 10, head length 9 gives start 1 and count (int)(0.5)+1 = 1. Head length 8
        // gives start 2 and count 2. Head length 10 gives start 0 and count 1.
        if (last != null &&
                !last.getId().isRoot() &&
                last.getId().getLength() <= mLastPlay)
        {
            // do undo
            final int start = mLastPlay - last.getId().getLength();
            final int count = (int) (start * 0.5) + 1;
            
            Log.d("igo", "do undo: " + count);
            for (int i = 0; i < count; i++) {
                GtpUtils.undo(mGtpClient);
            }
        }

        if (last != null) {
            final Move move = last.getMove();
            if (move != null) {
                // Before sending a pass, the parent node is checked; a pass there as well ends the
                // game instead of asking for a move.
                if (move.isPass()) {
                    // make sure we haven't both passed now
                    final IHistoryNode before = last.getParent();
                    if (before != null
                            && before.getMove() != null
                            && before.getMove().isPass())
                    {
                        doMutualEnd();
                        return;
                    }
                }
                
                Log.v("igo", "GTP: Sending " + move.getX() + ", "
                        + move.getY());
                // The head move belongs to the opponent, so it is sent with the opposite of this
                // state's colour.
                GtpUtils.play(
                        mGtpClient,
                        !isBlack(),
                        move.getX(), move.getY());
                mLastPlay  = last.getId().getLength();
            }
        }

        // When connected, the move is requested now and its id is kept for the check in the
        // handler. Otherwise the request is marked for the QUEUE_DONE reply to issue.
        if (mGtpClient.isConnected()) {
            mModel.dispatchMessage(
                    Messenger.MSG_AI_THINKING,
                    getIsBlackBundle());
            mLastRequest = GtpUtils.getMove(
                    mGtpClient, isBlack(), mHandler);
            Log.v("igo", "GTP: Requested move#" + mLastRequest);
        } else {
            mLastRequest = REQSTATE_ONCONNECT;
            Log.v("igo", "GTP: Move Request Queued for onConnect");
        }
    }

    private void doMutualEnd() {
        Log.v("igo", "Pass+Pass = game end");
        new FinalScoreTask(this).execute();
    }

    @Override
    public Type onPrevious(Model model) {
        // Cancels the outstanding request and resets mLastRequest, so a late reply is ignored. The
        // PlayerState default then hands the turn to the opposite state.
        GtpUtils.cancelMoveRequest();
        mLastRequest = REQSTATE_INIT;
        model.dispatchMessage(
                Messenger.MSG_AI_THINK,
                getIsBlackBundle());
        return super.onPrevious(model);
    }
    
    /**
     * On a failed connection this dispatches MSG_AI_CONNECT_ERROR and falls back to a plain
     * PlayerState with the same types.
     */
    public static PlayerState getInstance(Context context, Type playerType,
            Type oppositeType, String gtpAction,
            Model model) 
    {
        try {
            return new GtpAiState(context, playerType, oppositeType, 
                    gtpAction, model);
        } catch (IllegalStateException e) {
            Log.w("igo", "Couldn't connect to AI", e);
            model.dispatchMessage(
                    Messenger.MSG_AI_CONNECT_ERROR, null);
            return new PlayerState(playerType, oppositeType);
        }
    }
    
    /**
     * Delegates to GtpUtils with the caller's handler; the boolean comes straight from that call.
     */
    public boolean estimateTerritory(Handler h) {
        return GtpUtils.estimateTerritory(mGtpClient, h);
    }

    public boolean canEstimateTerritory() {
        return (mGtpClient != null && mGtpClient.canEstimateTerritory());
    }
    
    /**
     * Restores the fields as serialized, then builds a new handler, because mHandler is transient.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        mHandler = new GtpAiHandler();
    }
}
