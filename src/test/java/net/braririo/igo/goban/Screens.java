/*
 * Gives the goban screen tests one way to set up and drive a screen. reset clears static state
 * left by the previous test, sgf writes input files under external storage, open starts an
 * activity on such a file, and tap and click feed it input. Every driver ends in settle or a main
 * looper idle, so the app's background threads have finished and their posted results have run
 * before a test asserts. later also moves the looper's clock on for delayed posts.
 */
package net.braririo.igo.goban;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.nineoldandroids.animation.ValueAnimator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

import net.braririo.igo.db.WegoDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Test support for the goban screens: SGF files, the intents their callers send, and waiting. */
final class Screens {

    /** AsyncTasks run inline; the database singleton is rebuilt for each test's application. */
    static void reset() {
        // Drops animations an earlier test left running, so their callbacks cannot fire in this
        // one.
        ValueAnimator.clearAllAnimations();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The old instance is closed before its field is cleared, so nothing it holds open
        // outlives the test that made it; a null field is skipped.
        WegoDatabase old = ReflectionHelpers.getStaticField(WegoDatabase.class, "instance_");
        if (old != null)
            old.close();
        ReflectionHelpers.setStaticField(WegoDatabase.class, "instance_", null);
    }

    /** Writes an SGF file into wegoigo/folder, where the import screen copies files. */
    static File sgf(String folder, String name, String text) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "wegoigo/" + folder);
        dir.mkdirs();
        File file = new File(dir, name);
        // FileWriter truncates an existing file, so empty text empties that name; some tests call
        // this only to get the folder.
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }

    /** Starts a screen as SgfInterrogator does: new Intent(this, cls) with the copy's Uri. */
    static <T extends Activity> ActivityController<T> open(Class<T> cls, File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // A null file opens the screen with no data Uri.
        if (file != null)
            intent.setData(Uri.fromFile(file));
        // setup() takes the activity through create, start and resume; settle then lets the load
        // it starts finish.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller;
    }

    /**
     * Joins the app's worker threads (cache loads, database writes, preloads), then idles. The
     * cache's header writer runs until the cache closes; it is only let reach its sleep, since a
     * close before it first loops would skip its final write.
     */
    static void settle() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String name = t.getClass().getName();
            // Matches on the thread's class name, not on the thread's own name.
            if (name.endsWith("RootHeaderUpdateThread")) {
                // Spins until the header thread sleeps or ends; a join would block, since it only
                // ends when the cache closes.
                while (t.isAlive() && t.getState() != Thread.State.TIMED_WAITING)
                    Thread.yield();
            } else if (name.startsWith("net.braririo")) {
                try {
                    // Every other thread of the app's package is waited on to its end, so one that
                    // never ends hangs the test.
                    t.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper on through delayed posts (answers, cache results). */
    static void later(long ms) {
        // Calls add up on the looper clock: later(1700) then later(100) reach a post due 1800 ms
        // on; settle then waits on threads those posts started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    static AlertDialog dialog() {
        // Idles first so a posted show has happened; null comes back if no dialog was shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** A tap on the board, as TouchController hands it to the model. */
    static void tap(AbstractGobanActivity act, int x, int y) {
        // x and y are board points, column then row: tap(act, 3, 4) plays the SGF point de.
        act.mModel.dispatchInput(x, y);
        settle();
    }

    static void click(Activity act, int id) {
        act.findViewById(id).performClick();
        settle();
    }

    static void click(AlertDialog dialog, int button) {
        // Only idles, without joining worker threads as click on a view does.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
