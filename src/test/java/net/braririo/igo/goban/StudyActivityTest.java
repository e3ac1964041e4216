/*
 * Drives StudyActivity on SGF files written by Screens. It covers picking a game from a
 * collection, stepping with the buttons, auto play and the seek bar. It also covers reopening from
 * the cache after the file is gone, and clearing board state on a rewind or a new game. Input goes
 * through view clicks or the activity's listener methods, each followed by settle or later.
 * Results are read from the model's node depth, prisoner counts and free points, and from label
 * texts.
 */
package net.braririo.igo.goban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import net.braririo.igo.frag.CollectionPicker;

import org.dalbevia.gtp.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StudyActivityTest {

    /**
     * Two games, so the screen opens on the game picker; the second game has a comment on its
     * first move.
     */
    static final String GAMES = "(;GM[1]SZ[9]PB[Ann]PW[Ben]DT[2001-02-03]RE[B+R];B[cc];W[gg])"
            + "(;GM[1]SZ[9]PB[Cid]PW[Dan]RE[W+1];B[dd]C[Fight];W[ee])";

    private StudyActivity mAct;

    @Before
    public void setUp() {
        Screens.reset();
    }

    /** A 25 move game on spaced points, so nothing is captured. */
    static String longGame() {
        StringBuilder sgf = new StringBuilder("(;GM[1]SZ[19]");
        for (int i = 0; i < 25; i++)
            sgf.append(i % 2 == 0 ? ";B[" : ";W[").append((char) ('a' + 2 * i % 19))
                    .append((char) ('a' + 2 * (2 * i / 19))).append(']');
        return sgf.append(')').toString();
    }

    private String text(int id) {
        return ((TextView) mAct.findViewById(id)).getText().toString();
    }

    private int move() {
        // The current node's depth is the move number, 0 at the root.
        return mAct.mModel.getHistory().get().getId().getLength();
    }

    @Test
    public void collectionPickerListsTheGamesAndOpensTheTappedOne() throws Exception {
        mAct = Screens.open(StudyActivity.class, Screens.sgf("archives", "games.sgf", GAMES)).get();
        CollectionPicker picker = (CollectionPicker) mAct.getSupportFragmentManager()
                .findFragmentByTag("frag_picker");
        ListView list = picker.getListView();
        // Each row shows data from its game's root: black player, date and result.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.black)).getText().toString());
        assertEquals("2001-02-03", ((TextView) row.findViewById(R.id.date)).getText().toString());
        assertEquals("B+R", ((TextView) row.findViewById(R.id.result)).getText().toString());

        // Opens the second game.
        shadowOf(list).performItemClick(1);
        Screens.settle();
        assertEquals("Cid", text(R.id.player_black));
        mAct.findViewById(R.id.button_next).performClick();
        Screens.settle();
        assertEquals("Fight", text(R.id.comments));
        // Move number and total, each right aligned in three places: move 1 of the second game's
        // 2.
        assertEquals("  1/  2", text(R.id.auto_play_seek_label));
    }

    @Test
    public void autoPlayStepsAtTheChosenSpeedUntilToggledOff() throws Exception {
        mAct = Screens.open(StudyActivity.class, Screens.sgf("archives", "long.sgf", longGame())).get();
        Spinner speed = (Spinner) mAct.findViewById(R.id.auto_play_speed);
        speed.setSelection(speed.getCount() - 1); // fastest: a move every 1800 ms
        View toggle = mAct.findViewById(R.id.button_auto_play_toggle);
        toggle.performClick();
        Screens.settle();
        // The first step comes at once on toggling; the next is due 1800 ms on, so it has not come
        // at 1700 but has after 100 more.
        assertEquals(1, move());
        Screens.later(1700);
        assertEquals(1, move());
        Screens.later(100);
        assertEquals(2, move());
        toggle.performClick();
        // Once toggled off, no step is taken however far the clock runs.
        Screens.later(10000);
        assertEquals(2, move());
    }

    @Test
    public void seekBarJumpsToAMoveAndLongJumpsRunBehindTheNavigatingDialog() throws Exception {
        mAct = Screens.open(StudyActivity.class, Screens.sgf("archives", "long.sgf", longGame())).get();
        SeekBar seek = (SeekBar) mAct.findViewById(R.id.auto_play_seek);
        assertEquals("  0/ 25", text(R.id.auto_play_seek_label));
        // Called directly, as a drag on the SeekBar would; fromUser true marks it as the user's
        // change.
        mAct.onStartTrackingTouch(seek);
        mAct.onProgressChanged(seek, 5, true);
        Screens.settle();
        assertEquals(5, move());
        assertEquals("  5/ 25", text(R.id.auto_play_seek_label));

        // This jump of 20 moves shows a progress dialog while it runs and dismisses it once the
        // moves are made.
        mAct.onProgressChanged(seek, 25, true);
        Dialog navigating = ShadowDialog.getLatestDialog();
        assertTrue(navigating instanceof ProgressDialog && navigating.isShowing());
        Screens.settle();
        assertEquals(25, move());
        assertFalse(navigating.isShowing());
        assertEquals(" 25/ 25", text(R.id.auto_play_seek_label));
    }

    @Test
    public void openingTheSameFileAgainComesFromTheCache() throws Exception {
        // 9x9: the white corner stone is taken on the board's edge
        File sgf = Screens.sgf("archives", "edge.sgf", "(;GM[1]SZ[9]C[Edge];B[ha];W[ia];B[ib])");
        ActivityController<StudyActivity> first = Screens.open(StudyActivity.class, sgf);
        // Destroying and settling lets the first screen's cache finish; deleting the file means
        // the second open can only be served from the cache.
        first.pause().stop().destroy();
        Screens.settle();
        assertTrue(sgf.delete());

        mAct = Screens.open(StudyActivity.class, sgf).get();
        // The cached copy is delivered half a second after opening.
        Screens.later(500);
        assertEquals("Edge", text(R.id.comments));
        for (int i = 0; i < 3; i++)
            mAct.findViewById(R.id.button_next).performClick();
        Screens.settle();
        // W[ia] in the corner has only ha and ib as neighbours; B[ha] and B[ib] fill both, so one
        // stone is taken.
        assertEquals(1, mAct.mModel.getPrisoners(true));
    }

    @Test
    public void rewindAndTheNextGameStartWithoutTheLastKoOrPrisoners() throws Exception {
        // Black takes the white stone at ba; white later takes black's aa, leaving a ko at aa.
        String game = "(;GM[1]SZ[9]AB[ca][bb]AW[ba];B[aa];W[ab];B[ii];W[ba])";
        mAct = Screens.open(StudyActivity.class, Screens.sgf("archives", "ko.sgf", game + game)).get();
        CollectionPicker picker = (CollectionPicker) mAct.getSupportFragmentManager()
                .findFragmentByTag("frag_picker");
        shadowOf(picker.getListView()).performItemClick(0);
        Screens.settle();
        for (int i = 0; i < 4; i++)
            Screens.click(mAct, R.id.button_next);
        Screens.click(mAct, R.id.button_rewind);
        Screens.click(mAct, R.id.button_next);
        // After rewind and B[aa], the white stone at ba (column 1, row 0) is taken again, so the
        // point is free: nothing of the game's final position may block it.
        assertTrue(mAct.mModel.isFree(1, 0));
        for (int i = 0; i < 3; i++)
            Screens.click(mAct, R.id.button_next);
        // White's count at the end is 1, black's aa alone, not added onto the first run through.
        assertEquals(1, mAct.mModel.getPrisoners(false));

        mAct.onBackPressed(); // back to the list of games
        Screens.settle();
        picker = (CollectionPicker) mAct.getSupportFragmentManager().findFragmentByTag("frag_picker");
        // The second copy of the game must start with no prisoners and with ba free after B[aa].
        shadowOf(picker.getListView()).performItemClick(1);
        Screens.settle();
        Screens.click(mAct, R.id.button_next);
        assertTrue(mAct.mModel.isFree(1, 0));
        assertEquals(0, mAct.mModel.getPrisoners(false));
    }
}
