package org.dalbevia.gtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.braririo.igo.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIns.ImplicitServiceIntents.class)
public class GtpAccessActivityTest {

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
        assertFalse(console.isConnected());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(console.mConnected && console.isConnected());
        assertTrue(console.canEstimateTerritory());

        assertEquals("=", console.sendGTP("boardsize 9"));
        assertEquals("? illegal move", console.sendGTP("play white j10"));
        assertEquals("=7 A1", console.sendGTP("genmove white", 7));

        controller.destroy();
        assertEquals(1, shadowOf(console.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void theBindIntentCarriesNoIntentFlags() {
        Application app = RuntimeEnvironment.getApplication();
        EngineConsole console = Robolectric.buildActivity(EngineConsole.class).create().get();
        assertTrue(new GtpAccess(app).connectToPlayer() && console.connectToPlayer());
        assertEquals(0, shadowOf(app).getNextStartedService().getFlags());
        assertEquals(0, shadowOf(app).getNextStartedService().getFlags());
    }

    /** A remote side that throws on commands ending in "bad" and answers "=" to the rest. */
    private static final IGtpClient.Stub FAILING = new IGtpClient.Stub() {
        public String sendGTP(String command) {
            if (command.endsWith("bad"))
                throw new IllegalStateException(command);
            return "=";
        }

        public boolean canEstimateTerritory() {
            return false;
        }
    };

    /** Two failing calls of each form, then the answer to one more, if it comes within 5 s. */
    private static String afterFailures(IGtpAccess engine) throws Exception {
        FutureTask<String> calls = new FutureTask<>(() -> {
            for (int i = 0; i < 4; i++) {
                try {
                    String ignored = i < 2 ? engine.sendGTP("bad") : engine.sendGTP("bad", i);
                } catch (IllegalStateException expected) {
                }
            }
            return engine.sendGTP("showboard");
        });
        new Thread(calls).start();
        return calls.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void aCommandTheEngineFailsDoesNotBlockTheNext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("fails"),
                new ComponentName(StandIns.PACKAGE, "Fails"), FAILING);
        GtpAccess access = new GtpAccess(app);
        EngineConsole console = Robolectric.buildActivity(EngineConsole.class).create().get();
        assertTrue(access.connectToPlayer("fails") && console.connectToPlayer("fails"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("=", afterFailures(access));
        assertEquals("=", afterFailures(console));
    }
}
