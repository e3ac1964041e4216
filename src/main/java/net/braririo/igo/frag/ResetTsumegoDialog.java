/*
 * Dialog with three buttons, each resetting the collection passed to newInstance in the database
 * with a different reset type, after which the dialog closes. Dismissal is passed on to an
 * optional OnDismissListener set by the caller, so the caller can react once the reset is done.
 */
package net.braririo.igo.frag;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import net.braririo.igo.db.TsumegoCollection;
import net.braririo.igo.db.WegoDatabase;

import org.dalbevia.gtp.R;

public class ResetTsumegoDialog extends DialogFragment implements OnClickListener {

    private OnDismissListener mDismissListener;

    private TsumegoCollection mTsumegoCollection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires arguments holding a "collection" entry, as newInstance provides.
        mTsumegoCollection = (TsumegoCollection) getArguments().getSerializable("collection");
        View v = inflater.inflate(R.layout.tsumego_reset_menu, null);

        // initialize buttons
        v.findViewById(R.id.tsumego_reset_unsolved).setOnClickListener(this);
        v.findViewById(R.id.tsumego_reset_found).setOnClickListener(this);
        v.findViewById(R.id.tsumego_reset_all).setOnClickListener(this);
        
        // getDialog must be non-null here, so this fragment is meant to be shown as a dialog.
        getDialog().setTitle(R.string.tsumego_reset_title);
        return v;
    }

    public void onClick(View v) {
        // reset type codes passed to the database
        int resetType = 0;
        // The button id picks the reset type constant that is handed to resetTsumego.
        switch ( v.getId() ) {
            case R.id.tsumego_reset_unsolved:
                resetType = WegoDatabase.TSUMEGO_RESET_UNSOLVED;
                break;
            case R.id.tsumego_reset_found:
                resetType = WegoDatabase.TSUMEGO_RESET_FOUND;
                break;
            case R.id.tsumego_reset_all:
                resetType = WegoDatabase.TSUMEGO_RESET_ALL;
                break;
        }
        
        WegoDatabase db = WegoDatabase.getInstance(getActivity());
        // The reset call returns before dismiss() runs, so the dismiss listener is notified only
        // after it.
        db.resetTsumego(mTsumegoCollection, resetType);

        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base handling runs first, then the caller's listener receives the same dialog.
        super.onDismiss(dialog);

        // cascade
        if ( mDismissListener != null ) mDismissListener.onDismiss(dialog);
    }

    public void setOnDismissListener(OnDismissListener listener) {
        // The listener is held only in a field, so it is not carried over when the fragment is
        // re-created.
        mDismissListener = listener;
    }

    public static ResetTsumegoDialog newInstance(TsumegoCollection collection) {
        final ResetTsumegoDialog frag = new ResetTsumegoDialog();
        final Bundle args = new Bundle();
        args.putSerializable("collection", collection);
        frag.setArguments(args);
        return frag;
    }
}
