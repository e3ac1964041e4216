package net.braririo.igo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import net.braririo.igo.ui.layers.BoardLayer;
import net.braririo.igo.util.Util;
import net.braririo.igo.util.ZoomMan;

/**
 * Square Go board view. Draws its {@link ViewLayer}s in
 * {@link ViewLayer.Order} order on top of the board background,
 * zoomed by its {@link ZoomMan}.
 */
public class GobanView extends View {
  
  private static final int BG_COLOR = 0xFFAA4618;

  /**
   * One layer per Order: putting a layer whose order is taken replaces the old one.
   */
  private final transient HashMap<ViewLayer.Order, ViewLayer> mLayers 
      = new HashMap<ViewLayer.Order, ViewLayer>();

  private transient ZoomMan mZoom;
  
  /** Set to true in {@link #onMeasure(int, int)} */
  private boolean mMeasured = false;

  public GobanView(Context context) {
    super(context);
    init(context);
  }

  public GobanView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  /**
   * Helper for things common to all constructors; mainly just a
   * little UI sugar for if we're in an editor
   */
  private void init(Context context) {
    if (isInEditMode()) {
      // put a board in the corner of the preview
      putLayer(new BoardLayer(19));

      setZoomMan(new ZoomMan(19, 2.5f));
      mZoom.setZoomRegion(0, 0, 18, 18);
    }

    Util.setLayerType(this, View.LAYER_TYPE_SOFTWARE, null);
  }

  /** Returns the layer attached to the given order */
  public ViewLayer getLayer(ViewLayer.Order order) {
    return mLayers.get(order);
  }

  /** Put a layer into the goban widget */
  public void putLayer(ViewLayer layer) {
    // Before the first measure, onMeasure creates every layer, so only a different instance put
    // after measuring is created here. Re-putting the same instance does not re-create it.
    ViewLayer old = mLayers.put(layer.getDrawOrder(), layer);
    if (mMeasured && layer != old) {
      layer.onCreate(getContext(), this, mZoom.getDims());
    }
  }

  /**
   * Cleanup whenever no longer visible
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    
    for (ViewLayer layer : mLayers.values()) {
        layer.onDestroy();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {

    // paint background
    canvas.drawColor(BG_COLOR);

    if (mZoom != null) {
      mZoom.zoom(canvas);
    }

    for (ViewLayer layer : layers()) {
      layer.draw(canvas);
    }
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);
      
      // Both dimensions use the smaller spec, so the view is square. For example, 480x800 is
      // measured as 480x480.
      if (width < height) {
          super.onMeasure(widthMeasureSpec, widthMeasureSpec);
      } else {
          super.onMeasure(heightMeasureSpec, heightMeasureSpec);
      }
      
      // A zero width means no real size yet. A ZoomMan must be set before the first non-zero pass.
      // Layers get onCreate again on every later non-zero pass.
      if (getMeasuredWidth() != 0) {
        mMeasured = true;
        mZoom.setBoard(0, 0, getMeasuredWidth(), getMeasuredHeight());
        for (ViewLayer layer : mLayers.values()) {
            layer.onCreate(getContext(), this, mZoom.getDims());
        }
      }
  }
  
  public void setZoomMan(ZoomMan zoom) {
      mZoom = zoom;
      // Before measuring, onMeasure applies the board bounds instead.
      if (mMeasured) {
          mZoom.setBoard(0, 0, getMeasuredWidth(), getMeasuredHeight());
      }
  }
  
  public ZoomMan getZoomMan() {
      return mZoom;
  }
  
  /**
   * Layers come out in Order declaration order, not insertion order. Orders with no layer are
   * skipped.
   */
  private final Iterable<ViewLayer> layers() {
    return new LayerIterator(mLayers);
  }
  
  /**
   * The iterator is its own Iterable, so it can be walked once only; layers() builds a fresh one
   * for each draw.
   */
  public static final class LayerIterator implements Iterator<ViewLayer>, Iterable<ViewLayer> {
  
    HashMap<ViewLayer.Order, ViewLayer> mMap;
    Iterator<ViewLayer.Order> mIter;
    ViewLayer.Order mCurrent;
    
    public LayerIterator(HashMap<ViewLayer.Order, ViewLayer> map) {
      mMap = map;
      mIter = Arrays.asList(ViewLayer.Order.values()).iterator();
      findNext();
    }
    
    public Iterator<ViewLayer> iterator() {
      return this;
    }
    
    /**
     * Leaves mCurrent at the next Order present in the map, or null when none is left.
     */
    private void findNext() {
      
      // find the next value in the order
      while (mIter.hasNext() && (mCurrent == null || ! mMap.containsKey(mCurrent))) {
        mCurrent = mIter.next();
      }
      
      // if we failed to find an Order that exists, we can't return
      if (! mMap.containsKey(mCurrent)) {
        mCurrent = null;
      }
    }
  
    public boolean hasNext() {
      return mCurrent != null;
    }
  
    public ViewLayer next() {
      if (mCurrent == null) throw new NoSuchElementException();
      ViewLayer.Order ret = mCurrent;
      mCurrent = null;
      findNext();
      return mMap.get(ret);
    }
  
    public void remove() {
      if (mCurrent != null) {
        mMap.remove(mCurrent);
      }
    }
    
  }
  
}
