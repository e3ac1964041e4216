package net.braririo.igo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
        GameCreatorActivity activity = Robolectric.setupActivity(GameCreatorActivity.class);
        ((Spinner) activity.findViewById(R.id.board_size)).setSelection(0);

        activity.findViewById(R.id.button_create_game).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayGameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(9, started.getIntExtra("net.braririo.igo.intent.extra.SIZE", 0));
        assertEquals(6.5f, started.getFloatExtra("net.braririo.igo.intent.extra.KOMI", 0), 0);
        assertEquals("Player 1",
                ((User) started.getSerializableExtra("net.braririo.igo.intent.extra.BLACK")).name);
    }
}
