/*
 * Fragment that hosts a GobanView whose drawing is split into layers: a board layer plus stone,
 * variation, annotation and numbering layers that also listen to the game history. initialize
 * builds or reuses these layers for a Model and registers them and the fragment as history
 * listeners. Each history event handled here only posts a redraw. The layers, board size and scale
 * filter go into saved state and are put back on the view in onCreateView, and reInitialize
 * re-registers listeners after such a reload. A touch controller or zoom node given before the
 * view exists is held and applied in onCreateView or onStart.
 */
package net.braririo.igo.frag;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;

import net.braririo.igo.Preferences;
import net.braririo.igo.TouchController;
import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistory.Listener;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.props.Move;
import net.braririo.igo.model.Model;
import net.braririo.igo.ui.GobanView;
import net.braririo.igo.ui.LoadsResources;
import net.braririo.igo.ui.ViewLayer;
import net.braririo.igo.ui.ViewLayer.Order;
import net.braririo.igo.ui.layers.AnnotationsLayer;
import net.braririo.igo.ui.layers.BoardLayer;
import net.braririo.igo.ui.layers.NumberingLayer;
import net.braririo.igo.ui.layers.StonesLayer;
import net.braririo.igo.ui.layers.VariationsLayer;
import net.braririo.igo.util.ZoomMan;

import org.dalbevia.gtp.R;

public class Goban extends SherlockFragment implements Listener {
	
	/**
	 * Null until onCreateView; most methods check it before use.
	 */
	private GobanView mView;
	/**
	 * Board size. The zoom region spans 0..mSize-1 on each axis, so 19 gives 0..18.
	 */
	private int mSize;
	
	private ArrayList<ViewLayer> mLayers;
	private float mScaleFilter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.d("igo", "Goban#onCreateView: " + savedInstanceState);
		if ( savedInstanceState != null ) {
			if ( savedInstanceState.containsKey("size") )
				mSize = savedInstanceState.getInt("size");

			if ( savedInstanceState.containsKey("scaleFilter") )
				mScaleFilter = savedInstanceState.getFloat("scaleFilter");

			if ( savedInstanceState.containsKey("layers") ) {
				// Layers come back as parcelables. Those that implement LoadsResources reload
				// their resources from the current activity.
				mLayers = savedInstanceState.getParcelableArrayList("layers");

				// conditionally reload
				for ( ViewLayer l : mLayers ) {
					if ( l instanceof LoadsResources ) {
						((LoadsResources)l).reloadResources(getActivity());
					}
				}
			}
		}

		// An empty list when neither saved state nor initialize supplied layers, so the loops here
		// and in setDrawVariations do not meet null.
		if ( mLayers == null )
			mLayers = new ArrayList<ViewLayer>();
		
		Log.d("igo", "Goban#onCreateView: " + mSize);
		final View v;
		final SharedPreferences prefs;
		v = inflater.inflate(R.layout.goban_view, null);
		mView = (GobanView)v.findViewById(R.id.goban_view);
		for ( ViewLayer l : mLayers )
			mView.putLayer(l);

		// A new ZoomMan is made with each view, and it starts out covering the whole board.
		mView.setZoomMan(new ZoomMan(mSize, mScaleFilter));
		mView.getZoomMan().setZoomRegion(0, 0, mSize - 1, mSize - 1);

		// load user preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		
		final boolean keepScreen = prefs.getBoolean(Preferences.KEEPSCREEN_KEY, false);
		mView.setKeepScreenOn(keepScreen);

		// conditional reload
		final BoardLayer board = (BoardLayer)mView.getLayer(Order.BOARD);
		// The board layer is null when no layers were restored, and then its preferences are left
		// alone.
		if ( board != null ) {
			board.reloadPrefs(prefs);
		}

		// Applies a controller that attachController cached while the view was missing, then drops
		// it so it is attached only once.
		if ( this.mController != null ) {
			mController.attachTo(mView);
			mController = null;
		}

		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Handles a zoom node that setZoomRegion queued before the view existed. Removing it after
		// use keeps a later onStart from zooming back.
		if ( this.getArguments() != null
				&& this.getArguments().containsKey("zoomNode") ) {
			
			final IHistoryNode n = 
					(IHistoryNode)getArguments().getSerializable("zoomNode");
			
			mView.getZoomMan().setZoomRegion(n);
			getArguments().remove("zoomNode");
		}
		
	}

	private TouchController mController;
	public void attachController(TouchController controller) {
		// Attaches at once when the view exists; otherwise the controller is kept for
		// onCreateView.
		if ( mView != null ) {
			Log.d("igo", "Goban#attachController: view ready, attaching");

			View v;
			if ( (v = mView) != null ) {
				controller.attachTo(v);
			} else {
				Log.d("igo", "Goban#attachController: jk, saving");
				mController = controller;
			}
		} else {
			Log.d("igo", "Goban#attachController: no view, saving for now");

			// cache it until we create our views
			mController = controller;
		}
	}

	public void initialize(Model model) {
		// Uses a default scale filter of 2.5f.
		initialize(model, 2.5f);
	}

	public void initialize(Model model, float scaleFilter) {
		Log.d("igo", "Goban#initialize");
		final IHistory history = model.getHistory();
		final int size = history.getBoardSize();

		BoardLayer board;
		final StonesLayer stones;
		final VariationsLayer vars;
		final AnnotationsLayer ann;
		final NumberingLayer num;
		
		// reuse the existing layers if the board size matches
		final boolean reinit;
		// If the view already has a board layer of the same size, the existing layers are emptied
		// and re-seeded from the current node. Otherwise five new layers are built and replace the
		// contents of mLayers. Either way, the four non-board layers and this fragment are added
		// as listeners of this model's history.
		if ( mView != null && (board = (BoardLayer)mView.getLayer(Order.BOARD)) != null &&
				board.getSize() == size ) {

			Log.d("igo", "re-init");

			// only reapply nodeAdded
			//  (a little ugly...)
			stones = (StonesLayer) mView.getLayer(Order.STONES);
			vars = (VariationsLayer) mView.getLayer(Order.VARIATIONS);
			ann = (AnnotationsLayer) mView.getLayer(Order.ANNOTATIONS);
			num = (NumberingLayer)mView.getLayer(Order.NUMBERING);

			// clear() returns the layer, so each chain empties it and replays the node returned by
			// history.get().
			stones.clear().onNodeAdded(history.get());
			vars.clear().onNodeAdded(history.get());
			ann.clear().onNodeAdded(history.get());
			num.clear().onNodeAdded(history.get());
			reinit = true;

		} else {

			Log.d("igo", "fresh init");

			// new board layer
			board = new BoardLayer(size);

			// full re-init
			stones = new StonesLayer(size);
			vars = new VariationsLayer(size);
			ann = new AnnotationsLayer(size);
			num = new NumberingLayer(size);

			stones.onNodeAdded(history.get());
			vars.onNodeAdded(history.get());
			ann.onNodeAdded(history.get());
			num.onNodeAdded(history.get());
			
			// add all layers
			if ( mLayers == null ) {
				mLayers = new ArrayList<ViewLayer>();
			} else {
				mLayers.clear();
			}

			mLayers.add(board);
			mLayers.add(stones);
			mLayers.add(vars);
			mLayers.add(ann);
			mLayers.add(num);

			reinit = false;
		}
		
		// add as history listeners
		history.addListener(stones);
		history.addListener(vars);
		history.addListener(ann);
		history.addListener(num);

		// apply preferences
		if ( this.getActivity() != null ) {
			board.reloadPrefs(this.getActivity());
		}

		// set layers on the view
		if ( mView != null && !reinit ) {
			
			for ( ViewLayer l : mLayers )
				mView.putLayer(l);

			if ( this.getActivity() == null ) 
				// only needed if we can't getActivity;
				//  otherwise prefs were applied above
				board.reloadPrefs(mView.getContext());

		}

		// Stored so that saved state and the next onCreateView rebuild the zoom with these values.
		this.mSize = size;
		this.mScaleFilter = scaleFilter;
		
		history.addListener(this);
	}

	/**
	 * Transient; we'll always be able
	 *  to re-initialize
	 */
	public boolean isTransient() {
		return true;
	}
	
	/**
	 * The history callbacks only request a redraw. postInvalidate may be called from outside the
	 * UI thread.
	 */
	public void onNodeAdded(IHistoryNode node) {
		if ( mView != null ) mView.postInvalidate();
	}

	public void onNodeChanged(IHistoryNode node, Move oldMove) {
		if ( mView != null ) mView.postInvalidate();
	}

	public void onNodeRemoved(IHistoryNode node, IHistoryNode newNode) {
		if ( mView != null ) mView.postInvalidate();
	}
	
	public void onRewind(IHistoryNode root) {
		if ( mView != null ) mView.postInvalidate();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("size", mSize);
		outState.putFloat("scaleFilter", mScaleFilter);

		// This put requires every layer in mLayers to be Parcelable.
		outState.putParcelableArrayList("layers", mLayers);
	}

	/**
	 * Uses the last VariationsLayer found in mLayers. It redraws only when the flag actually
	 * changes.
	 */
	public void setDrawVariations(boolean enabled) {
		VariationsLayer l = null;
		for ( ViewLayer layer : mLayers ) {
			if ( layer instanceof VariationsLayer )
				l = (VariationsLayer)layer;
		}
		
		if ( l != null && l.enabled != enabled ) {
			l.enabled = enabled;
			if ( mView != null ) mView.postInvalidate();
		}
	}
	
	/**
	 * Zoom to the region of the given node; deferred
	 *  until onStart if the view isn't created yet
	 */
	public void setZoomRegion(IHistoryNode n) {
		// Without a view, the node goes into a new arguments bundle that replaces any earlier one,
		// and a null node is ignored.
		if ( this.mView == null && n != null ) {
			final Bundle args = new Bundle();
			args.putSerializable("zoomNode", n);
			this.setArguments(args);
			
		} else if ( this.mView != null ) {
			mView.getZoomMan().setZoomRegion(n);
		}
	}

	
	/**
	 * Get a Goban instance. Use {@link #initialize} to
	 *  setup the necessary layers. 
	 */
	public static Goban newInstance() {
		return new Goban();
	}

	/**
	 * Re-initialize the view for the given model
	 *  after a state reload.
	 * Applies only to listeners, not layers
	 */
	public void reInitialize(Model model) {
		// Layers are not rebuilt here. Only the layers that implement the history Listener are
		// registered, followed by this fragment.
		Log.d("igo", "Goban#reInitialize: " + model);

		final IHistory history = model.getHistory();
		
		// add as history listeners
		for ( ViewLayer l : mLayers ) {
			if ( l instanceof Listener ) 
				history.addListener((Listener)l);
		}
		
		history.addListener(this);
	}

}
