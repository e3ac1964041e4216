/*
 * Plays 9x9 games through GameCreatorActivity and PlayGameActivity against the EngineService and
 * CountingScorer that StandIns registers before every test. startGame stores the creator's
 * remembered settings, clicks create and builds the game from the intent that click sent. Because
 * engine replies arrive asynchronously, StandIns.settle() runs after each input so that the model
 * and views show the answer before assertions. Board points are given to dispatchInput as column
 * and row from 0, so (4,4) is the centre, e5.
 */
package net.braririo.igo.goban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.os.RemoteException;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


import net.braririo.igo.GameCreatorActivity;
import net.braririo.igo.Preferences;
import net.braririo.igo.StandIns;
import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.props.Move;
import net.braririo.igo.history.props.Territory;
import net.braririo.igo.model.ModelState;
import net.braririo.igo.model.states.GtpAiState;

import org.dalbevia.gtp.IGtpClient;
import org.dalbevia.gtp.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.gtp.CountingScorer;
import standin.gtp.EngineService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIns.ImplicitServiceIntents.class)
public class GtpGameTest {

    @Before
    public void installStandIns() {
        StandIns.install();
    }

    /** The 9x9 game GameCreatorActivity starts, with the stand-in engine as white if asked. */
    private static PlayGameActivity startGame(boolean engineWhite) throws Exception {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).edit();
        // Board size index 0 is the 9x9 board; AI level 2 shows up as 3 in the root's AI property,
        // as the first test asserts.
        prefs.putInt(Preferences.LAST_BOARD_SIZE_KEY, 0).putInt(Preferences.LAST_AI_LEVEL_KEY, 2);
        // Only when asked is white remembered as an AI with EngineService's action; otherwise both
        // seats are played by dispatchInput.
        if (engineWhite)
            prefs.putString(Preferences.LAST_WHITE_NAME_KEY, StandIns.ENGINE_NAME)
                    .putBoolean(Preferences.LAST_WHITE_AI_KEY, true)
                    .putString(Preferences.LAST_WHITE_ACTION, EngineService.class.getName());
        prefs.commit();
        GameCreatorActivity creator = Robolectric.setupActivity(GameCreatorActivity.class);
        creator.findViewById(R.id.button_create_game).performClick();
        Intent start = shadowOf(creator).getNextStartedActivity();
        PlayGameActivity game = Robolectric.buildActivity(PlayGameActivity.class, start)
                .setup().visible().get();
        // Lets the engine connection and its setup finish before the test makes a move.
        StandIns.settle();
        return game;
    }

    private static Move lastMove(PlayGameActivity game) {
        // get() is the current history node, whose move is the last one played.
        return game.mModel.getHistory().get().getMove();
    }

    private static HistoryProperties currentProperties(PlayGameActivity game) {
        return game.mModel.getHistory().get().getProperties();
    }

    @Test
    public void theEngineAnswersMovesUndoAndTheClosingPass() throws Exception {
        PlayGameActivity game = startGame(true);
        assertEquals(3, game.mModel.getHistory().getRoot().getProperties()
                .getInfo(Property.Type.AI).getIntValue());
        View thinking = game.findViewById(R.id.progress_white);

        game.mModel.dispatchInput(4, 4);
        // The white progress view is shown while the engine is thinking and hidden once its reply
        // has been applied.
        assertEquals(View.VISIBLE, thinking.getVisibility());
        StandIns.settle();
        assertEquals(View.GONE, thinking.getVisibility());
        assertFalse(lastMove(game).isBlack());
        assertTrue(lastMove(game).equals(0, 8)); // A1, the engine's first legal point
        assertEquals(ModelState.Type.PLAYER_BLACK, game.mModel.getState());

        // undo takes back the engine's move and the one before it
        game.findViewById(R.id.button_undo).performClick();
        StandIns.settle();
        // After undo the current node is the root again, and it is black's turn.
        assertTrue(game.mModel.getHistory().get().getId().isRoot());
        assertEquals(ModelState.Type.PLAYER_BLACK, game.mModel.getState());
        game.mModel.dispatchInput(4, 4);
        StandIns.settle();
        assertTrue(lastMove(game).equals(0, 8));

        // ahead on the count after black's pass, the engine passes too: the game ends
        game.findViewById(R.id.button_pass).performClick();
        StandIns.settle();
        // The result is written to the root's RE property and also shown as a toast.
        assertEquals("W+6.5", game.mModel.getHistory().getRoot().getProperties()
                .getText(Property.Type.RE));
        assertEquals("Final score: W+6.5", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScoreButtonShowsTheEnginesTerritoryEstimate() throws Exception {
        PlayGameActivity game = startGame(true);
        // black walls off the top row while the engine fills the bottom one
        for (int x = 0; x < 9; x++) {
            game.mModel.dispatchInput(x, 1);
            StandIns.settle();
        }
        // The score button is shown once the eighteen moves are on the board.
        assertEquals(View.VISIBLE, game.findViewById(R.id.button_score).getVisibility());
        game.findViewById(R.id.button_score).performClick();
        StandIns.settle();
        assertEquals("Estimate: B+2.5", ShadowToast.getTextOfLatestToast());
        // The estimate marks nine black territory points, the whole top row, including ea at
        // column 4, row 0; no white territory is marked.
        assertEquals(9, ((Territory) currentProperties(game).get(Property.Type.TB)).getPoints().size());
        assertTrue(((Territory) currentProperties(game).get(Property.Type.TB)).getPoints().contains("ea"));
        assertFalse(currentProperties(game).has(Property.Type.TW));

        // A second click hides the estimate and removes its territory marks.
        game.findViewById(R.id.button_score).performClick();
        assertFalse(currentProperties(game).has(Property.Type.TB));
    }

    @Test
    public void withoutAnEngineTheScorerAppCountsTheBoard() throws Exception {
        PlayGameActivity game = startGame(false);
        for (int x = 0; x < 9; x++) {
            // Black plays row 1 and white row 7, alternating, so after nine rounds both rows are
            // walled off by humans.
            game.mModel.dispatchInput(x, 1);
            game.mModel.dispatchInput(x, 7);
        }
        StandIns.settle();
        assertEquals(View.VISIBLE, game.findViewById(R.id.button_score).getVisibility());
        game.findViewById(R.id.button_score).performClick();
        // With no engine, scoring starts the scorer activity, and the progress view stays visible
        // until its result returns.
        assertEquals(View.VISIBLE, game.findViewById(R.id.button_score_progress).getVisibility());
        StandIns.settle();

        // the scorer app runs on the request and its result comes back to the game
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        // The scorer is built from a copy of the request intent and created; its result code and
        // intent are then fed back to the game.
        Activity scorer = Robolectric.buildActivity(CountingScorer.class, new Intent(request.intent))
                .create().get();
        shadowOf(game).receiveResult(request.intent, shadowOf(scorer).getResultCode(),
                shadowOf(scorer).getResultIntent());
        StandIns.settle();
        assertEquals("Estimate: W+6.5", ShadowToast.getTextOfLatestToast());
        assertEquals(9, ((Territory) currentProperties(game).get(Property.Type.TB)).getPoints().size());
        // White's territory includes ai, column 0, row 8, on the bottom row.
        assertTrue(((Territory) currentProperties(game).get(Property.Type.TW)).getPoints().contains("ai"));
        assertEquals(View.GONE, game.findViewById(R.id.button_score_progress).getVisibility());

        game.findViewById(R.id.button_score).performClick();
        assertFalse(currentProperties(game).has(Property.Type.TW));
    }

    @Test
    public void aRefusedEngineLeavesTheSeatToAHuman() throws Exception {
        // Makes every bind on the engine action fail, so the game falls back to a human white
        // player.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable(EngineService.class.getName());
        PlayGameActivity game = startGame(true);
        assertEquals("Could not connect to the AI player", ShadowToast.getTextOfLatestToast());
        assertFalse(game.mModel.getState(ModelState.Type.PLAYER_WHITE) instanceof GtpAiState);
        game.mModel.dispatchInput(4, 4);
        // The second input is played as white's move by hand, which shows that the seat went to a
        // human.
        game.mModel.dispatchInput(2, 2);
        assertTrue(lastMove(game).equals(2, 2));
        assertFalse(lastMove(game).isBlack());
    }

    @Test
    public void theEngineIsToldTheOpponentsFirstMoveOnce() throws Exception {
        final List<String> sent = new ArrayList<>();
        final Intent bind = new Intent(EngineService.class.getName());
        final IGtpClient engine = IGtpClient.Stub.asInterface(
                Robolectric.buildService(EngineService.class, bind).create().get().onBind(bind));
        // Registered after install() for the same intent, so the game binds this proxy, which
        // records each command before passing it on.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(StandIns.PACKAGE, bind.getAction()), new IGtpClient.Stub() {
                    public String sendGTP(String command) throws RemoteException {
                        sent.add(command);
                        return engine.sendGTP(command);
                    }

                    public boolean canEstimateTerritory() throws RemoteException {
                        return engine.canEstimateTerritory();
                    }
                });
        PlayGameActivity game = startGame(true);
        game.mModel.dispatchInput(4, 4);
        StandIns.settle();
        // The count must be exactly 1: sending black's centre move twice would fail, and the
        // engine's reply must still be A1.
        assertEquals(1, Collections.frequency(sent, "play black e5"));
        assertTrue(lastMove(game).equals(0, 8));
    }
}
