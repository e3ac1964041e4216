/*
 * Checks the file chooser against a real folder tree that is created under external storage before
 * each test. It covers which entries get listed, how taps move into folders and back through the
 * action-bar path list, how a folder is picked as a collection, and what the long-press menu does.
 * open() starts the chooser on the sgf folder, with a flag saying whether a whole folder may be
 * picked. The helpers idle the main looper after each action, so list refreshes and finish()
 * results are in place before the assertions run.
 */
package net.braririo.igo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.braririo.igo.frag.SgfChooser;

import org.dalbevia.gtp.R;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SgfChooserActivityTest {
    private File mDir;

    // The platform reports a spinner selection only when it changes (Robolectric's default
    // reports every setSelection at once, which the action-bar path list answers forever).
    @BeforeClass
    public static void realSpinnerSelection() {
        // This is set before any test builds an activity, and the class-level cleanup clears it so
        // later test classes get Robolectric's default.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void defaultSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Before
    public void makeFiles() throws Exception {
        mDir = new File(new File(Environment.getExternalStorageDirectory(), "wegoigo"), "sgf");
        // The names cover each case the filter must decide: plain, gzipped and zipped sgf files, a
        // text file, a hidden file, a file inside a hidden folder, a folder holding only sgf
        // files, and a folder with a text file mixed in.
        for (String name : new String[] { "a.sgf", "b.sgf.gz", "c.zip", "notes.txt", ".hidden.sgf",
                ".git/x.sgf", "club/x.sgf", "club/y.sgf", "mixed/z.sgf", "mixed/readme.txt" }) {
            File f = new File(mDir, name);
            // The first pass also creates mDir, and nested names need their subfolder.
            // createNewFile returns false if the file already exists, which fails the test.
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
    }

    /** Opens the chooser as the goban screens do. */
    private SgfChooserActivity open(boolean allowCollection) {
        Intent intent = new Intent().setData(Uri.fromFile(mDir))
                .putExtra("net.braririo.igo.intent.extra.ALLOW_COLLECTION", allowCollection);
        SgfChooserActivity act = Robolectric.buildActivity(SgfChooserActivity.class, intent)
                .setup().visible().get();
        idle();
        return act;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(SgfChooserActivity act) {
        // The list is found through the fragment tagged "sgfChooser", so renaming that tag breaks
        // every test here.
        return ((SgfChooser) act.getSupportFragmentManager().findFragmentByTag("sgfChooser"))
                .getListView();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((File) list.getAdapter().getItem(i)).getName());
        return names;
    }

    private static void tap(ListView list, int row) {
        // The row position is passed as the item id as well.
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    /** Long-presses a row and picks the context menu item of that id. */
    private static void contextMenu(ListView list, int row, int id) {
        // performLongClick returns true only if something handled the press, so a row with no
        // context menu fails here.
        assertTrue(list.getChildAt(row).performLongClick());
        idle();
        // The context menu shows as a dialog whose list items are MenuItems. Items are matched by
        // id rather than by position, so reordering the menu doesn't break the tests.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getItemId() == id) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no such context menu item");
    }

    @Test
    public void tapsWalkFoldersAndReturnTheChosenFile() {
        SgfChooserActivity act = open(true);
        ListView list = list(act);
        ActionBar bar = act.getSupportActionBar();
        // depth is the path list's length at the start folder, so the sgf folder is its last
        // entry, at index depth - 1.
        int depth = bar.getNavigationItemCount();

        // Row 3 is club, because the three files a.sgf, b.sgf.gz and c.zip come before the folders
        // club and mixed.
        tap(list, 3); // club
        assertEquals(Arrays.asList("x.sgf", "y.sgf"), names(list));
        // Entering a folder adds one path entry and selects it, so the selected index equals the
        // old count.
        assertEquals(depth + 1, bar.getNavigationItemCount());
        assertEquals(depth, bar.getSelectedNavigationIndex());

        // Selecting the previous entry goes back to the parent folder. With real spinner
        // selection, this reports once instead of repeating.
        bar.setSelectedNavigationItem(depth - 1); // back to sgf through the path list
        idle();
        assertEquals("a.sgf", names(list).get(0));

        tap(list, 0);
        // Choosing a file finishes the chooser with RESULT_OK and the file's Uri. A single file
        // never carries the collection extra.
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        Intent result = shadowOf(act).getResultIntent();
        assertEquals(Uri.fromFile(new File(mDir, "a.sgf")), result.getData());
        assertFalse(result.hasExtra(SgfChooserActivity.EXTRA_ISCOLLECTION));
    }

    @Test
    public void fileFilterShowsFoldersAndSgfFilesAndLinksSgfOnlyFolders() {
        ListView list = list(open(true));
        // notes.txt, .hidden.sgf and the .git folder are left out. mixed is listed but gets no
        // collection link, because it holds a text file as well as an sgf file.
        assertEquals(Arrays.asList("a.sgf", "b.sgf.gz", "c.zip", "club", "mixed"), names(list));
        int[] link = { View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE };
        for (int i = 0; i < link.length; i++)
            assertEquals(link[i], list.getChildAt(i).findViewById(R.id.use_collection)
                    .getVisibility());

        // With collections not allowed, even the sgf-only club folder loses its link.
        list = list(open(false));
        assertEquals(View.GONE,
                list.getChildAt(3).findViewById(R.id.use_collection).getVisibility());
    }

    @Test
    public void folderOpensAsCollectionAfterTheQuestion() {
        SgfChooserActivity act = open(true);
        list(act).getChildAt(3).findViewById(R.id.use_collection).performClick();
        idle();
        // The first collection pick asks for confirmation. Unchecking always_ask before confirming
        // stores false under confirm_directory_collection.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) ask.findViewById(R.id.always_ask)).setChecked(false);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent result = shadowOf(act).getResultIntent();
        assertEquals(Uri.fromFile(new File(mDir, "club")), result.getData());
        assertTrue(result.getBooleanExtra(SgfChooserActivity.EXTRA_ISCOLLECTION, false));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(act)
                .getBoolean("confirm_directory_collection", true));

        // no longer asked: the context menu's menu_open_dir returns the folder at once
        act = open(true);
        // Since the stored preference is now false, the folder is returned at once, with no dialog
        // in between.
        contextMenu(list(act), 3, R.id.menu_open_dir);
        assertTrue(act.isFinishing());
        assertTrue(shadowOf(act).getResultIntent()
                .getBooleanExtra(SgfChooserActivity.EXTRA_ISCOLLECTION, false));
    }

    @Test
    public void contextMenuOpensOrSharesAFile() {
        SgfChooserActivity act = open(false);
        contextMenu(list(act), 0, R.id.menu_share);
        // The started Intent wraps the send Intent in EXTRA_INTENT. The send Intent carries the
        // file as EXTRA_STREAM with the sgf MIME type.
        Intent send = shadowOf(act).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/x-go-sgf", send.getType());
        assertEquals(Uri.fromFile(new File(mDir, "a.sgf")),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Open on the same row returns the file as the result data, just as a tap does.
        contextMenu(list(act), 0, R.id.menu_open);
        assertEquals(Uri.fromFile(new File(mDir, "a.sgf")),
                shadowOf(act).getResultIntent().getData());
    }
}
