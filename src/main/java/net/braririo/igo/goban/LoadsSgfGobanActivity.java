/*
 * Loads an SGF for the goban. The file comes from the launching intent, loaded in onResume, or
 * from SgfChooserActivity, started for a result; the activity finishes if the chooser is
 * cancelled. If the loaded history is a collection, a CollectionPicker fragment is added: beside
 * the board in landscape, or in the goban container on the back stack in portrait. Picking an item
 * switches the model's collection and prepares the goban. In landscape the picker panel slides in
 * and out with an ObjectAnimator and hides itself after a pick, or once a non-root node has
 * comments.
 */
package net.braririo.igo.goban;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import net.braririo.igo.SgfChooserActivity;
import net.braririo.igo.frag.CollectionPicker;
import net.braririo.igo.frag.Goban;
import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;

import org.dalbevia.gtp.R;

public class LoadsSgfGobanActivity extends AbstractGobanActivity
                                   implements CollectionPicker.Listener {

    /**
     * Request code shared by the chooser launch in onCreate and the check in onActivityResult.
     */
    private static final int REQUEST_LOAD = 200;

    /**
     * Tag under which the picker fragment is added and later looked up on back-stack changes and
     * on restore.
     */
    protected static final String FRAGTAG_PICKER = "frag_picker";

    /**
     * Set when the launching intent already carries data; onResume consumes it once so the load
     * runs after super.onResume.
     */
    private boolean mInitOnResume = false;

    /**
     * Index of the last picked collection item, -1 until onItemSelected runs; handed to the picker
     * whenever it is shown again.
     */
    protected int itemSelected = -1;

    /**
     * Starts true and is flipped on every toggle, including one that only reverses a running
     * animation.
     */
    private boolean mPickerVisible = true;

    /**
     * True when the loaded history is a collection; raises the minimum back-stack size for tools
     * from 1 to 2.
     */
    private boolean mCreatedPicker;

    /**
     * Kept so a toggle that arrives mid-animation reverses the running slide instead of starting a
     * new one.
     */
    private ObjectAnimator mPanelAnimator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Only a fresh launch decides how to load; a recreated instance just restores the progress
        // view's visibility.
        if (savedInstanceState == null) {
            // TODO Intent to init from elsewhere...? Possibly same HistoryHolderActivity
            // new Intent to request loading one...

            // hide the action bar by default
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            // request sgf, unless we got one from the intent
            if (intent != null && intent.getData() == null) {
                final Intent sgfReq = new Intent();
                sgfReq.setClass(this, SgfChooserActivity.class);
                // The chooser opens at this activity's default directory and is told whether
                // collections may be picked.
                sgfReq.setData(Uri.fromFile(getDefaultDirectory()));
                sgfReq.putExtra(SgfChooserActivity.EXTRA_ALLOW_COLLECTION,
                                canAcceptCollections());
                startActivityForResult(sgfReq, REQUEST_LOAD);

            } else if (intent != null) {
                // we may not be *prepared* to init the sgf, but that's okay,
                // we can do it later (ie in onResume)
                mInitOnResume  = true;
            }

        } else {
            View progress = findViewById(R.id.progress);
            if (progress != null) {
                // Falls back to VISIBLE when no saved value is present.
                progress.setVisibility(savedInstanceState.getInt("progressVisibility", View.VISIBLE));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mInitOnResume) {
            init(getIntent());
            // Cleared so later resumes do not load the intent again.
            mInitOnResume = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_LOAD) {
            if (resultCode == RESULT_CANCELED) {
                Log.d("igo", "cancelled... finish");
                // With nothing loaded there is nothing to show, so a cancelled chooser ends the
                // activity; other result codes are ignored.
                finish();

            } else if (resultCode == RESULT_OK) {
                init(data);

            }
        }
    }

    protected CollectionPicker createPicker(IHistoryNode superroot) {
        return CollectionPicker.newInstance(superroot);
    }

    private void init(Intent intent) {
        int result = tryLoad(intent);

        // Any result other than TRYLOAD_SUCCESS only shows a toast; the activity stays open with
        // nothing loaded.
        if (result != TRYLOAD_SUCCESS) {
            Toast.makeText(this,
                    R.string.error_sgf_load_badfile,
                    Toast.LENGTH_SHORT).show();
            // TODO show the launch screen?
            return;
        }

    }

    @Override
    public void onBackPressed() {
        // In landscape with the picker slid away, back reopens the picker instead of leaving the
        // screen.
        if (isLandscape && !mPickerVisible) {
            // re-show the picker
            toggleCollectionPicker();

        } else {
            // normal
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();

        FragmentManager frags = getSupportFragmentManager();
        int backstackSize = frags.getBackStackEntryCount();

        CollectionPicker picker = (CollectionPicker) frags.findFragmentByTag(FRAGTAG_PICKER);
        if (picker != null) {
            // The picker's open/close handle is toggled on every back-stack change while the
            // picker exists.
            picker.toggleOpenCloseHandle();
        }

        if (backstackSize > 0) {
            // Only the top entry's name matters: "collectionPicker" triggers onShowingPicker and
            // "prepareGoban" triggers onShowingGoban.
            FragmentManager.BackStackEntry entry =
                    frags.getBackStackEntryAt(backstackSize - 1);
            if ("collectionPicker".equals(entry.getName())) {
                onShowingPicker(picker);
            } else if ("prepareGoban".equals(entry.getName())) {
                // TODO test this
                onShowingGoban((Goban) frags.findFragmentByTag(FRAG_GOBAN));
            }
        }

    }


    protected void toggleCollectionPicker() {
        View handle = findViewById(R.id.openclose);
        if (handle != null) {
            onCollectionPickerToggle(handle);
        }
    }

    public void onCollectionPickerToggle(View v) {
        mPickerVisible = !mPickerVisible;
        final View panel = findViewById(R.id.collection_picker);

        final ImageView button = (ImageView) v;
        if (mPanelAnimator != null && mPanelAnimator.isRunning()) {
            mPanelAnimator.reverse();
        } else {
            if (mPickerVisible) {
                mPanelAnimator =
                        ObjectAnimator.ofFloat(panel, "x", 0);
                button.setImageResource(R.drawable.nav_close);

            } else {
                mPanelAnimator =
                        ObjectAnimator.ofFloat(panel,
                                "x",
                                -panel.getWidth() + button.getWidth());
                button.setImageResource(R.drawable.nav_open);
                mPanelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    // Sentinel marking that no frame has been seen; the first frame only records
                    // its x.
                    int lastX = Integer.MAX_VALUE;

                    @Override
                    public void onAnimationUpdate(
                            ValueAnimator animation) {
                        int newX = Math.round((Float) animation.getAnimatedValue());

                        if (lastX == Integer.MAX_VALUE) {
                            lastX = newX;

                        } else {
                            // lastX keeps the first frame's value, so the width covers the full
                            // distance moved so far. For example, a first x of 0 and a current x
                            // of -20 on a 300px panel invalidate the strip from 280 to 300.
                            final int width = Math.abs(newX - lastX);
                            int left = newX + panel.getWidth();

                            // attempt to smoothly invalidate the comments box as we animate
                            mCommentsHolder.postInvalidate(left,
                                                     0,   // top
                                                     left + width,  // right
                                                     panel.getHeight());   // bottom
                        }

                    }
                });
                mPanelAnimator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}

                    @Override
                    public void onAnimationEnd(
                            Animator animation) {

                        // ensure comments box is done being invalidated
                        mCommentsHolder.postInvalidate();

                    }
                });
            }

            mPanelAnimator.setDuration(250);
            mPanelAnimator.start();
        }
    }

    @Override
    protected void onHistoryChange(IHistoryNode n) {
        super.onHistoryChange(n);

        // if we're showing and we now have comments, auto-hide
        final CharSequence comments = mComments.getText();
        // Auto-hides the picker once a non-root node shows comments, so the comments are not
        // covered by the panel.
        if (comments != null && comments.length() > 0
                && !n.getId().isRoot()
                && mPickerVisible) {
            toggleCollectionPicker();
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        View progress = findViewById(R.id.progress);
        if (progress != null) {
            // Saved so onCreate can restore the progress view on recreation.
            outState.putInt("progressVisibility", progress.getVisibility());
        }
    }

    /**
     * Hook for subclasses when the goban is shown
     */
    protected void onShowingGoban(Goban goban) {}
    /**
     * Tools are hidden and the last picked item is reselected before the action bar is hidden.
     */
    protected void onShowingPicker(CollectionPicker picker) {
        hideTools();
        picker.setSelection(itemSelected);

        // Always hide the ActionBar when the picker is showing
        getSupportActionBar().hide();
    }

    protected int getMinBackStackSizeForTools() {
        // Returns 2 when a collection loaded a picker, otherwise 1; the action-bar threshold
        // reuses the same value.
        return mCreatedPicker ? 2 : 1;
    }

    protected int getMinBackStackSizeForActionBar() {
        return getMinBackStackSizeForTools();
    }

    @Override
    protected void onSgfLoadSuccess(Uri path) {
        View progress = findViewById(R.id.progress);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }

        IHistory history = mModel.getHistory();
        // Recorded before the branch so the back-stack minimums match what was loaded.
        mCreatedPicker = history.isCollection();
        if (history.isCollection()) {
            View spacer = findViewById(R.id.picker_spacer);
            if (spacer != null) {
                // extra layout padding
                spacer.setVisibility(View.INVISIBLE);
            }

            // start from the beginning of the current collection
            history.rewind(true);

            // The history is rewound first, so the picker is built from the start of the current
            // collection.
            CollectionPicker p = createPicker(history.get());
            FragmentTransaction ft =
                    getSupportFragmentManager().beginTransaction();

            if (isLandscape) {
                // In landscape the picker gets its own container and no back-stack entry; in
                // portrait it sits in the goban container and is added to the back stack as
                // "collectionPicker".
                ft.add(R.id.frag_collection_picker, p, FRAGTAG_PICKER);
            } else {
                ft.add(R.id.frag_goban, p, FRAGTAG_PICKER);
                ft.addToBackStack("collectionPicker");
            }

            ft.commit();

        } else {
            // Single games skip the picker and use the superclass's handling; the progress view is
            // hidden in both cases.
            super.onSgfLoadSuccess(path);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("igo", "LoadsSgfGoban#restore: " + mModel);

        if (mModel != null) {
            CollectionPicker picker =
                    (CollectionPicker) getSupportFragmentManager()
                            .findFragmentByTag(FRAGTAG_PICKER);
            Log.d("igo", "--picker? " + picker);
            if (picker != null) {
                // picker already exists; refresh it
                IHistory history = mModel.getHistory();
                IHistoryNode oldRoot = history.getRoot();
                // Setting the root to null exposes the superroot. The old root is put back
                // straight after, so the current game is unchanged while the picker is refreshed
                // with the full collection.
                history.setRoot(null);
                IHistoryNode superroot = history.getRoot();
                // restore
                history.setRoot(oldRoot);

                picker.refreshNode(superroot);
            }
        }

    }

    /* Impl for CollectionPicker.Listener */
    @Override
    public void onItemSelected(int position) {
        Log.i("igo", "*** collectionItemSelected: " + position);

        itemSelected = position;
        mModel.setCollection(-1);
        // The model is set to -1 before the chosen position, so even reselecting the current index
        // passes through a different value first.
        mModel.setCollection(position);

        // auto hide
        if (isLandscape && mPickerVisible) {
            // The hide is delayed by one second, and the flag is checked again because the user
            // may have toggled the panel in the meantime.
            findViewById(R.id.collection_picker).postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mPickerVisible) {
                        toggleCollectionPicker();
                    }
                }
            }, 1000);

        }
        // The goban is prepared on every selection, including in portrait where the picker sits on
        // the back stack.
        prepareGoban();
    }
}
