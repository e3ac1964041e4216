/*
 * Replays a small joseki tree in JosekiActivity and checks that taps only follow moves the file
 * holds. A tap on a labelled point plays that node's pass child. The pass button is enabled only
 * where the tree offers a pass next. A move outside the tree gets the variation_404 comment and is
 * removed by undo.
 */
package net.braririo.igo.goban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import net.braririo.igo.history.props.Move;

import org.dalbevia.gtp.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JosekiActivityTest {

    /** After the 4-4 point, white answers at the 3-3 point or plays elsewhere (pass, labelled T). */
    static final String JOSEKI = "(;GM[1]SZ[19]C[Joseki];B[pd]LB[dd:T](;W[qc];B[qd])(;W[];B[dp]C[Tenuki]))";

    private JosekiActivity mAct;

    private String comments() {
        return ((TextView) mAct.findViewById(R.id.comments)).getText().toString();
    }

    private Move move() {
        return mAct.mModel.getHistory().get().getMove();
    }

    @Before
    public void setUp() {
        Screens.reset();
    }

    @Test
    public void movesFollowTheTreeAndALabelledPointPlaysTheTenukiChild() throws Exception {
        mAct = Screens.open(JosekiActivity.class, Screens.sgf("joseki", "corner.sgf", JOSEKI)).get();
        assertEquals("Joseki", comments());
        assertFalse(mAct.findViewById(R.id.button_pass).isEnabled());
        // Column 15, row 3 is pd, the tree's only first move; white's pass child now makes the
        // pass button usable.
        Screens.tap(mAct, 15, 3);
        assertTrue(mAct.findViewById(R.id.button_pass).isEnabled());
        Screens.tap(mAct, 3, 3); // the label, not a move of the file
        assertTrue(move().isPass() && !move().isBlack());
        assertFalse(mAct.findViewById(R.id.button_pass).isEnabled());
        Screens.tap(mAct, 3, 15);
        assertEquals("Tenuki", comments());

        Screens.click(mAct, R.id.button_undo);
        Screens.click(mAct, R.id.button_undo);
        // Back at white's turn after B[pd], where the pass button plays the same pass child as the
        // label.
        Screens.click(mAct, R.id.button_pass);
        assertTrue(move().isPass());
        Screens.click(mAct, R.id.button_undo);
        // 16,2 and 16,3 are qc and qd, the first variation, which ends after them.
        Screens.tap(mAct, 16, 2);
        Screens.tap(mAct, 16, 3);
        assertEquals(mAct.getString(R.string.variation_end), comments());
        Screens.tap(mAct, 10, 10);
        assertEquals(mAct.getString(R.string.variation_404), comments());
        Screens.click(mAct, R.id.button_undo); // a move the file lacks is dropped again
        assertEquals(0, mAct.mModel.getHistory().get().size());
    }
}
