package net.braririo.igo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Parcelable;

/**
 * A drawable layer of a {@link GobanView}.
 */
public interface ViewLayer extends Parcelable {

  /**
   * Enumeration of the different layers, in drawing order
   */
  public enum Order {
    /**
     * Declaration order is the draw order. GobanView walks Order.values(), so reordering these
     * constants changes which layer is on top.
     */
    BOARD,
    STONES,
    VARIATIONS,
    ANNOTATIONS,
    NUMBERING,
    /**
     * Last, so it is drawn above every other layer.
     */
    INPUT
  }

  /**
   * Called once the GobanView is measured, with the board dimensions
   */
  public void onCreate(Context c, GobanView gv, RectF dims);

  /**
   * Called whenever the widget is torn down
   */
  public void onDestroy();

  /**
   * Called whenever the View needs drawing
   */
  public void draw(Canvas c);

  /**
   * The position of this layer in the drawing order
   */
  public Order getDrawOrder();

}
