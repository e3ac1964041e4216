/*
 * Registers EngineService and CountingScorer with the shadow package manager so the app finds them
 * as an installed package, and drives the asynchronous engine replies to completion for tests.
 * install() puts one package with a service and an activity in place, gives each an intent filter,
 * and maps a bind on the engine's class-name action to the binder of an EngineService built right
 * there. settle() is then called after each user action so that looper messages and AsyncTask jobs
 * have all run before a test asserts. install() must run before any activity lists or binds the
 * engine.
 */
package net.braririo.igo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dalbevia.gtp.GtpAccess;
import org.dalbevia.gtp.GtpScorer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import standin.gtp.CountingScorer;
import standin.gtp.EngineService;

/**
 * Registers the stand-in engine and scorer (stubs/standin/gtp) as an installed app, the way the
 * host's package manager lists one; the app's manifest does not declare them. The tests and
 * StartRun call install() and run with ImplicitServiceIntents.
 */
public final class StandIns {

    /**
     * The engine is bound by an implicit intent (its action), which a device still accepts from an
     * app whose target SDK is below 21; Robolectric refuses it at any target.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ImplicitServiceIntents extends ShadowContextImpl {
        /**
         * Below target SDK 21 the check is skipped, so bindService accepts the bare action intent
         * built in install(); at 21 or above Robolectric's own validation still applies.
         */
        @Override
        protected void validateServiceIntent(Intent service) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
                super.validateServiceIntent(service);
        }
    }

    /**
     * Used for the package, both components and their ComponentNames; GtpGameTest builds a
     * ComponentName from it too, so all of them must agree.
     */
    public static final String PACKAGE = "standin.gtp";
    /**
     * Shown as the engine's label; tests compare list rows and seat text with it, and GtpGameTest
     * stores it as the remembered white player name.
     */
    public static final String ENGINE_NAME = "Stand-in engine";

    public static void install() {
        final Application app = RuntimeEnvironment.getApplication();
        final PackageInfo pkg = new PackageInfo();
        pkg.packageName = PACKAGE;
        // One ApplicationInfo is shared by both components below, so each reports the same owning
        // package.
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = PACKAGE;

        final ServiceInfo engine = new ServiceInfo();
        engine.packageName = PACKAGE;
        engine.name = EngineService.class.getName();
        engine.nonLocalizedLabel = ENGINE_NAME;
        engine.applicationInfo = pkg.applicationInfo;

        final ActivityInfo scorer = new ActivityInfo();
        scorer.packageName = PACKAGE;
        scorer.name = CountingScorer.class.getName();
        scorer.nonLocalizedLabel = "Stand-in scorer";
        scorer.applicationInfo = pkg.applicationInfo;

        // The package is installed first, then the service and activity are added, so queries find
        // them as that package's components.
        final ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(pkg);
        pm.addOrUpdateService(engine);
        pm.addOrUpdateActivity(scorer);
        // each answers its GTP action and, as the app calls them, its own class name
        final IntentFilter engineFilter = new IntentFilter(GtpAccess.GTP_ACTION);
        engineFilter.addAction(engine.name);
        final ComponentName engineName = new ComponentName(PACKAGE, engine.name);
        pm.addIntentFilterForService(engineName, engineFilter);
        final IntentFilter scorerFilter = new IntentFilter(GtpScorer.GTP_ACTION);
        scorerFilter.addAction(scorer.name);
        // Implicit startActivity calls add CATEGORY_DEFAULT to the intent, so an activity filter
        // without it would not match; the service filter needs no category.
        scorerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(new ComponentName(PACKAGE, scorer.name), scorerFilter);

        // binding by the engine's class name reaches the binder of a created engine service
        final Intent bind = new Intent(engine.name);
        // The service is created once, here, so every bind with this intent in one test reaches
        // the same instance and its state; GtpGameTest registers the same intent again after
        // install() to put a recording binder in front.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, engineName,
                Robolectric.buildService(EngineService.class, bind).create().get().onBind(bind));
    }

    /**
     * Runs the main looper and waits for the AsyncTasks (the engine's answers) until neither has
     * work left or due within 250 ms, for at most 40 rounds of 250 ms.
     */
    public static void settle() throws InterruptedException {
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int round = 0; round < 40; round++) {
            // Advances the shadow clock by 250 ms and runs every main-looper message that falls
            // due in that time.
            main.idleFor(Duration.ofMillis(250));
            final CountDownLatch done = new CountDownLatch(1);
            // The serial executor runs jobs one at a time in submission order, so when this marker
            // counts down, every AsyncTask job queued before it has finished and its result has
            // been posted to the main looper for the next round.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // A job that hangs fails the test after 5 s instead of blocking it.
            assertTrue(done.await(5, TimeUnit.SECONDS));
            final Duration next = main.getNextScheduledTaskTime();
            // A zero next time means nothing is queued. Example: at uptime 1000 ms a task due at
            // 1100 forces another round, while one due at 5000 counts as settled. After 40 rounds,
            // 10 s of looper time, the method returns without failing.
            if (main.isIdle()
                    && (next.isZero() || next.toMillis() >= SystemClock.uptimeMillis() + 250))
                return;
        }
    }
}
