/*
 * Checks that each start-screen button starts the right screen with the right Intent data and
 * extras, and that the resume button follows the autosave file. click() taps a view and takes the
 * next started Intent recorded by Robolectric, so each call sees only the Intent from its own tap.
 * The resume test creates the autosave file and then cycles pause and resume, because the activity
 * looks for the file only in onResume.
 */
package net.braririo.igo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;

import net.braririo.igo.goban.JosekiActivity;
import net.braririo.igo.goban.PlayGameActivity;
import net.braririo.igo.goban.ReviewGameActivity;
import net.braririo.igo.goban.StudyActivity;
import net.braririo.igo.goban.TsumegoActivity;

import org.dalbevia.gtp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * getNextStartedActivity removes the Intent it returns. If a tap starts nothing, it returns
     * null, and the assertions that follow fail with a NullPointerException.
     */
    private static Intent click(HomeActivity home, int id) {
        home.findViewById(id).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void eachButtonStartsItsMode() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        int[] ids = { R.id.home_btn_new, R.id.home_btn_review, R.id.home_btn_study,
                R.id.home_btn_tsumego, R.id.home_btn_joseki, R.id.home_btn_tools,
                R.id.home_btn_settings };
        Class<?>[] started = { GameCreatorActivity.class, ReviewGameActivity.class,
                StudyActivity.class, TsumegoActivity.class, JosekiActivity.class,
                ToolsActivity.class, Preferences.class };
        for (int i = 0; i < ids.length; i++) {
            Intent intent = click(home, ids[i]);
            assertEquals(started[i].getName(), intent.getComponent().getClassName());
            // Of all the buttons, only resume carries a data Uri, so every plain mode must leave
            // the data empty.
            assertEquals(null, intent.getData());
        }

        Intent open = click(home, R.id.home_btn_continue);
        assertEquals(PlayGameActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(PlayGameActivity.EXTRA_CONTINUE, false));
        assertEquals(null, open.getData());
    }

    @Test
    public void resumeIsOfferedOnlyWithAnAutosave() throws Exception {
        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // A fresh test environment has no autosave file, so the button starts out hidden.
        assertEquals(View.GONE, home.findViewById(R.id.home_btn_resume).getVisibility());

        File autosave = PlayGameActivity.getAutoSaveFile(home);
        assertTrue(autosave.createNewFile());
        // Without this pause and resume, the visibility would stay GONE even though the file now
        // exists.
        controller.pause().resume();
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_btn_resume).getVisibility());

        Intent resume = click(home, R.id.home_btn_resume);
        assertEquals(PlayGameActivity.class.getName(), resume.getComponent().getClassName());
        assertEquals(Uri.fromFile(autosave), resume.getData());
        assertTrue(resume.getBooleanExtra(PlayGameActivity.EXTRA_QUICKLOAD, false));
        // Resume sets only the quickload extra. The continue extra must stay unset so the two
        // buttons' Intents stay different.
        assertFalse(resume.getBooleanExtra(PlayGameActivity.EXTRA_CONTINUE, false));
    }
}
