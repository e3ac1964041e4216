/*
 * Drives the player picker the way GameCreatorActivity opens it: a tap on the black seat sends an
 * intent, the picker is built from it, and its result is either read directly or handed back to
 * the creator with receiveResult. Installed engines are listed ahead of saved users. The tests
 * cover picking an engine, creating saved and quick players, multi-select delete in the action
 * mode, and the offer to get an engine when none is installed. Only tests that call
 * StandIns.install() have an engine row at position 0, which shifts every user row by one.
 */
package net.braririo.igo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import net.braririo.igo.db.WegoDatabase;
import net.braririo.igo.util.User;

import org.dalbevia.gtp.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.gtp.EngineService;

@RunWith(RobolectricTestRunner.class)
public class UserSelectActivityTest {

    @Before
    public void noSavedUsers() {
        // the database is a singleton that outlives each test's application
        WegoDatabase db = WegoDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Clears the users earlier tests left behind, so row counts and positions start from an
        // empty database.
        for (User user : db.getUsers())
            db.remove(user);
    }

    /** UserSelectActivity started with the intent a tap on the black seat sends. */
    private static UserSelectActivity openFromBlackSeat(GameCreatorActivity creator) {
        creator.findViewById(R.id.player_black).performClick();
        Intent pick = shadowOf(creator).getNextStartedActivity();
        UserSelectActivity select = Robolectric.buildActivity(UserSelectActivity.class, pick)
                .setup().visible().get();
        // Runs the work the picker posted while starting, so its rows exist before the caller
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return select;
    }

    private static ListView list(Activity select) {
        return (ListView) select.findViewById(android.R.id.list);
    }

    /**
     * Expects the latest dialog to be an AlertDialog with an EditText of id text1. The first idle
     * lets the dialog appear; the last lets the positive button's work finish before the caller
     * asserts.
     */
    private static void enterName(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.text1)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A picker that did not finish with RESULT_OK fails here, before its User extra is read.
     */
    private static User returned(Activity select) {
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        return (User) shadowOf(select).getResultIntent()
                .getSerializableExtra(UserSelectActivity.EXTRA_USER);
    }

    @Test
    public void enginesComeFirstAndTheTappedPlayerTakesTheSeat() {
        StandIns.install();
        GameCreatorActivity creator = Robolectric.setupActivity(GameCreatorActivity.class);
        WegoDatabase.getInstance(creator).createUser("Alice");
        WegoDatabase.getInstance(creator).createUser("Player 1");
        // Two users are created, yet the list is asserted to hold only two rows, the engine and
        // Alice, so "Player 1" is not among them.
        UserSelectActivity select = openFromBlackSeat(creator);

        ListView list = list(select);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(StandIns.ENGINE_NAME,
                ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText());
        // The engine row shows the AI icon; a user row hides it as INVISIBLE, which keeps its
        // space.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ai_icon).getVisibility());
        assertEquals("Alice", ((User) list.getAdapter().getItem(1)).name);
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.ai_icon).getVisibility());
        // The options menu is built directly, so its contents can be checked without showing it;
        // with an engine installed there is no item for adding one.
        MenuBuilder menu = new MenuBuilder(select);
        select.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.menu_add_ai));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // The returned User carries the engine's action, which is EngineService's class name, the
        // same as the filter action that install() registered.
        assertEquals(EngineService.class.getName(), returned(select).action);
        // Hands the picker's result to the creator as if the picker had returned, so the seat
        // label updates.
        shadowOf(creator).receiveResult(select.getIntent(), Activity.RESULT_OK,
                shadowOf(select).getResultIntent());
        assertEquals(StandIns.ENGINE_NAME,
                ((TextView) creator.findViewById(R.id.player_black)).getText().toString());
        creator.findViewById(R.id.button_create_game).performClick();
        // The game intent carries the chosen black player, who is marked as AI together with the
        // engine action that the game will bind.
        User black = (User) shadowOf(creator).getNextStartedActivity()
                .getSerializableExtra("net.braririo.igo.intent.extra.BLACK");
        assertTrue(black.isAi);
        assertEquals(EngineService.class.getName(), black.action);
    }

    @Test
    public void aNewUserIsSavedAndAQuickPlayerIsNot() {
        GameCreatorActivity creator = Robolectric.setupActivity(GameCreatorActivity.class);
        UserSelectActivity select = openFromBlackSeat(creator);
        // A new user goes through the name dialog, comes back as the result and is saved: the
        // database was empty, so Carol is at index 0.
        shadowOf(select).clickMenuItem(R.id.menu_new_user);
        enterName("Carol");
        assertEquals("Carol", returned(select).name);
        assertEquals("Carol", WegoDatabase.getInstance(select).getUsers().get(0).name);

        select = openFromBlackSeat(creator);
        ((ViewGroup) list(select).getParent()).getChildAt(2).performClick();
        enterName("Dave");
        assertEquals("Dave", returned(select).name);
        assertEquals(1, WegoDatabase.getInstance(select).getUsers().size());

        // A long press on the white seat opens the name dialog inside the creator itself, with no
        // picker, and the name goes straight to the seat.
        creator.findViewById(R.id.player_white).performLongClick();
        enterName("Erin");
        assertEquals("Erin", ((TextView) creator.findViewById(R.id.player_white)).getText().toString());
    }

    @Test
    public void deletingCheckedUsersClearsTheSeatOneWasLastIn() {
        StandIns.install();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication());
        // Alice is remembered as white and Bob as black; only Alice becomes a saved user below.
        prefs.edit().putString("last_white", "Alice").putString("last_black", "Bob").commit();
        GameCreatorActivity creator = Robolectric.setupActivity(GameCreatorActivity.class);
        WegoDatabase.getInstance(creator).createUser("Alice");
        WegoDatabase.getInstance(creator).createUser("Zed");
        UserSelectActivity select = openFromBlackSeat(creator);

        ListView list = list(select);
        // With the engine at 0, Alice is row 1 and Zed row 2; the long press starts the action
        // mode with Alice checked, and the two selector taps add Zed and the engine, giving "3
        // selected".
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        list.getChildAt(2).findViewById(R.id.selector).performClick();
        list.getChildAt(0).findViewById(R.id.selector).performClick();
        // The activity does not expose the action mode, so it is read from the decor view's
        // private field by reflection.
        ActionMode mode = ReflectionHelpers.getField(select.getWindow().getDecorView(),
                "mPrimaryActionMode");
        assertEquals("3 selected", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);

        // the engine stays: only saved players are deleted
        assertEquals(0, WegoDatabase.getInstance(select).getUsers().size());
        // Both saved users are gone and only the engine row remains; last_white is cleared because
        // Alice was deleted, and last_black keeps Bob, who was never saved.
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(prefs.contains("last_white"));
        assertEquals("Bob", prefs.getString("last_black", null));
    }

    @Test
    public void withNoEngineTheMenuOffersOne() {
        GameCreatorActivity creator = Robolectric.setupActivity(GameCreatorActivity.class);
        UserSelectActivity select = openFromBlackSeat(creator);
        MenuBuilder menu = new MenuBuilder(select);
        select.onCreateOptionsMenu(menu);
        // Without install() no engine is listed, so the menu offers one; choosing it starts an
        // ACTION_VIEW intent with a market: URI.
        assertNotNull(menu.findItem(R.id.menu_add_ai));
        shadowOf(select).clickMenuItem(R.id.menu_add_ai);
        Intent market = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market", market.getData().getScheme());
    }

    @Test
    public void checksScrolledOffScreenAreClearedAndDeleted() {
        GameCreatorActivity creator = Robolectric.setupActivity(GameCreatorActivity.class);
        // Thirty users are more than fit on screen, so checking and scrolling reach rows whose
        // views are off screen.
        for (int i = 0; i < 30; i++)
            WegoDatabase.getInstance(creator).createUser("User " + i);
        UserSelectActivity select = openFromBlackSeat(creator);
        ListView list = list(select);
        list.getChildAt(0).findViewById(R.id.selector).performClick();
        list.setSelection(29);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms that the list scrolled, so row 0's check now belongs to a row that is not
        // shown; finishing the mode must still clear it.
        assertTrue(list.getFirstVisiblePosition() > 0);
        ActionMode mode = ReflectionHelpers.getField(select.getWindow().getDecorView(),
                "mPrimaryActionMode");
        mode.finish();
        assertEquals(0, list.getCheckedItemCount());

        // Position 29 sits at child index 29 minus the first visible position, since only shown
        // rows have child views.
        list.getChildAt(29 - list.getFirstVisiblePosition()).findViewById(R.id.selector)
                .performClick();
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.selector).performClick();
        mode = ReflectionHelpers.getField(select.getWindow().getDecorView(), "mPrimaryActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // Both checked users, one checked while off screen, are deleted: 30 minus 2 gives 28, and
        // the checks are cleared afterwards.
        assertEquals(28, WegoDatabase.getInstance(select).getUsers().size());
        assertEquals(0, list.getCheckedItemCount());
    }
}
