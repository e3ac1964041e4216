/*
 * Checks the list of sample collections served by the local stub site. There are four expandable
 * groups, each titled with a count of the items still to fetch. An item has a button that opens
 * its site, items are chosen with checkboxes and long presses that feed an action mode, and the
 * download action sends each chosen item to SgfDownloader. The downloaded bytes must match the
 * stub files and land under wegoigo in the folder of the item's group. An item whose target file
 * already exists is left out of its group, so that group's count drops.
 */
package net.braririo.igo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.actionbarsherlock.view.ActionMode;

import java.io.File;
import java.nio.file.Files;

import org.dalbevia.gtp.R;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SgfFetcherActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final File mWego = new File(Environment.getExternalStorageDirectory(), "wegoigo");

    @BeforeClass
    public static void startSite() throws Exception {
        sgfsite.SgfSite.start();
    }

    /** Opened as ToolsActivity opens it. */
    private SgfFetcherActivity open() {
        return Robolectric.buildActivity(SgfFetcherActivity.class,
                new Intent(mApp, SgfFetcherActivity.class)).setup().visible().get();
    }

    private static String groupTitle(ExpandableListView list, int group) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Builds a fresh group view from the adapter instead of reading list children, so it works
        // whether or not the group is expanded.
        return ((android.widget.TextView) adapter.getGroupView(group, false, null, list)
                .findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void checkedItemsDownloadIntoTheirCategoryFolders() throws Exception {
        SgfFetcherActivity fetcher = open();
        ExpandableListView list = (ExpandableListView) fetcher.findViewById(android.R.id.list);
        // "SGF (1)" is the group's name followed by how many of its items can still be fetched.
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        assertEquals("SGF (1)", groupTitle(list, 0));

        list.expandGroup(0);
        // Idling lets the list lay out the newly expanded child, so row 1 is the SGF group's only
        // item.
        ShadowLooper.idleMainLooper();
        // rows: SGF, its item, Archives, Tsumego, Joseki
        list.getChildAt(1).findViewById(R.id.site).performClick();
        // The site button starts a VIEW of the site's root address, not a download.
        Intent site = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("http://localhost:8089/"), site.getData());

        // The checkbox selects one item, and the long press on the Tsumego group row adds that
        // group's one item, so two are selected.
        list.getChildAt(1).findViewById(R.id.selector).performClick();
        assertTrue(list.getChildAt(3).performLongClick()); // all of Tsumego
        // The action mode is read from the private field mActionMode because the activity has no
        // getter for it.
        ActionMode mode = ReflectionHelpers.getField(fetcher, "mActionMode");
        assertEquals(mApp.getString(R.string.action_selected_title, 2), mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.menu_download, 0);
        // Delayed UI tasks run too, so the download action has started every Intent before they
        // are read.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();

        Intent download = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SgfDownloader.class.getName(), download.getComponent().getClassName());
        ActivityController<SgfDownloader> downloader =
                Robolectric.buildActivity(SgfDownloader.class, download).setup();
        // single top: the downloader already shown takes the second one
        downloader.newIntent(shadowOf(mApp).getNextStartedActivity());
        // The second request joins the first in the same list instead of opening a new screen.
        assertEquals(2, downloader.get().getListView().getCount());
        // There is one service run per queued download, each taking its own recorded Intent.
        SgfDownloaderTest.runService(mApp);
        SgfDownloaderTest.runService(mApp);
        // The group decides the folder: the SGF item goes into sgf and the Tsumego item into
        // tsumego.
        for (String name : new String[] { "sgf/game1.sgf", "tsumego/tsumego.sgf" }) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/sgfsite/www",
                    new File(name).getName()).toPath()),
                    Files.readAllBytes(new File(mWego, name).toPath()));
        }
    }

    @Test
    public void itemWhoseFileExistsIsLeftOut() throws Exception {
        File joseki = new File(mWego, "joseki/joseki.sgf");
        joseki.getParentFile().mkdirs();
        // The file must exist before the activity opens, because the list is built when the
        // activity starts.
        assertTrue(joseki.createNewFile());
        ExpandableListView list = (ExpandableListView) open().findViewById(android.R.id.list);
        // Joseki drops to zero because its only item's file exists, while Tsumego keeps its one
        // item.
        assertEquals("Joseki (0)", groupTitle(list, 3));
        assertEquals("Tsumego (1)", groupTitle(list, 2));
    }
}
