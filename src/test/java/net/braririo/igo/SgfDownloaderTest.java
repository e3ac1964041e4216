/*
 * Runs the downloader screen and its background service against a local stub web site that is
 * started once for the class. The activity only records a service request. runService plays the
 * system's part by building SgfDownloaderService and calling onHandleIntent with that same Intent,
 * and the tests then idle the main looper to deliver the service's broadcasts back to the list. A
 * link download lands in the cache folder and opens the import screen. A failed download shows an
 * error toast, writes nothing and starts no other screen.
 */
package net.braririo.igo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.dalbevia.gtp.R;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SgfDownloaderTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startSite() throws Exception {
        // Every test fetches from this site. A request for a file the site lacks fails, and the
        // failure tests rely on that.
        sgfsite.SgfSite.start();
    }

    /** Runs the service intent the downloader recorded, as the system would. */
    static void runService(Application app) {
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(SgfDownloaderService.class.getName(), request.getComponent().getClassName());
        Robolectric.buildIntentService(SgfDownloaderService.class, request).create().get()
                .onHandleIntent(request);
    }

    @Test
    public void linkDownloadsToATemporaryFileThenOpensTheImport() throws Exception {
        Uri link = Uri.parse("http://localhost:8089/game1.sgf");
        Intent view = new Intent(Intent.ACTION_VIEW, link);
        // Checks that the manifest sends a plain VIEW of an http link to the downloader, not just
        // that the activity works when started directly.
        assertEquals(SgfDownloader.class.getName(),
                mApp.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        SgfDownloader downloader = Robolectric.buildActivity(SgfDownloader.class, view)
                .setup().visible().get();
        ListView rows = downloader.getListView();
        // The row shows the link straight away, before any download has run.
        assertEquals(link.toString(), ((TextView) rows.getChildAt(0)
                .findViewById(android.R.id.text1)).getText().toString());

        runService(mApp);
        // Runs just one queued task, so the progress state can be seen before the completion
        // message removes the row.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the progress broadcast
        ProgressBar bar = (ProgressBar) rows.getChildAt(0).findViewById(android.R.id.progress);
        assertFalse(bar.isIndeterminate());
        assertEquals(100, bar.getProgress());

        shadowOf(Looper.getMainLooper()).idle(); // the done broadcast
        // Once the download is done, the row is removed and the activity finishes.
        assertEquals(0, rows.getAdapter().getCount());
        assertTrue(downloader.isFinishing());
        Intent open = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SgfInterrogator.class.getName(), open.getComponent().getClassName());
        // A VIEW link carries no target path, so the file goes to getCacheDir, and its bytes must
        // equal the stub site's file.
        File temp = new File(open.getData().getPath());
        assertEquals(downloader.getCacheDir(), temp.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/sgfsite/www/game1.sgf").toPath()),
                Files.readAllBytes(temp.toPath()));

        SgfInterrogator named = Robolectric.buildActivity(SgfInterrogator.class, open)
                .setup().get();
        // The import screen opened from the temporary file must show game1.sgf as the name.
        assertEquals("game1.sgf", ((TextView) named.findViewById(R.id.import_filename))
                .getText().toString());
    }

    @Test
    public void failedDownloadTellsTheUserAndWritesNothing() {
        File path = new File(Environment.getExternalStorageDirectory(), "wegoigo/sgf/missing.sgf");
        Intent fetch = new Intent(mApp, SgfDownloader.class)
                .setData(Uri.parse("http://localhost:8089/missing.sgf"))
                .putExtra(SgfDownloader.EXTRA_PATH, path.toString());
        SgfDownloader downloader = Robolectric.buildActivity(SgfDownloader.class, fetch)
                .setup().visible().get();

        runService(mApp);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.error_sds_io, "http://localhost:8089/missing.sgf"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(path.exists());
        assertEquals(0, downloader.getListView().getAdapter().getCount());
        // A failure with a target path starts no screen at all.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void failedLinkDownloadOpensNothing() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8089/missing.sgf"));
        SgfDownloader downloader = Robolectric.buildActivity(SgfDownloader.class, view)
                .setup().visible().get();

        runService(mApp);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, downloader.getListView().getAdapter().getCount());
        // Without a target path, a failure also leaves the list empty and opens no import screen.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
