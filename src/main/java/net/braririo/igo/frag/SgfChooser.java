/*
 * Lets the user browse folders on the device and pick SGF game records, listing each directory's
 * subfolders and game files, with the action bar's list navigation showing the current path one
 * segment per entry. setPwd is the hub: it reloads DirectoryAdapter from a path, creates that
 * directory if it is missing, rebuilds the path segments and selects the last one. The starting
 * folder comes from saved state, then from the arguments' Uri, then from a "wegoigo" folder in
 * external storage. Tapping a directory descends into it. Tapping a file, or choosing an item from
 * the long-press menu, reports to the host activity through Listener. A folder holding only SGF
 * files can also be chosen as a collection when the arguments allow it.
 */
package net.braririo.igo.frag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;

import net.braririo.igo.SgfChooserActivity;

import org.dalbevia.gtp.R;

public class SgfChooser extends SherlockListFragment {
    
    /**
     * Key under which newInstance stores the starting Uri and onCreateView reads it back.
     */
    private static final String EXTRA_DATA = "net.braririo.igo.intent.extra.DATA";
    
    /**
     * Accepts non-hidden entries whose names end in ".sgf" or ".sgf.gz". isSgfDirectory uses it to
     * count game files against a folder's full listing.
     */
    public static final FileFilter SGF_ONLY_FILTER = new FileFilter() {
        
        @Override
        public boolean accept(File file) {
            return !file.getName().startsWith(".")
                    && (file.getName().endsWith(".sgf") || file.getName().endsWith(".sgf.gz"));
        }
    };
    /**
     * Used for the visible listing. Because && binds tighter than ||, it accepts non-hidden
     * directories and .sgf/.sgf.gz files, plus any name ending in ".zip".
     */
    public static final FileFilter READABLE_SGF_FILTER = new FileFilter() {
        
        @Override
        public boolean accept(File file) {
            return !file.getName().startsWith(".") &&
                    (file.isDirectory() 
                    || file.getName().endsWith(".sgf")
                    || file.getName().endsWith(".sgf.gz")
                    ) ||
                    file.getName().endsWith(".zip");
        }
    };
    
    /**
     * Callbacks the host activity must provide: onFileChosen for a single file, onCollectionChosen
     * for a folder taken as a set of games.
     */
    public interface Listener {
        void onFileChosen(File f);
        void onCollectionChosen(File f);
    }
    
    Listener mListener;
    
    DirectoryAdapter mAdapter;
    ArrayAdapter<String> mSpinnerAdapter;
    /**
     * Whether SGF-only folders may be offered as collections. It is read by the context menu and
     * by each row's link.
     */
    private boolean mAcceptCollection;

    /* (non-Javadoc)
     * @see android.support.v4.app.ListFragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Without this, long-pressing a row would not reach onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked at attach time, so a host without Listener fails at once rather than at the
        // first callback.
        if (!(activity instanceof Listener))
            throw new IllegalStateException("Parents of CollectionPicker MUST implement Listener");
        mListener = (Listener) activity;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        SherlockFragmentActivity act = getSherlockActivity();
        ActionBar ab = act.getSupportActionBar();
        // Turns the action bar title into a drop-down fed by mSpinnerAdapter, which setPwd fills
        // with path segments.
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        
        View v = inflater.inflate(R.layout.sgf_chooser, null);
        
        mSpinnerAdapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_item
                );
        mSpinnerAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item
                );
        
        // Choosing a segment navigates to that ancestor folder.
        ab.setListNavigationCallbacks(mSpinnerAdapter, new ActionBar.OnNavigationListener() {
            
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // Rebuilds the path from segments 0 through itemPosition. For example, the entries
                // "mnt", "sdcard", "wegoigo" with item 1 chosen give "/mnt/sdcard".
                File f = new File(File.separator, mSpinnerAdapter.getItem(0));
                for ( int i=1; i<=itemPosition; i++ ) {
                    f = new File(f, mSpinnerAdapter.getItem(i));
                }
                
                setPwd(f);
                return true;
            }
        });

        // The adapter must exist before any setPwd call below, because setPwd reloads it first.
        mAdapter = new DirectoryAdapter(getActivity());
        setListAdapter(mAdapter);
        
        Bundle args = getArguments();
        // Start folder by priority: the saved "pwd", then the path of the EXTRA_DATA Uri, then
        // "wegoigo" under external storage.
        if ( savedInstanceState != null && savedInstanceState.containsKey("pwd") ) {
            setPwd(savedInstanceState.getString("pwd"));
        }
        else if ( args != null && args.containsKey(EXTRA_DATA) ) {
            Uri data = args.getParcelable(EXTRA_DATA);
            setPwd(data.getPath());
        }
        else {
            File pwd = new File(Environment.getExternalStorageDirectory(), "wegoigo");
            setPwd(pwd);
        }
        
        // A missing bundle or a missing flag both default to allowing collections.
        mAcceptCollection = args == null
                || args.getBoolean(SgfChooserActivity.EXTRA_ALLOW_COLLECTION, true);
        
        return v;
    }
    
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        File file = mAdapter.getItem(info.position);
        
        // For a plain file, listFiles returns null, so this is false.
        boolean isSgf = isSgfDirectory(file);
        // Only files and SGF-only folders get a menu; other folders get none. Files keep share and
        // open but lose "open as collection". SGF folders keep only "open as collection", and lose
        // that too when collections are not allowed.
        if ( !file.isDirectory() || isSgf ) {
            getSherlockActivity().getMenuInflater().inflate(R.menu.context_sgf, menu);
            if ( file.isDirectory() ) {
                menu.removeItem(R.id.menu_share);
                menu.removeItem(R.id.menu_open);
                if ( !mAcceptCollection )
                    menu.removeItem(R.id.menu_open_dir);
            }
            else {
                menu.removeItem(R.id.menu_open_dir);
            }
            menu.setHeaderTitle(file.getName());
        }
        
        // else do nothing for directories
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        File selected = mAdapter.getItem(info.position);
        
        switch ( item.getItemId() ) {
        case R.id.menu_share:
            // Sends the file's Uri with the SGF MIME type through a system chooser titled with the
            // file name.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/x-go-sgf");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(selected));
            getActivity().startActivity(Intent.createChooser(share, selected.getName()));
            return true;
            
        case R.id.menu_open:
            mListener.onFileChosen(selected);
            return true;
            
        case R.id.menu_open_dir:
            mListener.onCollectionChosen(selected);
            return true;
            
        }
        
    
        // Returning false lets the item go on to other handlers.
        return false;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        File newFile = mAdapter.getItem(position);
        // Folders are entered. Anything else in the list (.sgf, .sgf.gz, .zip) goes to the
        // listener.
        if ( newFile.isDirectory() ) {
            setPwd(newFile.getAbsolutePath());
        }
        else {
            mListener.onFileChosen(newFile);
        }
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreateView under the same "pwd" key.
        outState.putString("pwd", mAdapter.getPwd());
    }

    /**
     * The adapter is reloaded before mkdirs runs, so a folder created here shows an empty list.
     * Uri path segments drive the drop-down. For example, "/mnt/sdcard/wegoigo" gives "mnt",
     * "sdcard", "wegoigo", and the third entry is selected.
     */
    void setPwd(String pwd) {
        mAdapter.setPwd(pwd);
        
        File f = new File(pwd);
        if ( !f.exists() || !f.isDirectory() )
            f.mkdirs();
        
        Uri uri = Uri.fromFile(f);
        mSpinnerAdapter.clear();
        for ( String seg : uri.getPathSegments() ) {
            mSpinnerAdapter.add(seg);
        }
        mSpinnerAdapter.notifyDataSetChanged();
        ActionBar ab = getSherlockActivity().getSupportActionBar();
        // Selecting the last segment keeps the drop-down showing the current folder.
        ab.setSelectedNavigationItem(mSpinnerAdapter.getCount()-1);
    }
    void setPwd(File pwd) {
        setPwd(pwd.getAbsolutePath());
    }
    
    /**
     * Packs the start Uri and the collection flag into the arguments that onCreateView reads.
     */
    public static SgfChooser newInstance(Uri data, boolean allowCollection) {
        SgfChooser newInst = new SgfChooser();

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_DATA, data);
        args.putBoolean(SgfChooserActivity.EXTRA_ALLOW_COLLECTION, allowCollection);
        
        newInst.setArguments(args);
        
        return newInst;
    }

    /**
     * True only when the folder has at least one SGF entry and every entry passes SGF_ONLY_FILTER;
     * hidden entries count toward the total. For example, 3 .sgf files plus 1 .txt file gives 3 ≠
     * 4, so false.
     */
    private static boolean isSgfDirectory(File curr) {
        File[] sgfs = curr.listFiles(SgfChooser.SGF_ONLY_FILTER);
        String[] total = curr.list();
        boolean isSgf = sgfs != null && sgfs.length > 0 
                && sgfs.length == total.length;
        return isSgf;
    }
    
    /**
     * Holds the File rows of the current folder, and mPwd, the path they were listed from.
     */
    private final class DirectoryAdapter extends ArrayAdapter<File> implements View.OnClickListener {
        private String mPwd;

        public DirectoryAdapter(Context context) {
            super(context, R.layout.sgf_chooser_item, R.id.name);
        }
        
        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The superclass recycles or inflates sgf_chooser_item and puts File.toString (the
            // full path) into R.id.name. That text is replaced below with the bare name.
            View v = super.getView(position, convertView, parent);
            
            File curr = getItem(position);
            View icon = v.findViewById(R.id.icon);
            View link = v.findViewById(R.id.use_collection);
            icon.setVisibility(curr.isDirectory() ? View.VISIBLE : View.GONE);
            // Each bind lists the folder again through isSgfDirectory to decide whether the
            // collection link shows.
            if ( curr.isDirectory() ) {
                boolean doLink = mAcceptCollection
                        && isSgfDirectory(curr);
                link.setVisibility(doLink ? View.VISIBLE : View.GONE);
                // The listener is replaced on every bind because recycled rows would otherwise
                // keep an earlier position.
                link.setOnClickListener(null);
                link.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        mListener.onCollectionChosen(getItem(position));
                    }
                });
            }
            else {
                link.setVisibility(View.GONE);
            }
            
            TextView name = (TextView) v.findViewById(R.id.name);
            name.setText(curr.getName());
            
            return v;
        }
        
        /**
         * @return the pwd
         */
        public String getPwd() {
            return mPwd;
        }
        
        /**
         * @param pwd the pwd to set
         */
        public void setPwd(String pwd) {
            // mPwd is stored even when listing fails, so getPwd and the saved state keep the
            // requested path.
            clear();
            mPwd = pwd;
            File dir = new File(pwd);
            File[] files = dir.listFiles(READABLE_SGF_FILTER);
            // listFiles gives null when the path is not a readable directory; the list then stays
            // empty.
            if ( files == null )
                Log.d("igo", "null files for " + pwd);
            
            if ( files != null && files.length > 0 ) {
                for ( File s : files ) {
                    add(s);
                }
                // File.compareTo orders by pathname, so folders and files are mixed, sorted by
                // name.
                sort(new Comparator<File>() {

                    @Override
                    public int compare(File o1, File o2) {
                        return o1.compareTo(o2);
                    }
                });
            }
            
            notifyDataSetChanged();
        }

        @Override
        public void onClick(View vv) {
        }
        
    }

}
