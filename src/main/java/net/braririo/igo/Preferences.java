package net.braririo.igo;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import org.dalbevia.gtp.R;

/**
 * Holds the keys and defaults for the values the app keeps in the default SharedPreferences, and
 * shows the settings screen defined in R.xml.prefs. The LAST_ keys are written by
 * GameCreatorActivity when a game starts and read back by its onCreate to prefill the form.
 */
public class Preferences extends SherlockPreferenceActivity {
    
    /**
     * Values for the variation-handling setting; VARIATIONS_DEFAULT is VH_ASK.
     */
    public static final String VH_SAVE = "vh_save";
    public static final String VH_DISCARD = "vh_discard";
    public static final String VH_ASK = "vh_ask";

    /**
     * Values for the variation-numbering setting; VARIATION_NUMBERING_DEFAULT is VN_NUMBERS.
     */
    public static final String VN_NUMBERS = "vn_numbers";
    public static final String VN_LETTERS = "vn_letters";
    
    public static final String ARCHIVE_KEY = "archive_path";
    public static final String JOSEKI_KEY = "joseki_path";
    public static final String TSUMEGO_KEY = "tsumego_path";
    public static final String SAVEGAME_KEY = "savegame_path";

    /**
     * Default folders are fixed absolute paths under /sdcard.
     */
    public static final String ARCHIVE_DEFAULT = "/sdcard/wegoigo/archives";
    public static final String JOSEKI_DEFAULT = "/sdcard/wegoigo/joseki";
    public static final String TSUMEGO_DEFAULT = "/sdcard/wegoigo/tsumego";
    public static final String SAVEGAME_DEFAULT = "/sdcard/wegoigo/sgf";
    
    public static final String SAVE_VARIATIONS = "save_variations";
    public static final boolean SAVE_VARIATIONS_DEFAULT = true;
    
    public static final String KEEPSCREEN_KEY = "keep_screen";
    public static final boolean KEEPSCREEN_DEFAULT = true;
    public static final String HAPTICS_KEY = "haptics";
    public static final boolean HAPTICS_DEFAULT = false;
    public static final String FULLSCREEN_KEY = "full_screen";
    public static final boolean FULLSCREEN_DEFAULT = true;
    
    public static final String DATA_CLEAR_CACHE = "data_clear_cache";

    /**
     * Values for the move-numbering setting; NUMBERING_DEFAULT holds the same string as NM_THREE.
     */
    public static final String NM_NONE = "nm_none";
    public static final String NM_THREE = "nm_three";
    public static final String NM_ALL = "nm_all";
    public static final String NUMBERING_KEY = "numbering";
    public static final String NUMBERING_DEFAULT = "nm_three";

    public static final String TSUMEGO_NEXT_KEY = "tsumego_next_is_unsolved";
    public static final boolean TSUMEGO_NEXT_DEFAULT = true;

    public static final String AUTO_TSUMEGO_KEY = "auto_play";
    public static final boolean AUTO_TSUMEGO_DEFAULT = true;

    public static final String AUTO_TSUMEGO_UNDO_KEY = "auto_undo";
    public static final boolean AUTO_TSUMEGO_UNDO_DEFAULT = true;

    public static final String ALLOW_TRIANGLES_KEY = "tr_wrong";
    public static final boolean ALLOW_TRIANGLES_DEFAULT = true;

    public static final String LOAD_MODE_KEY = "default_load_mode";
    public static final String LOAD_MODE_DEFAULT = "lgm_review";

    public static final String VARIATIONS_KEY = "variation_handling";
    public static final String VARIATIONS_DEFAULT = VH_ASK;

    public static final String VARIATION_NUMBERING_KEY = "variation_numbering";
    public static final String VARIATION_NUMBERING_DEFAULT = VN_NUMBERS;

    public static final String CONFIRM_DIRECTORY_KEY = "confirm_directory_collection";
    
	/**
	 * Holds a board-size spinner position, not a board size; GameCreatorActivity maps 0 to 9, 1 to
	 * 13 and anything else to 19.
	 */
	public static final String LAST_BOARD_SIZE_KEY = "last_board_size";
    public static final String LAST_KOMI_KEY = "last_komi";
    /**
     * Holds the handicap seek bar progress; the stone count is derived from it, so 1 means 2
     * stones.
     */
    public static final String LAST_HANDICAP_KEY = "last_handicap";
    public static final String LAST_HANDICAP_TYPE_KEY = "last_handicap_type";
    public static final String LAST_BLACK_NAME_KEY = "last_black";
    public static final String LAST_BLACK_AI_KEY = "last_black_isai";
    public static final String LAST_WHITE_NAME_KEY = "last_white";
    public static final String LAST_WHITE_AI_KEY = "last_white_isai";
    /**
     * Holds the AI level spinner position, which is one less than the level sent to the game.
     */
    public static final String LAST_AI_LEVEL_KEY = "last_ai_level";
    public static final String LAST_ACCEPT_SAVE = "last_accept_save";
    /**
     * Player action strings may be stored as null when the player has no action.
     */
    public static final String LAST_WHITE_ACTION = "last_white_action";
    public static final String LAST_BLACK_ACTION = "last_black_action";
    public static final String LAST_AUTOSAVE_OF = "last_autosave_of";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Builds the screen from R.xml.prefs; edits there are stored in the default
        // SharedPreferences that other screens read.
        addPreferencesFromResource(R.xml.prefs);
    }
}
