/*
 * Runs a life-and-death problem trainer on top of an SGF-loading board screen. A loaded SGF must
 * be a collection: each child of its top node is one problem, and per-problem and per-collection
 * results come from and go back to the database. Choosing a problem in the picker (onItemSelected)
 * moves the history root to that problem and prepares the board. prepareModelState then gives the
 * user the side of the problem's first move and lets an AutoPlayerState answer for the other side
 * through mHandler. Result messages arrive in dispatchMessage, which animates mistakes, updates
 * counts and icons, saves the record and refreshes the picker.
 */
package net.braririo.igo.goban;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;

import net.braririo.igo.db.Tsumego;
import net.braririo.igo.db.TsumegoCollection;
import net.braririo.igo.db.WegoCollection;
import net.braririo.igo.db.WegoDatabase;
import net.braririo.igo.frag.CollectionPicker;
import net.braririo.igo.frag.Goban;
import net.braririo.igo.frag.ResetTsumegoDialog;
import net.braririo.igo.frag.TsumegoPicker;
import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.impl.DBHistory;
import net.braririo.igo.model.Model;
import net.braririo.igo.model.ModelState;
import net.braririo.igo.model.states.AutoPlayerState;
import net.braririo.igo.model.states.PlayerState;
import net.braririo.igo.model.states.TsumegoPlayerState;
import net.braririo.igo.ui.GobanView;
import net.braririo.igo.util.Util;

import org.dalbevia.gtp.R;

/**
 * "Tsumego" is Japanese for "Life & Death" and implemented here
 * as an SGF collection and some other stats.
 */
public class TsumegoActivity extends LoadsSgfGobanActivity 
        implements DialogInterface.OnDismissListener, TsumegoPicker.TsumegoPickerListener {
    
    /**
     * Message code handled by TsumegoHandler to switch variation drawing off again after a hint.
     */
    private static final int MSG_HINT_DISABLE = 1;
    /**
     * Delay in milliseconds between showing a hint and hiding the variations again.
     */
    private static final int HINT_LENGTH = 750;
    
    /**
     * Duration in milliseconds of the shrink animation on the mistake marker.
     */
    private static final int MISTAKE_ANIM_SPEED = 150;
    
    /**
     * Collection record found by the SGF file's last path segment; kept across recreation through
     * the saved state bundle.
     */
    private WegoCollection mCollection;
    /**
     * Result counts (failed, found, solved) and per-problem records for the loaded collection;
     * totals are moved between states with updateTotals.
     */
    private TsumegoCollection mTsumegoCollection;
    /**
     * Zero-based index of the current problem among the children of the collection's top node.
     */
    private int mCurrentPosition;
    /**
     * Number of problems, taken from the child count of the top node in createPicker and shown as
     * the total.
     */
    private int mTotalProblems;
    /**
     * Record of the problem on the board; written to the database on switching problems, on back
     * stack changes and on result messages.
     */
    private Tsumego mTsumego;
    /**
     * Side of the problem's first move, which the user plays; set in prepareModelState.
     */
    private ModelState.Type mMeType;
    /**
     * Side that answers automatically; the opposite of mMeType for a black or white first move.
     */
    private ModelState.Type mYouType;
    /**
     * Node of the current problem; after onItemSelected it is the problem root returned by
     * Util.findTsumego, and it becomes the history root.
     */
    private IHistoryNode mCurrentProblem;
    /**
     * Marker shown over the point of a wrong move; created in onCreate and placed by margins
     * inside the goban wrapper.
     */
    private ImageView mMistakeImage;

    /**
     * Transient, so readObject builds a new one; it delivers hint timeouts, delayed hiding of the
     * marker and the AutoPlayerState callbacks.
     */
    private transient Handler mHandler;

    private ProgressDialog mLoadingDialog;

    {
        // Runs before any constructor body, so the handler exists before onCreate, onClickHint or
        // prepareModelState use it.
        mHandler = new TsumegoHandler();
    }

    @Override
    protected boolean canAcceptCollections() {
        // Returns true because this screen only works with collections; onSgfLoadSuccess turns
        // single games away with a dialog.
        return true;
    }
    
    @Override
    protected String createCommentsForNode(IHistoryNode node) {
        // Picks the text for a node: its C property if present; otherwise the solved message for a
        // loaded leaf that the record does not mark wrong; otherwise the not-found message for an
        // unloaded node; otherwise an empty string, as for a wrong leaf or an inner node without
        // comment.
        HistoryProperties props = node.getProperties();
        
        // If we have a comment, just use it (THIS is the normal case)
        if ( props.has(Property.Type.C) ) {
            return props.getText(Property.Type.C);
        }
        
        // if there's no comment...
        if ( node.isLoaded() && node.size() == 0 
                && mTsumego != null ) {
            // If the node we just moved to is the end of the tsumego
            // tree and correct, then we solved it!
            if ( !mTsumego.isWrong(node) ) {
                return getString(R.string.tsumego_correct);
            }
        }
        
        // Otherwise, something bad...
        return !node.isLoaded()
                ? getString(R.string.variation_404)
                : "";
    }

    /**
     * Assumes that we're already being shown...
     */
    @Override
    protected CollectionPicker createPicker(IHistoryNode superroot) {
        // Sets the total before the picker exists; a top node with 50 children gives a shown total
        // of 50.
        mTotalProblems = superroot.size();
        return TsumegoPicker.newInstance(superroot, mTsumegoCollection);
    }
    
    @Override
    protected IHistory createHistoryForLoading() {
        // History backed by the activity's database, so problems are read from stored data.
        return new DBHistory(db);
    }

    @Override
    public void dispatchMessage(int msg, Bundle extras) {
        // Handles the mistake and solved messages here, then always passes every message on to the
        // base class at the end.
        switch ( msg ) {
        case MSG_NOTPLAYED:
            // take care of the Black X
            final GobanView v = (GobanView) mGoban.getView().findViewById(R.id.goban_view);
            if ( v == null ) {
                // ... well that's not good
                Log.e("igo", "dispatchMessage without a GobanView!");
                return;
            }
            
            // Coordinates default to -1 when the extras lack them, which the check below turns
            // into an early return.
            int x = extras.getInt("x", -1);
            int y = extras.getInt("y", -1);
            if ( x < 0 || y < 0 ) {
                // nope
                return;
            }
            
            // get the canvas position of the point
            float[] pos = new float[2];
            // Converts the board point to window pixels in pos; a false result means the point
            // could not be mapped and nothing is shown.
            if ( ! v.getZoomMan().getWindowPos(x, y, pos) ) {
                Log.w("igo", "couldn't get canvas pos for: " + x + "," + y);
                return;
            }
            
            // be a hungry hungry RelativeLayout
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMistakeImage.getLayoutParams();
            
            // This is the negative half of the measured size, so adding the window position
            // centres the image on the point. For example, a 40x40 image at pos (100, 60) gets
            // leftMargin 80 and topMargin 40. Measured here, since the image starts out gone and
            // has no measured size before its first showing.
            mMistakeImage.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int xCenter = -mMistakeImage.getMeasuredWidth() / 2;
            int yCenter = -mMistakeImage.getMeasuredHeight() / 2;
            // Wrap content keeps the image at its drawable size, matching the size measured above.
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            
            // Margins position the image because it is laid out in the RelativeLayout wrapper
            // added in onCreate; the float sum is truncated to whole pixels.
            params.leftMargin = (int) (xCenter + pos[0]);
            params.topMargin = (int) (yCenter + pos[1]);
            mMistakeImage.setLayoutParams(params);
            // Applies the new margins before the image becomes visible.
            mMistakeImage.requestLayout();
            
            // animate it
            ScaleAnimation anim = new ScaleAnimation(
                    10, 1, 10, 1, // scaling
                    Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f // pivot
            );
            // The animation starts at ten times the normal size around the image centre and
            // shrinks to normal size over 150 ms, speeding up towards the end.
            anim.setDuration(MISTAKE_ANIM_SPEED);
            anim.setInterpolator(new AccelerateInterpolator());
            
            // Made visible only after layout so it does not flash at its old spot.
            mMistakeImage.setVisibility(View.VISIBLE);
            mMistakeImage.startAnimation(anim);
            
            // hide it later
            mHandler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    TsumegoActivity.this.mMistakeImage.setVisibility(View.INVISIBLE);
                }
            }, 600);
            // fall through to update the stats
            
        case MSG_TSUMEGO_CORRECT:
            // the updated stats are in the extras sent
            int oldState = extras.getInt("tsumego_oldState");
            // Both messages carry the problem's old and new state, so the collection totals move
            // by exactly this change; missing keys read as 0.
            int state = extras.getInt("tsumego_state");
            
            // update the state icon and the totals
            updateTsumegoState(getSupportActionBar().getCustomView(), state);
            // Icon first, then totals and the shown counts, so the bar matches the stored record.
            mTsumegoCollection.updateTotals(oldState, state);
            updateTsumegoCounts();
            
            // save
            if ( mTsumego != null ) {
                // Persists the new state of this problem right away.
                db.update(mTsumego);
            }
            
            // update the list fragment
            TsumegoPicker picker = (TsumegoPicker) getSupportFragmentManager()
                    .findFragmentByTag(FRAGTAG_PICKER);
            if ( picker != null ) {
                // Hands the updated collection to the picker so its list shows the new state
                // icons.
                picker.setCollection(mTsumegoCollection);
            }
            
            // remove the AutoPlayer 
            //  if there are no more moves (sucesss)
            boolean removeAuto = ( msg == MSG_TSUMEGO_CORRECT );
            // Only a solved problem loses the auto player; after a mistake the opponent keeps
            // answering.
            if ( removeAuto ) {
                // destroy and create the state; use callback?
                final ModelState.Type curr = mModel.getState();
                // Plain player states for both sides replace the tsumego and auto states, so
                // further moves are played by hand. The current state is read first and set again
                // after setInitialState so the side to move does not change.
                mModel.register(new PlayerState(mMeType, mYouType));
                mModel.register(new PlayerState(mYouType, mMeType));
                mModel.setInitialState(mMeType);
                mModel.setState(curr);
            }
            
            break;
        }
        
        // Reached after the break or after either early return is skipped; early returns in the
        // mistake branch skip the base class too.
        super.dispatchMessage(msg, extras);
    }

    @Override
    protected int getActionBarResId() {
        // Landscape uses its own tsumego bar; portrait uses the game stats bar.
        return isLandscape 
                ? R.layout.tsumego_land_actionbar 
                : R.layout.game_stats;
    }

    @Override
    protected File getDefaultDirectory() {
        return getDefaultDirectory(this);
    }
    
    public static File getDefaultDirectory(Context context) {
        // Resolves to wegoigo/tsumego under external storage; the directory is only named here,
        // not created.
        File parent = new File(Environment.getExternalStorageDirectory(), "wegoigo");
        return new File(parent, "tsumego");
    }

    @Override
    protected int getMinBackStackSizeForActionBar() {
        // Zero lets the action bar be handled from an empty back stack onward.
        return 0;
    }

    @Override
    public void onBackStackChanged() {
        // Saves the current record whenever the back stack changes, since leaving the board goes
        // through it.
        super.onBackStackChanged();
        
        if ( mTsumego != null ) {
            db.update(mTsumego);
        }
        
        // The menu depends on the back stack count, see onCreateOptionsMenu, so it is rebuilt
        // here.
        invalidateOptionsMenu();
    }

    @Override
    protected void onShowingGoban(Goban goban) {
        Log.d("igo", "< Tsumego Selected");
    }

    @Override
    protected void onShowingPicker(CollectionPicker picker) {
        Log.d("igo", "onShowingPicker");
        
        // don't allow putting the goban into "tools" mode...
        hideTools();
        // Restores the list selection to the last chosen problem.
        picker.setSelection(itemSelected);

        // update the action bar
        if (!isLandscape) {
            // In portrait the picker gets the stats layout with the four counters, which
            // updateTsumegoCounts then fills.
            ActionBar ab = getSupportActionBar();
            ab.setCustomView(R.layout.tsumego_stats);
            ab.show();
        }
        updateTsumegoCounts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keys match those written in onSaveInstanceState; counts and the next button are
        // refreshed from the restored values.
        if ( savedInstanceState != null ) {
            mCollection = savedInstanceState.getParcelable("wegoCollection");
            mTsumegoCollection = (TsumegoCollection) savedInstanceState.getSerializable("tsumegoCollection");
            mCurrentPosition = savedInstanceState.getInt("currentPosition");
            mTotalProblems = savedInstanceState.getInt("totalProblems");
            mTsumego = (Tsumego) savedInstanceState.getSerializable("tsumego");
            mMeType = (ModelState.Type) savedInstanceState.getSerializable("meType");
            mYouType = (ModelState.Type) savedInstanceState.getSerializable("youType");
            mCurrentProblem = (IHistoryNode) savedInstanceState.getSerializable("currentProblem");
            
            updateTsumegoCounts();
            toggleNextProblemButton();
        }
        
        // Built in code and GONE, so it takes no room until the first mistake.
        mMistakeImage = new ImageView(this);
        mMistakeImage.setImageResource(R.drawable.batsu);
        mMistakeImage.setVisibility(View.GONE);
        
        ViewGroup root = (ViewGroup) findViewById(R.id.frag_goban_wrapper);
        // The wrapper must be a RelativeLayout, since dispatchMessage casts the image's layout
        // params to RelativeLayout.LayoutParams.
        root.addView(mMistakeImage);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean show;
        // In portrait with two or more back stack entries no menu is inflated, and returning false
        // shows none.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if ( !isLandscape && count >= 2 ) {
            show = false;
        } else {
            getSupportMenuInflater().inflate(R.menu.menu_tsumego, menu);
            
            // on landscape, we don't have the "next" button
            if (isLandscape)
                menu.removeItem(R.id.menu_tsumego_next);
            
            // The menu is shown only if an item remains visible after the landscape removal.
            show = menu.hasVisibleItems();
        }
        return show;
    }
    
    @Override
    protected View onCreateTools(LayoutInflater inflater, Model model) {
        // Tsumego-specific tool bar for the board.
        return inflater.inflate(R.layout.goban_tools_tsumego, null);
    }
    
    /**
     * Handler for the "hint" button
     * @param v
     */
    public void onClickHint(View v) {
        // enable
        mGoban.setDrawVariations(true);
        
        // queue up turning them off momentarily
        mHandler.sendEmptyMessageDelayed(MSG_HINT_DISABLE, HINT_LENGTH);
    }

    /**
     * Moves to the following problem; the next button is only enabled while such a problem exists,
     * see toggleNextProblemButton.
     */
    public void onClickNextProblem(View v) {
        onItemSelected(mCurrentPosition + 1);
        
        // update the list fragment
        TsumegoPicker picker = (TsumegoPicker) getSupportFragmentManager()
                .findFragmentByTag(FRAGTAG_PICKER);
        if ( picker != null ) {
            // mCurrentPosition has just been set by onItemSelected, so the list highlights the new
            // problem.
            picker.setSelection(mCurrentPosition);
        }

        if ( mLoadingDialog != null ) {
            // Any error from dismissing is swallowed so moving on is not interrupted.
            try { mLoadingDialog.dismiss(); } catch ( Throwable t ) { /* EAT */ }
        }
    }
    
    /**
     * Called by the "next unsolved" button
     * @param v
     */
    public void onClickNextUnsolved(View v) {
        // The picker decides which problem is next unsolved; nothing happens if it is not
        // attached.
        TsumegoPicker picker = (TsumegoPicker) getSupportFragmentManager()
                .findFragmentByTag(FRAGTAG_PICKER);
        if ( picker != null ) {
            picker.jumpToUnsolved();
        }
    }

    @Override
    public void onItemSelected(int position) {
        // Loads the chosen problem: saves the previous record, finds the problem node, moves the
        // history root to it and prepares the board.
        Log.i("igo", "*** tsumegoItemSelected: " + position);
        // Kept so the picker can restore its selection in onShowingPicker.
        itemSelected = position;
        
        // save the last one
        if ( mTsumego != null ) {
            // Saves before mTsumego is replaced further down.
            db.update(mTsumego);
        }
        
        // load this...fresh
        mModel.setCollection(-1);
        
        // find the selected problem.
        // first, try to get a cached version;
        //  we won't cache other versions.
        mCurrentPosition = position;
        // Child at the chosen index of the history's current node, with collection -1 set just
        // before.
        mCurrentProblem = mModel.getHistory().get()
                .getChild(mCurrentPosition);
        // Runs after mCurrentPosition is updated, since it compares against it.
        toggleNextProblemButton();
        
        // This will either be the cached version (sometimes)
        //  or the freshly loaded from the picker
        mTsumego = mTsumegoCollection.get(position);
        mModel.setCollection(position);
        
        // find the actual position of the tsumego root
        mCurrentProblem = Util.findTsumego(mCurrentProblem, mModel);
        mModel.getHistory().setRoot(mCurrentProblem);

        // NB this will go to the current problem...
        prepareGoban(mCurrentProblem);
    }
    
    private void toggleNextProblemButton() {
        // Enabled only while another child follows; with 10 problems, position 9 gives 10 < 10, so
        // the button is disabled on the last one.
        View next = findViewById(R.id.button_next_problem);
        if ( next != null && mModel.getHistory() != null ) {
            next.setEnabled( 
                mCurrentPosition + 1 
                < mModel.getHistory().get().size());
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reset opens a dialog, next jumps to the next unsolved problem, and anything else goes to
        // the base class.
        boolean handled = false;
        switch ( item.getItemId() ) {
        
        case R.id.menu_tsumego_reset:
            // The dialog works on the current collection's results.
            final ResetTsumegoDialog newFragment =
                ResetTsumegoDialog.newInstance(mTsumegoCollection);
            
            // listen for dismissal -- reload the tsumego collection,
            //  to update counts
            newFragment.setOnDismissListener(this);
            // This activity's onDismiss reloads the counts once the dialog closes.
            newFragment.show(getSupportFragmentManager(), "dialog");
            
            handled = true;
            break;

        case R.id.menu_tsumego_next:
            // The view argument is not used by onClickNextUnsolved, so null is passed.
            onClickNextUnsolved(null);
            handled = true;
            break;
            
        default:
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // If the picker is on screen, the action bar and selection are set up again as when it was
        // first shown.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.frag_goban);
        if ( f instanceof CollectionPicker ) {
            onShowingPicker( (CollectionPicker) f );
        }
        
        // get model state, replace its handler;
        //  we do that here because we're called after
        //  sgf load success, so the states should already be
        //  registered
        ModelState you = mModel.getState(mYouType);
        if ( you != null && you instanceof AutoPlayerState ) {
            Log.v("igo", "Tsumego#restore handler" + mHandler);
            AutoPlayerState aps = (AutoPlayerState) you;
            
            aps.setHandler(mHandler);
        }
        
        // Zooms the board onto the restored problem only when state was saved.
        if ( savedInstanceState != null && mGoban != null ) {
            // start the goban in the right location, for problem
            // (if restoring state)
            mGoban.setZoomRegion(mCurrentProblem);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each key here is read back in onCreate; renaming one without the other loses that value.
        super.onSaveInstanceState(outState);
        
        outState.putParcelable("wegoCollection", mCollection);
        outState.putSerializable("tsumegoCollection", mTsumegoCollection);
        outState.putInt("currentPosition", mCurrentPosition);
        outState.putInt("totalProblems", mTotalProblems);
        outState.putSerializable("tsumego", mTsumego);
        outState.putSerializable("meType", mMeType);
        outState.putSerializable("youType", mYouType);

        // Stored so onRestoreInstanceState can zoom onto it.
        outState.putSerializable("currentProblem", mCurrentProblem);
    }

    @Override
    protected void onSgfLoadSuccess(Uri path) {
        // valid...
        // we need to make sure that this is a collection
        if ( getSupportActionBar() != null ) {
            // The bar may have been hidden while loading.
            getSupportActionBar().show();
        }
        
        IHistory history = mModel.getHistory();
        // A single game cannot be used here; the dialog finishes the activity when dismissed, and
        // the base class success handling is skipped.
        if ( ! history.isCollection() ) {
            // This is not valid for TsumegoActivity!
            TsumegoNotCollectionDiag.newInstance().show(getSupportFragmentManager(), "ncDiag");
        } else {
            // This is a valid collection. Load it.
            mCollection = db.getCollectionFor("tsumego_collections", path.getLastPathSegment());
            // Set before the base class call, since createPicker passes it to the picker.
            mTsumegoCollection = db.getTsumegoFor(mCollection);
            
            // Landscape has no picker bar swap, so the player labels are hidden until a problem is
            // shown.
            if ( isLandscape ) {
                // disable where they're not used for landscape
                updateTsumegoCounts();

                View v = getSupportActionBar().getCustomView();
                TextView left = (TextView) v.findViewById(R.id.player_black);
                left.setVisibility(View.GONE);
                TextView right = (TextView) v.findViewById(R.id.player_white);
                right.setVisibility(View.GONE);
            }

            super.onSgfLoadSuccess(path);
        }
    }

    @Override
    protected void onSetTurnIndicators(IHistoryNode node) {
    }

    @Override
    protected void prepareGoban(IHistoryNode n) {
        // Portrait switches back to the game stats bar that prepareActionView fills.
        if ( !isLandscape ) {
            getSupportActionBar().setCustomView(R.layout.game_stats);
        }
        
        // Variations are off after setup, so answers only appear through the hint button.
        super.prepareGoban(n);
        
        // start with variations disabled
        mGoban.setDrawVariations(false);
    }
    
    @Override
    protected void prepareActionView() {
        
        // hide the score
        View rightScore = findViewById(R.id.score_white);
        if ( rightScore != null ) {
            rightScore.setVisibility(View.GONE);
        }

        // by the time we get here we know that our GobanView is ready to go
        ActionBar ab = getSupportActionBar();
        
        // Problem numbers are shown 1-based; position 0 shows as problem 1. mTsumego must be set
        // by then, as it is after onItemSelected.
        String title = getString(R.string.tsumego_problem, mCurrentPosition + 1);
        updateTsumegoStats(ab.getCustomView(), mMeType, title, mTsumego.state);
        updateTsumegoCounts();
    }
    
    @Override
    protected void prepareModelState(Model model) {
        // Without a problem node no states are registered, and the user sees an error.
        if ( mCurrentProblem == null ) {
            Toast.makeText(this, R.string.error_tsumego_missing, Toast.LENGTH_LONG).show();
            Log.e("igo", "No current problem");
            return;
        }
        
        // first node is the first move to make...right?
        IHistoryNode n = mCurrentProblem.getChild(0);
        if ( n == null ) return;
        
        if ( n.getMove() == null ) {
            Toast.makeText(this, R.string.error_tsumego_missing, Toast.LENGTH_LONG).show();
            return;
        }
        
        // figure out who is going first...
        mMeType = ( n.getMove().getType() == Property.Type.B )
                ? ModelState.Type.PLAYER_BLACK
                : ModelState.Type.PLAYER_WHITE;
        
        mYouType = ( n.getMove().getType() == Property.Type.W )
                ? ModelState.Type.PLAYER_BLACK
                : ModelState.Type.PLAYER_WHITE;
        
        // register custom player states
        model.register(
                new TsumegoPlayerState(mMeType, mYouType, mCurrentProblem, mTsumego)
        );
        model.register(
                new AutoPlayerState(mYouType, mMeType, mHandler)
        );
        
        // game starts with "me"
        model.setInitialState(mMeType);
    }
    
    private void updateTsumegoCounts() {
        // The failed counter stands for the whole stats layout; if it is present, the other three
        // counters are assumed present too.
        if ( mTsumegoCollection != null ) {
            TextView failed = (TextView) findViewById(R.id.tsumego_failed);
            if ( failed != null ) {
                failed.setText(String.valueOf(mTsumegoCollection.failed));
                ((TextView) findViewById(R.id.tsumego_found))
                    .setText(String.valueOf(mTsumegoCollection.found));
                ((TextView) findViewById(R.id.tsumego_solved))
                    .setText(String.valueOf(mTsumegoCollection.solved));
                ((TextView) findViewById(R.id.tsumego_total))
                    .setText(String.valueOf(mTotalProblems));
            }
        }
    }
    
    private void updateTsumegoStats(View v, ModelState.Type me, String title, int state) {
        // Fills the bar: left shows the user's colour with a stone icon, right shows the title and
        // the state icon. A null view changes nothing.
        if ( v != null ) {
            TextView left = (TextView) v.findViewById(R.id.player_black);
            left.setVisibility(View.VISIBLE);
            TextView right = (TextView) v.findViewById(R.id.player_white);
            right.setVisibility(View.VISIBLE);
            
            // index 0 is the left compound drawable
            Rect bounds = getBounds(left, 0);
            
            // This will be valid, because the xml should have inflated
            //  by this point
            // left text is always "me"
            int leftResId, stoneResId;
            if ( me == ModelState.Type.PLAYER_BLACK ) {
                leftResId = R.string.tsumego_black;
                stoneResId = R.drawable.black_stone;
            } else {
                leftResId = R.string.tsumego_white;
                stoneResId = R.drawable.white_stone;
            }
            
            left.setText(leftResId);
            
            // apply the stone to the left
            Drawable leftStone = getResources().getDrawable(stoneResId);
            leftStone.setBounds(bounds);
            ((GradientDrawable)leftStone).setGradientRadius(bounds.width());
            left.setCompoundDrawables(leftStone, null, null, null);
            
            // right text is the problem number === title
            right.setText(title == null ? "" : title);
            // The right icon is cleared here and then set by updateTsumegoState.
            right.setCompoundDrawables(null, null, null, null);
            
            updateTsumegoState(v, state);
        }
    }

    private void updateTsumegoState(View v, int state) {
        // Maps solved, found and failed to an icon; any other state leaves the right label without
        // one.
        if ( v != null ) {
            TextView right = (TextView) v.findViewById(R.id.player_white);
            // index 2 is the right compound drawable
            Rect bounds = getBounds(right, 2);
            int resId = -1;
            switch ( state ) {
            case Tsumego.STATE_SOLVED:
                resId = R.drawable.check;
                break;
                
            case Tsumego.STATE_FOUND:
                resId = R.drawable.checkover;
                break;
                
            case Tsumego.STATE_FAILED:
                resId = R.drawable.batsu;
                break;
            }
            
            // apply state icon
            Drawable icon = null; 
            if ( resId != -1 ) {
                icon = getResources().getDrawable(resId);
                icon.setBounds(bounds);
            }
            right.setCompoundDrawables(null, null, icon, null);
        }
    }
    
    private Rect getBounds(TextView view, int index) {
        Drawable[] d = view.getCompoundDrawables();
        // "size" appropriate to whatever the font size is
        Rect bounds = new Rect(0, 0, view.getHeight(), view.getHeight());
        
        // An existing drawable's bounds are used instead, keeping new icons the same size.
        if ( d[index] != null )
            d[index].copyBounds(bounds);
        return bounds;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reload TsumegoCollection
        mTsumegoCollection.clear();
        WegoDatabase.getInstance(this).getTsumegoFor(mTsumegoCollection);
        
        // update the list fragment
        TsumegoPicker picker = (TsumegoPicker) getSupportFragmentManager()
                .findFragmentByTag(FRAGTAG_PICKER);
        if ( picker != null ) {
            // Passes the refilled collection to the list.
            picker.setCollection(mTsumegoCollection);
        }
        
        // update counts
        updateTsumegoCounts();
    }

    @Override
    protected void onHistoryChange(IHistoryNode node) {
        super.onHistoryChange(node);
        
        View hint = findViewById(R.id.button_hint);
        if ( hint != null ) {
            // A hint needs variations to show, so the button is enabled only when the node has
            // children.
            hint.setEnabled(node.size() > 0);
        }
    }

    @Override
    public void onTsumegoReset(Tsumego tsumego, 
            int oldState, int newState) {
        // modify totals
        mTsumegoCollection.updateTotals(oldState, newState);
        updateTsumegoCounts();
    }
    
    public static final class TsumegoNotCollectionDiag 
            extends DialogFragment implements DialogInterface.OnClickListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(R.string.error_tsumego_not_collection)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, this);
            
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
        
        @Override
        public void onDismiss(DialogInterface dialog) {
            getActivity().finish();
        }
        
        public static DialogFragment newInstance() {
            return new TsumegoNotCollectionDiag();
        }
    }
    
    private void readObject(ObjectInputStream in) 
            throws IOException, ClassNotFoundException {
        // Restores the non-transient fields, then builds a new handler because transient fields
        // come back null.
        in.defaultReadObject();
        mHandler = new TsumegoHandler();
    }
    
    private class TsumegoHandler extends Handler {
        /**
         * Only MSG_HINT_DISABLE is acted on; Runnables posted to this handler run without reaching
         * this switch.
         */
        @Override
        public void handleMessage(Message msg) {
            switch ( msg.what ) {
            case MSG_HINT_DISABLE:
                mGoban.setDrawVariations(false);
                break;
            }
        }
    }

}
