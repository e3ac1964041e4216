/*
 * Shows a list of pending SGF downloads and starts SgfDownloaderService for each URI it receives
 * through the launching intent or onNewIntent. A broadcast receiver, registered for the lifetime
 * of the activity, listens for the service's progress and done broadcasts, which carry the source
 * URI as data. Progress updates the matching visible row's bar, and done removes the row. If the
 * finished URI is the one recorded in mDoOpen and the service reported a file path, the file is
 * opened in SgfInterrogator and this activity finishes.
 */
package net.braririo.igo;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import java.io.File;
import java.util.HashSet;

import org.dalbevia.gtp.R;

public class SgfDownloader extends ListActivity {
    
    public static final String EXTRA_PATH = "net.braririo.igo.extra.SGF_PATH";
    
    private DownloaderAdapter mAdapter;
    /**
     * Holds the data string of at most one download to open when it finishes; onNewIntent clears
     * it before adding, so only the latest request without EXTRA_PATH is tracked.
     */
    private final HashSet<String> mDoOpen = new HashSet<String>();
    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( SgfDownloaderService.ACTION_DONE.equals(intent.getAction()) ) {
                // Removes the first row equal to the URI, on success and on failure alike.
                mAdapter.remove(intent.getData());
                
                if ( mDoOpen.contains(intent.getDataString()) ) {
                    mDoOpen.remove(intent.getDataString());
                    if ( !intent.hasExtra(EXTRA_PATH) ) {
                        return; // the download failed: there is nothing to open
                    }
                    
                    // This is my intent. Open it
                    final Intent i = new Intent(SgfDownloader.this, SgfInterrogator.class);
                    i.setData(Uri.fromFile(
                            new File(intent.getStringExtra(EXTRA_PATH))));
                    
                    // The last URL segment becomes the display name; for example, a URI ending
                    // "/games/a.sgf" gives "a.sgf".
                    i.putExtra(SgfInterrogator.EXTRA_NAME, intent.getData().getLastPathSegment());
                    
                    startActivity(i);
                    finish();
                }
                
            } else if ( SgfDownloaderService.ACTION_PROGRESS.equals(intent.getAction()) ) {
                final Uri src = intent.getData();
                // Rows are only views for visible positions. The child index is relative to the
                // first visible row: with first = 3 and position = 5, the bar is in child 2.
                final int position = mAdapter.getPosition(src);
                final int first = getListView().getFirstVisiblePosition();
                final int last = getListView().getLastVisiblePosition();
                if (position < first || position > last) {
                    return;
                }
                
                final int offset = position - first;
                final ProgressBar bar = (ProgressBar)
                        getListView().getChildAt(offset).
                                findViewById(android.R.id.progress);
                
                // update progress
                final long total = intent.getLongExtra("total", -1);
                final long read = intent.getLongExtra("read", 0);
                if ( total > -1 ) {
                    bar.setIndeterminate(false);
                    bar.setMax(100);
                    // A known length gives a percentage. For example, read 1000 of total 4000
                    // gives 0.25 * 100, which is 25.
                    bar.setProgress((int) ((float) read / total * 100));
                } else {
                    // With no "total" extra the bar stays as getView left it, and it receives the
                    // raw byte count.
                    bar.setProgress((int) read);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sgf_downloader);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(SgfDownloaderService.ACTION_DONE);
        filter.addAction(SgfDownloaderService.ACTION_PROGRESS);
        // The done and progress intents carry the source URI as data, so with these schemes only
        // http and https sources reach the receiver.
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        
        registerReceiver(mReceiver, filter);
        
        mAdapter = new DownloaderAdapter(this);
        setListAdapter(mAdapter);
        
        // The receiver and adapter must exist before this runs, because it adds a row and may
        // start a broadcast-producing download at once.
        onNewIntent(getIntent());
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // A request without a target path downloads to a temp file, and it is the one opened on
        // completion. Requests with EXTRA_PATH are only saved.
        if ( !intent.hasExtra(EXTRA_PATH) ) {
            if ( mDoOpen.size() > 0 ) {
                mDoOpen.clear();
            }
            mDoOpen.add(intent.getDataString());
        }
        
        // Every request adds a row, so a repeated URI shows a second row.
        mAdapter.add(intent.getData());
        
        Log.d("igo", "Start downloading: " + intent.getData());
        final Intent i = new Intent(this, SgfDownloaderService.class);
        i.setData(intent.getData());
        if ( intent.hasExtra(EXTRA_PATH) ) {
            i.putExtra(EXTRA_PATH, 
                       intent.getStringExtra(EXTRA_PATH));
        }
        
        startService(i);
    }

    private class DownloaderAdapter extends ArrayAdapter<Uri> {
        public DownloaderAdapter(Context context) {
            super(context, R.layout.sgf_downloader_item, android.R.id.text1);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so each bar is reset to indeterminate at 0 until a progress
            // broadcast for its row arrives.
            View ret = super.getView(position, convertView, parent);
            ProgressBar bar = (ProgressBar) ret.findViewById(android.R.id.progress);
            
            bar.setIndeterminate(true);
            bar.setProgress(0);
            
            return ret;
        }
    }
}
