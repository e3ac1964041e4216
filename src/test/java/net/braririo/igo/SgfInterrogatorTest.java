/*
 * Imports an sgf file opened from outside the app. A VIEW Intent is resolved through the manifest
 * and then used to build SgfInterrogator, whose buttons copy the file into a folder under wegoigo
 * and start the matching screen on the copy. Background work runs inline, and the looper is idled
 * after each click, so the copy and the started Intent exist before the checks. A separate test
 * covers two refusals: a name that would escape its target folder, and a source file that doesn't
 * exist. Each refusal shows a different error toast and starts nothing.
 */
package net.braririo.igo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import net.braririo.igo.goban.JosekiActivity;
import net.braririo.igo.goban.PlayGameActivity;
import net.braririo.igo.goban.StudyActivity;
import net.braririo.igo.goban.TsumegoActivity;

import org.dalbevia.gtp.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SgfInterrogatorTest {
    /**
     * Only the bytes of this record matter. Each copy is compared with it exactly.
     */
    private static final String GAME = "(;GM[1]FF[4]SZ[9];B[ee];W[cc])";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private File mWego;
    private File mSource;

    @Before
    public void setUp() throws Exception {
        // Makes the copy task finish on the calling thread within click().
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        mWego = new File(Environment.getExternalStorageDirectory(), "wegoigo");
        // The source sits outside wegoigo, in a Download folder, as a file manager would offer it.
        mSource = new File(new File(Environment.getExternalStorageDirectory(), "Download"),
                "problems.sgf");
        mSource.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(mSource);
        out.write(GAME.getBytes("UTF-8"));
        out.close();
    }

    /** A file manager's VIEW of the file, sent to the activity the manifest names for it. */
    private SgfInterrogator view(File file, String name) {
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), "application/x-go-sgf");
        if (name != null)
            view.putExtra(SgfInterrogator.EXTRA_NAME, name);
        // Resolving through the package manager checks that the manifest accepts a VIEW with the
        // sgf MIME type.
        String target = mApp.getPackageManager().resolveActivity(view, 0).activityInfo.name;
        assertEquals(SgfInterrogator.class.getName(), target);
        return Robolectric.buildActivity(SgfInterrogator.class, view).setup().get();
    }

    private static void click(SgfInterrogator act, int id) {
        act.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachButtonCopiesIntoItsFolderAndOpensItsMode() throws Exception {
        // The import screen reuses the home screen's button ids. Each button pairs with the folder
        // and screen at the same index.
        int[] buttons = { R.id.home_btn_continue, R.id.home_btn_study, R.id.home_btn_tsumego,
                R.id.home_btn_joseki };
        String[] folders = { "sgf", "archives", "tsumego", "joseki" };
        Class<?>[] modes = { PlayGameActivity.class, StudyActivity.class, TsumegoActivity.class,
                JosekiActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            // A fresh activity is built for each button, so every import starts from the same
            // intent.
            SgfInterrogator act = view(mSource, null);
            assertEquals("problems.sgf",
                    ((TextView) act.findViewById(R.id.import_filename)).getText().toString());
            click(act, buttons[i]);

            File copy = new File(new File(mWego, folders[i]), "problems.sgf");
            Intent started = shadowOf(mApp).getNextStartedActivity();
            assertEquals(modes[i].getName(), started.getComponent().getClassName());
            assertEquals(Uri.fromFile(copy), started.getData());
            // The copy must be byte for byte the source.
            assertEquals(GAME, new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        }
    }

    @Test
    public void importRefusesANameOutsideItsFolderAndAMissingSource() {
        // EXTRA_NAME replaces the file name. "../escape.sgf" would resolve from archives up into
        // wegoigo itself, so it is refused and no file appears there.
        click(view(mSource, "../escape.sgf"), R.id.home_btn_study);
        assertEquals(mApp.getString(R.string.error_import_io), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(mWego, "escape.sgf").exists());
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // A source that doesn't exist gives the error_import_404 message instead of the I/O error.
        click(view(new File(mSource.getParentFile(), "gone.sgf"), null), R.id.home_btn_joseki);
        assertEquals(mApp.getString(R.string.error_import_404), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
