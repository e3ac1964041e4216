/*
 * Shows the children of a root history node as a list, one row per child, and reports taps to the
 * hosting activity through the Listener callback. The root comes from the "rootNode" argument or
 * from refreshNode, and each refresh builds a fresh CollectionAdapter over it while keeping the
 * scroll offset. mLastClick holds the selected row across clicks, saved state and adapter
 * rebuilds, and is copied into each adapter so that getView can highlight that row. The action
 * bar, the open/close handle and the player labels are shown or hidden depending on whether a
 * fragment tagged "goban" exists in the fragment manager.
 */
package net.braririo.igo.frag;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;

import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property.Type;

import org.dalbevia.gtp.R;

public class CollectionPicker extends SherlockListFragment {

	/**
	 * Must be implemented by the hosting activity, or onAttach throws. onItemSelected receives the
	 * clicked row position, which is also the child index in the root.
	 */
	public static interface Listener {
		public void onItemSelected(int pos);
	}

	/**
	 * Adapter over the root's direct children: the row count is mRoot.size(), row n is
	 * mRoot.getChild(n), and the position doubles as the item id.
	 */
	protected static class CollectionAdapter implements ListAdapter {
		LayoutInflater inflater;
		IHistoryNode mRoot;

		/**
		 * Row drawn with the selected background; -1 matches no row. The fragment sets it from
		 * mLastClick.
		 */
		private int mSelectedPosition = -1;
		
		public CollectionAdapter(Context c, IHistoryNode root) {
			inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.mRoot = root;
		}

		public boolean areAllItemsEnabled() {
			return true;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public void registerDataSetObserver(DataSetObserver observer) {
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		public int getCount() {
			return mRoot.size();
		}

		public IHistoryNode getItem(int position) {
			return mRoot.getChild(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Reuses convertView when one is given, otherwise inflates collection_picker_item without
		 * a parent. Each of the four text views shows the child's text for the matching property,
		 * or "( ? )" when the child lacks it; for example, a child with no DT shows "( ? )" in the
		 * date field.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if ( convertView == null ) {
				convertView = inflater.inflate(R.layout.collection_picker_item, null);
			}
			
			// The background is set on every call because a recycled view may still carry the
			// selected background from another row.
			updateItemBackground(convertView, position);
			
			final IHistoryNode gameRoot = getItem(position);
			final HistoryProperties p = gameRoot.getProperties();

			final TextView b = (TextView)convertView.findViewById(R.id.black);
			b.setText( p.has(Type.PB) ? p.getText(Type.PB) : "( ? )" );

			final TextView w = (TextView)convertView.findViewById(R.id.white);
			w.setText( p.has(Type.PW) ? p.getText(Type.PW) : "( ? )" );

			final TextView d = (TextView)convertView.findViewById(R.id.date);
			d.setText( p.has(Type.DT) ? p.getText(Type.DT) : "( ? )" );

			final TextView r = (TextView)convertView.findViewById(R.id.result);
			r.setText( p.has(Type.RE) ? p.getText(Type.RE) : "( ? )" );

			return convertView;
		}

		public int getItemViewType(int position) {
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public boolean isEmpty() {
			return false;
		}

		protected void updateItemBackground(View v, int position) {
			Log.d("igo", "wtf? " + position + " -- " +mSelectedPosition);
			v.setBackgroundResource(position == mSelectedPosition
					? R.drawable.list_selector_background_selected
					: R.drawable.clickable_item_bg);
		}

	}

	/**
	 * Selected row, -1 when none. It is written to saved state under "position" and read back in
	 * onCreateView.
	 */
	private int mLastClick = -1;
	Listener mListener;
	/**
	 * Node whose children are listed. It stays null until the arguments or refreshNode supply one.
	 */
	IHistoryNode root;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Failing here ensures that mListener can be called when a row is clicked.
		if ( !(activity instanceof Listener) ) {
			throw new IllegalStateException("Parents of CollectionPicker "+
					"MUST implement Listener");
		}

		this.mListener = (Listener)activity;
		
		// The cast requires a SherlockFragmentActivity as the host.
		this.hideActionBar((SherlockFragmentActivity) activity);
	}
	
	/**
	 * The action bar is hidden only when no fragment tagged "goban" exists.
	 */
	protected void hideActionBar(SherlockFragmentActivity activity) {
		final FragmentManager frags = getFragmentManager();
		final Fragment f = frags.findFragmentByTag("goban");
		if ( f == null ) {
			activity.getSupportActionBar().hide();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d("igo", "CollectionPicker:#onCreateView");

		final Bundle args = this.getArguments();
		// Arguments are read only while root is still null, so a node already given through
		// refreshNode is not replaced.
		if ( root == null && args != null && args.containsKey("rootNode") ) {
			root = (IHistoryNode)args.getSerializable("rootNode");
			Log.i("igo", "CollectionPicker loaded root from ARGS: " + root);
		}

		// The layout comes from getLayoutResId so that subclasses can swap it. It must contain a
		// ListView with id android.R.id.list, which is looked up here and in refreshNode.
		final View v = inflater.inflate(this.getLayoutResId(), null);

		// restore
		if (savedInstanceState != null && 
				savedInstanceState.containsKey("position")) {
			Log.d("igo", "CollectionPicker: restoringPosition: " + 
					savedInstanceState.getInt("position"));

			final ListView l = (ListView)v.findViewById(android.R.id.list);
			// Restoring mLastClick lets the next refreshAdapter copy it into the adapter and
			// highlight that row.
			mLastClick = savedInstanceState.getInt("position");
			l.setSelection(mLastClick);
		}

		return v;
	}

	/**
	 * Override to create a subclass CollectionAdapter
	 */
	protected CollectionAdapter createAdapter(Context context, IHistoryNode root) {
		return new CollectionAdapter(context, root);
	}

	/**
	 * Replaces the root and rebuilds the adapter. refreshAdapter returns early if the list view
	 * does not exist yet, and the scroll below runs only when the fragment has a view.
	 */
	public void refreshNode(IHistoryNode newRoot) {
		Log.d("igo", "CollectionPicker:#refreshNode");
		root = newRoot;

		// update adapter
		this.refreshAdapter();

		// getView is null before onCreateView and after the view is destroyed.
		final View v = this.getView();
		if ( v != null ) {
			// scroll to current position
			final ListView lv = (ListView)v.findViewById(android.R.id.list);
			lv.setSelection(mLastClick);
		}

	}

	/**
	 * Override to change this layout
	 * 
	 * @return resID for the listview resource
	 */
	protected int getLayoutResId() {
		return R.layout.collection_picker;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Log.d("igo", "CollectionPicker: savingPosition: " + mLastClick);

		// save current position
		outState.putInt("position", mLastClick);
		outState.putSerializable("rootNode", root);
	}

	@Override
	public void onStart() {
		// Builds the first adapter now that the list view exists. It then syncs the open/close
		// handle and the action bar's custom view with whether a goban fragment is present.
		super.onStart();
		
		// initial adapter
		this.refreshAdapter();
		this.toggleOpenCloseHandle();
		
		//now that we've added the view...
		final FragmentManager frags = getFragmentManager();
		final ActionBar ab = getSherlockActivity().getSupportActionBar();
		
		// The custom view is optional. When present, it must contain player_black and player_white
		// text views.
		if ( ab != null && ab.getCustomView() != null ) {

			final View v = ab.getCustomView();
			final boolean visible = frags.findFragmentByTag("goban") != null;
			
			//show the players in the header box only alongside the goban
			final TextView black = (TextView) v.findViewById(R.id.player_black);
			black.setVisibility(visible ? View.VISIBLE : View.GONE);
			
			final TextView white = (TextView) v.findViewById(R.id.player_white);
			white.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The previous row has a child view only while it is on screen, and children are indexed
		// from the first visible position. For example, mLastClick 12 with first visible 10 gives
		// child index 2. The highlight is moved on the row views directly instead of rebuilding
		// the adapter.
		if ( mLastClick >= l.getFirstVisiblePosition() &&
				mLastClick <= l.getLastVisiblePosition() ) {

			// visible position; previous item view
			final int index = mLastClick - l.getFirstVisiblePosition();
			final View last = l.getChildAt(index);

			if ( last != null ) {
				last.setBackgroundResource(R.drawable.clickable_item_bg);
			}

		}

		mLastClick = position;
		((CollectionAdapter)getListAdapter()).mSelectedPosition = mLastClick;
		v.setBackgroundResource(R.drawable.list_selector_background_selected);
		// The listener is called last, after the selection state is updated.
		mListener.onItemSelected(position);
	}

	/**
	 * Refresh our list, maintaining the current position
	 */
	protected void refreshAdapter() {
		final ListView l;

		// views not ready: ignore.
		//  We'll get an initial update in onStart once we're attached.
		try {
			// getListView throws while the content view is not created yet, so any Throwable here
			// is treated as "not ready".
			l = this.getListView();
		} catch ( Throwable t ) {
			return;
		}
		
		//first, get list position
		final int lastPos = l.getFirstVisiblePosition();
		final View kid = l.getChildAt(0);
		final int lastTop = kid != null ? kid.getTop() : 0;

		// set the adapter
		final CollectionAdapter adapter = createAdapter(getActivity(), root);
		// Copying the selection lets the new adapter's getView highlight the same row.
		adapter.mSelectedPosition = mLastClick;
		this.setListAdapter(adapter);

		// reset last position
		l.setSelectionFromTop(lastPos, lastTop);
	}

	public void setSelection(int position) {
		Log.d("igo", "setSelection: " + position);
		// Negative positions leave mLastClick unchanged and scroll to row 0; non-negative ones
		// become the selection. While the fragment is not visible, only mLastClick is stored, and
		// later refreshes pick it up.
		if ( position >= 0 ) mLastClick = position;
		if ( this.isVisible() ) {
			// refresh the adapter before scrolling to the selection
			this.refreshAdapter();
			this.getListView().setSelection(position < 0 ? 0 : position);
		}
	}
	
	public void toggleOpenCloseHandle() {
		final View v = this.getView();
		if ( v != null ) {
			final View openClose = v.findViewById(R.id.openclose);
			if ( openClose != null ) {
				// The handle is shown only alongside a "goban" fragment. The whole step is skipped
				// when the view or the openclose view is missing.
				final int visible = getFragmentManager().findFragmentByTag("goban") == null 
						? View.GONE : View.VISIBLE;
				openClose.setVisibility(visible);
			}
		}
	}

	/**
	 * Get a new instance to display the children of rootNode
	 * @return new CollectionPicker instance
	 */
	public static CollectionPicker newInstance(IHistoryNode rootNode) {
		final CollectionPicker p = new CollectionPicker();

		final Bundle args = new Bundle();
		// The root travels in the arguments so that a re-created fragment still finds it in
		// onCreateView.
		args.putSerializable("rootNode", rootNode);
		p.setArguments(args);

		return p;
	}


}
