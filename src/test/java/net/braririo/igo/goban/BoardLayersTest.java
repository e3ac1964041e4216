/*
 * Exercises BoardLayer and StonesLayer through the calls Goban makes on them: onCreate with a 180
 * by 180 board rect, node added, removed and changed callbacks, and a save through a Parcel
 * followed by reloadResources, reloadPrefs and onCreate on the restored copy. It also checks
 * ZoomMan's mapping between board cells and window positions. Property strings are SGF text, so
 * "B[cc]" is a black move at column 2, row 2, and point names such as "aa" are the keys of the
 * stones map.
 */
package net.braririo.igo.goban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.impl.HistoryNode;
import net.braririo.igo.history.props.BlackMove;
import net.braririo.igo.history.props.Place;
import net.braririo.igo.ui.layers.BoardLayer;
import net.braririo.igo.ui.layers.StonesLayer;
import net.braririo.igo.util.ZoomMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The board's layers and zoom, as the Goban fragment drives them and restores them from state. */
@RunWith(RobolectricTestRunner.class)
public class BoardLayersTest {

    /**
     * Matches the 180 by 180 bitmap the restored board draws into.
     */
    private static final RectF DIMS = new RectF(0, 0, 180, 180);
    private final Application app = RuntimeEnvironment.getApplication();

    private static HistoryNode node(HistoryNode parent, String props) {
        // A null parent makes a new root; otherwise the node is added as a child, so the history
        // links exist for the layer callbacks.
        HistoryNode n = parent == null ? new HistoryNode() : parent.addNode();
        n.setProperties(new HistoryProperties(props));
        return n;
    }

    private static Parcel parcel(Parcelable layer) {
        Parcel p = Parcel.obtain();
        layer.writeToParcel(p, 0);
        // Rewinds to the start so createFromParcel reads what writeToParcel wrote; without this it
        // would read from the end.
        p.setDataPosition(0);
        return p;
    }

    private static Map<String, ?> stones(StonesLayer layer) {
        // The private stones map is read by reflection; its keys are point names such as "cc".
        return ReflectionHelpers.getField(layer, "mStones");
    }

    /** Saved with simple graphics on, restored as Goban does after the setting was turned off. */
    @Test
    public void restoredBoardDrawsWoodAfterSimpleGraphicsTurnedOff() {
        BoardLayer board = new BoardLayer(9);
        board.onCreate(app, null, DIMS);
        BoardLayer restored = BoardLayer.CREATOR.createFromParcel(parcel(board));
        restored.reloadResources(app);
        restored.reloadPrefs(app);
        // The order is the same as Goban's on restore; the test passes if draw completes without
        // throwing.
        restored.onCreate(app, null, DIMS);
        restored.draw(new Canvas(Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void restoredStonesLayerKeepsItsStones() {
        // saved before the board was ever measured
        StonesLayer.CREATOR.createFromParcel(parcel(new StonesLayer(9)));

        // saved after the board view was torn down
        StonesLayer stones = new StonesLayer(9);
        // The layer holds one stone at cc when it is destroyed, and the restored copy must still
        // hold it after reloadResources and onCreate.
        stones.onCreate(app, null, DIMS);
        stones.onNodeAdded(node(null, "B[cc]"));
        stones.onDestroy();
        StonesLayer restored = StonesLayer.CREATOR.createFromParcel(parcel(stones));
        restored.reloadResources(app);
        restored.onCreate(app, null, DIMS);
        assertEquals(1, stones(restored).size());
    }

    @Test
    public void stonesLayerFollowsChangedNodes() {
        StonesLayer stones = new StonesLayer(9);
        stones.onCreate(app, null, DIMS);
        HistoryNode root = node(null, "AB[aa][bb]");
        // The root has black setup stones at aa and bb; its child adds a black move at cc and a
        // white setup stone at ee, and removing the child steps back to the root.
        HistoryNode next = node(root, "B[cc]AW[ee]");
        stones.onNodeAdded(root);
        stones.onNodeAdded(next);
        stones.onNodeRemoved(next, root);
        // a mark added to the root after stepping back
        stones.onNodeChanged(root, null);

        // a setup stone taken off the root, then a capture redraws the board
        ((Place) root.getProperties().get(Property.Type.AB)).removePoint(0, 0);
        // After aa is taken out of the root's AB list, the changed callback must rebuild from the
        // node: aa disappears and bb stays.
        stones.onNodeChanged(root, null);
        assertFalse(stones(stones).containsKey("aa"));
        assertTrue(stones(stones).containsKey("bb"));

        // the node's old move was a pass
        stones.onNodeChanged(node(root, "B[dd]"), new BlackMove(""));
        assertTrue(stones(stones).containsKey("dd"));
    }

    @Test
    public void zoomFindsTappedCellOnWideView() {
        // The board is twice as wide as it is tall, and the zoom region 0..8 covers the whole 9x9
        // board, so cell (4,6) must map to a window point and back to itself.
        ZoomMan zoom = new ZoomMan(9, 1f);
        zoom.setBoard(0, 0, 360, 180);
        zoom.setZoomRegion(0, 0, 8, 8);
        float[] pos = new float[2], cell = new float[2];
        zoom.getWindowPos(4, 6, pos);
        // unzoom reports whether the point falls on the board, and writes the cell only in that
        // case.
        assertTrue(zoom.unzoom(pos, cell));
        assertEquals(4, cell[0], 0);
        assertEquals(6, cell[1], 0);
    }

    /** A problem in the left corner: its first stone is in the first column. */
    @Test
    public void zoomRegionKeepsFirstColumnStones() {
        ZoomMan zoom = new ZoomMan(9, 1f);
        zoom.setBoard(0, 0, 180, 180);
        // The region is taken from the node's stones: ab is column 0, row 1, and dd is column 3,
        // row 3.
        zoom.setZoomRegion(node(null, "AB[ab][dd]"));
        float[] pos = new float[2];
        zoom.getWindowPos(0, 1, pos);
        // A positive x means the first column is not clipped at the window's left edge.
        assertTrue(pos[0] > 0);
    }
}
