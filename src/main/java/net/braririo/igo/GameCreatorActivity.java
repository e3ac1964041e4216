/*
 * Builds a new game from a form and starts PlayGameActivity with it. onCreate fills board size,
 * komi, handicap, handicap type, both players and AI level from the last values kept in the
 * default SharedPreferences. Players change either by a tap, which opens UserSelectActivity and
 * gets the choice back in onActivityResult, or by a long press, which opens QuickPlayerDialog and
 * gets a name back through onPlayerCreated. start reads the form into Intent extras, writes the
 * same settings back for next time, launches the game and closes this screen.
 */
package net.braririo.igo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import net.braririo.igo.goban.AbstractGobanActivity;
import net.braririo.igo.goban.PlayGameActivity;
import net.braririo.igo.ui.ScaledNameView;
import net.braririo.igo.util.QuickPlayerDialog;
import net.braririo.igo.util.User;

import org.dalbevia.gtp.R;

public class GameCreatorActivity extends SherlockFragmentActivity 
        implements View.OnClickListener,
                   View.OnLongClickListener,
                   QuickPlayerDialog.Listener {

    private static final int REQUEST_PICK_USER = 100;
    
    /**
     * Current player for each seat; always set in onCreate and replaced by onActivityResult or
     * onPlayerCreated.
     */
    private User mBlackUser, mWhiteUser;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked; the seat comes from EXTRA_ID, which onClick set to the
        // tapped view's id, and a missing value is treated as black.
        if (resultCode == Activity.RESULT_OK) {
            switch (data.getIntExtra(UserSelectActivity.EXTRA_ID, R.id.player_black)) {
            case R.id.player_black :
                mBlackUser = (User) data.getSerializableExtra(UserSelectActivity.EXTRA_USER);
                
                ScaledNameView black = (ScaledNameView) GameCreatorActivity.this.
                        findViewById(R.id.player_black);
                black.setText(mBlackUser.name);
                break;
            case R.id.player_white :
                mWhiteUser = (User) data.getSerializableExtra(UserSelectActivity.EXTRA_USER);
                
                ScaledNameView white = (ScaledNameView) GameCreatorActivity.this.
                        findViewById(R.id.player_white);
                white.setText(mWhiteUser.name);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.game_creator);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getBaseContext());
        
        Spinner size = (Spinner) findViewById(R.id.board_size);
        // Stored value is a spinner position, not a board size; the default position 2 becomes 19
        // in start.
        int selectionSize = prefs.getInt(Preferences.LAST_BOARD_SIZE_KEY, 2);
        size.setSelection(selectionSize);
        
        final TextView handicapLabel = (TextView) findViewById(R.id.handicaps_label);
        // Set before setProgress because the listener fires only when the progress changes, so a
        // stored progress of 0 would leave the label unset.
        handicapLabel.setText("0");
        SeekBar handicaps = (SeekBar) findViewById(R.id.handicaps);
        handicaps.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            public void onStopTrackingTouch(SeekBar seekBar) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                handicapLabel.setText(String.valueOf(progressToHandicap(progress)));
            }
        });
        // The stored value is the raw seek bar progress, not the stone count.
        int handiValue = prefs.getInt(Preferences.LAST_HANDICAP_KEY, 0);
        handicaps.setProgress(handiValue);
        // Only the custom type is applied here; otherwise the radio state from the layout is left
        // as it is.
        if (prefs.getInt(Preferences.LAST_HANDICAP_TYPE_KEY, AbstractGobanActivity.HANDICAP_TYPE_JAPANESE)
                == AbstractGobanActivity.HANDICAP_TYPE_CUSTOM)
            ((RadioButton) findViewById(R.id.handicap_type_custom)).setChecked(true);

        Spinner komi = (Spinner) findViewById(R.id.komi);
        // Position into R.array.komi; start parses that array's string at this position as a
        // float.
        int komiValue = prefs.getInt(Preferences.LAST_KOMI_KEY, 2);
        komi.setSelection(komiValue);
        
        ScaledNameView black = (ScaledNameView) findViewById(R.id.player_black);
        String lastBlack = prefs.getString(Preferences.LAST_BLACK_NAME_KEY, getString(R.string.player_1));
        boolean isAi = prefs.getBoolean(Preferences.LAST_BLACK_AI_KEY, false);
        String action = prefs.getString(Preferences.LAST_BLACK_ACTION, null);
        mBlackUser = new User(lastBlack, isAi, action);
        black.setText(mBlackUser.name);
        black.setOnClickListener(this);
        black.setOnLongClickListener(this);
        
        ScaledNameView white = (ScaledNameView) findViewById(R.id.player_white);
        String lastWhite = prefs.getString(Preferences.LAST_WHITE_NAME_KEY, getString(R.string.player_2));
        isAi = prefs.getBoolean(Preferences.LAST_WHITE_AI_KEY, false);
        action = prefs.getString(Preferences.LAST_WHITE_ACTION, null);
        mWhiteUser = new User(lastWhite, isAi, action);
        white.setText(mWhiteUser.name);
        white.setOnClickListener(this);
        white.setOnLongClickListener(this);
        
        Spinner level = (Spinner) findViewById(R.id.ai_level);
        // Stored as the spinner position, one less than the level sent to the game.
        int levelValue = prefs.getInt(Preferences.LAST_AI_LEVEL_KEY, 0);
        level.setSelection(levelValue);
        
        Button cancel = (Button) findViewById(R.id.button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                GameCreatorActivity.this.finish();
            }
        });
        
        Button create = (Button) findViewById(R.id.button_create_game);
        create.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                GameCreatorActivity.this.start();
            }
        });
    }
    
    private void start() {
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getBaseContext());
        
        Intent intent = new Intent(GameCreatorActivity.this,
                PlayGameActivity.class);
        
        Spinner size = (Spinner) findViewById(R.id.board_size);
        int boardPosition = size.getSelectedItemPosition();
        int boardSize = 19;
        // Positions 0 and 1 map to 9 and 13; position 2 or any other falls back to 19.
        switch (boardPosition) {
        case 0 :
            boardSize = 9;
            break;
        case 1 :
            boardSize = 13;
            break;
        }
        intent.putExtra(AbstractGobanActivity.EXTRA_SIZE, boardSize);
        
        Spinner komi = (Spinner) findViewById(R.id.komi);
        String[] komiArray = getResources().getStringArray(R.array.komi);
        int komiPos = komi.getSelectedItemPosition();
        // For example, position 2 of the komi array is parsed here with Float.valueOf, so each
        // entry must be a decimal number string.
        float komiValue = Float.valueOf(komiArray[komiPos]);
        intent.putExtra(AbstractGobanActivity.EXTRA_KOMI, komiValue);
        
        SeekBar handicaps = (SeekBar) findViewById(R.id.handicaps);
        int handicap = progressToHandicap(handicaps.getProgress());
        intent.putExtra(AbstractGobanActivity.EXTRA_HANDICAP, handicap);
        
        int handicapType = AbstractGobanActivity.HANDICAP_TYPE_JAPANESE;
        RadioButton handicapCustom = (RadioButton) findViewById(R.id.handicap_type_custom);
        if (handicapCustom.isChecked()) {
            handicapType = AbstractGobanActivity.HANDICAP_TYPE_CUSTOM;
        }
        intent.putExtra(AbstractGobanActivity.EXTRA_HANDICAP_TYPE, handicapType);
        
        intent.putExtra(AbstractGobanActivity.EXTRA_BLACK, mBlackUser);
        intent.putExtra(AbstractGobanActivity.EXTRA_WHITE, mWhiteUser);
        
        Spinner level = (Spinner) findViewById(R.id.ai_level);
        // Levels are one-based: spinner position 0 is sent as level 1.
        int levelValue = level.getSelectedItemPosition() + 1;
        intent.putExtra(AbstractGobanActivity.EXTRA_AI_LEVEL, levelValue);
        
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(Preferences.LAST_BOARD_SIZE_KEY, boardPosition);
        e.putInt(Preferences.LAST_KOMI_KEY, komiPos);
        // Raw progress is saved, not the handicap from progressToHandicap, so onCreate can restore
        // the seek bar directly.
        e.putInt(Preferences.LAST_HANDICAP_KEY, handicaps.getProgress());
        e.putInt(Preferences.LAST_HANDICAP_TYPE_KEY, handicapType);
        e.putString(Preferences.LAST_BLACK_NAME_KEY, mBlackUser.name);
        e.putBoolean(Preferences.LAST_BLACK_AI_KEY, mBlackUser.isAi);
        e.putString(Preferences.LAST_BLACK_ACTION, mBlackUser.action);
        e.putString(Preferences.LAST_WHITE_NAME_KEY, mWhiteUser.name);
        e.putBoolean(Preferences.LAST_WHITE_AI_KEY, mWhiteUser.isAi);
        e.putString(Preferences.LAST_WHITE_ACTION, mWhiteUser.action);
        e.putInt(Preferences.LAST_AI_LEVEL_KEY, levelValue - 1);
        // commit writes synchronously, so the settings are stored before this activity finishes.
        e.commit();
        
        startActivity(intent);
        finish();
    }
    
    private int progressToHandicap(int progress) {
        // Skips a handicap of one stone: progress 0 gives 0, 1 gives 2, 4 gives 5.
        return progress == 0 ? 0 : progress + 1;
    }

    public void onClick(View v) {
        // Select a new player for this seat
        User user = v.getId() == R.id.player_black
                ? mBlackUser
                : mWhiteUser;
        Intent intent = new Intent(this, UserSelectActivity.class);
        Bundle data = new Bundle();
        data.putSerializable(UserSelectActivity.EXTRA_USER, user);
        // The view id travels through UserSelectActivity and comes back in EXTRA_ID to pick the
        // seat in onActivityResult.
        data.putInt(UserSelectActivity.EXTRA_ID, v.getId());
        intent.putExtras(data);
        startActivityForResult(intent, REQUEST_PICK_USER);
    }

    public boolean onLongClick(View v) {
        QuickPlayerDialog
            .newInstance(v.getId())
            .show(getSupportFragmentManager(), "qpDiag");
        // Returning true consumes the long press so onClick does not also fire.
        return true;
    }

    public void onPlayerCreated(int id, String name) {
        // Null or empty names leave the current player unchanged.
        if (name == null || name.length() == 0)
            return;
        
        User newUser = new User(name);
        // The id is the one given to QuickPlayerDialog.newInstance in onLongClick, which is the
        // tapped player view's id.
        switch (id) {
        case R.id.player_black :
            mBlackUser = newUser;
            break;
        case R.id.player_white :
            mWhiteUser = newUser;
            break;
        }
        
        ScaledNameView userView = (ScaledNameView) findViewById(id);
        if (userView != null) {
            userView.setText(name);
        }
        
    }

}
