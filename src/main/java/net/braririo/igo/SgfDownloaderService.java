/*
 * Downloads one URL per intent on the IntentService worker thread, one intent at a time, and
 * writes it to a file. The target is the EXTRA_PATH value when present, otherwise a new temp file
 * in the cache directory. While copying, it broadcasts throttled ACTION_PROGRESS intents keyed by
 * the source URI. At the end it broadcasts ACTION_DONE: with EXTRA_PATH set to the written file on
 * success, or without it after an I/O error, which SgfDownloader reads as a failure. The three
 * publishProgress overloads differ only in which extras they attach.
 */
package net.braririo.igo;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.dalbevia.gtp.R;

public class SgfDownloaderService extends IntentService {

    public static final String ACTION_DONE = "net.braririo.igo.intent.action.SGF_DONE";
    public static final String ACTION_PROGRESS = "net.braririo.igo.intent.action.SGF_PROGRESS";
    
    public SgfDownloaderService() {
        super("SgfDownloaderService");
    }
    
    /**
     * Minimum milliseconds between progress broadcasts.
     */
    private static final long NOTIFY_DELAY = 400l;
    private File mTempDir;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent is handled, because the temp files are created in it.
        mTempDir = getCacheDir();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        Log.d("igo", "SgfDownloaderService: Handling intent: " + intent);
        
        long totalRead = 0;
        File local;
        try {
            if ( intent.hasExtra(SgfDownloader.EXTRA_PATH) ) {
                local = new File(intent.getStringExtra(SgfDownloader.EXTRA_PATH));
            } else {
                // An empty suffix makes the platform default one, ".tmp".
                local = File.createTempFile("sgfDownloader", "", mTempDir);
            }
        } catch (IOException e) {
            Log.w("igo", "SgfDownloaderService::Couldn't get local file...?", e);
            return;
        }
        
        final Uri source = intent.getData();
        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        
        try {
            URL theUrl = new URL(source.toString());
            
            Log.d("igo", "Preparing to download: " + theUrl);
            
            URLConnection conn = theUrl.openConnection();
            conn.connect();
            
            // Is -1 when the server gives no length, which selects the overload without "total"
            // below.
            long totalLen = conn.getContentLength();
            
            input = new BufferedInputStream(conn.getInputStream());
            
            File dir = local.getParentFile();
            // Creates missing parent folders of an explicit EXTRA_PATH target.
            if ( !dir.exists() ) {
                dir.mkdirs();
            }
            
            FileOutputStream fos = new FileOutputStream(local);
            output = new BufferedOutputStream(fos);
            
            byte data[] = new byte[2048];
            int len = 0;
            
            // Because last starts at 0, the first chunk always publishes. After that, at most one
            // broadcast is sent per 400 ms. For example, chunks at 1000, 1200 and 1500 ms publish
            // at 1000 and 1500.
            long now, last = 0;
            
            Log.d("igo", "SDS: DOWNLOADING NOW!");
            while ( (len = input.read(data)) != -1 ) {
                output.write(data, 0, len);
                totalRead += len;
                
                now = System.currentTimeMillis();
                if ( now - last > NOTIFY_DELAY ) {
                    last = now;
                    
                    if ( totalLen != -1 ) {
                        publishProgress(source, totalRead, totalLen);
                    } else {
                        publishProgress(source, totalRead);
                    }
                }
            }
            
            input.close();
            output.close();
            
            // Sent only after both streams are closed, so the file is complete when the receiver
            // opens it.
            publishProgress(source, local);
            Log.d("igo", "SDS: done!");
            
        } catch (MalformedURLException e) {
            // These two cases are only logged; no ACTION_DONE follows them.
            Log.e("igo", "SDS::MalformedURL", e);
        } catch (NullPointerException e) {
            Log.e("igo", "SDS::NPE", e);
        } catch (IOException e) {
            Log.e("igo", "SDS::IOException", e);
            
            // tell the user, then report the download as finished with no file to open
            Toast.makeText(getApplicationContext(), 
                    getString(R.string.error_sds_io, source.toString()), 
                    Toast.LENGTH_SHORT).show();
            
            // The done broadcast without EXTRA_PATH lets SgfDownloader drop the row and skip
            // opening.
            sendBroadcast(new Intent(ACTION_DONE, source));
        } finally {
            // closes what an error left open; closing a closed stream does nothing
            try {
                if (input != null) input.close();
            } catch (IOException ignore) {}
            try {
                if (output != null) output.close();
            } catch (IOException ignore) {}
        }
    }
    
    /**
     * Marks success. The absolute path lets the receiver open the file directly.
     */
    private void publishProgress(Uri source, File local) {
        final Intent progress = new Intent();
        progress.setAction(ACTION_DONE);
        
        progress.setData(source);
        progress.putExtra(SgfDownloader.EXTRA_PATH, local.getAbsolutePath());
        
        sendBroadcast(progress);
    }
    
    private void publishProgress(Uri source, long totalRead) {
        final Intent progress = new Intent();
        progress.setAction(ACTION_PROGRESS);
        
        progress.setData(source);
        progress.putExtra("read", totalRead);
        
        sendBroadcast(progress);
    }
    
    private void publishProgress(Uri source, long totalRead, long totalLen) {
        final Intent progress = new Intent();
        progress.setAction(ACTION_PROGRESS);
        
        progress.setData(source);
        progress.putExtra("read", totalRead);
        progress.putExtra("total", totalLen);
        
        sendBroadcast(progress);
    }
    
}
