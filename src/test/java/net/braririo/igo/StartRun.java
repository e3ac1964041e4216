/*
 * The launch intent comes from the package manager rather than a named class, so the test follows
 * whatever the manifest marks as launcher. The engine, scorer and SGF site are registered before
 * the activity is built, so they are in place while it is created.
 */
package net.braririo.igo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * The start command (see README): under Robolectric, the app's host here, it launches the activity
 * that the manifest names as launcher, with the stand-ins registered as the host would, and writes
 * its screen to target/home.png where Robolectric's native graphics load (run with
 * -Drobolectric.graphicsMode=NATIVE; they ship for x86-64 Linux and macOS only).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIns.ImplicitServiceIntents.class)
public class StartRun {

    @Test
    public void start() throws Exception {
        // the stand-in GTP engine and scorer apps, installed as the host would list them
        StandIns.install();
        sgfsite.SgfSite.start(); // stand-in for the SGF web sites (fetcher catalog, downloads)
        android.content.Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and the
        // next statement would then throw a NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity; visible()
        // attaches the window so the decor view gets a measured size.
        Activity home = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().visible().get();

        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE)
            return; // started, but the default graphics mode draws nothing to show

        View screen = home.getWindow().getDecorView();
        // createBitmap throws if either size is zero, so this depends on the layout done by
        // visible().
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // FileOutputStream throws if the target directory does not exist; for PNG the quality
        // value 100 has no effect, since the format is lossless.
        FileOutputStream out = new FileOutputStream(new File("target", "home.png"));
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
