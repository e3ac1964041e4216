/*
 * Checks the history layer the screens rest on. SgfReader fills a MapHistory or a DBHistory,
 * SgfWriter writes a tree back out, IHistory navigates and edits it, and the database cache hands
 * a tree back after closing. The read helper runs the reader inline, then idles the main looper so
 * its callback lands in Reader.mResult. dump flattens a tree into one string, so two trees compare
 * with a single equals.
 */
package net.braririo.igo.goban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import net.braririo.igo.db.WegoDatabase;
import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.NodeId;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.impl.DBHistory;
import net.braririo.igo.history.impl.DBHistoryNode;
import net.braririo.igo.history.impl.MapHistory;
import net.braririo.igo.history.props.BlackMove;
import net.braririo.igo.history.props.GameInfo;
import net.braririo.igo.history.sgf.SgfReader;
import net.braririo.igo.history.sgf.SgfWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: reading, writing, navigating and caching SGF trees. */
@RunWith(RobolectricTestRunner.class)
public class SgfHistoryTest {

    /**
     * One 9x9 game: a root with setup stones and a comment holding an escaped bracket, one black
     * move carrying every markup type, then two variations: W[gc] with comment one followed by
     * B[hh], and W[cg] with comment two.
     */
    static final String MARKED = "(;GM[1]SZ[9]PB[A]PW[B]DT[2020]C[a \\] b]AB[aa][ab]AW[ba];B[cc]LB[dd:X][ee:Y]"
            + "TR[ff]SQ[fg]CR[fh]MA[fi]SL[gg](;W[gc]C[one];B[hh])(;W[cg]C[two]))";

    private static class Reader extends SgfReader {
        /**
         * Stays -1 until a callback arrives, becomes 0 on success, otherwise holds the reader's
         * failure reason.
         */
        int mResult = -1;

        Reader(IHistory history, boolean acceptCollection) {
            super(history, acceptCollection);
        }

        @Override public void onReadSuccess(Uri path) { mResult = 0; }
        @Override public void onReadFail(Uri path, int reason) { mResult = reason; }
        @Override public void onReadProgress(long read, long total) {}
    }

    @Before
    public void setUp() {
        Screens.reset();
    }

    /**
     * A result of -1 means neither callback ran during the idle.
     */
    static int read(File file, IHistory into, boolean acceptCollection) {
        Reader reader = new Reader(into, acceptCollection);
        reader.execute(file);
        shadowOf(Looper.getMainLooper()).idle();
        return reader.mResult;
    }

    /** Every property of every node, sorted within a node, variations in brackets. */
    static String dump(IHistoryNode node) {
        List<String> props = new ArrayList<String>();
        for (Property p : node.getProperties()) {
            StringBuilder out = new StringBuilder();
            p.write(out);
            props.add(out.toString());
        }
        // Sorting makes the comparison blind to the order in which a reader or writer keeps
        // properties.
        Collections.sort(props);
        StringBuilder out = new StringBuilder(";").append(props);
        for (IHistoryNode kid : node.getChildren())
            out.append(node.size() > 1 ? "(" + dump(kid) + ")" : dump(kid));
        return out.toString();
    }

    @Test
    public void readsPlainAndGzippedGamesAndCollections() throws Exception {
        MapHistory plain = new MapHistory(true);
        assertEquals(0, read(Screens.sgf("sgf", "a.sgf", MARKED), plain, false));
        assertFalse(plain.isCollection());
        // The SGF escape \] inside the comment reads back as a plain bracket.
        assertEquals("a ] b", plain.getRoot().getProperties().getText(Property.Type.C));

        // The empty b.sgf only supplies a path; the compressed copy goes beside it as b.sgf.gz.
        File gz = new File(Screens.sgf("sgf", "b.sgf", "").getPath() + ".gz");
        GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz));
        out.write(MARKED.getBytes());
        out.close();
        MapHistory zipped = new MapHistory(true);
        assertEquals(0, read(gz, zipped, false));
        assertEquals(dump(plain.getRoot()), dump(zipped.getRoot()));

        MapHistory collection = new MapHistory(true);
        // Two games in one file, read with acceptCollection true; each game becomes one child of
        // the root.
        assertEquals(0, read(Screens.sgf("sgf", "two.sgf", MARKED + "\n" + MARKED), collection, true));
        assertTrue(collection.isCollection());
        assertEquals(2, collection.getRoot().size());
        // refused collections and syntax errors: see ReviewGameActivityTest, with their messages
    }

    @Test
    public void mapHistoryFollowsAndEditsVariations() throws Exception {
        MapHistory h = new MapHistory(true);
        read(Screens.sgf("sgf", "a.sgf", MARKED), h, false);
        h.rewind();
        // After rewind the current node is the root, so there is nothing to step back to.
        assertNull(h.prev()); // nothing before the game's root
        IHistoryNode first = h.next();
        // variations() counts the current node's kids: B[cc] has W[gc] and W[cg].
        assertEquals(2, h.variations());
        assertEquals("W[cg]", String.valueOf(h.next(1).getMove()));
        assertEquals(first, h.prev());
        // getKidFor takes board coordinates: gc is column 6, row 2, which is the first child.
        assertEquals(first.getChild(0), first.getKidFor(6, 2));

        h.remove(first.getChild(0));
        assertEquals(1, h.variations());
        // Removing the first kid shifts W[cg] down to index 0.
        assertEquals("W[cg]", String.valueOf(first.getChild(0).getMove()));
        // The new move is appended after the remaining kid, at index 1, and becomes the current
        // node.
        IHistoryNode added = h.addNodeAndFollow(new BlackMove(4, 4));
        assertEquals(added, first.getChild(1));
        assertEquals(added, h.get());
        assertEquals(first, added.getParent());
    }

    @Test
    public void writerRoundTripKeepsAnnotationsAndVariations() throws Exception {
        MapHistory h = new MapHistory(true);
        read(Screens.sgf("sgf", "a.sgf", MARKED), h, false);
        String before = dump(h.getRoot());
        // Emptying a.sgf only yields its folder; h was read beforehand, so its tree stays as it
        // was.
        File written = new File(Screens.sgf("sgf", "a.sgf", "").getParentFile(), "out.sgf");
        SgfWriter.writeSync(written, h, null);
        MapHistory again = new MapHistory(true);
        assertEquals(0, read(written, again, false));
        assertEquals(before, dump(again.getRoot()));
    }

    @Test
    public void theCacheGivesBackTheSameTreeAndComments() throws Exception {
        WegoDatabase db = WegoDatabase.getInstance(RuntimeEnvironment.getApplication());
        File file = Screens.sgf("archives", "a.sgf", MARKED);
        MapHistory expected = new MapHistory(true);
        read(file, expected, false);

        DBHistory loaded = new DBHistory(db);
        // The file has not yet been read through this database, so nothing is cached.
        assertFalse(db.hasCachedHistory(Uri.fromFile(file), loaded));
        assertEquals(0, read(file, loaded, false));
        // The first settle lets the cache writes from the read finish; the second, after close,
        // lets the closing work end before the next lookup.
        Screens.settle();
        db.close();
        Screens.settle();

        DBHistory cached = new DBHistory(db);
        assertTrue(db.hasCachedHistory(Uri.fromFile(file), cached));
        db.getCachedHistory(Uri.fromFile(file), cached);
        cached.setRoot(0);
        cached.rewind();
        assertEquals(dump(expected.getRoot()), dump(cached.getRoot()));
        cached.next();
        // From B[cc], next(1) takes the second variation, whose comment is two, and prev steps
        // back to B[cc].
        assertEquals("two", cached.next(1).getProperties().getText(Property.Type.C));
        assertEquals("B[cc]", String.valueOf(cached.prev().getMove()));
    }

    @Test
    public void aReopenedCacheTakesNodesInALaterGameAndKeepsAccents() throws Exception {
        WegoDatabase db = WegoDatabase.getInstance(RuntimeEnvironment.getApplication());
        File file = Screens.sgf("archives", "two.sgf", MARKED + "(;GM[1]SZ[9]C[café 碁];B[cc])");
        DBHistory loaded = new DBHistory(db);
        assertFalse(db.hasCachedHistory(Uri.fromFile(file), loaded));
        assertEquals(0, read(file, loaded, true));
        Screens.settle();
        db.close(); // as a screen's onDestroy does while its reader goes on
        Screens.settle();

        // The asserts show how NodeId.from(1, n) names a node: 1 is the second game and n the
        // depth, so (1, 0) is that game's root and (1, 1) its B[cc]. This node is made after the
        // close.
        DBHistoryNode added = new DBHistoryNode(loaded, NodeId.from(1, 2)); // after the second game's B[cc]
        added.addProperty(new BlackMove(4, 4));
        added.setDone();
        // The added node is the one kid of B[cc], so the cache took it in after close.
        assertEquals(1, db.getCacheItem(loaded, NodeId.from(1, 1), false).size());
        assertEquals("café 碁", db.getCacheItem(loaded, NodeId.from(1, 0), false)
                .getProperties().getText(Property.Type.C));
    }

    @Test
    public void variationsInAnEmptyTreeHangOffTheNodeAbove() throws Exception {
        MapHistory h = new MapHistory(true);
        // The variations sit in an extra pair of parentheses with no node of their own; both W
        // moves are expected as kids of B[aa].
        File file = Screens.sgf("sgf", "a.sgf", "(;SZ[9];B[aa]((;W[bb])(;W[cc])))");
        Reader reader = new Reader(h, false);
        // A daemon thread joined for at most ten seconds: a reader that loops forever fails the
        // assert instead of hanging the run or keeping the JVM alive.
        Thread parse = new Thread(() -> reader.execute(file)); // a hang must not stop the run
        parse.setDaemon(true);
        parse.start();
        parse.join(10000);
        assertFalse(parse.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, reader.mResult);
        assertEquals(2, h.getRoot().getChild(0).size());
    }

    @Test
    public void aPathThatCannotBeListedFails() {
        // /dev/null is handed over as the file; the reader must report FAIL_IO through onReadFail
        // rather than succeed or stay silent.
        assertEquals(SgfReader.FAIL_IO, read(new File("/dev/null"), new MapHistory(true), true));
    }

    @Test
    public void removingABranchMovesASelectionBelowIt() throws Exception {
        MapHistory h = new MapHistory(true);
        read(Screens.sgf("sgf", "a.sgf", MARKED), h, false);
        h.rewind();
        IHistoryNode first = h.next();
        // Three steps reach B[hh], inside the W[gc] branch removed next; the current node moves up
        // to that branch's parent, B[cc].
        h.next();
        h.next();
        h.remove(first.getChild(0));
        assertEquals(first, h.get());
    }

    @Test
    public void gameInfoTakesAnyText() {
        assertEquals("GN[x]", new GameInfo(Property.Type.GN, new StringBuilder("x")).toString());
    }
}
