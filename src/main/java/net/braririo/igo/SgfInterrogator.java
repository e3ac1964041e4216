/*
 * Receives an SGF through an intent's data URI and shows its name and four destination buttons. A
 * button press copies the file into that destination's default directory on a background task and
 * then opens the matching activity with a file URI of the copy. The name comes from EXTRA_NAME,
 * then from the content provider's display name, then from the URI's last path segment. The
 * activity finishes right after starting the task. ImportTask keeps only a weak reference to the
 * context and drops its result if that context is gone.
 */
package net.braririo.igo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import net.braririo.igo.goban.JosekiActivity;
import net.braririo.igo.goban.PlayGameActivity;
import net.braririo.igo.goban.StudyActivity;
import net.braririo.igo.goban.TsumegoActivity;

import org.dalbevia.gtp.R;

public class SgfInterrogator extends Activity implements View.OnClickListener {
    public static class ImportTask extends AsyncTask<Intent, Void, Integer> {
        /**
         * Result codes; onPostExecute turns each one into a launch or an error toast.
         */
        private final static int OK = 0;
        private final static int IO = 2;
        private final static int FNF = 404;
        private final static int MISC = 3;

        /**
         * Weak, so the task does not keep the finished activity alive; each later use of it is
         * either checked for null or wrapped in a catch.
         */
        private final WeakReference<Context> mContext;
        private final File mDestination;
        private final String mTitle;
        private ProgressDialog mDialog;
        private Intent mTarget;

        private ImportTask(Context context, File destination, String title) {
            mContext = new WeakReference<Context>(context);
            mDestination = destination;
            mTitle = title;
        }

        @Override
        protected void onPreExecute() {
            try {
                final Context context = mContext.get();
                // Any failure here, such as a lost context, is swallowed. mDialog then stays null,
                // and the dismiss in onPostExecute also fails quietly.
                mDialog = ProgressDialog.show(context,
                        context.getString(R.string.importing_title),
                        context.getString(R.string.importing, mTitle),
                        true);
            } catch (Throwable quiet) {}
        }

        @Override
        protected Integer doInBackground(Intent... params) {
            // Expects two intents: first the incoming one holding the source URI, then the target
            // launch intent, which receives the copy's URI.
            Intent data = params[0];
            mTarget = params[1];
            final Context context = mContext.get();

            try {
                Uri file = copyFile(context, data.getData(), mDestination, mTitle);
                mTarget.setData(file);
                return OK;
            } catch (FileNotFoundException e) {
                return FNF;
            } catch (IOException e) {
                return IO;
            } catch (Throwable t) {
                Log.w("igo", "Copy file error", t);
                return MISC;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            try {
                mDialog.dismiss();
            } catch (Throwable ignore) {}

            final Context context = mContext.get();
            if (context == null)
                return;

            switch (status.intValue()) {
                case OK:
                    try {
                        context.startActivity(mTarget);
                    } catch (Throwable ignore) {}
                    break;
                case FNF:
                    Toast.makeText(context, R.string.error_import_404, Toast.LENGTH_LONG).show();
                    break;
                case IO:
                    Toast.makeText(context, R.string.error_import_io, Toast.LENGTH_LONG).show();
                    break;
                case MISC:
                    Toast.makeText(context, R.string.error_import_misc, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    protected static final String EXTRA_NAME = "net.braririo.igo.intent.extra.SGF_NAME";
    private String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interrogator);

        Intent intent = this.getIntent();
        final Uri uri = intent.getData();
        // Name lookup order: the explicit extra first, then the provider's display name; a failed
        // query is only logged.
        if (intent.hasExtra(EXTRA_NAME)) {
            mTitle = intent.getStringExtra(EXTRA_NAME);
        } else {
            Cursor c = null;
            try {
                c = getContentResolver().query(uri,
                        new String[] { OpenableColumns.DISPLAY_NAME },
                        null, null, null);
                if (c != null && c.moveToFirst()) {
                    mTitle = c.getString(0);
                }
            } catch (Throwable t) {
                Log.w("igo", "Couldn't resolve sgf name", t);
            } finally {
                if (c != null)
                    c.close();
            }
        }
        // Falls back to the last path segment when no usable name was found.
        if (mTitle == null || mTitle.length() == 0) {
            mTitle = uri.getLastPathSegment();
        }

        TextView fileName = (TextView) findViewById(R.id.import_filename);
        fileName.setText(mTitle);

        this.findViewById(R.id.home_btn_continue).setOnClickListener(this);
        this.findViewById(R.id.home_btn_study).setOnClickListener(this);
        this.findViewById(R.id.home_btn_tsumego).setOnClickListener(this);
        this.findViewById(R.id.home_btn_joseki).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final Class<?> intended;
        File destination;
        switch (v.getId()) {
            case R.id.home_btn_study:
                intended = StudyActivity.class;
                destination = StudyActivity.getDefaultDirectory(this);
                break;
            case R.id.home_btn_tsumego:
                intended = TsumegoActivity.class;
                destination = TsumegoActivity.getDefaultDirectory(this);
                break;
            case R.id.home_btn_joseki:
                intended = JosekiActivity.class;
                destination = JosekiActivity.getDefaultDirectory(this);
                break;
            case R.id.home_btn_continue:
            // Any other view id, including the continue button, goes to PlayGameActivity.
            default:
                intended = PlayGameActivity.class;
                destination = PlayGameActivity.getDefaultDirectory(this);
                break;
        }

        final Intent intent = new Intent(this, intended);
        // Passes this activity's own intent as the source of the copy.
        new ImportTask(this, destination, mTitle).execute(getIntent(), intent);
        finish();
    }

    /**
     * Rejects names that resolve outside outDir: "../x.sgf" canonicalizes to a path outside it and
     * throws an IOException, which the task reports as an I/O error. It creates outDir if needed,
     * overwrites any file with the same name, copies in 1 KB chunks until read returns no bytes,
     * and returns a file URI.
     */
    private static Uri copyFile(Context context, Uri data, File outDir, String name)
            throws IOException {
        File out = new File(outDir, name);
        String basePath = outDir.getCanonicalPath();
        if (!out.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        InputStream input = context.getContentResolver().openInputStream(data);
        try {
            if (!outDir.exists()) {
                outDir.mkdirs();
            }
            FileOutputStream output = new FileOutputStream(out);
            try {
                final byte[] buf = new byte[1024];
                int len;
                while ((len = input.read(buf)) > 0) {
                    output.write(buf, 0, len);
                }
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
        return Uri.fromFile(out);
    }
}
