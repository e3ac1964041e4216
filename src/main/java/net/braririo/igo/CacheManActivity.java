/*
 * Shows the cached game histories from WegoDatabase in a list and lets the user delete one entry
 * by tapping it, or all of them through a menu item and a confirmation dialog. Each delete runs in
 * an AsyncTask that holds the activity weakly, shows a progress dialog, deletes and re-queries on
 * a background thread, then hands the fresh cursor to refreshAdapter on the UI thread. The
 * adapter's cursor is the shared state: refreshAdapter swaps it, onResume re-queries it each time
 * the screen returns, and onDestroy clears it.
 */
package net.braririo.igo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.lang.ref.WeakReference;

import net.braririo.igo.db.WegoDatabase;

import org.dalbevia.gtp.R;

public class CacheManActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {

    /**
     * Binds each row to the "file" column of the cached-history cursor; as a CursorAdapter it also
     * needs an "_id" column, whose value reaches onItemClick as the row id.
     */
    private static class CacheManAdapter extends CursorAdapter {

        private final String mWegoRoot; 
        private final LayoutInflater mInflater;
        
        public CacheManAdapter(Context context, Cursor c) {
            super(context, c);
            // Prefix that bindView strips from displayed paths, computed once from the external
            // storage root.
            mWegoRoot = new File(Environment.getExternalStorageDirectory(),
                    "wegoigo").getAbsolutePath();
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String path = cursor.getString(cursor.getColumnIndex("file"));
            if (path.startsWith(mWegoRoot)) {
                // For example, with a root of "/mnt/sdcard/wegoigo", the path
                // "/mnt/sdcard/wegoigo/sgf/a.sgf" is shown as "... /sgf/a.sgf"; paths outside the
                // root are shown unchanged.
                path = "... " + path.substring(mWegoRoot.length());
            }
            ((TextView)view).setText(path);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // bindView casts this view to TextView, so the cacheman_item layout's root must be a
            // TextView.
            return mInflater.inflate(R.layout.cacheman_item, null); 
        }
        
    }
    
    /**
     * Stays null until the first refreshAdapter call, which creates it and attaches it to the
     * list.
     */
    private CacheManAdapter mAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cacheman);
        
        ListView l = (ListView) findViewById(android.R.id.list);
        l.setEmptyView(findViewById(android.R.id.empty));
        l.setOnItemClickListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Re-queries on every resume so the list reflects deletions made elsewhere while the
        // screen was hidden.
        refreshAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // changeCursor closes the list's cursor
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
    }
    
    private void refreshAdapter() {
        WegoDatabase db = WegoDatabase.getInstance(this);
        Cursor c = db.getCachedHistories();
        
        refreshAdapter(c);
    }

    private void refreshAdapter(Cursor c) {
        if (mAdapter != null) {
            // changeCursor closes the previous cursor; a null cursor from a failed task empties
            // the list.
            mAdapter.changeCursor(c);
        } else {
            mAdapter = new CacheManAdapter(CacheManActivity.this,c); 

            ListView l = (ListView) findViewById(android.R.id.list);
            l.setAdapter(mAdapter);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.menu_cacheman, menu);

        // The options menu is shown only if the inflated menu has a visible item.
        return menu.hasVisibleItems();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
        // The row id is the cursor's _id value, which DeleteItemTask passes to deleteCache.
        new DeleteItemTask(this).execute(id);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        
        switch (item.getItemId()) {
        case R.id.menu_clear_all :
            DeleteAllDialog.newInstance().show(
                    getSupportFragmentManager(), "dialog");
            ret = true;
            break;
        default :
            ret = super.onOptionsItemSelected(item);
        }
        
        return ret;
    }

    /**
     * Declared static with a no-argument constructor so the fragment manager can recreate it. The
     * Yes button starts a DeleteAllTask bound to the activity captured when the dialog was built;
     * Cancel only dismisses.
     */
    public static final class DeleteAllDialog extends DialogFragment {
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final CacheManActivity act = (CacheManActivity) getActivity();
            
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(R.string.cache_delete_all)
                .setMessage(R.string.cache_delete_all_confirm)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteAllTask(act).execute();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            
            return builder.create();
        }

        protected static final DeleteAllDialog newInstance() {
            return new DeleteAllDialog();
        }
        
    }
    
    /**
     * Delete the selected "cached" game
     */
    public static class DeleteItemTask extends AsyncTask<Long, Void, Cursor> {

        private final WeakReference<CacheManActivity> mAct;
        private ProgressDialog mDialog;

        public DeleteItemTask(CacheManActivity context) {
            mAct = new WeakReference<CacheManActivity>(context);
        }
        
        @Override
        protected void onPreExecute() {
            
            // If the activity was already collected, act is null, getString throws, the error is
            // swallowed and mDialog stays null; onPostExecute then swallows the failing dismiss.
            try {
                CacheManActivity act = mAct.get();
                mDialog = ProgressDialog.show(
                        act,
                        act.getString(R.string.cache_delete),
                        act.getString(R.string.cache_delete_item));
            } catch (Throwable t) {}
        }
        
        @Override
        protected Cursor doInBackground(Long... params) {
            Cursor cursor = null;
            WegoDatabase db;
            try {
                // If getting the database throws, no deletion happens and null goes to
                // onPostExecute.
                db = WegoDatabase.getInstance(mAct.get());
            } catch (Throwable t) {
                return cursor;
            }
            // params[0] is the single row id passed by onItemClick.
            db.deleteCache(params[0]);
            
            cursor = db.getCachedHistories();
            
            return cursor;
        }
        
        @Override
        protected void onPostExecute(Cursor result) {
            try {
                // Runs on the UI thread. If the list can't take the cursor, including for a
                // collected activity, the cursor is closed; the dialog is dismissed either way.
                mAct.get().refreshAdapter(result);
            } catch (Throwable t) {
                if (result != null) result.close();
            }
            try {
                mDialog.dismiss();
            } catch (Throwable t) {}
        }

    }
    
    /**
     * Delete all "cached" games
     */
    public static class DeleteAllTask extends AsyncTask<Void, Void, Cursor> {

        private final WeakReference<CacheManActivity> mAct;
        private ProgressDialog mDialog;

        public DeleteAllTask(CacheManActivity context) {
            mAct = new WeakReference<CacheManActivity>(context);
        }
        
        @Override
        protected void onPreExecute() {
            try {
                CacheManActivity act = mAct.get();
                mDialog = ProgressDialog.show(
                        act, 
                        act.getString(R.string.cache_delete),
                        act.getString(R.string.cache_delete_all));
            } catch (Throwable t) {}
        }
        
        @Override
        protected Cursor doInBackground(Void... params) {
            Cursor cursor = null;
            WegoDatabase db;
            try {
                db = WegoDatabase.getInstance(mAct.get());
            } catch (Throwable t) {
                return cursor;
            }
            // The no-argument deleteCache is called here, where DeleteItemTask passes one id.
            db.deleteCache();
            
            cursor = db.getCachedHistories();
            
            return cursor;
        }
        
        @Override
        protected void onPostExecute(Cursor result) {
            try {
                // Handled as in DeleteItemTask: the cursor is closed when the activity is gone or
                // refreshing fails, and the dialog is dismissed afterwards either way.
                mAct.get().refreshAdapter(result);
            } catch (Throwable t) {
                if (result != null) result.close();
            }
            try {
                mDialog.dismiss();
            } catch (Throwable t) {}
        }

    }
    
}
