/*
 * Drives TsumegoActivity on a file holding four copies of one problem. It picks problems, plays
 * wrong and right answers, uses the hint and next problem, and resets stored states. It then
 * checks that the stats line and each row's state label follow. seed writes states into the
 * database before the screen opens, so a test can start from any mix of progress. open waits for
 * the file's delayed delivery, and the last test checks Tsumego's state rules and
 * TsumegoCollection's counts without a screen.
 */
package net.braririo.igo.goban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.braririo.igo.db.Tsumego;
import net.braririo.igo.db.TsumegoCollection;
import net.braririo.igo.db.WegoCollection;
import net.braririo.igo.db.WegoDatabase;
import net.braririo.igo.frag.CollectionPicker;
import net.braririo.igo.ui.GobanView;
import net.braririo.igo.ui.ViewLayer;
import net.braririo.igo.ui.layers.VariationsLayer;

import org.dalbevia.gtp.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TsumegoActivityTest {

    /** Black to play: B[de] leads to "RIGHT", B[ed] is wrong. */
    static final String PROBLEM = "(;GM[1]SZ[9]AB[cc]AW[dd](;B[de];W[ed];B[ee]C[RIGHT])(;B[ed];W[de]))";

    /**
     * Kept so a test can destroy the screen and open it again.
     */
    private ActivityController<TsumegoActivity> mScreen;
    private TsumegoActivity mAct;
    private File mFile;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
        // Four copies, because a file with one game is refused; each index is then a separate
        // problem with its own stored state.
        mFile = Screens.sgf("tsumego", "problems.sgf", PROBLEM + PROBLEM + PROBLEM + PROBLEM);
    }

    private void open() {
        mScreen = Screens.open(TsumegoActivity.class, mFile);
        mAct = mScreen.get();
        Screens.later(500); // a cached file is delivered half a second later
    }

    private ListView list() {
        return ((CollectionPicker) mAct.getSupportFragmentManager().findFragmentByTag("frag_picker"))
                .getListView();
    }

    private String row(int position) {
        // The state icon's content description carries the state's name, such as Found or Unseen.
        return String.valueOf(list().getChildAt(position).findViewById(R.id.tsumego_state)
                .getContentDescription());
    }

    /** failed/found/solved/total as tsumego_stats shows them. */
    private String counts() {
        int[] ids = { R.id.tsumego_failed, R.id.tsumego_found, R.id.tsumego_solved, R.id.tsumego_total };
        StringBuilder out = new StringBuilder();
        // A slash follows every count but the last, so one found problem of four reads 0/1/0/4.
        for (int id : ids)
            out.append(((TextView) mAct.findViewById(id)).getText()).append(id == ids[3] ? "" : "/");
        return out.toString();
    }

    private void pick(int position) {
        shadowOf(list()).performItemClick(position);
        Screens.settle();
    }

    /** Stores problem states as the screen does, before it opens the file. */
    private void seed(int... states) {
        WegoDatabase db = WegoDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The collection is looked up by the file's name, so seeding must use the same file that
        // open uses later.
        String id = db.getCollectionFor(WegoDatabase.TSUMEGO_COLLECTIONS_TABLE, mFile.getName()).id;
        for (int i = 0; i < states.length; i++) {
            // The reset test's counts show that states 1, 2 and 3 count as failed, found and
            // solved, while 0 counts as none of them.
            Tsumego t = new Tsumego(id, i);
            t.state = states[i];
            db.update(t);
        }
        // Waits for the database writes before the screen reads them.
        Screens.settle();
    }

    private void solve() {
        // Board points are column then row, so (3, 4) is de, the right first move. The file's
        // reply W[ed] comes after a delay, and (4, 4), ee, ends on the RIGHT comment.
        Screens.tap(mAct, 3, 4);
        Screens.later(500); // the file's answer
        Screens.tap(mAct, 4, 4);
    }

    @Test
    public void wrongThenRightMovesMarkTheProblemFoundAndTheStateIsKept() throws Exception {
        open();
        assertEquals(4, list().getAdapter().getCount());
        View first = list().getChildAt(0);
        assertEquals("Problem 1", ((TextView) first.findViewById(R.id.tsumego_label)).getText().toString());
        assertNotNull(((GobanView) first.findViewById(R.id.goban_preview)).getLayer(ViewLayer.Order.STONES));
        // An unseen problem hides its state icon and counts only toward the total.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.tsumego_state).getVisibility());
        assertEquals("0/0/0/4", counts());

        pick(0);
        float[] corner = new float[2]; // zoomed: the view's corner shows the problem's, not the board's
        ((GobanView) mAct.findViewById(R.id.goban_view)).getZoomMan().unzoom(new float[] { 1, 1 }, corner);
        assertEquals(1f, corner[0], 0);
        assertEquals(1f, corner[1], 0);

        // (4, 3) is ed, the wrong move. The goban wrapper's last child turns visible and the board
        // is back at the root, with no move.
        Screens.tap(mAct, 4, 3); // wrong
        ViewGroup wrapper = (ViewGroup) mAct.findViewById(R.id.frag_goban_wrapper);
        assertEquals(View.VISIBLE, wrapper.getChildAt(wrapper.getChildCount() - 1).getVisibility());
        assertNull(mAct.mModel.getHistory().get().getMove());
        solve();
        assertEquals("RIGHT", ((TextView) mAct.findViewById(R.id.comments)).getText().toString());

        // Leaving the problem updates the stats: wrong then right counts as found, not solved.
        mAct.onBackPressed();
        Screens.settle();
        assertEquals("0/1/0/4", counts());
        assertEquals("Found", row(0));

        // After a destroy and reopen the row still reads Found, so the state came back from the
        // database.
        mScreen.pause().stop().destroy();
        Screens.settle();
        open();
        assertEquals("0/1/0/4", counts());
        assertEquals("Found", row(0));
    }

    @Test
    public void hintNextProblemAndNextUnsolved() throws Exception {
        seed(0, 3, 3, 3);
        open();
        shadowOf(mAct).clickMenuItem(R.id.menu_tsumego_next);
        assertEquals("No more unsolved problems", ShadowToast.getTextOfLatestToast());

        pick(2);
        VariationsLayer variations = (VariationsLayer) ((GobanView) mAct.findViewById(R.id.goban_view))
                .getLayer(ViewLayer.Order.VARIATIONS);
        // The hint shows the variations layer and hides it again within 750 ms.
        assertFalse(variations.enabled);
        mAct.findViewById(R.id.button_hint).performClick();
        assertTrue(variations.enabled);
        Screens.later(750);
        assertFalse(variations.enabled);

        mAct.findViewById(R.id.button_next_problem).performClick();
        Screens.settle();
        // From problem 3 the next one is the last; its name shows in the white player's label, and
        // the button is disabled there.
        assertEquals("Problem 4", ((TextView) mAct.findViewById(R.id.player_white)).getText().toString());
        assertFalse(mAct.findViewById(R.id.button_next_problem).isEnabled());
        assertTrue(nextUnsolvedInTools().isEmpty()); // the picker's list is gone in portrait
    }

    private ArrayList<View> nextUnsolvedInTools() {
        ArrayList<View> found = new ArrayList<View>();
        // Looks for the next unsolved label anywhere under the input fragment's views.
        mAct.findViewById(R.id.frag_input).findViewsWithText(found, mAct.getString(R.string.next_unsolved),
                View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    @Test
    @Config(qualifiers = "large-land")
    public void inLandscapeTheToolsOfferNextUnsolvedBesideThePicker() throws Exception {
        seed(0, 3, 3, 3);
        open();
        pick(0);
        nextUnsolvedInTools().get(0).performClick();
        assertEquals("No more unsolved problems", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetDialogAndContextMenuResetStates() throws Exception {
        seed(1, 2, 3, 3);
        open();
        assertEquals("1/1/2/4", counts());
        // Long pressing the fourth row, a solved problem, opens its context menu; its first entry
        // resets just that problem, so solved drops from 2 to 1.
        list().showContextMenuForChild(list().getChildAt(3));
        AlertDialog menu = Screens.dialog();
        shadowOf(menu.getListView()).performItemClick(0); // menu_reset
        Screens.settle();
        assertEquals("1/1/1/4", counts());
        assertEquals("Unseen", row(3));

        // Each reset type clears one more group: unsolved clears the failed count, found the found
        // count, all everything.
        int[] types = { R.id.tsumego_reset_unsolved, R.id.tsumego_reset_found, R.id.tsumego_reset_all };
        String[] after = { "0/1/1/4", "0/0/1/4", "0/0/0/4" };
        for (int i = 0; i < types.length; i++) {
            shadowOf(mAct).clickMenuItem(R.id.menu_tsumego_reset);
            Screens.settle();
            ((DialogFragment) mAct.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
                    .findViewById(types[i]).performClick();
            Screens.settle();
            assertEquals(after[i], counts());
        }
        assertEquals("Unseen", row(2));
    }

    @Test
    public void aSingleGameIsRefused() throws Exception {
        mFile = Screens.sgf("tsumego", "one.sgf", PROBLEM);
        open();
        // The refusal dialog's positive button closes the screen.
        Screens.click(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(mAct.isFinishing());
    }

    @Test
    public void statesOnlyMoveForwardAndTheTotalsFollow() {
        Tsumego right = new Tsumego("1", 0), wrong = new Tsumego("1", 1);
        // Once solved, a problem stays solved after a wrong try.
        right.updateCorrectness(true);
        right.updateCorrectness(false);
        assertEquals(Tsumego.STATE_SOLVED, right.state);
        wrong.updateCorrectness(false);
        wrong.updateCorrectness(false);
        // Two failures leave it failed; a later right answer lifts it to found, and a failure
        // after that does not lower it.
        assertEquals(Tsumego.STATE_FAILED, wrong.state);
        wrong.updateCorrectness(true);
        wrong.updateCorrectness(false);
        assertEquals(Tsumego.STATE_FOUND, wrong.state);

        TsumegoCollection totals = new TsumegoCollection(new WegoCollection("1", "set", "set.sgf"));
        totals.add(right);
        totals.add(wrong);
        // add counts each problem's state, here one solved and one found. updateTotals moves one
        // problem from its first state to its second, so solved goes from 1 to 0 and failed from 0
        // to 1.
        totals.updateTotals(Tsumego.STATE_SOLVED, Tsumego.STATE_UNSEEN);
        totals.updateTotals(Tsumego.STATE_UNSEEN, Tsumego.STATE_FAILED);
        assertEquals("1/1/0", totals.failed + "/" + totals.found + "/" + totals.solved);
    }
}
