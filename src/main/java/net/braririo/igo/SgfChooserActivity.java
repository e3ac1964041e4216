/*
 * Lets the user pick an SGF file or a collection and hands the choice back as the activity result.
 * onCreate places an SgfChooser fragment, seeded with the launching intent's data URI and
 * collection flag, and the fragment calls back through the Listener methods. A chosen file
 * finishes at once, with the file URI as the result data. A chosen collection that is a directory
 * may first go through DirectoryConfirmDialog, depending on a shared preference, before
 * doChooseCollection finishes with the URI plus EXTRA_ISCOLLECTION.
 */
package net.braririo.igo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;

import net.braririo.igo.frag.SgfChooser;

import org.dalbevia.gtp.R;

public class SgfChooserActivity extends SherlockFragmentActivity
                                implements SgfChooser.Listener {
    
    /**
     * Boolean extra read in onCreate and passed to the fragment; it defaults to true when absent.
     */
    public static final String EXTRA_ALLOW_COLLECTION =
            "net.braririo.igo.intent.extra.ALLOW_COLLECTION";
    
    /**
     * Put on the result intent only by doChooseCollection, so callers can tell a collection from a
     * single file.
     */
    public static final String EXTRA_ISCOLLECTION = 
            "net.braririo.igo.intent.extra.IS_COLLECTION";
    
    /**
     * Static nested fragment so the framework can recreate it; all of its state travels in the
     * "path" argument that newInstance sets.
     */
    public static final class DirectoryConfirmDialog extends DialogFragment {
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The cast holds because this dialog is only shown from onCollectionChosen in
            // SgfChooserActivity.
            final SgfChooserActivity act = (SgfChooserActivity)getActivity();
            final Bundle args = getArguments();
            final File file = new File(args.getString("path"));
            final View view = LayoutInflater.from(act)
                    .inflate(R.layout.dialog_confirm_directory, null);
            final CheckBox always = (CheckBox)view.findViewById(R.id.always_ask);
            final SharedPreferences prefs = 
                    PreferenceManager.getDefaultSharedPreferences(act);
            
            final AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(file.getName())
                   .setView(view)
                   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice goes through first, and then the preference is written, so
                        // the current pick is never blocked by the checkbox.
                        act.doChooseCollection(file);
                        // With the box unchecked, CONFIRM_DIRECTORY_KEY is stored as false, and
                        // later directory picks skip this dialog in onCollectionChosen.
                        if ( !always.isChecked() ) {
                            final SharedPreferences.Editor e = prefs.edit();
                            e.putBoolean(Preferences.CONFIRM_DIRECTORY_KEY, false);
                            e.commit();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            
            return builder.create();
        }
        
        /**
         * Keeps the path in the arguments bundle, not in a field, so it is still there after the
         * fragment is recreated.
         */
        protected final static DirectoryConfirmDialog newInstance(
                final String path) {
            final DirectoryConfirmDialog ret = new DirectoryConfirmDialog();
            final Bundle b = new Bundle();
            b.putString("path", path);
            ret.setArguments(b);
            return ret;
        }
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.fragment);
        
        // Defaults used when there is no launching intent: no starting URI, and collections
        // allowed.
        Uri realFile = null;
        boolean allowCollection = true;
        if ( getIntent() != null) {
            realFile = getIntent().getData();
            allowCollection = getIntent().getBooleanExtra(EXTRA_ALLOW_COLLECTION, true);
        }
        
        // On recreation the fragment manager restores the existing chooser, so adding it again
        // would stack a second one.
        if ( icicle == null ) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, SgfChooser.newInstance(realFile, allowCollection), "sgfChooser");
            ft.commit();
        }
    }

    /**
     * Only directories are confirmed. A non-directory collection, or any pick made once the
     * preference is false, goes straight to doChooseCollection.
     */
    @Override
    public void onCollectionChosen(File file) {
        final SharedPreferences prefs = 
                PreferenceManager.getDefaultSharedPreferences(this);
        
        // are we going to confirm?
        if (file.isDirectory() && 
            prefs.getBoolean(Preferences.CONFIRM_DIRECTORY_KEY, true)) {
            DirectoryConfirmDialog.newInstance(file.getAbsolutePath()).show(
                    getSupportFragmentManager(), "diag");            
        } else {
            doChooseCollection(file);
        }
    }
    
    /**
     * Package-visible so the nested dialog can complete the choice through its activity reference.
     */
    final void doChooseCollection(final File file) {
        final Intent i = new Intent();
        i.setData(Uri.fromFile(file));
        i.putExtra(EXTRA_ISCOLLECTION, true);
        
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onFileChosen(File file) {
        final Intent i = new Intent();
        i.setData(Uri.fromFile(file));
        
        setResult(RESULT_OK, i);
        finish();
    }

}
