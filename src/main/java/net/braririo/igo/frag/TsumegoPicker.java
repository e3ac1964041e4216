/*
 * Shows a collection of tsumego problems as a list. Each row has a board preview, a 1-based
 * problem label and an icon for the problem's solved state. The TsumegoCollection comes from saved
 * state or from the arguments. It is read by row position, so icons, jumps and resets all use
 * mTsumegoCollection.get(position) with adapter positions. The host must implement
 * TsumegoPickerListener. A long-press reset writes STATE_UNSEEN to WegoDatabase, tells the
 * listener, and redraws the row's icon if it is on screen.
 */
package net.braririo.igo.frag;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import net.braririo.igo.db.Tsumego;
import net.braririo.igo.db.TsumegoCollection;
import net.braririo.igo.db.WegoDatabase;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.ui.PreviewGobanView;
import net.braririo.igo.util.Util;

import org.dalbevia.gtp.R;

public class TsumegoPicker extends CollectionPicker {

    public interface TsumegoPickerListener {
        
        /**
         * Called after a reset from the context menu. This class always passes STATE_UNSEEN as
         * newState.
         */
        void onTsumegoReset(Tsumego t, int oldState, int newState);
        
    }

    private TsumegoCollection mTsumegoCollection;
    private TsumegoPickerListener mTsumegoListener;
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if ( !(activity instanceof TsumegoPickerListener) ) {
            throw new IllegalStateException("Parents of TsumegoPicker MUST implement TsumegoPickerListener");
        }
        mTsumegoListener = (TsumegoPickerListener) activity;
    }

    /* (non-Javadoc)
     * @see net.braririo.igo.frag.CollectionPicker#hideActionBar(com.actionbarsherlock.app.SherlockFragmentActivity)
     */
    @Override
    protected void hideActionBar(SherlockFragmentActivity activity) {
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.ListFragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Enables the long-press menu that offers the reset item.
        registerForContextMenu(getListView());
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.ListFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle args = getArguments();
        // Saved state wins over the arguments, so a collection installed with setCollection
        // survives recreation. newInstance and onSaveInstanceState both use the "collection" key.
        if ( savedInstanceState != null && savedInstanceState.containsKey("collection") ) {
            mTsumegoCollection = 
                    (TsumegoCollection) savedInstanceState.getSerializable("collection");
        }
        else if ( args != null && args.containsKey("collection") ) {
            mTsumegoCollection =
                    (TsumegoCollection) args.getSerializable("collection");
        }
    }
    


    /* (non-Javadoc)
     * @see net.braririo.igo.frag.CollectionPicker#createAdapter(android.content.Context, net.braririo.igo.history.IHistoryNode)
     */
    @Override
    protected CollectionAdapter createAdapter(Context context,
            IHistoryNode root) {
        // Makes the superclass build its rows with TsumegoAdapter.
        return new TsumegoAdapter(context, root);
    }

    /**
     * Any problem whose state value is at most STATE_FAILED counts, so which states qualify
     * depends on the values of the Tsumego constants.
     */
    public void jumpToUnsolved() {
        jumpTo(Tsumego.STATE_FAILED, R.string.no_more_unsolved_problems);
    }

    private void jumpTo(int maxStateType, int noMoreMessage) {
        ListView listView = getListView();
        // The search starts after the first visible row, so repeated calls move on past the row at
        // the top.
        int start = listView.getFirstVisiblePosition();
        jumpTo(maxStateType, noMoreMessage, start);
    }

    private int jumpTo(int maxStateType, int noMoreMessage, int start) {
        ListView listView = getListView();
        // Scans rows start+1 up to count-1. For example, with row 4 at the top and 10 rows, rows 5
        // through 9 are checked, and the first match is scrolled to the top. The bound comes from
        // the adapter, but the lookup is in mTsumegoCollection.
        for ( int i=start+1; i<getListAdapter().getCount(); i++ ) {
            Tsumego t = mTsumegoCollection.get(i);
            if ( t.state <= maxStateType ) {
                listView.setSelection(i);
                return i;
            }
        }
        
        // With no match, a toast is shown and the row count is returned, one past the last index.
        Toast.makeText(getActivity(), noMoreMessage, Toast.LENGTH_SHORT).show();
        return getListAdapter().getCount();
    }
    
    /* (non-Javadoc)
     * @see net.braririo.igo.frag.CollectionPicker#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate under the same key.
        outState.putSerializable("collection", mTsumegoCollection);
    }

    /**
     * refreshAdapter in the superclass rebuilds the rows for the new collection.
     */
    public void setCollection(TsumegoCollection collection) {
        mTsumegoCollection = collection;
        refreshAdapter();
    }
    
    /**
     * Sets the state icon and its spoken description. For an unseen problem, the icon is made
     * INVISIBLE, which keeps its space in the row, and the method returns early. The other listed
     * states set a drawable first, then make the icon visible.
     */
    private void updateState(View layout, final int index) {
        ImageView state = (ImageView) layout.findViewById(R.id.tsumego_state);
        int newId = -1;
        switch ( mTsumegoCollection.get(index).state )  {
        case Tsumego.STATE_UNSEEN:
            state.setVisibility(View.INVISIBLE);
            state.setContentDescription(getString(R.string.tsumego_unseen));
            return;
            
        case Tsumego.STATE_FAILED:
            newId = R.drawable.batsu;
            state.setContentDescription(getString(R.string.tsumego_failed));
            break;
            
        case Tsumego.STATE_FOUND:
            newId = R.drawable.checkover;
            state.setContentDescription(getString(R.string.tsumego_found));
            break;
            
        case Tsumego.STATE_SOLVED:
            newId = R.drawable.check;
            state.setContentDescription(getString(R.string.tsumego_solved));
            break;
        }
        
        state.setImageResource(newId);
        state.setVisibility(View.VISIBLE);
    }

    /* (non-Javadoc)
     * @see net.braririo.igo.frag.CollectionPicker#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // The superclass's menu items come first. The reset menu is added only for problems
        // already seen, with the problem number shown 1-based in the header.
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        Tsumego t = mTsumegoCollection.get(aInfo.position);
        int oldState = t.state;
        if ( oldState != Tsumego.STATE_UNSEEN ) {
            menu.setHeaderTitle(getString(R.string.tsumego_problem, aInfo.position + 1));
            getActivity().getMenuInflater().inflate(R.menu.context_tsumego, menu);
        }
    }
    
    /* (non-Javadoc)
     * @see net.braririo.igo.frag.CollectionPicker#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        switch ( item.getItemId() ) {
        case R.id.menu_reset:
            Tsumego t = mTsumegoCollection.get(aInfo.position);
            int oldState = t.state;
            // Resetting an unseen problem changes nothing, but the item still counts as handled.
            if ( oldState != Tsumego.STATE_UNSEEN ) {
                t.state = Tsumego.STATE_UNSEEN;
                // The database is updated before the listener hears of the change.
                WegoDatabase.getInstance(getActivity()).update(t);
                mTsumegoListener.onTsumegoReset(t, oldState, t.state);
                
                ListView listView = getListView();
                int start = listView.getFirstVisiblePosition();
                // getChildAt indexes only the visible children, so the position is made relative
                // to the first visible row. For example, position 12 with row 10 at the top gives
                // child 2. A row off screen gives null and is skipped.
                int childOffset = aInfo.position - start;
                View v = listView.getChildAt(childOffset);
                if ( v != null ) {
                    updateState(v, aInfo.position);
                }
            }
            return true;
            
        default:
            Log.d("igo", "onContextItemSelected " + item + "; " + item.getMenuInfo());
            // Any other item goes to the superclass.
            return super.onContextItemSelected(item);
        }
    }
    
    /**
     * Serializes the history root and the collection into the arguments; onCreate reads
     * "collection" from there.
     */
    public static TsumegoPicker newInstance(IHistoryNode rootNode, 
            TsumegoCollection tsumegoCollection) {

        TsumegoPicker p = new TsumegoPicker();
        
        Bundle args = new Bundle();
        args.putSerializable("rootNode", rootNode);
        args.putSerializable("collection", tsumegoCollection);
        p.setArguments(args);
        
        return p;
    }

    protected class TsumegoAdapter extends CollectionPicker.CollectionAdapter {

        public TsumegoAdapter(Context a, IHistoryNode root) {
            super(a, root);
        }
        
        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; a new one is inflated from tsumego_picker_item only when
            // none is given.
            if ( convertView == null ) {
                convertView = inflater.inflate(R.layout.tsumego_picker_item, null);
            }
            
            updateItemBackground(convertView, position);
            
            IHistoryNode gameRoot = getItem(position);
            // The preview is built from the node Util.findTsumego returns for the row's root, not
            // from the root itself.
            gameRoot = Util.findTsumego(gameRoot);
            
            PreviewGobanView preview = (PreviewGobanView) convertView.findViewById(R.id.goban_preview);
            preview.initialize(gameRoot);
            
            TextView v = (TextView) convertView.findViewById(R.id.tsumego_label);
            // Uses the same 1-based label string as the context-menu header.
            v.setText(getString(R.string.tsumego_problem, position + 1));
            
            // The icon comes from mTsumegoCollection at this same position.
            updateState(convertView, position);
            
            return convertView;
        }
    }

}
