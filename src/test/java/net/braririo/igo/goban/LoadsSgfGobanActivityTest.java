/*
 * Opens each SGF-loading screen without a file and checks that it starts SgfChooserActivity for a
 * result. The chooser is pointed at the screen's own folder under wegoigo on external storage,
 * with collections allowed or not. The file returned with RESULT_OK must load until the progress
 * view is GONE. A cancelled chooser finishes the screen instead.
 */
package net.braririo.igo.goban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;

import net.braririo.igo.SgfChooserActivity;

import org.dalbevia.gtp.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoadsSgfGobanActivityTest {

    @Before
    public void setUp() {
        Screens.reset();
    }

    @Test
    public void startedFromHomeEachScreenOpensTheChooserOnItsFolderAndLoadsTheChosenFile()
            throws Exception {
        // Each row holds the screen class, its folder, whether collections are allowed and the
        // file text; the tsumego text is one problem written twice, so it is a collection of two
        // games.
        Object[][] screens = {
                { ReviewGameActivity.class, "sgf", false, ReviewGameActivityTest.GAME },
                { StudyActivity.class, "archives", true, StudyActivityTest.GAMES },
                { JosekiActivity.class, "joseki", true, JosekiActivityTest.JOSEKI },
                { TsumegoActivity.class, "tsumego", true, TsumegoActivityTest.PROBLEM + TsumegoActivityTest.PROBLEM } };
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends LoadsSgfGobanActivity> cls = (Class<? extends LoadsSgfGobanActivity>) screen[0];
            // A null file makes the screen ask the chooser for one, which the shadow records as
            // the next activity started for a result.
            LoadsSgfGobanActivity act = Screens.open(cls, null).get();
            ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
            assertEquals(SgfChooserActivity.class.getName(), req.intent.getComponent().getClassName());
            File folder = new File(Environment.getExternalStorageDirectory(), "wegoigo/" + screen[1]);
            assertEquals(Uri.fromFile(folder), req.intent.getData());
            assertEquals(screen[2], req.intent.getBooleanExtra(SgfChooserActivity.EXTRA_ALLOW_COLLECTION, false));

            // The chosen file is written into that screen's own folder before the result is
            // delivered.
            File chosen = Screens.sgf((String) screen[1], "chosen.sgf", (String) screen[3]);
            shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
            Screens.settle();
            assertEquals(cls.getName(), View.GONE, act.findViewById(R.id.progress).getVisibility());
        }

        // A RESULT_CANCELED with no data intent must finish the screen rather than leave it
        // waiting without a game.
        ReviewGameActivity cancelled = Screens.open(ReviewGameActivity.class, null).get();
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }
}
