/*
 * Loads a 9x9 game with comments, a label and two variations into ReviewGameActivity. Taps must
 * follow or add variations, and drawer modes must write annotations onto the current node. Save,
 * save as, share and game info must keep them, and unreadable files, collections and loads ending
 * while paused must be handled. prop gives a property in SGF form, or an empty string when absent.
 */
package net.braririo.igo.goban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.model.ModelState;

import org.dalbevia.gtp.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReviewGameActivityTest {

    /**
     * After the root comes B[cc] with comment Corner and label A at gg; white may then follow
     * W[gc] and B[gg], or W[cg] alone.
     */
    static final String GAME = "(;GM[1]FF[4]SZ[9]PB[Alice]PW[Bob]DT[2020-01-01]C[Start]"
            + ";B[cc]C[Corner]LB[gg:A](;W[gc];B[gg])(;W[cg]))";

    private ReviewGameActivity mAct;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
    }

    private void openGame() throws Exception {
        mAct = Screens.open(ReviewGameActivity.class, Screens.sgf("sgf", "game.sgf", GAME)).get();
    }

    private String comments() {
        return ((TextView) mAct.findViewById(R.id.comments)).getText().toString();
    }

    private IHistoryNode node() {
        return mAct.mModel.getHistory().get();
    }

    /**
     * Empty output stands for an absent property, so assertions can check both a written value and
     * its removal.
     */
    static String prop(IHistoryNode node, Property.Type type) {
        StringBuilder out = new StringBuilder();
        Property p = node.getProperties().get(type);
        if (p != null)
            p.write(out);
        return out.toString();
    }

    @Test
    public void playsVariationsAndDeletesABranch() throws Exception {
        openGame();
        Screens.click(mAct, R.id.button_next);
        assertEquals("Corner", comments());
        Screens.tap(mAct, 2, 6); // white follows the file's second variation
        assertEquals("W[cg]", prop(node(), Property.Type.W));
        assertEquals(mAct.getString(R.string.variation_end), comments());
        Screens.click(mAct, R.id.button_undo);
        Screens.tap(mAct, 4, 4); // a new variation
        Screens.click(mAct, R.id.button_undo);
        assertEquals(3, node().size());

        Screens.click(mAct, R.id.delete_branch);
        Screens.tap(mAct, 2, 6);
        Screens.click(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, node().size());
        assertNull(node().getKidFor(2, 6));
        assertEquals(ModelState.Type.PLAYER_WHITE, mAct.mModel.getState());
    }

    @Test
    public void drawerModesAnnotateTheCurrentNode() throws Exception {
        openGame();
        Screens.click(mAct, R.id.button_next);
        Screens.click(mAct, R.id.label);
        Screens.tap(mAct, 6, 6); // tapping a label removes it
        assertEquals("", prop(node(), Property.Type.LB));
        // TOOLONG is not accepted and leaves no LB, while the single letter B is written at 4,4 as
        // ee:B.
        Screens.tap(mAct, 4, 4);
        AlertDialog label = Screens.dialog();
        ((EditText) label.findViewById(android.R.id.text1)).setText("TOOLONG");
        Screens.click(label, DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prop(node(), Property.Type.LB));
        Screens.tap(mAct, 4, 4);
        label = Screens.dialog();
        ((EditText) label.findViewById(android.R.id.text1)).setText("B");
        Screens.click(label, DialogInterface.BUTTON_POSITIVE);
        assertEquals("LB[ee:B]", prop(node(), Property.Type.LB));

        // Mode i is tried on point (i, 0), so the written column letter runs a to g with it, each
        // read back from its own property type.
        int[] modes = { R.id.mark_triangle, R.id.mark_square, R.id.mark_circle, R.id.mark_mark,
                R.id.mark_select, R.id.place_black, R.id.place_white };
        String[] written = { "TR[aa]", "SQ[ba]", "CR[ca]", "MA[da]", "SL[ea]", "AB[fa]", "AW[ga]" };
        Property.Type[] types = { Property.Type.TR, Property.Type.SQ, Property.Type.CR,
                Property.Type.MA, Property.Type.SL, Property.Type.AB, Property.Type.AW };
        for (int i = 0; i < modes.length; i++) {
            Screens.click(mAct, modes[i]);
            Screens.tap(mAct, i, 0);
            assertEquals(written[i], prop(node(), types[i]));
        }
        Screens.tap(mAct, 6, 0); // a second tap takes the point off again
        assertEquals("", prop(node(), Property.Type.AW));

        // The edited text is shown and stored as C on the node; a long click on the comments
        // reopens the dialog prefilled with it.
        Screens.click(mAct, R.id.edit_comments);
        AlertDialog edit = Screens.dialog();
        ((EditText) edit.findViewById(android.R.id.text1)).setText("Edited");
        Screens.click(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Edited", comments());
        assertEquals("C[Edited]", prop(node(), Property.Type.C));
        mAct.findViewById(R.id.comments).performLongClick();
        assertEquals("Edited", ((EditText) Screens.dialog().findViewById(android.R.id.text1))
                .getText().toString());
    }

    @Test
    public void aTapOnTheOpenDrawerStaysOffTheBoard() throws Exception {
        openGame();
        ((SlidingDrawer) mAct.findViewById(R.id.sliding)).open();
        Screens.settle();
        View modes = mAct.findViewById(R.id.drawer_review_root), board = mAct.findViewById(R.id.goban_view);
        int[] at = new int[2], boardAt = new int[2];
        modes.getLocationInWindow(at);
        board.getLocationInWindow(boardAt);
        float y = at[1] + modes.getHeight() + 10; // inside the drawer, below its modes
        assertTrue(y < boardAt[1] + board.getHeight());
        View window = mAct.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, y, 0));
        Screens.settle();
        assertEquals(mAct.mModel.getHistory().getRoot(), node());
        assertEquals(1, node().size());
    }

    @Test
    public void menuSavesSavesAsSharesAndShowsInfoKeepingAnnotations() throws Exception {
        openGame();
        Screens.click(mAct, R.id.button_next);
        Screens.click(mAct, R.id.mark_triangle);
        Screens.tap(mAct, 0, 0);
        File dir = new File(Environment.getExternalStorageDirectory(), "wegoigo/sgf");

        shadowOf(mAct).clickMenuItem(R.id.menu_save);
        Screens.settle();
        assertEquals("Saved game.sgf", ShadowToast.getTextOfLatestToast());
        String saved = new String(Files.readAllBytes(new File(dir, "game.sgf").toPath()));
        assertTrue(saved, saved.contains("TR[aa]") && saved.contains("LB[gg:A]")
                && saved.contains("C[Corner]") && saved.contains("(\n;W[cg])"));

        shadowOf(mAct).clickMenuItem(R.id.menu_save_as);
        AlertDialog saveAs = Screens.dialog();
        ((EditText) saveAs.findViewById(android.R.id.text1)).setText("copy");
        Screens.click(saveAs, DialogInterface.BUTTON_POSITIVE);
        Screens.settle();
        assertTrue(new String(Files.readAllBytes(new File(dir, "copy.sgf").toPath())).contains("TR[aa]"));

        shadowOf(mAct).clickMenuItem(R.id.menu_share);
        Screens.settle();
        Intent chooser = shadowOf(mAct).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/x-go-sgf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new String(Files.readAllBytes(new File(stream.getPath()).toPath())).contains("TR[aa]"));

        shadowOf(mAct).clickMenuItem(R.id.menu_game_info);
        Screens.settle();
        android.view.View info = mAct.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        assertEquals("Alice", ((TextView) info.findViewById(R.id.player_black)).getText().toString());
        assertEquals("2020-01-01", ((TextView) info.findViewById(R.id.date)).getText().toString());
    }

    @Test
    public void unreadableFilesAreReportedAndCollectionsRefused() throws Exception {
        mAct = Screens.open(ReviewGameActivity.class, Screens.sgf("sgf", "bad.sgf", "(;GM[1];B[cc")).get();
        assertEquals("SGF syntax error", ShadowToast.getTextOfLatestToast());

        mAct = Screens.open(ReviewGameActivity.class, Screens.sgf("sgf", "two.sgf", GAME + GAME)).get();
        assertEquals("This file is a collection of games", ShadowToast.getTextOfLatestToast());
        assertTrue(mAct.isFinishing());
    }

    @Test
    public void aLoadEndingWhileTheScreenIsPausedOrParkedIsShownOnResume() throws Exception {
        List<Runnable> jobs = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(jobs::add);
        File file = Screens.sgf("sgf", "game.sgf", GAME);
        for (boolean parked : new boolean[] { false, true }) {
            ActivityController<ReviewGameActivity> ctl = Screens.open(ReviewGameActivity.class, file);
            mAct = ctl.get();
            ctl.pause();
            if (parked) // onSaveInstanceState parks the loader on the application
                ctl.saveInstanceState(new Bundle()).stop();
            while (!jobs.isEmpty())
                jobs.remove(0).run();
            Screens.settle();
            if (parked)
                ctl.start();
            ctl.resume();
            Screens.settle();
            assertNotNull(mAct.getSupportFragmentManager().findFragmentByTag("goban"));
        }
    }

    @Test
    public void editAndDeleteModesReachTheRootWithoutAMove() throws Exception {
        openGame();
        Screens.click(mAct, R.id.button_next);
        Screens.tap(mAct, 2, 2);
        Screens.click(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(mAct.findViewById(R.id.button_pass).isEnabled());
        Screens.click(mAct, R.id.button_pass); // edit mode steps back to the root
        Screens.tap(mAct, 4, 4);
        assertEquals(ModelState.Type.EDIT_MOVE, mAct.mModel.getState());
        assertTrue(mAct.mModel.isFree(4, 4));

        Screens.click(mAct, R.id.button_next);
        Screens.tap(mAct, 2, 2);
        Screens.click(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        Screens.click(mAct, R.id.button_undo);
        assertEquals(ModelState.Type.PLAYER_BLACK, mAct.mModel.getState());

        Screens.click(mAct, R.id.button_next);
        Screens.click(mAct, R.id.delete_branch);
        Screens.click(mAct, R.id.button_undo);
        assertEquals(ModelState.Type.PLAYER_BLACK, mAct.mModel.getState());
        assertEquals(mAct.mModel.getHistory().getRoot(), node());
    }
}
