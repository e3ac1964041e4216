/*
 * Lets the player pick a user, human or AI, and hands the choice back to the calling activity. The
 * list shows installed GTP AI players first, then users stored in WegoDatabase, leaving out anyone
 * whose name equals the current user's. A tap, a user made in either dialog, and Back all end in
 * returnUser, which sets RESULT_OK with the user and the caller's id and finishes. A long press or
 * a row's checkbox builds a multiple selection that drives an action mode, whose delete item
 * removes the chosen humans from the database and from the last-player preferences.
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
import android.text.InputType;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import net.braririo.igo.db.WegoDatabase;
import net.braririo.igo.util.QuickPlayerDialog;
import net.braririo.igo.util.User;

import org.dalbevia.gtp.GtpPlayerInfo;
import org.dalbevia.gtp.GtpUtils;
import org.dalbevia.gtp.R;

public class UserSelectActivity extends SherlockFragmentActivity implements
        OnItemLongClickListener, OnItemClickListener, QuickPlayerDialog.Listener {
    /**
     * Carries a Serializable User both in and out; the incoming one must be present, because
     * updateUsersList reads its name.
     */
    public static final String EXTRA_USER = "net.braririo.igo.intent.EXTRA_USER";
    /**
     * Caller-supplied id echoed back unchanged in the result; -1 when absent.
     */
    public static final String EXTRA_ID = "net.braririo.igo.intent.EXTRA_ID";

    /**
     * Package id for the store link offered while no AI player is installed.
     */
    private static final String GNUGO_PACKAGE = "us.meldanor.gnugo";

    /**
     * Package-private so UserCreateDialog can reach it through its activity.
     */
    WegoDatabase mDb;

    private ArrayAdapter<User> mAdapter;
    /**
     * User returned on Back; replaced by a default player if deleted in the action mode.
     */
    private User mCurrentUser;
    private int mId;
    /**
     * Set by updateUsersList when any AI player exists; onCreateOptionsMenu then drops the add-AI
     * item.
     */
    private boolean mAiAvailable;
    /**
     * Non-null only while the selection action mode runs; onDestroyActionMode resets it.
     */
    private ActionMode mActionMode;
    private SharedPreferences mPrefs;

    public static final class UserCreateDialog extends DialogFragment {
        public static UserCreateDialog newInstance() {
            return new UserCreateDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final View layout = getActivity().getLayoutInflater().inflate(
                    R.layout.dialog_text_input, null);

            final EditText name = (EditText) layout.findViewById(android.R.id.text1);
            name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            name.setHint(R.string.player_create_hint);

            // The host activity is cast here, so this dialog can only be shown from
            // UserSelectActivity.
            final UserSelectActivity act = (UserSelectActivity) getActivity();
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(layout)
                    .setTitle(R.string.player_create_prompt)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String newName = name.getText().toString();
                            // An empty name creates nothing and leaves the activity open; a
                            // non-empty one is stored and returned at once, which finishes the
                            // activity.
                            if (newName.length() > 0) {
                                Log.d("igo", "Add: " + newName);
                                final User created = act.mDb.createUser(newName);
                                act.returnUser(created);
                            }

                            dialog.dismiss();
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

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_select);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        mDb = WegoDatabase.getInstance(getBaseContext());

        final Intent intent = getIntent();
        mCurrentUser = (User) intent.getSerializableExtra(EXTRA_USER);
        mId = intent.getIntExtra(EXTRA_ID, -1);

        final LayoutInflater inflater = getLayoutInflater();
        // Rows mirror the list's checked state in a checkbox; the ListView, not the checkbox,
        // holds the selection.
        mAdapter = new ArrayAdapter<User>(this, 0) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final View root;
                // Recycled rows keep old contents, so the icon, name and checkbox are all rebound
                // below.
                if (convertView == null) {
                    root = inflater.inflate(R.layout.user_select_item, null);
                } else {
                    root = convertView;
                }

                final User user = getItem(position);

                final ImageView icon = (ImageView) root.findViewById(R.id.ai_icon);
                icon.setVisibility(user.isAi ? View.VISIBLE : View.INVISIBLE);

                final TextView name = (TextView) root.findViewById(android.R.id.text1);
                name.setText(user.name);

                final ListView list = (ListView) findViewById(android.R.id.list);
                final CheckBox selector = (CheckBox) root.findViewById(R.id.selector);
                // The old listener is removed before setChecked, so restoring a recycled row's
                // state does not fire it and toggle the selection.
                selector.setOnCheckedChangeListener(null);
                selector.setChecked(list.isItemChecked(position));
                selector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Toggles by the list's own state rather than isChecked, keeping the list
                        // as the one record of what is selected.
                        if (list.isItemChecked(position)) {
                            list.setItemChecked(position, false);

                            // may need to exit action mode
                            final long[] checked = list.getCheckedItemIds();
                            Log.d("igo", "checked: " + checked.length);
                            // Unchecking the last row ends the action mode; finish runs
                            // onDestroyActionMode, which clears mActionMode.
                            if (mActionMode != null
                                    && checked.length == 0) {
                                mActionMode.finish();
                            }
                        } else {
                            list.setItemChecked(position, true);

                            // The first checked row starts the action mode.
                            if (mActionMode == null) {
                                mActionMode = startActionMode(mActionModeCallback);
                            }
                        }

                        // update count
                        if (mActionMode != null) {
                            // Example: with rows 0 and 2 checked, the title is formatted with 2.
                            final long[] checked = list.getCheckedItemIds();
                            mActionMode.setTitle(getString(R.string.action_selected_title,
                                    checked.length));
                        }
                    }
                });

                return root;
            }

            // Ids equal positions and are declared stable; ListView tracks checked ids only for
            // adapters with stable ids, so without this getCheckedItemIds would return an empty
            // array.
            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }
        };

        final ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(mAdapter);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        // Multiple choice makes the list keep the checked positions that the checkboxes and action
        // mode read.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        updateUsersList();
    }

    @Override
    public void onBackPressed() {
        // Back returns a result instead of cancelling, so the caller receives the current user.
        returnUser(mCurrentUser);
    }

    public void onClickQuickPlayer(View v) {
        QuickPlayerDialog.newInstance(0).show(getSupportFragmentManager(), "qpDiag");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_user_select, menu);

        // Once any AI player is installed the add-AI item goes; the return value hides the menu if
        // nothing is left.
        if (mAiAvailable)
            menu.removeItem(R.id.menu_add_ai);

        return menu.hasVisibleItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_new_user:
                UserCreateDialog.newInstance().show(getSupportFragmentManager(), "usercreate");
                break;

            case R.id.menu_add_ai:
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + GNUGO_PACKAGE));
                startActivity(intent);
                break;
            default:
                handled = false;
        }

        return handled;
    }

    /**
     * Sets RESULT_OK with the user and the original EXTRA_ID, then finishes; each selection path
     * ends here.
     */
    final void returnUser(User user) {
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_USER, user);
        intent.putExtra(EXTRA_ID, mId);

        setResult(RESULT_OK, intent);
        finish();
    }

    private void updateUsersList() {
        // Rebuilds from scratch: AI players first, then humans, each skipped when its name equals
        // the current user's, so a human sharing that name is hidden too.
        mAdapter.clear();

        final List<GtpPlayerInfo> aiPlayers = GtpUtils.getPlayers(getBaseContext());
        for (GtpPlayerInfo ai : aiPlayers) {
            if (!ai.name.equals(mCurrentUser.name))
                mAdapter.add(new User(ai));
        }

        mAiAvailable = aiPlayers.size() > 0;
        // Rebuilds the options menu so the add-AI item follows mAiAvailable.
        invalidateOptionsMenu();

        // humans
        List<User> humans = mDb.getUsers();
        for (User user : humans) {
            if (!user.name.equals(mCurrentUser.name))
                mAdapter.add(user);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns the tapped user at once, even while the action mode is open.
        final User user = (User) parent.getItemAtPosition(position);
        returnUser(user);
    }

    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is fixed after creation, so there is nothing to update.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so the next checked row starts a fresh action mode.
            mActionMode = null;

            final ListView list = (ListView) findViewById(android.R.id.list);

            // uncheck all, including positions scrolled off screen
            final SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = checked.size() - 1; i >= 0; i--) {
                if (checked.valueAt(i)) {
                    // Clears the list's checked state. The rows then rebind their checkboxes
                    // from it.
                    list.setItemChecked(checked.keyAt(i), false);
                }
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            final MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.context_user_select, menu);
            // The mode starts only if the inflated menu has visible items.
            return menu.hasVisibleItems();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    final ListView list = (ListView) findViewById(android.R.id.list);
                    // delete selected
                    final SparseBooleanArray checked = list.getCheckedItemPositions();

                    // All preference removals share one editor, committed once after the loop.
                    final SharedPreferences.Editor editor = mPrefs.edit();

                    // we're going backwards because we'll be removing things
                    for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
                        if (checked.get(i)) {
                            final User user = mAdapter.getItem(i);

                            // AI players are never deleted here; they stay listed and checked
                            // until the mode ends.
                            if (!user.isAi) {
                                mAdapter.remove(user);
                                mDb.remove(user);

                                // if this was our last black / white, delete it!
                                if (user.name.equals(mPrefs.getString(Preferences.LAST_BLACK_NAME_KEY, ""))) {
                                    editor.remove(Preferences.LAST_BLACK_NAME_KEY);
                                }
                                if (user.name.equals(mPrefs.getString(Preferences.LAST_WHITE_NAME_KEY, ""))) {
                                    editor.remove(Preferences.LAST_WHITE_NAME_KEY);
                                }

                                // Deleting the current user swaps in a default non-AI player,
                                // which Back then returns.
                                if (user.name.equals(mCurrentUser.name)) {
                                    // refresh current user
                                    mCurrentUser = new User(getString(R.string.player_1), false,
                                            null);
                                }
                            }
                        }
                    }
                    editor.commit();

                    // Ending the mode clears every remaining check through onDestroyActionMode.
                    mode.finish();
                    break;
            }

            return false;
        }
    };

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        final ListView list = (ListView) adapterView;

        // just check / uncheck
        final CheckBox selector = (CheckBox) view.findViewById(R.id.selector);
        // Only flips the checkbox; its listener updates the list and the action mode. Returning
        // true consumes the press so no item click follows.
        selector.setChecked(!list.isItemChecked(position));

        return true;
    }

    @Override
    public void onPlayerCreated(int id, String name) {
        // Only the name is used; the id argument is dropped and a new User is returned.
        returnUser(new User(name));
    }
}
