/*
 * Drives PlayGameActivity from the intent GameCreatorActivity sends, tapping the board through
 * GobanView's window positions or feeding moves straight to the Model. It checks rules, handicaps,
 * saving, sharing, autosave, settings and restored state. Background tasks run inline and idle
 * advances the main looper after each action, so assertions see the prepared board and the last
 * action's effects.
 */
package net.braririo.igo.goban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.google.ads.AdView;
import com.nineoldandroids.animation.ValueAnimator;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.braririo.igo.GameCreatorActivity;
import net.braririo.igo.Preferences;
import net.braririo.igo.SgfChooserActivity;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.props.Place;
import net.braririo.igo.history.props.Territory;
import net.braririo.igo.history.sgf.SgfWriter;
import net.braririo.igo.model.Model;
import net.braririo.igo.model.ModelState;
import net.braririo.igo.model.Stone;
import net.braririo.igo.ui.GobanView;

import org.dalbevia.gtp.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayGameActivityTest {

    /**
     * Controller of the screen opened last by start, used to pause, save state and destroy it;
     * start overwrites it, so a test tears one screen down before starting the next.
     */
    private ActivityController<PlayGameActivity> mCtl;

    @Before
    public void setUp() {
        // Animator state is static, so animations queued by an earlier test are dropped first.
        ValueAnimator.clearAllAnimations();
        // SgfWriter, the SGF loader and the fast-forward run their background part at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Runs main-looper work due within 300 ms, past the 200 ms board delay with room to spare;
     * every helper that acts on the screen calls it before any assertion.
     */
    private static void idle() {
        // The board is prepared 200 ms after the game screen starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The intent GameCreatorActivity's create button sends. */
    private static Intent newGame(int sizePosition, int handicapProgress, boolean custom) {
        // Sets the size spinner, handicap seek bar and fixed or custom radio button, then presses
        // create. In these tests a custom progress of 1 asks for two handicap taps, and a fixed
        // progress of 2 gives the stones of HANDICAPS[board][1].
        GameCreatorActivity creator = Robolectric.setupActivity(GameCreatorActivity.class);
        ((Spinner) creator.findViewById(R.id.board_size)).setSelection(sizePosition);
        ((SeekBar) creator.findViewById(R.id.handicaps)).setProgress(handicapProgress);
        ((RadioButton) creator.findViewById(custom ? R.id.handicap_type_custom : R.id.handicap_type_fixed))
                .setChecked(true);
        creator.findViewById(R.id.button_create_game).performClick();
        return shadowOf(creator).getNextStartedActivity();
    }

    private PlayGameActivity start(Intent intent) {
        mCtl = Robolectric.buildActivity(PlayGameActivity.class, intent).setup();
        idle();
        return mCtl.get();
    }

    /** A finger put down and lifted on the board's point (x, y). */
    private static void tap(PlayGameActivity act, int x, int y) {
        GobanView view = (GobanView) act.findViewById(R.id.goban_view);
        float[] pos = new float[2];
        // Converts the board point through the view's zoom, so the tap lands on that point
        // whatever the scale or layout.
        view.getZoomMan().getWindowPos(x, y, pos);
        long t = SystemClock.uptimeMillis();
        // Down and up share one time and position, so the view sees a tap with no movement or hold
        // between them.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pos[0], pos[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, pos[0], pos[1], 0));
        idle();
    }

    private static void click(PlayGameActivity act, int id) {
        act.findViewById(id).performClick();
        idle();
    }

    private static String text(PlayGameActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /**
     * Feeds x,y pairs straight to the model, bypassing touch; the loop stops when no full pair is
     * left, so 14 values play 7 moves and an odd last value is ignored.
     */
    private static void play(Model model, int... points) {
        for (int i = 0; i + 1 < points.length; i += 2)
            model.dispatchInput(points[i], points[i + 1]);
        idle();
    }

    /**
     * Runs both create and prepare on a fresh menu so check marks and visibility match the screen
     * now; findItem returns null for an item left out.
     */
    private static Menu menu(PlayGameActivity act) {
        Menu menu = new MenuBuilder(act);
        act.onCreateOptionsMenu(menu);
        act.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static File sgf(String name) {
        return new File(Environment.getExternalStorageDirectory(), "wegoigo/sgf/" + name);
    }

    /**
     * Lists a placement property's stones as encoded SGF points in stored order; the node must
     * carry that property, since getStones is called on whatever get returns.
     */
    private static List<String> points(IHistoryNode node, Property.Type type) {
        List<String> result = new ArrayList<String>();
        for (Stone s : ((Place) node.getProperties().get(type)).getStones())
            result.add(s.getEncodedPos());
        return result;
    }

    @Test
    public void tapsPlayInTurnCaptureUndoRewindNextAndPass() {
        PlayGameActivity act = start(newGame(0, 0, false));
        Model model = act.mModel;

        tap(act, 1, 0);
        tap(act, 0, 0);
        tap(act, 0, 1);
        assertTrue(model.isFree(0, 0));
        assertEquals("+1", text(act, R.id.score_black));
        assertEquals(ModelState.Type.PLAYER_WHITE, model.getState());

        click(act, R.id.button_undo);
        assertFalse(model.isFree(0, 0));
        assertEquals("", text(act, R.id.score_black));
        click(act, R.id.button_next);
        assertTrue(model.isFree(0, 0));

        click(act, R.id.button_rewind);
        assertFalse(act.findViewById(R.id.button_undo).isEnabled());
        assertTrue(model.isFree(1, 0));
        for (int i = 0; i < 3; i++)
            click(act, R.id.button_next);
        assertEquals("+1", text(act, R.id.score_black));

        click(act, R.id.button_pass);
        assertEquals(act.getString(R.string.pass_comment, "Player 2"), text(act, R.id.comments));
        assertEquals(ModelState.Type.PLAYER_BLACK, model.getState());
    }

    @Test
    public void theBannerIsAddedToItsHostOneSecondAfterTheBoard() {
        PlayGameActivity act = start(newGame(0, 0, false));
        ViewGroup host = (ViewGroup) act.findViewById(R.id.adView2);
        assertEquals(0, host.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(host.getChildAt(0) instanceof AdView);
    }

    @Test
    public void occupiedSuicideAndKoAreRefusedAndGroupsAreCaptured() {
        PlayGameActivity act = start(newGame(0, 0, false));
        Model model = act.mModel;
        // Black and white mouths side by side at the top left, then black elsewhere.
        play(model, 1, 0, 2, 0, 0, 1, 3, 1, 1, 2, 2, 2, 8, 8);

        play(model, 0, 0);
        assertEquals(act.getString(R.string.badmove_suicide), ShadowToast.getTextOfLatestToast());
        play(model, 1, 0);
        assertEquals(act.getString(R.string.badmove_stone), ShadowToast.getTextOfLatestToast());
        assertEquals(ModelState.Type.PLAYER_WHITE, model.getState());

        play(model, 1, 1, 2, 1);
        assertTrue(model.isFree(1, 1));
        play(model, 1, 1);
        assertEquals(act.getString(R.string.badmove_ko), ShadowToast.getTextOfLatestToast());
        assertTrue(model.isFree(1, 1));
        assertEquals(ModelState.Type.PLAYER_WHITE, model.getState());

        // A white group of two on the top edge loses its last liberty.
        play(model, 6, 0, 6, 1, 7, 0, 7, 1, 4, 4, 5, 0, 4, 5, 8, 0);
        // Black's 6,1, 7,1, 5,0 and 8,0 fill the pair's four liberties; two stones plus the one
        // taken in the ko give black +3, and one undo restores both stones.
        assertTrue(model.isFree(6, 0));
        assertTrue(model.isFree(7, 0));
        assertEquals("+3", text(act, R.id.score_black));
        click(act, R.id.button_undo);
        assertFalse(model.isFree(6, 0));
        assertFalse(model.isFree(7, 0));
    }

    @Test
    public void fixedHandicapStonesGoOnEachBoardAndWhiteStarts() {
        for (int board = 0; board < 3; board++) {
            PlayGameActivity act = start(newGame(board, 2, false));
            Model model = act.mModel;
            List<String> stones = Arrays.asList(PlayGameActivity.HANDICAPS[board][1]);
            assertEquals(stones, points(model.getHistory().getRoot(), Property.Type.AB));
            assertEquals(ModelState.Type.PLAYER_WHITE, model.getState());

            play(model, Stone.decodeX(stones.get(0)), Stone.decodeY(stones.get(0)));
            assertEquals(act.getString(R.string.badmove_stone), ShadowToast.getTextOfLatestToast());
            mCtl.pause().stop().destroy();
        }
    }

    @Test
    public void customHandicapIsPlacedByTapsBeforeWhitesFirstMove() {
        PlayGameActivity act = start(newGame(0, 1, true));
        Model model = act.mModel;
        assertEquals(ModelState.Type.FREE_HANDICAP, model.getState());

        tap(act, 4, 4);
        assertEquals(ModelState.Type.FREE_HANDICAP, model.getState());
        tap(act, 2, 2);
        assertEquals(Arrays.asList("ee", "cc"),
                points(model.getHistory().getRoot(), Property.Type.AB));
        assertEquals(ModelState.Type.PLAYER_WHITE, model.getState());

        tap(act, 2, 2);
        assertEquals(act.getString(R.string.badmove_stone), ShadowToast.getTextOfLatestToast());
        tap(act, 6, 6);
        assertFalse(model.getHistory().get().getMove().isBlack());
    }

    @Test
    public void theLastStoneIsMovedThroughTheChangeStoneDialog() {
        PlayGameActivity act = start(newGame(0, 0, false));
        Model model = act.mModel;
        tap(act, 2, 2);
        tap(act, 3, 3);

        tap(act, 3, 3);
        Screens.click(Screens.dialog(), AlertDialog.BUTTON_POSITIVE);
        idle();
        assertEquals(ModelState.Type.EDIT_MOVE, model.getState());

        tap(act, 4, 4);
        assertEquals("W[ee]", model.getHistory().get().getMove().toString());
        assertEquals(ModelState.Type.PLAYER_BLACK, model.getState());
        assertFalse(model.isFree(4, 4));
        tap(act, 3, 3);
        assertEquals("B[dd]", model.getHistory().get().getMove().toString());
    }

    @Test
    public void saveAsShowsGameInfoAndTheChooserLoadsTheSamePosition() throws Exception {
        PlayGameActivity act = start(newGame(0, 0, false));
        tap(act, 2, 2);
        tap(act, 3, 3);
        tap(act, 4, 4);
        assertNull(menu(act).findItem(R.id.menu_save));

        shadowOf(act).clickMenuItem(R.id.menu_save_as);
        idle();
        AlertDialog dialog = Screens.dialog();
        ((EditText) dialog.findViewById(android.R.id.text1)).setText("mygame");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(act.getString(R.string.save_success, "mygame.sgf"),
                ShadowToast.getTextOfLatestToast());
        assertTrue(sgf("mygame.sgf").exists());

        // The save gave the root a date, which game info shows.
        shadowOf(act).clickMenuItem(R.id.menu_game_info);
        idle();
        View info = act.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        assertEquals(SgfWriter.getDate().toString(), ((TextView) info.findViewById(R.id.date)).getText());
        assertEquals("Player 1", ((TextView) info.findViewById(R.id.player_black)).getText());
        mCtl.pause().stop().destroy();

        // The home screen's continue: the chooser picks the saved file.
        PlayGameActivity loaded = start(new Intent(act, PlayGameActivity.class)
                .putExtra(PlayGameActivity.EXTRA_CONTINUE, true));
        // With EXTRA_CONTINUE and no data the screen starts the chooser at once; the saved file is
        // handed back as if picked there.
        Intent chooser = shadowOf(loaded).getNextStartedActivity();
        assertEquals(SgfChooserActivity.class.getName(), chooser.getComponent().getClassName());
        shadowOf(loaded).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(sgf("mygame.sgf"))));
        idle();
        Model model = loaded.mModel;
        assertEquals("B[ee]", model.getHistory().get().getMove().toString());
        assertFalse(model.isFree(2, 2) || model.isFree(3, 3) || model.isFree(4, 4));
        assertEquals(ModelState.Type.PLAYER_WHITE, model.getState());

        tap(loaded, 5, 5);
        shadowOf(loaded).clickMenuItem(R.id.menu_save);
        idle();
        // White's 5,5 is ff and must be the last node written, closing the tree in the same file.
        assertTrue(new String(Files.readAllBytes(sgf("mygame.sgf").toPath())).contains(";W[ff])"));
    }

    @Test
    public void aFailedSaveIsTold() throws Exception {
        PlayGameActivity act = start(newGame(0, 0, false));
        // A file where the save folder should be.
        File folder = PlayGameActivity.getDefaultDirectory(act);
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());

        shadowOf(act).clickMenuItem(R.id.menu_save_as);
        idle();
        AlertDialog dialog = Screens.dialog();
        ((EditText) dialog.findViewById(android.R.id.text1)).setText("lost");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(act.getString(R.string.save_fail, "lost.sgf"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheGameFile() throws Exception {
        PlayGameActivity act = start(newGame(0, 0, false));
        tap(act, 2, 2);

        shadowOf(act).clickMenuItem(R.id.menu_share);
        idle();
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/x-go-sgf", send.getType());
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains(";B[cc]"));
    }

    @Test
    public void saveVariationsKeepsOrDropsUndoneMoves() {
        PlayGameActivity act = start(newGame(0, 0, false));
        IHistoryNode root = act.mModel.getHistory().getRoot();
        Menu menu = menu(act);
        assertTrue(menu.findItem(R.id.menu_save_variations).isChecked());

        act.onOptionsItemSelected(menu.findItem(R.id.menu_save_variations));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(act)
                .getBoolean("save_variations", true));
        tap(act, 2, 2);
        click(act, R.id.button_undo);
        assertEquals(0, root.size());

        act.onOptionsItemSelected(menu.findItem(R.id.menu_save_variations));
        tap(act, 2, 2);
        click(act, R.id.button_undo);
        assertEquals(1, root.size());
        assertTrue(act.findViewById(R.id.button_next).isEnabled());
    }

    @Test
    public void leavingAutosavesQuickloadResumesAndAbandonDropsIt() {
        PlayGameActivity act = start(newGame(0, 0, false));
        tap(act, 1, 0);
        tap(act, 0, 0);
        tap(act, 0, 1);
        act.onBackPressed();
        assertTrue(act.isFinishing());
        mCtl.pause().stop().destroy();
        File autosave = PlayGameActivity.getAutoSaveFile(act);
        assertTrue(autosave.exists());

        // The home screen's resume.
        PlayGameActivity resumed = start(new Intent(act, PlayGameActivity.class)
                .setData(Uri.fromFile(autosave))
                .putExtra(PlayGameActivity.EXTRA_QUICKLOAD, true));
        idle();
        Model model = resumed.mModel;
        assertEquals("B[ab]", model.getHistory().get().getMove().toString());
        assertTrue(model.isFree(0, 0));
        assertFalse(model.isFree(1, 0));
        assertEquals("+1", text(resumed, R.id.score_black));
        assertEquals(ModelState.Type.PLAYER_WHITE, model.getState());
        assertNull(menu(resumed).findItem(R.id.menu_save));

        tap(resumed, 5, 5);
        shadowOf(resumed).clickMenuItem(R.id.menu_abandon);
        assertTrue(resumed.isFinishing());
        mCtl.pause().stop().destroy();
        assertFalse(autosave.exists());
    }

    @Test
    public void settingsChangeTheGameScreen() {
        Preferences prefs = Robolectric.setupActivity(Preferences.class);
        Intent game = newGame(0, 0, false);
        for (int round = 0; round < 2; round++) {
            boolean changed = round == 1;
            PlayGameActivity act = start(game);
            int flags = act.getWindow().getAttributes().flags;
            assertEquals(!changed, (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
            GobanView view = (GobanView) act.findViewById(R.id.goban_view);
            assertEquals(changed, view.getKeepScreenOn());
            Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            view.draw(canvas);
            // The wood tile is drawn unless the simple board is chosen.
            assertEquals(!changed, shadowOf(canvas).getDescription().contains("drawable/wood_tile"));
            assertEquals(!changed, menu(act).findItem(R.id.menu_save_variations).isChecked());
            mCtl.pause().stop().destroy();

            for (String key : new String[] {"full_screen", "keep_screen", "simple_board", "save_variations"}) {
                CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference(key);
                box.setChecked(!box.isChecked());
            }
        }
    }

    @Test
    public void savedInstanceStateKeepsTheGame() {
        GameCreatorActivity creator = Robolectric.setupActivity(GameCreatorActivity.class);
        ((Spinner) creator.findViewById(R.id.board_size)).setSelection(0);
        ((SeekBar) creator.findViewById(R.id.handicaps)).setProgress(1);
        creator.onPlayerCreated(R.id.player_black, "Sai]");
        creator.findViewById(R.id.button_create_game).performClick();
        Intent game = shadowOf(creator).getNextStartedActivity();
        PlayGameActivity act = start(game);
        Model model = act.mModel;
        play(model, 0, 0, 1, 0, 8, 8, 0, 1);
        model.getHistory().get().addProperty(new Territory(Property.Type.TB, Arrays.asList("ee")));

        // Leaving the app parcels the saved state.
        Bundle state = new Bundle();
        mCtl.pause().saveInstanceState(state).stop();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle copy = parcel.readBundle(getClass().getClassLoader());

        // Back in the same screen: no doubled handicap, and undo brings the capture back.
        mCtl.start().resume();
        idle();
        assertEquals(2, points(model.getHistory().getRoot(), Property.Type.AB).size());
        click(act, R.id.button_undo);
        assertFalse(model.isFree(0, 0));
        mCtl.pause().stop().destroy();

        // A new screen from the parceled state.
        mCtl = Robolectric.buildActivity(PlayGameActivity.class, game).setup(copy);
        idle();
        IHistoryNode node = mCtl.get().mModel.getHistory().get();
        assertEquals("B[ab]", node.getMove().toString());
        assertTrue(node.getProperties().has(Property.Type.TB));
        assertEquals(2, points(mCtl.get().mModel.getHistory().getRoot(), Property.Type.AB).size());
        assertEquals("Sai]", text(mCtl.get(), R.id.player_black));
        assertNotNull(mCtl.get().mModel.getState());
    }

    @Test
    public void aPauseBeforeTheBoardIsPreparedPreparesItOnResume() {
        mCtl = Robolectric.buildActivity(PlayGameActivity.class, newGame(0, 0, false)).setup();
        mCtl.pause().resume();
        idle();
        assertNotNull(mCtl.get().getSupportFragmentManager().findFragmentByTag("goban"));
    }

    @Test
    public void aShareWithoutItsFolderIsToldAsFailed() throws Exception {
        PlayGameActivity act = start(newGame(0, 0, false));
        // A file where the share folder should be.
        File folder = new File(Environment.getExternalStorageDirectory(), "wegoigo/share");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        shadowOf(act).clickMenuItem(R.id.menu_share);
        idle();
        assertEquals(act.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aHandicapPointTappedTwiceCountsOnce() {
        PlayGameActivity act = start(newGame(0, 1, true));
        tap(act, 4, 4);
        tap(act, 4, 4);
        assertEquals(act.getString(R.string.badmove_stone), ShadowToast.getTextOfLatestToast());
        assertEquals(ModelState.Type.FREE_HANDICAP, act.mModel.getState());
        tap(act, 2, 2);
        assertEquals(Arrays.asList("ee", "cc"),
                points(act.mModel.getHistory().getRoot(), Property.Type.AB));
        assertEquals(ModelState.Type.PLAYER_WHITE, act.mModel.getState());
    }

    @Test
    public void aKoMayBeRetakenAfterEachSideTakesAPair() {
        // Besides the mouths of the capture test, black 6,0 and 7,0 keep one liberty at 8,0, white
        // 0,8 and 1,8 keep one at 2,8, and black 2,1 takes the ko stone at 1,1.
        PlayGameActivity act = start(newGame(0, 0, false));
        Model model = act.mModel;
        // Two mouths at the top left, a black pair on the top edge and a white pair on the
        // bottom edge; then white plays into black's mouth and black takes it.
        play(model, 1, 0, 2, 0, 0, 1, 3, 1, 1, 2, 2, 2, 6, 0, 6, 1, 7, 0, 7, 1, 0, 7, 0, 8,
                1, 7, 1, 8, 4, 4, 5, 0, 4, 5, 1, 1, 2, 1);
        // White takes the black pair at 8,0 and black the white pair at 2,8; after those captures
        // white's retake at 1,1 is accepted, removing black 2,1 and leaving black to play.
        play(model, 8, 0, 2, 8, 1, 1);
        assertTrue(model.isFree(2, 1));
        assertFalse(model.isFree(1, 1));
        assertEquals(ModelState.Type.PLAYER_BLACK, model.getState());
    }
}
