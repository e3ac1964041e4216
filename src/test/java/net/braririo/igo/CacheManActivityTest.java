/*
 * Checks the cache manager screen from start to finish. Three cached histories are written
 * straight into the database, the activity lists them, a tap removes one row, and the clear-all
 * menu item empties both the list and the database once its question is confirmed. Background
 * tasks run inline, and the main looper is idled after each action, so the list already shows the
 * finished work when each assertion runs.
 */
package net.braririo.igo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.braririo.igo.db.WegoDatabase;
import net.braririo.igo.history.impl.DBHistory;

import org.dalbevia.gtp.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CacheManActivityTest {

    @Before
    public void setUp() {
        // Runs AsyncTask work on the calling thread, so its result is already posted when idle()
        // drains the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // one database per test: this test's application, not an earlier one's
        ReflectionHelpers.setStaticField(WegoDatabase.class, "instance_", null);
    }

    /**
     * Delivers every queued main-thread message, such as the list refresh posted after a delete
     * finishes.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(ListView list, int i) {
        return ((TextView) list.getChildAt(i)).getText().toString();
    }

    @Test
    public void tapDeletesAnEntryAndClearAllWipesAfterAsking() {
        // filled the way a goban screen's load fills it
        WegoDatabase db = WegoDatabase.getInstance(RuntimeEnvironment.getApplication());
        File wego = new File(Environment.getExternalStorageDirectory(), "wegoigo");
        String[] files = { new File(wego, "archives/games.sgf").getPath(),
                new File(wego, "tsumego/tsumego.sgf").getPath(), "/elsewhere/x.sgf" };
        for (String file : files)
            db.hasCachedHistory(file, new DBHistory(db));

        CacheManActivity cache = Robolectric.buildActivity(CacheManActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CacheManActivity.class))
                .setup().visible().get();
        ListView list = (ListView) cache.findViewById(android.R.id.list);
        assertEquals(3, list.getCount());
        // Paths under the wegoigo folder show that prefix replaced by "... ", while the outside
        // path appears in full. The expected order puts the outside path first.
        assertEquals("/elsewhere/x.sgf", row(list, 0));
        assertEquals("... /archives/games.sgf", row(list, 1));

        // Tapping row 1 deletes the archives entry, so the tsumego entry moves up into row 1.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle();
        assertEquals(2, list.getCount());
        assertEquals("... /tsumego/tsumego.sgf", row(list, 1));

        shadowOf(cache).clickMenuItem(R.id.menu_clear_all);
        idle();
        // Clear all only asks at first. Nothing is removed until the positive button of the newest
        // dialog is pressed.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getCount());
        // The database is checked as well as the adapter, so a clear that only emptied the view
        // would fail here.
        assertEquals(0, db.getCachedHistories().getCount());
    }
}
