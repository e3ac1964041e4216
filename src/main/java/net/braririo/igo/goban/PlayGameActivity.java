/*
 * Runs a Go game on the goban, either newly set up or loaded from SGF. onCreate either chains a
 * request to an SGF chooser or calls init, which loads a file or builds a fresh history whose root
 * holds size, komi, handicap, players and AI settings, then schedules board preparation through a
 * delayed runnable. prepareModelState registers GTP AI states from the BA/WA root properties and
 * picks the opening state. The flags mDoQuickSave, mClearLastSave, mWasLoaded and mWasQuickLoad
 * decide in onPause whether the history is written to a private autosave file or that file is
 * deleted, and they survive instance-state saves; loaded games are replayed forward by
 * FastForwardTask.
 */
package net.braririo.igo.goban;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.HashSet;

import net.braririo.igo.SgfChooserActivity;
import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.props.BlackPlace;
import net.braririo.igo.history.props.GameInfo;
import net.braririo.igo.history.props.GameInfoText;
import net.braririo.igo.history.props.Move;
import net.braririo.igo.history.sgf.SgfWriter;
import net.braririo.igo.model.Model;
import net.braririo.igo.model.ModelState;
import net.braririo.igo.model.states.FreeHandicapState;
import net.braririo.igo.model.states.GtpAiState;
import net.braririo.igo.util.User;
import net.braririo.igo.util.Util;

import org.dalbevia.gtp.R;

/**
 * Play a newly started or loaded game
 *
 */
public class PlayGameActivity extends AbstractGobanActivity {
    
	public static final String		EXTRA_QUICKLOAD	= "net.braririo.igo.intent.extra.QUICKLOAD";
	public static final String		EXTRA_CONTINUE	= "net.braririo.igo.intent.extra.CONTINUE";
	
	/**
	 * Request code for the SGF chooser started in onCreate; onActivityResult matches results to
	 * it.
	 */
	private static final int REQUEST_LOAD = 200;
	
    /**
     * Fixed handicap stones as SGF coordinates, indexed [board][handicap - 2]: each board has
     * eight rows, for 2 to 9 stones. For example, a 19x19 board with handicap 4 uses
     * HANDICAPS[2][2], which is pd, dp, pp, dd.
     */
    public static final String[][][] HANDICAPS = {
        {//9x9
            {"gc", "cg"},
            {"gc", "cg", "gg"},
            {"gc", "cg", "gg", "cc"},
            {"gc", "cg", "gg", "cc", "ee"},
            {"gc", "cg", "gg", "cc", "ge", "ce"},
            {"gc", "cg", "gg", "cc", "ge", "ce", "ee"}, 
            {"gc", "cg", "gg", "cc", "ge", "ce", "ec", "eg"},
            {"gc", "cg", "gg", "cc", "ge", "ce", "ec", "eg", "ee"}
        },
        {//13x13
            {"jd", "dj"},
            {"jd", "dj", "jj"},
            {"jd", "dj", "jj", "dd"},
            {"jd", "dj", "jj", "dd", "gg"},
            {"jd", "dj", "jj", "dd", "jg", "dg"},
            {"jd", "dj", "jj", "dd", "jg", "dg", "gg"},
            {"jd", "dj", "jj", "dd", "jg", "dg", "gd", "gj"}, 
            {"jd", "dj", "jj", "dd", "jg", "dg", "gd", "gj", "gg"}
        },
        {//19x19
            {"pd", "dp"},
            {"pd", "dp", "pp"},
            {"pd", "dp", "pp", "dd"},
            {"pd", "dp", "pp", "dd", "jj"},
            {"pd", "dp", "pp", "dd", "pj", "dj"},
            {"pd", "dp", "pp", "dd", "pj", "dj", "jj"},
            {"pd", "dp", "pp", "dd", "pj", "dj", "jd", "jp"}, 
            {"pd", "dp", "pp", "dd", "pj", "dj", "jd", "jp", "jj"}
        }
    };
    
    /**
     * Turn states played by a GTP AI, filled by setupAi. An empty set means both players are
     * human; canChangeMove and onClickPrev read it.
     */
    private final HashSet<ModelState.Type> mAiStates = new HashSet<ModelState.Type>();
    private boolean mWasLoaded = false;
	private boolean mWasQuickLoad = false;
    private boolean mDoQuickSave = false;
    /**
     * Non-null while a board preparation is posted but has not run; the runnable clears it once it
     * runs, and onPause/onResume use it to reschedule.
     */
    private PrepareGobanRunnable mPrepareRunnable;
	/**
	 * Carries both the delayed PrepareGobanRunnable posts and the completion messages from
	 * SgfWriter.
	 */
	private final Handler mAutoSaveHandler = new AutoSaveHandler();
	/**
	 * Set for a new game until its first history change. Until then, onPause neither writes nor
	 * deletes the autosave, and the first change drops the remembered origin path.
	 */
	private boolean mClearLastSave;

    private SharedPreferences mPrefs;

    /**
     * Mirrors the "save_variations" preference; when false, onNodeRemoved deletes dropped nodes
     * from the history.
     */
    private boolean mSaveVariations = true;
    
	/**
	 * Drops the remembered origin path, so a later load of the autosave file is no longer mapped
	 * back to an original file by onSgfLoadSuccess.
	 */
	private void clearLastSave() {
		Log.d("igo", "clearLastSave");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = prefs.edit();
		e.remove("last_autosave_of");
		e.commit();
	}

    /**
     * Allows a change only when no AI plays and the current node's move is exactly at (x, y); a
     * node without a move gives false.
     */
    @Override
    protected boolean canChangeMove(int x, int y) {
        IHistoryNode node = mModel.getHistory().get();
        Move move = node.getMove();
        return (mAiStates.isEmpty()
                && move != null 
                // disallow undoing if the last move was passing
                && move.equals(x, y));
    }

    /**
     * Returns an empty string unless the node's move is a pass, in which case it formats
     * pass_comment with the passer's name from PB or PW.
     */
    @Override
    protected String createCommentsForNode(IHistoryNode node) {
        return node.getMove() == null || !node.getMove().isPass() ? "" :
            getString(R.string.pass_comment, mModel.getHistory().getRoot()
                    .getProperties().getText(node.getMove().isBlack()? 
                            Property.Type.PB : Property.Type.PW));
    }
	
	/**
	 * After the superclass writes, an explicit save to the autosave path in a game that was not
	 * loaded forgets the origin path.
	 */
	@Override
	protected void doSave(String pathName) {
		super.doSave(pathName);

		File autosave = getAutoSaveFile(this);
		String autosavePath = autosave.getAbsolutePath();
		if (autosavePath.equals(pathName) && !mWasLoaded) {
			clearLastSave();
		}

		//STILL set this
		mDoQuickSave = false;
	}
	
	@Override
	public void dispatchMessage(int what, Bundle data) {
        // With no bundle, isBlack is false, so the toast names and progress bar refer to white.
        final boolean isBlack = data != null 
                && data.getBoolean("isBlack", false);
        final String player = mModel.getHistory().getRoot().getProperties().getText(
                isBlack ? Property.Type.PB : Property.Type.PW);
        final ProgressBar progress = (ProgressBar)findViewById(
                isBlack ? R.id.progress_black : R.id.progress_white);

        switch (what) {
            case MSG_WRONGTURN:
                Toast.makeText(this, getString(R.string.wrong_turn, player), Toast.LENGTH_SHORT).show();
                break;
            case MSG_GAME_RESIGN:
            {
                // The resigning side loses: a black resignation is recorded as W+R in the root RE
                // property.
                final String resignResult = isBlack ? "W+R" : "B+R";
                mModel.getHistory().getRoot().addProperty(
                        new GameInfoText(Property.Type.RE, resignResult));
                Toast.makeText(this, getString(R.string.player_resigns, player), Toast.LENGTH_SHORT).show();
                break;
            }
            case MSG_AI_ERROR:
                Toast.makeText(this, R.string.error_ai, Toast.LENGTH_LONG).show();
                break;
            case MSG_AI_CONNECT_ERROR:
                Toast.makeText(this, R.string.error_ai_connect, Toast.LENGTH_LONG).show();
                break;
            case MSG_AI_DISCONNECTED:
                Toast.makeText(this, R.string.error_ai_disconnect, Toast.LENGTH_LONG).show();
                break;
            case MSG_PASS:
                Toast.makeText(this, getString(R.string.player_passes, player), Toast.LENGTH_SHORT).show();
                break;
            // The thinking and done messages show and hide the progress bar of the side that is
            // thinking.
            case MSG_AI_THINKING:
                progress.setVisibility(View.VISIBLE);
                break;
            case MSG_AI_THINK:
                progress.setVisibility(View.GONE);
                break;
            case MSG_GAME_ENDING:
                Toast.makeText(this, R.string.game_ending, Toast.LENGTH_SHORT).show();
                break;
            case MSG_GAME_END:
            {
                final String score = data.getString("result");
                // A null result keeps RE unchanged and only reports the scoring error.
                if (score != null) {
                    mModel.getHistory().getRoot().addProperty(
                            new GameInfoText(Property.Type.RE, score));
                    Toast.makeText(this, getString(R.string.final_score, score), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_final_score, Toast.LENGTH_LONG).show();
                break;
            }
        }

		// Local handling runs first; the superclass still sees every message.
		super.dispatchMessage(what, data);
	}
	
	/**
	 * Lives in the app-private "autosave" directory returned by Context.getDir. It is static so
	 * code without this activity instance can find the same file.
	 */
	public static final File getAutoSaveFile(Context context) {
		final File dir = context.getDir("autosave", Context.MODE_PRIVATE);
		return new File(dir, "autosave.sgf");
	}
	
	@Override
	protected File getDefaultDirectory() {
		return getDefaultDirectory(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read before the restore check; onRestoreInstanceState later overrides it with the saved
        // value.
        mSaveVariations = mPrefs.getBoolean("save_variations", true);

		if (savedInstanceState == null) {
			// A continue request without a data URI has nothing to load yet, so the chooser opens
			// on external wegoigo/sgf and onActivityResult calls init with its result.
			if (intent != null
					&& intent.hasExtra(EXTRA_CONTINUE)
					&& intent.getBooleanExtra(EXTRA_CONTINUE, false)
                    && intent.getData() == null) {
				// just chain a request to load an sgf
				Intent fetch = new Intent();
				fetch.setClass(this, SgfChooserActivity.class);
				fetch.setData(Uri.fromFile(new File(new File(Environment.getExternalStorageDirectory(), "wegoigo"), "sgf")));
				fetch.putExtra(SgfChooserActivity.EXTRA_ALLOW_COLLECTION, canAcceptCollections());
				startActivityForResult(fetch, REQUEST_LOAD);
			}
			else
				init(getIntent());
		}
		else {
			Log.d("igo", "restoring state");
			// After recreation the board is prepared again only when the goban fragment was not
			// restored.
			if (getSupportFragmentManager().findFragmentByTag(FRAG_GOBAN) == null)
				prepareGobanDelayed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled choice finishes the activity because there is no game to show; other result
		// codes are ignored.
		if (requestCode == REQUEST_LOAD) {
			if (resultCode == RESULT_CANCELED)
				finish();
			else if (resultCode == RESULT_OK)
				init(data);
		}
	}
	
	/**
	 * tryLoad decides the path. A bad file only shows a toast, NODATA builds a new game from the
	 * intent extras, and any other result counts as loaded.
	 */
	private void init(Intent intent) {
		int result = tryLoad(intent);
		if (result == TRYLOAD_BADFILE) {
			Toast.makeText(this, R.string.error_sgf_load_badfile, Toast.LENGTH_SHORT).show();
		}
		else if (result == TRYLOAD_NODATA) {
			final IHistory history = createHistoryForPlaying();
			history.addListener(this);
			
			// new game
			if (intent != null) {
				// first, fill in root properties
				final IHistoryNode root = history.getRoot();
				
				// Defaults when extras are absent: 19x19, komi 5.5, no handicap.
				final int size = intent.getIntExtra(EXTRA_SIZE, 19);
                final GameInfo sizeInfo = new GameInfo(Property.Type.SZ, size);
				root.addProperty(sizeInfo);
				
				final float komi = intent.getFloatExtra(EXTRA_KOMI, 5.5f);
				final GameInfo komiInfo = new GameInfo(Property.Type.KM, komi);
				root.addProperty(komiInfo);
				
				final int handicap = intent.getIntExtra(EXTRA_HANDICAP, 0);
				final GameInfo handiInfo = new GameInfo(Property.Type.HA, handicap);
				root.addProperty(handiInfo);
				
				// The player name goes into PB; BA, holding the AI action, is added only for an AI
				// player, and setupAi later keys on it.
				final User black = (User)intent.getSerializableExtra(EXTRA_BLACK);
				final GameInfoText blackInfo = new GameInfoText(Property.Type.PB, black.name);
				root.addProperty(blackInfo);
				if (black.isAi) {
					final GameInfoText blackAiInfo = new GameInfoText(Property.Type.BA, black.action);
					root.addProperty(blackAiInfo); 
				}

				final User white = (User)intent.getSerializableExtra(EXTRA_WHITE);
				final GameInfoText whiteInfo = new GameInfoText(Property.Type.PW, white.name);
				root.addProperty(whiteInfo);
				if (white.isAi) {
					final GameInfoText whiteAiInfo = new GameInfoText(Property.Type.WA, white.action);
					root.addProperty(whiteAiInfo);
				}
				
				// AI level may apply to either
				final int aiLevel = intent.getIntExtra(EXTRA_AI_LEVEL, 1);
				if (white.isAi || black.isAi) {
					final GameInfo aiLevelInfo = new GameInfo(Property.Type.AI, aiLevel);
					root.addProperty(aiLevelInfo);
				}
				
				// do the handicap
				final int handiType = intent.getIntExtra(EXTRA_HANDICAP_TYPE, 0);
				// Fixed stones are placed for Japanese handicap or an AI black; otherwise HA stays
				// without AB, and prepareModelState starts free placement.
				if (handicap > 0 && (handiType == HANDICAP_TYPE_JAPANESE || black.isAi)) {
					// Sizes other than 13 and 19 use the 9x9 table. For example, size 13 with
					// handicap 3 gives offset 1 and row possibles[1] = jd, dj, jj.
					int offset = 0;
					if (size == 13)
						offset = 1;
					else if (size == 19)
						offset = 2;
					final String[][] possibles = HANDICAPS[offset];
					final BlackPlace handicapStones = new BlackPlace(possibles[handicap - 2], handicap);
					root.addProperty(handicapStones);
				}
			}
			mModel = new Model(history);
			prepareGobanDelayed();

			// don't save until the first change (Move) is made
			mDoQuickSave = false;
			// Keeps onPause from deleting an existing autosave before the first move;
			// onHistoryChange clears it then.
			mClearLastSave = true;
		}
		else {
			// loaded
			mWasLoaded = true;
			
			if (intent.hasExtra(EXTRA_QUICKLOAD) && intent.getBooleanExtra(EXTRA_QUICKLOAD, false)) {
				mWasQuickLoad = true;
			}
			
			invalidateOptionsMenu();
		}
	}
	
	/**
	 * Steps back once, and once more if the state reached is an AI turn.
	 */
	@Override
	public void onClickPrev(View v) {
		Log.d("igo", "PlayGameActivity#onClickPrev");
		mModel.prev();

		if (mAiStates.size() > 0 && mAiStates.contains(mModel.getState()))
			mModel.prev(); // back up *again* if the last person to make a move was an AI
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_playgame, menu);

		// saving is only offered for games loaded from an SGF (not quick loads)
		if (!mWasLoaded || mWasQuickLoad)
			menu.removeItem(R.id.menu_save);
		
		// Returns whether anything remains to show after the save item may have been removed.
		return menu.hasVisibleItems();
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem variations = menu.findItem(R.id.menu_save_variations);
        // Re-syncs the check mark each time the menu is shown.
        variations.setChecked(mSaveVariations);
        return menu.hasVisibleItems();
    }

    @Override
	protected void onHistoryChange(IHistoryNode node) {
		super.onHistoryChange(node);
		
		// Any change makes onPause write the autosave. The first change of a new game also clears
		// the remembered origin, once.
		mDoQuickSave = true;
		
		if (mClearLastSave) {
			clearLastSave();
			mClearLastSave = false;
		}
	}

    @Override
    public void onNodeRemoved(IHistoryNode oldNode, IHistoryNode newNode) {
        // Without variation saving, the abandoned branch is deleted before the superclass reacts
        // to the removal.
        if (!mSaveVariations)
            mModel.getHistory().remove(oldNode);

        super.onNodeRemoved(oldNode, newNode);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
            case R.id.menu_save_variations:
                // The toggle is saved to the preferences right away, so new games start with it
                // too.
                item.setChecked(!item.isChecked());
                mSaveVariations = item.isChecked();

                SharedPreferences.Editor e = mPrefs.edit();
                e.putBoolean("save_variations", mSaveVariations);
                e.commit();

                break;

			case R.id.menu_abandon:
			    // Clearing the flag keeps onPause from writing the abandoned game to the autosave.
			    mDoQuickSave = false;
				finish();
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// A board preparation still pending is held back while the activity is paused, and
		// onResume posts it again.
		if (mPrepareRunnable != null)
			mAutoSaveHandler.removeCallbacks(mPrepareRunnable);
		
		// Unless finishing, pausing writes the history and reports completion to mAutoSaveHandler,
		// or deletes a stale autosave, except for a new game still waiting for its first move.
		if (!mFinishing) {
			File file = getAutoSaveFile(this);
			if (mDoQuickSave) {
				SgfWriter.write(file, mModel.getHistory(), mAutoSaveHandler);
			}
			else if (!mClearLastSave) {
				file.delete();
			}						
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Posted afresh, so a preparation already waiting does not run twice.
		if (mPrepareRunnable != null) {
			mAutoSaveHandler.removeCallbacks(mPrepareRunnable);
			mAutoSaveHandler.postDelayed(mPrepareRunnable, 200);
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.i("igo", "PlayGame#onRestore: " + mModel + " ;; " + savedInstanceState);

        // AI registrations are not part of the bundle, so they are rebuilt from the root's BA/WA
        // properties before the current state is applied again.
        if (mModel != null && mModel.getHistory() != null) {
            setupAi(mModel);

            if (mModel.getState() != null)
                mModel.setState(mModel.getState());
        }

		// Keys must match those written in onSaveInstanceState.
		mWasLoaded = savedInstanceState.getBoolean("wasLoaded");
		mWasQuickLoad = savedInstanceState.getBoolean("wasQuickLoad");
		mDoQuickSave = savedInstanceState.getBoolean("doQuickSave");
		mClearLastSave = savedInstanceState.getBoolean("clearLastSave");
        mSaveVariations = savedInstanceState.getBoolean("saveVariations");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		outState.putBoolean("wasLoaded", mWasLoaded);
		outState.putBoolean("wasQuickLoad", mWasQuickLoad);
		outState.putBoolean("doQuickSave", mDoQuickSave);
		outState.putBoolean("clearLastSave", mClearLastSave);
        outState.putBoolean("saveVariations", mSaveVariations);
    }
	
	@Override
	protected void onSgfLoadSuccess(Uri path) {
		super.onSgfLoadSuccess(path);
		
		Log.d("minus", "onSgfLoadSccess: " + path);
		
		// onPause saves the latest state to the autosave file; remember
		// which file it originally came from, or restore that origin if
		// the autosave itself was loaded.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		File autosave = getAutoSaveFile(this);
		String autosavePath = autosave.getAbsolutePath();
		String loadedPath = path.getPath();
		// A file other than the autosave becomes the remembered origin. Autosave stays off until
		// the first change.
		if (!autosavePath.equals(loadedPath)) {
			Log.d("igo", "** new last loaded: " + loadedPath);
			SharedPreferences.Editor e = prefs.edit();
			e.putString("last_autosave_of", loadedPath);
			e.commit();
		
			// also, obviously, not a quick load
			mWasQuickLoad = false;
			mDoQuickSave = false;
		}
		else {
			// re-load last
			String lastAuto = prefs.getString("last_autosave_of", null);
			if (lastAuto != null) {
				Log.d("igo", "** loaded LAST autosave: " + lastAuto);
				loadedFile = Uri.fromFile(new File(lastAuto));
				mWasQuickLoad = false;
				invalidateOptionsMenu();
			}
			
			mDoQuickSave = true;
		}
		
		// If preparation is still pending, the runnable fast-forwards after building the board;
		// otherwise replay starts now.
		if (mPrepareRunnable != null)
			mPrepareRunnable.noAnimate = true;
		else {
			new FastForwardTask().execute(mModel);
		}
	}
	
	/**
	 * Posts with a 200 ms delay and replaces any earlier reference; onPause removes the post and
	 * onResume posts it again.
	 */
	protected void prepareGobanDelayed() {
		// delay a bit to let the view layout first, invalidate, and initialize
		
		Log.d("igo", "schedulePrepareGoban");
		mPrepareRunnable = new PrepareGobanRunnable();
		
		mAutoSaveHandler.postDelayed(mPrepareRunnable, 200);
	}

	@Override
	protected void prepareModelState(Model model) {
		super.prepareModelState(model);
		
		IHistoryNode root = model.getHistory().getRoot();

		setupAi(model);

		// handle handicaps
		int handi = 0;
		GameInfo handiInfo = (GameInfo)root.getProperties().get(Property.Type.HA);
		if (handiInfo == null)
			handi = 0;
		else
			handi = handiInfo.getIntValue();
		
		// HA without AB starts free placement with that count, for example FreeHandicapState(3)
		// for HA 3. Fixed stones instead hand the first move to white, and with no handicap an AI
		// black is set to open.
		if (handi > 0 && !root.getProperties().has(Property.Type.AB)) {
			model.register(new FreeHandicapState(handi));
			model.setState(ModelState.Type.FREE_HANDICAP);
		}
		else if (root.size() == 0) {
			// hasn't started yet
			if (handi > 0) {
				// hand off to white
				model.setInitialState(ModelState.Type.PLAYER_WHITE);
			}
			else if (mAiStates.contains(ModelState.Type.PLAYER_BLACK)) {
				model.setInitialState(ModelState.Type.PLAYER_BLACK);
			}
		}

	}

	/**
	 * Registers an AI state for each root BA/WA property, passing the AI's own turn, the
	 * opponent's turn, the action text and the model. This runs again on restore; the set ignores
	 * the repeated entries.
	 */
	private void setupAi(Model model) {
		IHistoryNode root = model.getHistory().getRoot();

		// setup AI players, if any
		if (root.getProperties().has(Property.Type.BA)) {
			model.register(GtpAiState.getInstance(this, ModelState.Type.PLAYER_BLACK, ModelState.Type.PLAYER_WHITE, root.getProperties().getText(Property.Type.BA), model));
			mAiStates.add(ModelState.Type.PLAYER_BLACK);
		}
		if (root.getProperties().has(Property.Type.WA)) {
			model.register(GtpAiState.getInstance(this, ModelState.Type.PLAYER_WHITE, ModelState.Type.PLAYER_BLACK, root.getProperties().getText(Property.Type.WA), model));
			mAiStates.add(ModelState.Type.PLAYER_WHITE);
		}
	}

	public static File getDefaultDirectory(Context context) {
		// Same path the chooser opens in onCreate.
		return new File(new File(Environment.getExternalStorageDirectory(), "wegoigo"), "sgf");
	}

	private final class AutoSaveHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// SgfWriter reports a finished autosave with what == -2
			if (msg.what == SgfWriter.MSG_DONE) {
				// Other message codes are ignored.
				sendBroadcast(new Intent("net.braririo.igo.intent.ACTION_AUTOSAVED"));
			}
		}
	}
	
    /**
     * Replays a loaded history up to the end of its first-child chain. The background thread walks
     * the nodes and publishes one update per node; each update advances the model on the UI
     * thread.
     */
    private class FastForwardTask extends AsyncTask<Model, Void, Void> {

        private ProgressDialog mDialog;
        private boolean mOldQuickSave;
		private Model model;

		@Override
        protected void onPreExecute() {
            mDialog = ProgressDialog.show(PlayGameActivity.this, null, getString(R.string.fast_forwarding));

            // The flag is saved here and restored in onPostExecute, so stepping through nodes does
            // not by itself decide whether onPause autosaves.
            mOldQuickSave = mDoQuickSave;
            Log.d("igo", "FAST FORWARD; quick save? " + mOldQuickSave);
            
            setSafeHistoryChange(false);
        }
    
        @Override
        protected Void doInBackground(Model... params) {
        	model = params[0];

        	IHistory history = model.getHistory();
        	IHistoryNode curr = history.get();
        	// Starting from the current node, a chain with two more first children publishes three
        	// updates. The loop stops early once the activity is finishing.
        	while (curr != null && !mFinishing) {
        	    curr.getProperties().has(Property.Type.B);
        		publishProgress();
        		curr = curr.getChild(0);
        	}
        	return null;
        }
        
        @Override
        protected void onProgressUpdate(Void... v) {
        	model.next(0, false);
        }
    
        @Override
        protected void onPostExecute(Void v) {
            try {
                // Dismissal can throw if the activity window is already gone; that is ignored so
                // the state restore below still runs.
                mDialog.dismiss();
            } catch (Throwable ignored) {}

            // Picks the model state for the node reached, then re-enables history-change handling.
            Util.setAppropriateState(model);

            setSafeHistoryChange(true);
    
            mDoQuickSave = mOldQuickSave;
            Log.d("igo", "FAST FORWARD restore: " + mDoQuickSave);
        }
    
    }
    
    /**
     * Builds the board, clears the pending reference, then replays if a load finished before it
     * ran.
     */
    private class PrepareGobanRunnable implements Runnable {
    	
    	boolean noAnimate = false;
    	
		@Override
		public void run() {
			prepareGoban();
			
			mPrepareRunnable = null;
			
			if (noAnimate) {

		        new FastForwardTask().execute(mModel);
			}
		}
    }
}
