/*
 * Runs a small GtpAccessActivity subclass under Robolectric against the engine that
 * StandIns.install provides. It connects to the first player GtpUtils lists, exchanges GTP
 * commands, and checks that destroying the activity unbinds its one service connection.
 */
package org.dalbevia.gtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.braririo.igo.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIns.ImplicitServiceIntents.class)
public class GtpAccessActivityTest {

    /**
     * Records the onConnect callback, so the test can tell that it ran and not only that
     * isConnected reports true.
     */
    public static class EngineConsole extends GtpAccessActivity {
        boolean mConnected;

        @Override
        protected void onConnect() {
            mConnected = true;
        }
    }

    @Test
    public void aSubclassBindsTheInstalledEngineAndTalksGtp() {
        StandIns.install();
        ActivityController<EngineConsole> controller =
                Robolectric.buildActivity(EngineConsole.class).create();
        EngineConsole console = controller.get();
        assertTrue(console.connectToPlayer(GtpUtils.getPlayers(console).get(0)));
        // connectToPlayer only starts the bind; the connection arrives once the main looper is
        // idled on the next line.
        assertFalse(console.isConnected());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(console.mConnected && console.isConnected());
        assertTrue(console.canEstimateTerritory());

        assertEquals("=", console.sendGTP("boardsize 9"));
        // J10 lies outside the 9x9 board just set, so the engine answers with an error.
        assertEquals("? illegal move", console.sendGTP("play white j10"));
        // The id 7 is echoed right after the "=".
        assertEquals("=7 A1", console.sendGTP("genmove white", 7));

        controller.destroy();
        assertEquals(1, shadowOf(console.getApplication()).getUnboundServiceConnections().size());
    }
}
