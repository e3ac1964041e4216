/*
 * Sets up the preview for a game's starting position. It reads the board size from the root node's
 * SZ property, or uses 19 without one, and reuses the zoom manager and the board and stones layers
 * when their size already matches, replacing them otherwise. It then refills the stones layer from
 * the root, fits the zoom region to that node and requests a redraw.
 */
package net.braririo.igo.ui;

import android.content.Context;
import android.util.AttributeSet;

import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.ui.layers.BoardLayer;
import net.braririo.igo.ui.layers.StonesLayer;
import net.braririo.igo.util.ZoomMan;

public class PreviewGobanView extends GobanView {

    private static final float SCALE_FACTOR = 1.5f;

    public PreviewGobanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Setup for the given game:
     *  - Find / create zoom man and set zoom region
     *  - Find / create layers
     *  - Find / create StonesLayer with root
     */
    public void initialize(IHistoryNode gameRoot) {

        int boardSize = 19;
        if (gameRoot.getProperties().has(Property.Type.SZ)) {
            boardSize = gameRoot.getProperties().getInfo(
                    Property.Type.SZ).getIntValue();
        }

        // A new ZoomMan is built only when none exists or the size changed, so repeated calls for
        // same-size games keep the current one.
        if (getZoomMan() == null
                || getZoomMan().getSize() != boardSize) {
            setZoomMan(new ZoomMan(boardSize, SCALE_FACTOR));
        }

        // setup some layers
        BoardLayer board = (BoardLayer) getLayer(ViewLayer.Order.BOARD);
        if (board == null || board.getSize() != boardSize) {
            BoardLayer newBoard = new BoardLayer(boardSize);
            // putLayer calls onCreate on the new layer only if the view is already measured;
            // otherwise the first measure does it.
            putLayer(newBoard);
        }

        StonesLayer stones = (StonesLayer) getLayer(ViewLayer.Order.STONES);
        if (stones == null || stones.getSize() != boardSize) {
            stones = new StonesLayer(boardSize);
            putLayer(stones);
        }

        // clear anything in the stones layer
        stones.clear();
        // The stones layer was cleared just before, so a reused layer shows only this root's
        // stones and none from a game shown earlier.
        stones.onNodeAdded(gameRoot);
        getZoomMan().setZoomRegion(gameRoot);
        // postInvalidate rather than invalidate, so the redraw request also works when initialize
        // runs off the UI thread.
        postInvalidate();
    }

}
