/*
 * Dialog that shows six properties of a game's root node, which newInstance passes in under the
 * "root" argument. Each text view gets the property text, or "?" when the node lacks that
 * property.
 */
package net.braririo.igo.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property.Type;

import org.dalbevia.gtp.R;

public class GameInfoDialog extends SherlockDialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Requires arguments with a "root" entry, as newInstance provides.
		final IHistoryNode root = (IHistoryNode)getArguments().getSerializable("root");
		
		//inflate dialogview
		final View view = inflater.inflate(R.layout.dialog_game_info, container, false);
		final TextView black = (TextView)view.findViewById(R.id.player_black);
		black.setText(optText(root, Type.PB));
		final TextView white = (TextView)view.findViewById(R.id.player_white);
		white.setText(optText(root, Type.PW));
		final TextView rankBlack = (TextView)view.findViewById(R.id.rank_black);
		rankBlack.setText(optText(root, Type.BR));
		final TextView rankWhite = (TextView)view.findViewById(R.id.rank_white);
		rankWhite.setText(optText(root, Type.WR));
		final TextView date = (TextView)view.findViewById(R.id.date);
		date.setText(optText(root, Type.DT));
		final TextView result = (TextView)view.findViewById(R.id.result);
		result.setText(optText(root, Type.RE));

		// getDialog is null when the fragment is used as a plain embedded fragment, so the title
		// is set only when a dialog exists.
		if ( this.getDialog() != null ) {
			this.getDialog().setTitle(R.string.game_info_title);
		}

		//return the view
		return view;
	}
	
	/**
	 * Returns "?" rather than null when the property is absent, so setText always gets a string.
	 */
	private final String optText(IHistoryNode root, Type type) {
		return root.getProperties().has(type) ?
			root.getProperties().getText(type) : "?";
	}

	public static GameInfoDialog newInstance(IHistoryNode root) {

		//create args bundle
		final Bundle args = new Bundle();
		args.putSerializable("root", root);

		//create instance, add args bundle
		final GameInfoDialog d = new GameInfoDialog();
		d.setArguments(args);

		return d;
	}


}
