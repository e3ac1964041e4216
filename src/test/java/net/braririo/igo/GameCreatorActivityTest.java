/*
 * Fills in the new-game form and reads the Intent it starts. The first test checks that the chosen
 * settings reach PlayGameActivity as extras. The second checks that the form shows the last
 * settings the next time it opens: it creates a game with non-default values and then builds a
 * fresh activity, which can only show those values if they were stored when the first activity's
 * create button was pressed.
 */
package net.braririo.igo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import net.braririo.igo.goban.PlayGameActivity;
import net.braririo.igo.util.User;

import org.dalbevia.gtp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameCreatorActivityTest {

    @Test
    public void createButtonStartsTheGameWithTheChosenSettings() {
        // Spinner position 0 gives a 9 board, as the SIZE extra shows. Komi 6.5 and the black
        // player name "Player 1" come from defaults this test never sets.
        GameCreatorActivity activity = Robolectric.setupActivity(GameCreatorActivity.class);
        ((Spinner) activity.findViewById(R.id.board_size)).setSelection(0);

        activity.findViewById(R.id.button_create_game).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayGameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(9, started.getIntExtra("net.braririo.igo.intent.extra.SIZE", 0));
        // A delta of 0 is fine because 6.5 is exactly representable as a float.
        assertEquals(6.5f, started.getFloatExtra("net.braririo.igo.intent.extra.KOMI", 0), 0);
        assertEquals("Player 1",
                ((User) started.getSerializableExtra("net.braririo.igo.intent.extra.BLACK")).name);
    }

    @Test
    public void theLastSettingsComeBack() {
        GameCreatorActivity activity = Robolectric.setupActivity(GameCreatorActivity.class);
        ((Spinner) activity.findViewById(R.id.board_size)).setSelection(1);
        ((SeekBar) activity.findViewById(R.id.handicaps)).setProgress(2);
        ((RadioButton) activity.findViewById(R.id.handicap_type_custom)).setChecked(true);
        // The settings are stored by pressing create, and the second activity is built only after
        // that.
        activity.findViewById(R.id.button_create_game).performClick();

        GameCreatorActivity again = Robolectric.setupActivity(GameCreatorActivity.class);
        // The second activity must show the same selections with no input at all. That proves they
        // were restored, not just left over in the views.
        assertEquals(1, ((Spinner) again.findViewById(R.id.board_size)).getSelectedItemPosition());
        assertEquals(2, ((SeekBar) again.findViewById(R.id.handicaps)).getProgress());
        assertTrue(((RadioButton) again.findViewById(R.id.handicap_type_custom)).isChecked());
        again.findViewById(R.id.button_create_game).performClick();
        Intent started = shadowOf(again).getNextStartedActivity();
        // Position 1 gives a 13 board, and choosing the custom radio button arrives as handicap
        // type 1.
        assertEquals(13, started.getIntExtra("net.braririo.igo.intent.extra.SIZE", 0));
        assertEquals(1, started.getIntExtra("net.braririo.igo.intent.extra.HANDICAP_TYPE", 0));
    }
}
