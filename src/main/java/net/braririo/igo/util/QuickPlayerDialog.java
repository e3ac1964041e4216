/*
 * Shows a dialog with one text field for a player name and reports a non-empty entry to the
 * hosting activity through Listener, together with the int id given to newInstance. The id is kept
 * in the fragment's argument Bundle, so it survives when the fragment is recreated. onCreateDialog
 * reads the id back and casts the activity to Listener. A host that doesn't implement Listener
 * therefore fails with a ClassCastException as soon as the dialog is built.
 */
package net.braririo.igo.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.dalbevia.gtp.R;

/**
 * Asks for the name of a player that is not saved, and hands it to the hosting activity together
 * with the id it was created with.
 */
public class QuickPlayerDialog extends DialogFragment {
    public interface Listener {
        void onPlayerCreated(int id, String name);
    }

    /**
     * Use this factory rather than the constructor, because onCreateDialog reads the "id" argument
     * that only this method stores.
     */
    public static QuickPlayerDialog newInstance(int id) {
        QuickPlayerDialog diag = new QuickPlayerDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);
        diag.setArguments(args);
        return diag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View layout = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_text_input, null);

        final EditText name = (EditText) layout.findViewById(android.R.id.text1);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        name.setHint(R.string.player_create_hint);

        final Listener listener = (Listener) getActivity();
        final int id = getArguments().getInt("id");
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout)
                .setTitle(R.string.player_create_prompt)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String newName = name.getText().toString();
                        // An empty name closes the dialog without calling the listener. The text
                        // is not trimmed, so a name of only spaces still counts.
                        if (newName.length() > 0)
                            listener.onPlayerCreated(id, newName);

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
