/*
 * Shows a Go board and plays or edits a game on it. It loads a game record either from a database
 * cache on a background thread or by parsing an SGF file, then sets up the board fragment, the
 * model's player states and the touch controller. History listener callbacks funnel into
 * onHistoryChange, which refreshes the navigation buttons, the node comment, the turn markers and
 * the prisoner counts. A loader still in flight is parked on the application object across pause,
 * state saving and recreation, and onResume either delivers its finished result or reattaches it.
 * Saving and sharing write SGF through handlers that report back on the UI thread, and score
 * estimates come from a GTP AI state or from an external scorer activity.
 */
package net.braririo.igo.goban;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.braririo.igo.TouchController;
import net.braririo.igo.WeGoIgo;
import net.braririo.igo.db.WegoDatabase;
import net.braririo.igo.frag.GameInfoDialog;
import net.braririo.igo.frag.Goban;
import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.impl.DBHistory;
import net.braririo.igo.history.impl.MapHistory;
import net.braririo.igo.history.props.GameInfo;
import net.braririo.igo.history.props.Move;
import net.braririo.igo.history.props.Territory;
import net.braririo.igo.history.sgf.SgfReader;
import net.braririo.igo.history.sgf.SgfWriter;
import net.braririo.igo.model.Messenger;
import net.braririo.igo.model.Model;
import net.braririo.igo.model.ModelState;
import net.braririo.igo.model.states.EditMoveState;
import net.braririo.igo.model.states.GtpAiState;
import net.braririo.igo.model.states.PlayerState;
import net.braririo.igo.util.Util;

import org.dalbevia.gtp.GtpScorerInfo;
import org.dalbevia.gtp.GtpUtils;
import org.dalbevia.gtp.R;

/**
 * Subclasses adjust behaviour through overridable hooks such as onCreateTools, onCreateDrawer,
 * canAcceptCollections, canChangeMove, createHistoryForLoading and prepareModelState. The activity
 * also serves as the model's Messenger, so rule violations and AI events arrive through
 * dispatchMessage.
 */
public class AbstractGobanActivity extends SherlockFragmentActivity implements
        IHistory.Listener, FragmentManager.OnBackStackChangedListener, View.OnLongClickListener,
        Messenger {

    /**
     * Receives territory-estimate results. onActivityResult sends what 0 when the scorer activity
     * returned RESULT_OK and what 1 otherwise, with the result extras as data. The same handler is
     * also handed to GtpAiState.estimateTerritory in tryScoreWith.
     */
    private class AbstractGobanHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Bundle data = msg.getData();
                    String score = data.getString("score");
                    // An empty or missing score shows no toast, but any territory arrays are still
                    // applied below.
                    if (score != null && score.length() > 0)
                        Toast.makeText(AbstractGobanActivity.this,
                                getString(R.string.territory, score.toUpperCase()),
                                Toast.LENGTH_SHORT)
                                .show();

                    // Each int array is turned into points by Util.extractPoints and attached to
                    // the current node as a TB or TW property. The notifyNodeChanged call that
                    // follows makes listeners, including this activity, redraw the marks.
                    if (data.containsKey("black")) {
                        Territory black = new Territory(Property.Type.TB,
                                Util.extractPoints(data.getIntArray("black")));
                        mModel.getHistory().get().addProperty(black);
                    }
                    if (data.containsKey("white")) {
                        Territory white = new Territory(Property.Type.TW,
                                Util.extractPoints(data.getIntArray("white")));
                        mModel.getHistory().get().addProperty(white);
                    }
                    mModel.getHistory().notifyNodeChanged(null);
                    break;

                case 1:
                    Toast.makeText(AbstractGobanActivity.this,
                            R.string.error_territory, Toast.LENGTH_SHORT)
                            .show();
                    break;
            }

            // Runs for every message, including unknown what values. It undoes what onClickScore
            // did before the estimate started: the score button comes back and the spinner is
            // hidden.
            View score = findViewById(R.id.button_score);
            score.setVisibility(View.VISIBLE);
            findViewById(R.id.button_score_progress).setVisibility(View.GONE);
        }
    }

    /**
     * Fills a DBHistory from the session database's cache on its own thread. tryLoad creates it
     * and stores it in the application's cacheLoader field, so it outlives a recreated activity.
     * The activity is held only weakly: onPause detaches it and onResume reattaches it or finishes
     * delivery itself.
     */
    public static final class CacheLoader extends Thread {

        /**
         * Set on the loader thread before the finish runnable is posted and read on the UI thread
         * by onResume. When it is already true there, onResume calls onFinish directly instead of
         * waiting for the posted runnable.
         */
        protected AtomicBoolean isDone = new AtomicBoolean(false);
        private WeakReference<AbstractGobanActivity> mAct;
        private boolean mSuccess = false;
        private final DBHistory history;
        private final Uri path;
        // Taken at creation, on the UI thread, so run() needs no activity still attached.
        private final Handler handler = new Handler();
        /**
         * Copied from the activity at construction. tryLoad opens the database before it builds a
         * CacheLoader, so this is not null then.
         */
        private final WegoDatabase db;

        private CacheLoader(AbstractGobanActivity act,
                DBHistory history, Uri path) {
            mAct = new WeakReference<AbstractGobanActivity>(act);
            this.history = history;
            this.path = path;
            this.db = act.db;
        }

        /**
         * Returns null while detached (setActivity(null) from onPause) or after the activity has
         * been collected. onFinish then does nothing and leaves the application field set for
         * onResume.
         */
        protected synchronized AbstractGobanActivity getAct() {
            return mAct == null ? null : mAct.get();
        }

        protected synchronized void setActivity(AbstractGobanActivity act) {
            mAct = act == null ? null : new WeakReference<AbstractGobanActivity>(
                    act);
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void run() {
            // Posted runnables look up the activity again when they run, so they reach whichever
            // activity is current then.
            try {
                // Fills the given history in place from the cache entry for this Uri.
                db.getCachedHistory(path, history);
            } catch (IllegalStateException e) {
                Log.e("igo", "Caught illegal state exception", e);
                isDone.set(true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFinish(getAct());
                    }
                });
                return;
            }
            // For a single game whose cursor sits on the synthetic super-root, setRoot(0) moves
            // the cursor to the first real node. Collections keep the super-root so their games
            // stay reachable as siblings.
            if (!history.isCollection() && history.get().getId().isSuperRoot())
                history.setRoot(0); // set to the first node

            mSuccess = true;
            isDone.set(true);

            // Success is delivered 500 ms after the load ends, on the UI thread through the
            // handler created at construction.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onFinish(getAct());
                }
            }, 500);

        }

        /**
         * Delivery path shared by the posted runnables and by onResume. With a null activity it
         * returns early and does not clear the application's cacheLoader, so a later onResume can
         * still deliver the result.
         */
        protected void onFinish(AbstractGobanActivity act) {
            if (act == null)
                return;

            if (mSuccess) {
                // The history is rewound, passing the collection flag, before the model is told it
                // is loaded. After that, onSgfLoadSuccess builds the board.
                history.rewind(history.isCollection());
                act.mModel.onHistoryLoaded();
                act.onSgfLoadSuccess(path);
            } else {
                act.onSgfLoadFailure(path, TRYLOAD_BADDATA);
            }

            ((WeGoIgo) act.getApplicationContext()).cacheLoader = null;
        }

    }

    /**
     * Offered by dispatchMessage when a stone is placed on an occupied point and canChangeMove
     * allows that point. The positive button switches the model into EDIT_MOVE; both buttons
     * dismiss the dialog.
     */
    public static final class ChangeStoneDialog extends DialogFragment
            implements
                DialogInterface.OnClickListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.badmove_stone_edit)
                    .setPositiveButton(R.string.menu_move_stone, this)
                    .setNegativeButton(android.R.string.cancel, this);

            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    @SuppressWarnings("hiding")
                    AbstractGobanActivity act = (AbstractGobanActivity) getActivity();
                    act.mModel.setState(ModelState.Type.EDIT_MOVE);

                    // intentional fall through
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }

        public static ChangeStoneDialog newInstance() {
            return new ChangeStoneDialog();
        }
    }

    /**
     * Receives SgfWriter results for doSave. msg.obj is the written file's path string, and only
     * its name is shown in the toast.
     */
    private final class GobanSaveHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            File file = new File((String) msg.obj);
            switch (msg.what) {
                case SgfWriter.MSG_ERROR:
                    Toast.makeText(
                            AbstractGobanActivity.this,
                            getString(R.string.save_fail, file.getName()),
                            Toast.LENGTH_LONG)
                            .show();
                    Log.e("igo", "Couldn't save file: ");
                    break;

                case SgfWriter.MSG_DONE:
                    Toast.makeText(AbstractGobanActivity.this,
                            getString(R.string.save_success, file.getName()),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Parses an SGF file into the history it is given, through SgfReader. Its callbacks act on an
     * activity held by a WeakReference. isDone tells onBackPressed whether a cancel is still
     * meaningful, and tells onResume whether to deliver or reattach a parked loader.
     */
    public static class Loader extends SgfReader {

        private WeakReference<AbstractGobanActivity> mActivity;

        /**
         * Set only in onReadSuccess, so after a failure it stays false.
         */
        protected boolean isDone = false;

        public Loader(AbstractGobanActivity act, IHistory history,
                boolean acceptCollection) {
            super(history, acceptCollection);
            setActivity(act);
        }

        /**
         * Each known reason maps to its own toast, and FAIL_COLLECTION also closes the activity.
         * Afterwards the database cache for the path is deleted and the parked loader is cleared.
         * With a detached activity none of this happens.
         */
        @Override
        public void onReadFail(Uri path, int reason) {
            final AbstractGobanActivity act = mActivity.get();
            if (act == null)
                return;

            Log.d("igo", "onReadFail: " + reason);
            switch (reason) {
                case FAIL_NO_FILE:
                    Toast.makeText(act, R.string.error_sgf_load_nofile,
                            Toast.LENGTH_SHORT).show();
                    break;

                case FAIL_SYNTAX:
                    Toast.makeText(act, R.string.error_sgf_load_syntax,
                            Toast.LENGTH_SHORT).show();
                    break;

                case FAIL_IO:
                    Toast.makeText(act, R.string.error_sgf_load_io,
                            Toast.LENGTH_SHORT).show();
                    break;

                case FAIL_EOF:
                    Toast.makeText(act, R.string.error_sgf_load_eof,
                            Toast.LENGTH_SHORT).show();
                    break;

                case FAIL_NO_DATA:
                    Toast.makeText(act, R.string.error_sgf_load_nodata,
                            Toast.LENGTH_SHORT).show();
                    break;

                case FAIL_CANCELLED:
                    Toast.makeText(act, R.string.error_sgf_load_cancel,
                            Toast.LENGTH_SHORT).show();
                    break;

                case FAIL_CACHE_ERROR:
                    Toast.makeText(act,
                            R.string.error_sgf_load_cache_exception,
                            Toast.LENGTH_LONG).show();
                    break;

                case FAIL_COLLECTION:
                    Toast.makeText(act,
                            R.string.error_sgf_load_collection,
                            Toast.LENGTH_SHORT).show();

                    act.finish();
                    break;

                // An unlisted reason is shown with its raw numeric code.
                default:
                    Toast.makeText(act, "Sgf read failed: " + reason,
                            Toast.LENGTH_SHORT).show();
            }

            // remove the cache
            WegoDatabase.getInstance(act).deleteCache(path);
            ((WeGoIgo) act.getApplicationContext()).gobanLoader = null;
        }

        /**
         * The first progress report switches the bar from indeterminate to a determinate max and
         * position taken from the byte counts.
         */
        @Override
        public void onReadProgress(long read, long total) {
            final AbstractGobanActivity act = mActivity.get();
            if (act == null || act.mProgress == null)
                return;
            act.mProgress.setIndeterminate(false);
            act.mProgress.setMax((int) total);
            act.mProgress.setProgress((int) read);
        }

        @Override
        public void onReadSuccess(Uri path) {
            final AbstractGobanActivity act = mActivity.get();
            // Skipped while paused (mFinishing) or detached. The loader is then parked on the
            // application (a detached one already is), and onResume re-delivers a parked loader
            // whose isDone is true, and reattaches one whose isDone is false.
            isDone = true;
            if (act == null || act.mModel == null || act.mFinishing) {
                if (act != null)
                    ((WeGoIgo) act.getApplicationContext()).gobanLoader = this;
                return;
            }

            // The cursor is rewound before the model is told the history is loaded.
            // onSgfLoadSuccess then prepares the board for the new game.
            act.mModel.getHistory().rewind();
            act.mModel.onHistoryLoaded();
            act.onSgfLoadSuccess(path);

            // Once delivered, the activity lets the loader go, so it is never parked again.
            act.mLoader = null;
            ((WeGoIgo) act.getApplicationContext()).gobanLoader = null;
        }

        /**
         * Always wraps the argument, even null. A null target gives a reference whose get()
         * returns null, so every callback returns early, as onSaveInstanceState relies on.
         */
        public void setActivity(AbstractGobanActivity act) {
            mActivity = new WeakReference<AbstractGobanActivity>(act);
        }
    }

    /**
     * Asks for a file name, prefilled with generateDefaultSaveName. An empty entry closes the
     * dialog without saving; otherwise doSave adds ".sgf" if needed and writes into the default
     * directory.
     */
    public static final class SaveDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AbstractGobanActivity act = (AbstractGobanActivity) getActivity();
            View layout = act.getLayoutInflater().inflate(R.layout.dialog_text_input, null);
            final EditText path = (EditText) layout.findViewById(android.R.id.text1);
            path.setInputType(InputType.TYPE_CLASS_TEXT);
            path.setText(generateDefaultSaveName(act.mModel.getHistory()));

            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(R.string.title_savegame)
                    .setView(layout)
                    .setMessage(R.string.file_save_prompt)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newName = path.getText().toString();
                            // The name is not trimmed here; doSave trims it, so a name made only
                            // of spaces still reaches doSave and becomes ".sgf".
                            if (newName.length() > 0)
                                act.doSave(newName);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            return builder.create();
        }

    }

    /**
     * Looks up installed external scorers off the UI thread. canEstimateScore starts it at most
     * once per activity. The result lands in mScoringAi, and the score button is then
     * re-evaluated.
     */
    public class ScoringAiSearchTask extends AsyncTask<Void, Void, GtpScorerInfo> {

        @Override
        protected GtpScorerInfo doInBackground(Void... params) {
            List<GtpScorerInfo> players = GtpUtils.getScorers(AbstractGobanActivity.this);
            Log.d("igo", "scorers: " + players.size());

            // return first result, if any
            for (GtpScorerInfo info : players)
                return info;

            return null;
        }

        @Override
        protected void onPostExecute(GtpScorerInfo info) {
            // Runs on the UI thread. toggleScoreButton calls canEstimateScore again, which does
            // not restart this task because mScoringAiChecked is already set.
            mScoringAi = info;

            toggleScoreButton();
        }
    }

    /**
     * Receives SgfWriter results for doShare. On success it opens a chooser with an ACTION_SEND
     * intent of type application/x-go-sgf, using the file Uri as the stream and the file name as
     * subject and chooser title.
     */
    private final class ShareHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SgfWriter.MSG_ERROR:
                    Toast.makeText(AbstractGobanActivity.this,
                            getString(R.string.share_fail),
                            Toast.LENGTH_LONG)
                            .show();
                    Log.e("igo", "Couldn't save file: ");
                    break;

                case SgfWriter.MSG_DONE:
                    String path = (String) msg.obj;
                    File selected = new File(path);

                    Log.d("igo", "sharing: " + selected.getAbsolutePath());
                    final Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("application/x-go-sgf");

                    share.putExtra(Intent.EXTRA_SUBJECT, selected.getName());
                    share.putExtra(Intent.EXTRA_STREAM,
                            Uri.fromFile(selected));

                    startActivity(Intent.createChooser(share,
                            selected.getName()));
                    break;
            }
        }
    }

    /**
     * Read-only, scrollable view of a node's comment text. The text travels in the fragment
     * arguments, so it is still there when the dialog is rebuilt after recreation.
     */
    public static final class ViewCommentsDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity act = getActivity();
            final String comments = getArguments().getString("comments");

            final TextView text = new TextView(act);
            text.setText(comments);
            text.setPadding(10, 10, 10, 10);

            final ScrollView scroll = new ScrollView(act);
            scroll.addView(text);

            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(R.string.title_comments)
                    .setView(scroll)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            });
            return builder.create();
        }

        static DialogFragment newInstance(String comments) {
            final ViewCommentsDialog diag = new ViewCommentsDialog();
            final Bundle args = new Bundle();
            args.putString("comments", comments);
            diag.setArguments(args);
            return diag;
        }

    }

    public static final String EXTRA_AI_LEVEL = "net.braririo.igo.intent.extra.AI_LEVEL";
    public static final String EXTRA_BLACK = "net.braririo.igo.intent.extra.BLACK";
    public static final String EXTRA_HANDICAP = "net.braririo.igo.intent.extra.HANDICAP";

    public static final String EXTRA_HANDICAP_TYPE = "net.braririo.igo.intent.extra.HANDICAP_TYPE";

    public static final int HANDICAP_TYPE_JAPANESE = 0;
    public static final int HANDICAP_TYPE_CUSTOM = 1;
    public static final String EXTRA_KOMI = "net.braririo.igo.intent.extra.KOMI";
    public static final String EXTRA_SIZE = "net.braririo.igo.intent.extra.SIZE";
    public static final String EXTRA_WHITE = "net.braririo.igo.intent.extra.WHITE";

    /**
     * Result codes of tryLoad. TRYLOAD_SUCCESS means a load was started, not finished;
     * TRYLOAD_BADDATA is what CacheLoader reports to onSgfLoadFailure.
     */
    protected static final int TRYLOAD_SUCCESS = 0;
    protected static final int TRYLOAD_BADFILE = 1;

    protected static final int TRYLOAD_NODATA = 2;

    protected static final int TRYLOAD_BADDATA = 3;

    /** Fragment tag that shows the Goban */
    public static final String FRAG_GOBAN = "goban";
    /**
     * Temporary scoring files are created with this prefix in tryScoreWith. onActivityResult
     * deletes a returned file only when its name has this prefix and ends in ".sgf".
     */
    private static final String SCORING_PREFIX = "gnugo-scoring";
    /**
     * Request code for the external scorer activity started through GtpUtils.estimateTerritory;
     * onActivityResult ignores every other code.
     */
    private static final int REQUEST_SCORE = 100;

    /**
     * Builds "<date-time>__<black>-vs-<white>" from the root's PB and PW, then turns each run of
     * whitespace, including any in the date text, into one underscore. For example, with PB "Black
     * Player" and PW "White One" the result is "<date-time>__Black_Player-vs-White_One". If either
     * name is missing, or if anything throws, only the date-time text is returned.
     */
    public static String generateDefaultSaveName(IHistory history) {
        final CharSequence dateAndTime = SgfWriter.getDateWithTime();
        try {
            final IHistoryNode root = history.getRoot();
            final String black = root.getProperties().getText(Property.Type.PB);
            final String white = root.getProperties().getText(Property.Type.PW);

            if (black == null || white == null)
                return dateAndTime.toString();

            String name = String.format("%s__%s-vs-%s", dateAndTime,
                    black, white);
            return name.replaceAll("\\s+", "_");
        } catch (Throwable e) {
            Log.w("minus", "Couldn't generate best save name", e);
        }
        return dateAndTime.toString();
    }

    /**
     * getAndSet in canEstimateScore lets only the first caller start the scorer search.
     */
    private final AtomicBoolean mScoringAiChecked = new AtomicBoolean(false);
    /**
     * Created during construction on the activity's thread, so posted work runs on the UI thread.
     * readObject re-creates this transient handler.
     */
    private transient Handler mHandler = new AbstractGobanHandler();

    private transient Handler mSaveHandler = new GobanSaveHandler();

    private transient Handler mShareHandler = new ShareHandler();

    /**
     * When true, history callbacks are posted to mHandler and run after the current history change
     * returns; setSafeHistoryChange(false) makes them run inline.
     */
    private boolean mSafeHistoryChange = true;
    /**
     * Handle to the database that manages the session (where loaded games will
     * be cached)
     */
    protected transient WegoDatabase db;
    protected boolean isLandscape = false;
    protected Goban mGoban;
    protected Model mModel;

    private transient TouchController mController;
    /**
     * The SGF loader this activity owns. onSaveInstanceState hands it to the application and
     * onResume takes it back; it is cleared once a success has been delivered.
     */
    private Loader mLoader;
    private ProgressBar mProgress;
    protected TextView mComments;

    private View mRewind;

    private View mNext;
    private TextView mLabelBlack;
    private TextView mLabelWhite;

    private TextView mScoreBlack;
    private TextView mScoreWhite;
    protected ScrollView mCommentsHolder;
    private GtpScorerInfo mScoringAi;

    /**
     * Set by onSgfLoadSuccess. The plain Save menu item writes under this Uri's last path segment
     * in the default directory.
     */
    protected Uri loadedFile;

    private View mUndo;

    /**
     * Set in onPause when the activity is not finishing, and cleared in onResume. While it is set,
     * Loader.onReadSuccess leaves its result for onResume.
     */
    boolean mFinishing = false;

    /**
     * Sets up the window, orientation and layout. It creates a first Model, installs the tool and
     * drawer views, and keeps both hidden until prepareGoban shows them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Full screen is the default when the preference has never been set.
        if (preferences.getBoolean("full_screen", true))
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Screens smaller than large are locked to portrait. Large and bigger screens are locked
        // to whichever orientation they start in. From Gingerbread the sensor variants also allow
        // the 180-degree flip. isLandscape records the choice for subclasses.
        if ((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            isLandscape = false;
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                isLandscape = true;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                isLandscape = false;
            }
        }

        setContentView(R.layout.game);
        ActionBar ab = getSupportActionBar();
        // The action bar's custom view comes from getActionBarResId; prepareActionView fills its
        // player labels later.
        if (ab != null)
            ab.setCustomView(getActionBarResId());

        // onBackStackChanged finishes the activity when the stack empties. prepareGoban puts the
        // board transaction on that stack, so popping the board closes the activity.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // A placeholder model for the tool hooks below. tryLoad replaces it with one that wraps
        // the loaded history.
        mModel = new Model();
        mModel.setMessenger(this);

        final LayoutInflater inflater = getLayoutInflater();
        final ViewGroup toolsContainer = ((ViewGroup) findViewById(R.id.frag_input));
        // The navigation buttons are looked up only when the tools view exists. Otherwise mUndo,
        // mRewind and mNext stay null and onHistoryChange skips them.
        View tools = onCreateTools(inflater, mModel);
        if (tools != null) {
            toolsContainer.addView(tools);

            mUndo = findViewById(R.id.button_undo);
            mRewind = findViewById(R.id.button_rewind);
            mNext = findViewById(R.id.button_next);

        }

        final ViewGroup drawerContainer = (ViewGroup) findViewById(R.id.sliding_content);
        // The container is emptied before the hook runs. A drawer view that already has a parent
        // is treated like no drawer at all, which removes the tools padding and hides the spacer.
        drawerContainer.removeAllViews();
        View drawer = onCreateDrawer(inflater, drawerContainer, mModel);
        if (drawer != null && drawer.getParent() == null) {
            drawerContainer.addView(drawer);
            drawerContainer.setClickable(true);
        } else {
            toolsContainer.setPadding(0, 0, 0, 0);
            View buttonsSpacer = findViewById(R.id.buttons_spacer);
            if (buttonsSpacer != null)
                buttonsSpacer.setVisibility(View.GONE);
        }

        // Tools and drawer stay hidden until a game is ready; prepareGoban or a restored
        // "toolsVisible" flag shows them again.
        hideTools();

        mProgress = (ProgressBar) findViewById(R.id.progress);
        mProgress.setIndeterminate(true);

        mComments = (TextView) findViewById(R.id.comments);
        mCommentsHolder = (ScrollView) findViewById(R.id.comments_holder);

        mLabelBlack = (TextView) findViewById(R.id.player_black);
        mLabelWhite = (TextView) findViewById(R.id.player_white);

        mScoreBlack = (TextView) findViewById(R.id.score_black);
        mScoreWhite = (TextView) findViewById(R.id.score_white);

        mComments.setFocusable(true);
        // A long press on the comments opens them in the full-screen ViewCommentsDialog through
        // onLongClick.
        mComments.setOnLongClickListener(this);
    }

    /**
     * Turns the scorer activity's reply into a message for AbstractGobanHandler: what 0 with the
     * result extras on RESULT_OK, otherwise what 1. It then deletes the temporary SGF named in the
     * "path" extra if the name matches the scoring prefix, and any error during that deletion is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SCORE) {
            Message msg = mHandler.obtainMessage(resultCode == Activity.RESULT_OK
                    ? 0 : 1);
            msg.setData(data == null ? null : data.getExtras());
            mHandler.sendMessage(msg);

            if (data == null)
                return;

            Uri tempFile = data.getParcelableExtra("path");
            File file = new File(tempFile.getPath());
            try {
                if (file.exists()) {
                    if (file.getName().startsWith(SCORING_PREFIX)
                            && file.getName().endsWith(".sgf"))
                        file.delete();
                }
            } catch (Throwable t) {
                // swallow
            }
        }
    }

    /**
     * Hook passed to the Loader as its acceptCollection flag, and false here.
     */
    protected boolean canAcceptCollections() {
        return false;
    }

    /**
     * The first call only starts the scorer search, so early calls can return false until
     * onPostExecute re-evaluates. The result is true if either player's state is a GtpAiState that
     * can estimate territory, or if an external scorer has been found.
     */
    protected boolean canEstimateScore() {
        if (!mScoringAiChecked.getAndSet(true))
            new ScoringAiSearchTask().execute();

        boolean result = tryCanScoreWith(ModelState.Type.PLAYER_WHITE);
        result = result || tryCanScoreWith(ModelState.Type.PLAYER_BLACK);
        result = result || (mScoringAiChecked.get() && mScoringAi != null);

        return result;
    }

    /**
     * Hook asked by dispatchMessage when a stone is placed on an occupied point. Returning false
     * here means only the "bad move" toast appears.
     */
    protected boolean canChangeMove(int x, int y) {
        return false;
    }

    /**
     * Trims the name and adds ".sgf" when it is absent; for example " game 1 " becomes "game
     * 1.sgf" inside getDefaultDirectory(). The write reports through GobanSaveHandler.
     */
    protected void doSave(String pathName) {
        String s = pathName.trim();
        if (!s.endsWith(".sgf"))
            s += ".sgf";

        File absFile = new File(getDefaultDirectory(), s);
        SgfWriter.write(
                absFile,
                mModel.getHistory(),
                mSaveHandler);
    }

    /**
     * Writes the game under the generated name into wegoigo/share on external storage. Everything
     * already in that folder is deleted first, so only the latest shared file remains.
     * ShareHandler then opens the share chooser.
     */
    protected void doShare() {
        Toast.makeText(this, R.string.share_start, Toast.LENGTH_LONG).show();

        IHistory history = mModel.getHistory();
        String shareFile = generateDefaultSaveName(history) + ".sgf";
        File dir = new File(new File(
                Environment.getExternalStorageDirectory(),
                "wegoigo"), "share");
        if (!dir.exists())
            dir.mkdirs();

        // clean up old files. None are listed when the folder could not be made, and the write
        // below then reports the failure.
        final File[] olds = dir.listFiles();
        if (olds != null)
            for (File old : olds) {
                Log.v("igo", "Removing old shared file: " + old);
                old.delete();
            }

        File tmp = new File(dir, shareFile);
        SgfWriter.write(
                tmp,
                history,
                mShareHandler);
    }

    protected int getActionBarResId() {
        return R.layout.game_stats;
    }

    /**
     * @return The default directory to use for save/load and so forth
     */
    protected File getDefaultDirectory() {
        // <external storage>/wegoigo/sgf, which is not created here.
        return new File(
                new File(
                        Environment.getExternalStorageDirectory(), "wegoigo"),
                "sgf");
    }

    /**
     * Hides both the tools container and the sliding drawer. prepareGoban and
     * onRestoreInstanceState are the places that show them again.
     */
    protected void hideTools() {
        final View toolsContainer = findViewById(R.id.frag_input);
        toolsContainer.setVisibility(View.GONE);

        SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.sliding);
        drawer.setVisibility(View.GONE);
    }

    /**
     * A node's C property text is used when present. A node with no children and no comment gets
     * the "variation end" string, and every other node gets an empty string, which also slides the
     * ad back into view.
     */
    protected String createCommentsForNode(IHistoryNode node) {
        HistoryProperties props = node.getProperties();
        return props.has(Property.Type.C) ? props.getText(Property.Type.C)
                : node.size() == 0 ? getString(R.string.variation_end) : "";
    }

    /**
     * Used by tryLoad. The cached path is only taken when this returns a DBHistory, so overriding
     * it decides whether the database cache can be used.
     */
    protected IHistory createHistoryForLoading() {
        return new MapHistory(true);
    }

    protected IHistory createHistoryForPlaying() {
        return new MapHistory();
    }

    /**
     * Messenger entry point called by the model. Move rule violations become toasts, a handicap
     * placement rewinds the history, and an AI connection re-evaluates the score button.
     */
    @Override
    public void dispatchMessage(int type, Bundle extras) {

        switch (type) {
            case MSG_INVALID_STONE:
                // With coordinates present and canChangeMove true for that point, the dialog is
                // offered and the toast is skipped. Null extras or a refusal fall through to the
                // toast.
                if (extras != null)
                    if (canChangeMove(extras.getInt("x"), extras.getInt("y"))) {
                        ChangeStoneDialog.newInstance().show(
                                getSupportFragmentManager(),
                                "csDiag");
                        break;
                    }

                Toast.makeText(this, R.string.badmove_stone,
                        Toast.LENGTH_SHORT).show();
                break;

            case MSG_INVALID_SUICIDE:
                Toast.makeText(this, R.string.badmove_suicide,
                        Toast.LENGTH_SHORT)
                        .show();
                break;

            case MSG_INVALID_KO:
                Toast.makeText(this, R.string.badmove_ko,
                        Toast.LENGTH_SHORT)
                        .show();
                break;

            case MSG_EDITMOVE_CANCEL:
                Toast.makeText(this, R.string.move_stone_cancel,
                        Toast.LENGTH_SHORT)
                        .show();
                break;

            // Rewinding after the handicap stones are placed puts the cursor back at the root.
            case MSG_HANDICAP_PLACED:
                Log.d("igo", "Handicap Placed!");
                mModel.getHistory().rewind();
                break;

            // A newly connected GTP player may be able to estimate territory, so the button's
            // visibility is checked again.
            case MSG_AI_CONNECTED:
                toggleScoreButton();
                break;
        }
    }

    /**
     * Closes an open drawer with its animation 100 ms later, on the drawer's own message queue.
     */
    protected void hideDrawer() {
        final SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.sliding);
        if (drawer != null && drawer.isOpened())
            drawer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawer.animateClose();
                }
            }, 100);
    }

    /**
     * Messenger query answered false for this activity.
     */
    @Override
    public boolean isTransient() {
        return false;
    }

    /**
     * Parses into the model's current history. The loader is kept in mLoader, so back-press cancel
     * and state saving can reach it.
     */
    protected void loadSgf(File sgf) {
        mLoader = new Loader(this, mModel.getHistory(),
                canAcceptCollections());
        mLoader.execute(sgf);
    }

    /**
     * While a loader is still running, back cancels it, shows a toast and then still performs the
     * normal back action. Otherwise an open drawer is closed and the press is consumed.
     */
    @Override
    public void onBackPressed() {
        if (mLoader != null && !mLoader.isDone) {
            mLoader.cancel(true);
            Toast.makeText(this, R.string.error_sgf_load_cancel,
                    Toast.LENGTH_SHORT).show();

        } else {
            final SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.sliding);
            Log.d("igo", "onBackPressed? " + drawer.isOpened());
            if (drawer != null && drawer.isOpened()) {
                hideDrawer();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Finishes the activity once nothing is left on the fragment back stack, for example when the
     * board transaction is popped.
     */
    @Override
    public void onBackStackChanged() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count <= 0) {
            finish();
        }
    }

    public void onClickNext(View v) {
        mModel.next();
    }

    /**
     * A pass goes to the model as input at (-1, -1).
     */
    public void onClickPass(View v) {
        mModel.dispatchInput(-1, -1);
    }

    public void onClickPrev(View v) {
        mModel.prev();
    }

    public void onClickRewind(View v) {
        mModel.rewind();
    }

    /**
     * Acts as a toggle. If the current node already shows territory, both TB and TW are removed
     * and the node redraws. Otherwise it tries the white AI, then the black AI, then the external
     * scorer, stopping at the first that starts, and swaps the button for a spinner until
     * AbstractGobanHandler restores it.
     */
    public void onClickScore(View v) {
        Log.d("igo", "onClickScore");

        HistoryProperties props = mModel.getHistory().get().getProperties();
        if (props.has(Property.Type.TW) || props.has(Property.Type.TB)) {
            props.remove(Property.Type.TB);
            props.remove(Property.Type.TW);
            mModel.getHistory().notifyNodeChanged(null);

            return;
        }

        if (tryScoreWith(ModelState.Type.PLAYER_WHITE)
                || tryScoreWith(ModelState.Type.PLAYER_BLACK)
                || tryScoreWith(mScoringAi)) {
            Log.d("igo", "Fetching score estimate...");

            findViewById(R.id.button_score).setVisibility(View.INVISIBLE);
            findViewById(R.id.button_score_progress).setVisibility(View.VISIBLE);
        } else {
            Log.d("igo", "Can't get AI to estimate score");
        }
    }

    /**
     * Hook for sliding-drawer content; null means no drawer, and onCreate then removes the tools
     * padding and spacer.
     */
    protected View onCreateDrawer(LayoutInflater inflater,
            ViewGroup container, Model model) {
        return null;
    }

    /**
     * Default tools are the play controls, from which onCreate picks the undo, rewind and next
     * buttons.
     */
    protected View onCreateTools(LayoutInflater inflater, Model model) {
        Log.d("igo", "AbGoban#onCreateTools: " + model);
        return inflater.inflate(R.layout.goban_tools_play, null);
    }

    /**
     * Closes the database, which onResume and tryLoad reopen on demand. Parked loaders are dropped
     * only when the activity is truly finishing, so a recreated activity can still take them back.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (db != null) {
            db.close();
            db = null;
        }

        if (mModel != null)
            mModel.onDestroy();

        if (isFinishing()) {
            WeGoIgo app = (WeGoIgo) getApplicationContext();
            app.gobanLoader = null;
            app.cacheLoader = null;
        }
    }

    /**
     * Undo and rewind are disabled at the root, or when the node's parent is missing or is the
     * super-root. Next is enabled only when the node has children. The comments view is scrolled
     * to the top before its text changes.
     */
    protected void onHistoryChange(final IHistoryNode node) {
        boolean canGoBack = !mModel.getHistory().getRoot().equals(node);
        canGoBack = canGoBack && node.getParent() != null && !node.getParent().getId().isSuperRoot();
        if (mUndo != null)
            mUndo.setEnabled(canGoBack);
        if (mRewind != null)
            mRewind.setEnabled(canGoBack);

        if (mNext != null)
            mNext.setEnabled(node.size() > 0);

        mCommentsHolder.scrollTo(0, 0);
        String text = createCommentsForNode(node);
        mComments.setText(text);

        // The ad slides off to the left by its own width while a comment is shown and back to x=0
        // otherwise, each move taking 250 ms.
        View adView = findViewById(R.id.adView);
        if (adView != null && text != null && text.length() > 0)
            ObjectAnimator.ofFloat(adView, "x", -adView.getWidth())
                    .setDuration(250).start();
        else if (adView != null)
            ObjectAnimator.ofFloat(adView, "x", 0f).setDuration(250).start();

        onSetTurnIndicators(node);

        setScore(mScoreBlack, true);
        setScore(mScoreWhite, false);
    }

    /**
     * Shows the model's prisoner count for one side; for example 3 becomes "+3". A count of zero
     * or less clears the label.
     */
    private final void setScore(TextView view, boolean isBlack) {
        int score = mModel.getPrisoners(isBlack);
        if (view != null && score > 0)
            view.setText(String.format("+%d", score));
        else if (view != null) {
            view.setText("");
        }
    }

    @Override
    public void onNodeAdded(final IHistoryNode n) {
        safeOnHistoryChange(n);
    }

    @Override
    public void onNodeChanged(final IHistoryNode n, final Move oldMove) {
        safeOnHistoryChange(n);
    }

    @Override
    public void onNodeRemoved(final IHistoryNode oldNode,
            final IHistoryNode newNode) {
        safeOnHistoryChange(newNode);
    }

    /**
     * The History listener callbacks land here. In safe mode the UI refresh is posted to mHandler,
     * so it runs after the current history change has finished; otherwise it runs at once on the
     * calling thread.
     */
    private void safeOnHistoryChange(final IHistoryNode n) {
        if (mSafeHistoryChange)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onHistoryChange(n);
                }
            });
        else
            onHistoryChange(n);
    }

    protected void setSafeHistoryChange(boolean enabled) {
        mSafeHistoryChange = enabled;
    }

    /**
     * Only the comments view is handled here; any other view reports the long press as not
     * consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean result = false;
        if (v.getId() == R.id.comments) {
            onCommentsLongClick();
            result = true;
        }
        return result;
    }

    protected void onCommentsLongClick() {
        // Passes the text currently shown, which is what createCommentsForNode produced for the
        // node.
        String comments = (String) mComments.getText();
        ViewCommentsDialog.newInstance(comments).show(
                getSupportFragmentManager(), "commentsDiag");
    }

    /**
     * Save writes under the loaded file's name, Save As asks for a name first, and unknown items
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_share:
                doShare();
                break;

            case R.id.menu_save:
                doSave(loadedFile.getLastPathSegment());
                break;

            case R.id.menu_save_as:
                new SaveDialog().show(getSupportFragmentManager(),
                        "saveDiag");
                break;

            case R.id.menu_game_info:
                showInfoDialog();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;

    }

    /**
     * Detaches the cache loader so its posted finish finds no activity and leaves the result for
     * onResume. When the activity is not finishing, mFinishing makes Loader.onReadSuccess park its
     * result instead of delivering it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        WeGoIgo app = (WeGoIgo) getApplicationContext();
        if (app.cacheLoader != null)
            app.cacheLoader.setActivity(null);

        if (!isFinishing()) {
            Log.i("igo", "PlayGameActivity#onPause::finishing !!!");
            mFinishing = true;
        }
    }

    /**
     * Order matters here. The database is reopened before parked loaders are resumed, because a
     * delivered success prepares the board and a DBHistory needs a live database.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("igo", "AGA#onResume");
        mFinishing = false;

        // get (or recreate) the database instance
        if (db == null)
            db = WegoDatabase.getInstance(this.getApplicationContext());

        WeGoIgo app = (WeGoIgo) getApplicationContext();
        // Takes back a loader parked by onSaveInstanceState or by its own success while paused. If
        // it finished while detached or paused, its success is delivered now. Otherwise it is
        // reattached and reports later.
        if (app.gobanLoader != null) {
            mLoader = app.gobanLoader;
            app.gobanLoader = null;

            if (mLoader.isDone) {
                mLoader.setActivity(this);
                mLoader.onReadSuccess(mLoader.getSgfPath());
                mLoader = null;
            } else {
                mLoader.setActivity(this);
            }
        }

        // A finished cache load is delivered now, and onFinish clears the application field. An
        // unfinished one is reattached and delivers through its posted runnable.
        if (app.cacheLoader != null) {
            if (app.cacheLoader.isDone.get())
                app.cacheLoader.onFinish(this);
            else
                app.cacheLoader.setActivity(this);
        }

        // The history may still point at a database that onDestroy closed, so it is given the
        // current handle.
        if (mModel.getHistory() instanceof DBHistory)
            ((DBHistory) mModel.getHistory()).setDatabase(db);

        // After recreation the fragment manager restores the board fragment; it is adopted only if
        // no board is set yet.
        final Fragment f = getSupportFragmentManager().findFragmentById(R.id.frag_goban);
        if (f instanceof Goban && mGoban == null) {
            mGoban = (Goban) f;
        }
    }

    /**
     * A rewind refreshes the UI inline, without the post used by safeOnHistoryChange.
     */
    @Override
    public void onRewind(IHistoryNode root) {
        onHistoryChange(root);
    }

    /**
     * Black is marked as the side to move at a root without AB stones, or after a white move. For
     * example, a root holding handicap stones in AB marks white, and a root with no AB marks
     * black. Nothing changes when the player labels are absent from the layout.
     */
    protected void onSetTurnIndicators(final IHistoryNode node) {
        if (mLabelBlack != null) {
            final boolean isBlack = (node.getId().isRoot()
                    && !node.getProperties().has(Property.Type.AB))
                    || (node.getMove() != null && !node.getMove().isBlack());
            if (isBlack) {
                mLabelBlack.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.black_stone_selected,
                        0, 0, 0);
                mLabelWhite.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0,
                        R.drawable.white_stone,
                        0);
            } else {
                mLabelBlack.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.black_stone,
                        0, 0, 0);
                mLabelWhite.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0,
                        R.drawable.white_stone_selected,
                        0);
            }
        }
    }

    /**
     * Default failure handling shows the cache-error toast and closes the activity, whatever the
     * reason code.
     */
    protected void onSgfLoadFailure(final Uri path, int reason) {
        Toast.makeText(this,
                R.string.error_sgf_load_cache_error,
                Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * The board is prepared before loadedFile is recorded. This is the common end of both the
     * Loader and the CacheLoader paths.
     */
    protected void onSgfLoadSuccess(final Uri path) {
        prepareGoban();
        loadedFile = path;
    }

    /**
     * Rebuilds what the saved state cannot hold. It restores the model and its messenger,
     * reconnects a DBHistory to the database and re-adds this listener, then refreshes the UI for
     * the current node. It also re-adopts the board fragment with a new controller, reapplies the
     * saved tools and drawer visibility, and re-checks the score button.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("igo", "AbGoban#onRestore: " + mModel + ";" + mGoban + "; " + mController);
        if (mModel != null) {
            mModel.onRestoreInstanceState(savedInstanceState);
            mModel.setMessenger(this);

            if (mModel.getHistory() != null) {

                if (mModel.getHistory() instanceof DBHistory)
                    ((DBHistory) mModel.getHistory()).setDatabase(WegoDatabase
                            .getInstance(getApplicationContext()));

                mModel.getHistory().addListener(this);
                onHistoryChange(mModel.getHistory().get()); // update
                // UI
                // elements
            }

            final Fragment f = getSupportFragmentManager().findFragmentById(R.id.frag_goban);
            if (f instanceof Goban && mGoban == null) {
                mGoban = (Goban) f;
            }

            Log.d("igo", "mGoban: " + mGoban);
            if (mGoban != null && mController == null) {
                mController = new TouchController(mGoban, mModel);
                mGoban.reInitialize(mModel);
            }

            if (savedInstanceState.getBoolean("toolsVisible")) {
                final View toolsContainer = findViewById(R.id.frag_input);
                toolsContainer.setVisibility(View.VISIBLE);

                prepareActionView();
            }

            final ViewGroup drawerContainer = ((ViewGroup) findViewById(R.id.sliding_content));
            // The drawer is shown again only when it has content and was visible when state was
            // saved.
            if (drawerContainer.getChildCount() > 0
                    && savedInstanceState.getBoolean("slidingVisible")) {
                SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.sliding);
                drawer.setVisibility(View.VISIBLE);
            }

            toggleScoreButton();
        }
    }

    /**
     * The running loader is detached and parked on the application, where onResume picks it up
     * again. The tools and drawer visibility flags are what onRestoreInstanceState reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mModel.onSaveInstanceState(outState);

        if (mLoader != null) {
            WeGoIgo app = (WeGoIgo) getApplicationContext();
            mLoader.setActivity(null);
            app.gobanLoader = mLoader;
        }

        View toolsContainer = findViewById(R.id.frag_input);
        View sliding = findViewById(R.id.sliding);
        outState.putBoolean("toolsVisible",
                toolsContainer.getVisibility() == View.VISIBLE);
        outState.putBoolean("slidingVisible",
                sliding.getVisibility() == View.VISIBLE);
    }

    /**
     * Shows the action bar and its player labels. The labels default to the Black and White
     * strings and are replaced by the root's PB and PW names when those are set. If the custom
     * view lacks either label, nothing is changed.
     */
    protected void prepareActionView() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();

            View v = ab.getCustomView();
            if (v != null) {
                TextView black = (TextView) v.findViewById(R.id.player_black);
                TextView white = (TextView) v.findViewById(R.id.player_white);

                if (black == null || white == null)
                    return;

                black.setVisibility(View.VISIBLE);
                white.setVisibility(View.VISIBLE);

                black.setText(R.string.black);
                white.setText(R.string.white);

                IHistoryNode root = mModel.getHistory().getRoot();
                if (root != null) {
                    HistoryProperties props = root.getProperties();
                    String blackName = props.getText(Property.Type.PB);
                    String whiteName = props.getText(Property.Type.PW);

                    if (blackName != null)
                        black.setText(blackName);
                    if (whiteName != null)
                        white.setText(whiteName);
                }
            }
        }

    }

    /**
     * Shortcut for prepareGoban with a null IHistoryNode
     * 
     * @see #prepareGoban(IHistoryNode)
     */
    protected final void prepareGoban() {
        prepareGoban(null);
    }

    /**
     * Initialize the Goban and related components, setting up the initial zoom
     * region
     * 
     * @param n
     *            The node used for the goban's zoom region
     */
    protected void prepareGoban(IHistoryNode n) {
        // The board fragment is created only if none is tagged yet. When one already exists,
        // mGoban must already have been set by onResume or onRestoreInstanceState. The new board
        // goes on the back stack, so that onBackStackChanged closes the activity when it is
        // popped.
        final FragmentManager frags = getSupportFragmentManager();
        if (frags.findFragmentByTag(FRAG_GOBAN) == null) {
            final FragmentTransaction ft = frags.beginTransaction();
            mGoban = Goban.newInstance();
            ft.replace(R.id.frag_goban, mGoban, FRAG_GOBAN);
            ft.addToBackStack("prepareGoban");
            ft.commit();
        }

        mGoban.setZoomRegion(n);

        // The player states are registered before the board is initialized with the model; the UI
        // is then refreshed for the root.
        prepareModelState(mModel);
        mGoban.initialize(mModel);
        onHistoryChange(mModel.getHistory().getRoot());

        prepareActionView();
        final View toolsContainer = findViewById(R.id.frag_input);
        toolsContainer.setVisibility(View.VISIBLE);

        final ViewGroup drawerContainer = ((ViewGroup) findViewById(R.id.sliding_content));
        if (drawerContainer.getChildCount() > 0) {
            SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.sliding);
            drawer.setVisibility(View.VISIBLE);
        }

        toggleScoreButton();

        // Each call replaces the touch controller with a new one bound to the current board and
        // model.
        mController = new TouchController(mGoban, mModel);

        final FrameLayout host = (FrameLayout) findViewById(R.id.adView2);
        // The ad is added after a one-second delay, and only to an empty host. The child count is
        // checked again inside the lock, so several posts from repeated prepareGoban calls add at
        // most one ad.
        if (host != null && host.getChildCount() == 0) {
            host.postDelayed(new Runnable() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void run() {
                    AdView ads;
                    synchronized (host) {
                        if (host.getChildCount() != 0)
                            return;

                        // The IAB banner is used when it fits the host's width, and the smaller
                        // standard banner otherwise.
                        AdSize size = AdSize.IAB_BANNER;
                        if (size.getWidthInPixels(getApplicationContext()) > host
                                .getWidth())
                            size = AdSize.BANNER;

                        ads = new AdView(AbstractGobanActivity.this,
                                size,
                                "YOUR_ADMOB_PUBLISHER_ID");
                        host.addView(ads);
                    }

                    Log.d("igo", "requesting ad" + ads.getWidth());
                    AdRequest request = new AdRequest();
                    request.addTestDevice(AdRequest.TEST_EMULATOR);
                    ads.loadAd(request);
                }
            }, 1000);
        }
    }

    /**
     * Registers a PlayerState for each colour, each naming the other as its successor, plus the
     * edit-move state. White moves first when the root has HA above zero or AB stones; for example
     * HA 2 starts with PLAYER_WHITE, while a root with neither starts with PLAYER_BLACK.
     */
    protected void prepareModelState(Model model) {
        model.setMessenger(this);
        model.register(new PlayerState(ModelState.Type.PLAYER_BLACK,
                ModelState.Type.PLAYER_WHITE));
        model.register(new PlayerState(ModelState.Type.PLAYER_WHITE,
                ModelState.Type.PLAYER_BLACK));
        model.register(new EditMoveState());

        IHistoryNode root = model.getHistory().getRoot();
        GameInfo handicap = (GameInfo) root.getProperties().get(
                Property.Type.HA);
        int handiCount = handicap == null ? 0 : handicap.getIntValue();
        if (handiCount > 0 || root.getProperties().has(Property.Type.AB))
            model.setInitialState(ModelState.Type.PLAYER_WHITE);
        else
            model.setInitialState(ModelState.Type.PLAYER_BLACK);
    }

    /**
     * Any "dialog" fragment already shown is removed in the same transaction, and the transaction
     * goes on the back stack, so Back dismisses the game-info dialog.
     */
    protected void showInfoDialog() {
        final FragmentManager frags = getSupportFragmentManager();
        final FragmentTransaction ft = frags.beginTransaction();
        final Fragment prev = frags.findFragmentByTag("dialog");
        if (prev != null)
            ft.remove(prev);
        ft.addToBackStack(null);

        GameInfoDialog.newInstance(mModel.getHistory().getRoot()).show(ft,
                "dialog");
    }

    /**
     * A layout without the score button is left alone; otherwise visibility follows
     * canEstimateScore.
     */
    private void toggleScoreButton() {
        View score = findViewById(R.id.button_score);
        if (score != null)
            score.setVisibility(canEstimateScore() ? View.VISIBLE : View.GONE);
    }

    /**
     * Attempt to load the data specified by the intent
     * 
     * @param intent The input intent, probably containing a
     *            {@link Uri} to the desired data
     * @return TRYLOAD_SUCCESS if the Uri was readable, or an error code on
     *         failure, such as TRYLOAD_BADFILE or TRYLOAD_NODATA
     */
    protected int tryLoad(Intent intent) {
        // Each call creates a fresh history and model and registers this activity as listener. A
        // DBHistory with a cache entry loads on a CacheLoader thread; a file: Uri is parsed by a
        // Loader; any other scheme gives TRYLOAD_BADFILE, and a missing intent or Uri gives
        // TRYLOAD_NODATA. Success only means that loading has begun.
        int result;

        if (intent != null && intent.getData() != null) {
            final Uri path = intent.getData();
            IHistory history = createHistoryForLoading();
            history.addListener(this);
            mModel = new Model(history);
            mModel.setMessenger(this);

            // store/recreate a handle to the database
            if (db == null)
                db = WegoDatabase.getInstance(getApplicationContext());

            if (history instanceof DBHistory
                    && db.hasCachedHistory(path, (DBHistory) history)) {
                WeGoIgo app = (WeGoIgo) getApplicationContext();
                app.cacheLoader = new CacheLoader(
                        this,
                        (DBHistory) history,
                        path);
                app.cacheLoader.start();
                result = TRYLOAD_SUCCESS;

            } else if ("file".equals(path.getScheme())) {
                File sgf = new File(path.getPath());
                loadSgf(sgf);
                result = TRYLOAD_SUCCESS;

            } else {
                result = TRYLOAD_BADFILE;
            }

        } else {
            result = TRYLOAD_NODATA;
        }

        return result;
    }

    /**
     * True only when the state for that colour is a GtpAiState that reports it can estimate
     * territory.
     */
    private boolean tryCanScoreWith(ModelState.Type type) {
        boolean result;

        ModelState ai = mModel.getState(type);
        result = ai != null && ai instanceof GtpAiState
                && ((GtpAiState) ai).canEstimateTerritory();

        return result;
    }

    /**
     * Writes the current history to a new temporary file with the scoring prefix, with no result
     * handler, and asks GtpUtils to start the external scorer with REQUEST_SCORE. The answer
     * arrives in onActivityResult. A null scorer, or an IOException while creating or writing the
     * file, gives false.
     */
    private boolean tryScoreWith(GtpScorerInfo info) {
        boolean result = false;

        if (info != null)
            try {
                File sgfPath = File.createTempFile(SCORING_PREFIX, ".sgf");
                SgfWriter.write(sgfPath, mModel.getHistory(), null);

                result = GtpUtils.estimateTerritory(this, REQUEST_SCORE,
                        info, sgfPath);
            } catch (IOException e) {
                Log.e("igo", "whaa", e);
            }

        return result;
    }

    /**
     * Asks that colour's GTP state to estimate territory, reporting to mHandler. A missing state
     * or a non-GTP state gives false, so onClickScore moves on to the next option.
     */
    private boolean tryScoreWith(ModelState.Type type) {
        boolean result;

        ModelState ai = mModel.getState(type);
        result = ai != null && ai instanceof GtpAiState
                && ((GtpAiState) ai).estimateTerritory(mHandler);

        return result;
    }

    /**
     * Java serialization skips transient fields, so the territory handler is rebuilt after the
     * default fields are read.
     */
    private void readObject(ObjectInputStream stream) throws IOException,
            ClassNotFoundException {
        stream.defaultReadObject();

        mHandler = new AbstractGobanHandler();
    }
}
