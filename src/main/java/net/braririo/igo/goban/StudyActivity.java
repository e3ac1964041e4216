/*
 * Steps through a game tree held in a database-backed history, with autoplay and a seek bar over
 * one preloaded path. One handler on the UI thread carries both timed autoplay steps and seek-bar
 * refreshes; messages with a positive what value also set the path length used as the seek bar
 * maximum. Small seek-bar drags move the model node by node at once, while larger ones hand the
 * walk to a background task that sends each step back to the UI thread. Moving the seek bar by
 * hand always stops autoplay.
 */
package net.braririo.igo.goban;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.impl.DBHistory;
import net.braririo.igo.model.Model;
import net.braririo.igo.util.Util;

import org.dalbevia.gtp.R;

public class StudyActivity extends LoadsSgfGobanActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Base delay in milliseconds; the spinner selection picks a multiple of it between autoplay
     * steps.
     */
    private static final int MIN_AUTOPLAY_SPEED = 900;
    /**
     * Seek-bar jumps of this many nodes or more go through FastMoveTask instead of stepping
     * inline.
     */
    private static final int MAX_IMMEDIATE_CHANGE = 20;
    
    /**
     * Negative, so it never clashes with the positive path lengths or the 0 refresh message the
     * same handler receives.
     */
    private static final int MSG_AUTOPLAY = -100;
    
    private ImageButton mAutoPlayToggle;
    private SeekBar mAutoPlaySeekBar;
    private Spinner mAutoPlaySpeed;
    private TextView mAutoPlaySeekLabel;
    private final AtomicBoolean mAutoPlayOn = new AtomicBoolean(false);
    /**
     * Seek-bar position when the drag began or last moved the model; the next jump is measured
     * from it.
     */
    private int mProgressChangeStart;
    
    /**
     * Length of the preloaded path, used as the seek bar maximum and the total in its label.
     */
    private int mTotalLength;
    
    private final Handler mStudyHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_AUTOPLAY:
                onAutoPlay();
                break;
            default:
                // A positive what is taken as a new path length; what 0 only refreshes the seeker
                // with the current values.
                if (msg.what > 0)
                    mTotalLength = msg.what;
                updateAutoPlaySeeker();
                break;
            }
        };
    };
    
    @Override
    protected boolean canAcceptCollections() {
        return true;
    }
    
    @Override
    protected boolean canEstimateScore() {
        return false;
    }
    
    @Override
    protected String createCommentsForNode(IHistoryNode n) {
        final HistoryProperties props = n.getProperties();
        // Uses the node's own comment if it has one; otherwise a leaf node shows the
        // end-of-variation text when loaded and the other text when not, and inner nodes show
        // nothing.
        return props.has(Property.Type.C) ? props.getText(Property.Type.C) :
            n.size() == 0 && n.isLoaded() ? getString(R.string.variation_end) :
                n.size() == 0 ? getString(R.string.variation_404_game) : "";
            
    }
    
    @Override
    protected IHistory createHistoryForLoading() {
        return new DBHistory(db);
    }
    
    @Override
    protected File getDefaultDirectory() {
        return getDefaultDirectory(this);
    }
    
    @Override
    protected View onCreateDrawer(LayoutInflater inflater, ViewGroup root, Model model) {
        final View view = inflater.inflate(R.layout.goban_drawer_study, root, false);
        
        mAutoPlaySpeed = (Spinner)view.findViewById(R.id.auto_play_speed);
        mAutoPlaySeekLabel = (TextView)view.findViewById(R.id.auto_play_seek_label);
        mAutoPlaySeekBar = (SeekBar)view.findViewById(R.id.auto_play_seek);
        mAutoPlaySeekBar.setOnSeekBarChangeListener(this);
        
        mAutoPlayToggle = (ImageButton)view.findViewById(R.id.button_auto_play_toggle);
        mAutoPlayToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAutoPlay(!mAutoPlayOn.get());
            }
        });
        
        return view;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_study, menu);
        return menu.hasVisibleItems();
    }
    
    @Override
    public void onNodeRemoved(IHistoryNode oldNode, IHistoryNode updatedNode) {
        // nodes that were never loaded are removed from the history as well
        if (!oldNode.isLoaded())
            mModel.getHistory().remove(oldNode);
        super.onNodeRemoved(oldNode, updatedNode);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending autoplay step would go on moving the closed screen's model.
        mStudyHandler.removeMessages(MSG_AUTOPLAY);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("goban-totalLength", mTotalLength);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        
        mTotalLength = savedState.getInt("goban-totalLength");
    }
    
    public static File getDefaultDirectory(Context c) {
        // Resolves to the "wegoigo/archives" folder on external storage.
        return new File(
                new File(Environment.getExternalStorageDirectory(), "wegoigo"),
                "archives");
    }
    
    @Override
    protected void onHistoryChange(IHistoryNode n) {
        super.onHistoryChange(n);
        
        // note that we've changed the history
        mStudyHandler.removeMessages(0);
        mStudyHandler.sendEmptyMessage(0);
    }
    
    private void updateAutoPlaySeeker() {
        // Returns early until both the drawer's seek bar and the model exist.
        if (mAutoPlaySeekBar == null || mModel == null)
            return;
        
        synchronized(mAutoPlaySeekLabel) {
            // The label shows the current node's id length against the total, e.g. " 12/250",
            // padded to three digits each.
            final int len = mModel.getHistory().get().getId().getLength();
            mAutoPlaySeekLabel.setText(String.format("%3d/%3d", len, mTotalLength));
            mAutoPlaySeekBar.setMax(mTotalLength);
            mAutoPlaySeekBar.setProgress(len);
        }
    }
    
    @Override
    protected void prepareGoban(IHistoryNode n) {
        super.prepareGoban(n);
        
        // also, we want to preload one whole path through the tree
        doPreload();
    }
    
    /**
     * Passes the handler to the history so it can report back on the UI thread; the history must
     * be a DBHistory or the cast fails.
     */
    protected void doPreload() {
        ((DBHistory)mModel.getHistory()).preloadPath(mModel.getHistory().getRoot(), 
                mStudyHandler);
    }

    private void onAutoPlay() {
        mModel.next();
        
        // Stops on reaching a node with no children; otherwise schedules the next step.
        if (mModel.getHistory().get().size() == 0) {
            // we've reached the end
            setAutoPlay(false);
        } else {
            // Later spinner positions give shorter delays: with 5 items, position 0 waits
            // (5-0+1)*900 = 5400 ms and position 4 waits (5-4+1)*900 = 1800 ms.
            final int delay = (mAutoPlaySpeed.getCount() - mAutoPlaySpeed.getSelectedItemPosition() + 1) * MIN_AUTOPLAY_SPEED;
            mStudyHandler.sendEmptyMessageDelayed(MSG_AUTOPLAY, delay);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, 
            boolean fromUser) {
        // Ignores changes made by updateAutoPlaySeeker so only drags move the model.
        if (!fromUser)
            return;
        
        // stop autoplay
        setAutoPlay(false);
        
        // if the change is small, just go for it
        int diff = progress - mProgressChangeStart;
        // E.g. from 10 to 25 the diff is 15, so next is called 15 times here; from 10 to 50 the
        // diff is 40 and the task walks instead.
        if (Math.abs(diff) < MAX_IMMEDIATE_CHANGE) {
            while (diff > 0) { // next
                --diff;
                mModel.next(0, false);
            }
            while(diff < 0) { // prev
                ++diff;
                mModel.prev(false);
            }
        } else {
            // do a threaded move
            new FastMoveTask(mModel).execute(diff);
        }
        
        Util.setAppropriateState(mModel);
        // Later callbacks in the same drag measure only the new distance.
        mProgressChangeStart = progress;
    }
    
    /**
     * Walks the tree on a background thread and publishes one step per node, while the model is
     * moved only in onProgressUpdate on the UI thread; a progress dialog shows until the walk
     * ends.
     */
    private class FastMoveTask extends AsyncTask<Integer, Boolean, Void> {
        private final Model model;
        private ProgressDialog mDialog;

        public FastMoveTask(Model model) {
            this.model = model;
        }
        
        @Override
        protected void onPreExecute() {
            mDialog = ProgressDialog.show(StudyActivity.this, 
                    null, getString(R.string.navigating));
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The sign of the single parameter picks the direction and its size the number of
            // steps.
            final boolean isNext = params[0] > 0;
            int diff = Math.abs(params[0]);
            
            final IHistory h = model.getHistory();
            IHistoryNode curr = h.get();
            
            // Stops early when there is no further child or parent, so the model is never asked to
            // move past either end of the path.
            while (curr != null && diff-- > 0) {
                final HistoryProperties props = curr.getProperties();
                // result unused; called only for its side effects
                props.has(Property.Type.B);
                publishProgress(isNext);
                if (isNext) {
                    // Forward steps always follow the first child, matching the model.next(0, ...)
                    // call in onProgressUpdate.
                    curr = curr.getChild(0);
                } else {
                    curr = curr.getParent();
                }
            }
            
            return null;
        }
        
        protected void onProgressUpdate(Boolean... params) {
            if (params[0]) {
                // actually insert the next move
                model.next(0, false);
            } else {
                model.prev(false);
            }
        };
        
        protected void onPostExecute(Void nothing) {
            try {
                mDialog.dismiss();
            } catch (Throwable e) { /* oh well.. */ }
            
            // Once every step has been applied, the model state is set to suit the node reached.
            Util.setAppropriateState(model);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mProgressChangeStart = seekBar.getProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { } // ignore

    /**
     * Turning on sends an immediate step instead of waiting a delay; turning off drops any
     * scheduled step and resets the button icon.
     */
    private void setAutoPlay(boolean play) {
        if (play) {
            mAutoPlayOn.set(true);
            mAutoPlayToggle.setImageResource(android.R.drawable.ic_media_pause);
            mStudyHandler.sendEmptyMessage(MSG_AUTOPLAY);
        } else {
            mAutoPlayOn.set(false);
            mAutoPlayToggle.setImageResource(android.R.drawable.ic_media_play);
            mStudyHandler.removeMessages(MSG_AUTOPLAY);
        }
    }
    
}
