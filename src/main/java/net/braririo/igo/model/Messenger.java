/*
 * Lists the integer codes passed as what to dispatchMessage, together with a Bundle. The codes are
 * grouped in numeric bands by topic: placement validity, tsumego and handicap, pass and turn, game
 * ending, branch editing, and AI connection and thinking.
 */
package net.braririo.igo.model;

import android.os.Bundle;

/**
 * Definitions for board messages
 */
public interface Messenger {
    public static final int MSG_VALID = 1;
    
    public static final int MSG_INVALID_STONE = 100;
    /**
     * Resolves to 101, and MSG_INVALID_KO resolves to 102.
     */
    public static final int MSG_INVALID_SUICIDE = MSG_INVALID_STONE + 1;
    public static final int MSG_INVALID_KO = MSG_INVALID_STONE + 2;
    
    public static final int MSG_NOTPLAYED = 201;
    
    public static final int MSG_TSUMEGO_CORRECT = 300;
    public static final int MSG_HANDICAP_PLACED = MSG_TSUMEGO_CORRECT + 100;
    
    public static final int MSG_PASS = 500;
    public static final int MSG_WRONGTURN = MSG_PASS + 1;
    /**
     * Resolves to 503, and MSG_EDITMOVE_CANCEL below resolves to 504.
     */
    public static final int MSG_GAME_RESIGN = MSG_PASS + 3; 
    
    public static final int MSG_GAME_ENDING = 5020; // request
    public static final int MSG_GAME_END = 5021; // ending
    
    /**
     * Resolves to 5050, with MSG_INVALID_NOBRANCH at 5051, which places them next to the
     * game-ending codes 5020 and 5021.
     */
    public static final int MSG_DELETE_BRANCH = MSG_PASS + 4550;
    public static final int MSG_INVALID_NOBRANCH = MSG_PASS + 4551;
    public static final int MSG_EDITMOVE_CANCEL = MSG_PASS + 4;

    public static final int MSG_AI_CONNECTED = 600;
    /**
     * Resolves to 603, while MSG_AI_ERROR is 602 and MSG_AI_DISCONNECTED is 6001.
     */
    public static final int MSG_AI_CONNECT_ERROR= MSG_AI_CONNECTED + 3;
    public static final int MSG_AI_ERROR= MSG_AI_CONNECTED + 2;
    public static final int MSG_AI_DISCONNECTED= 6001;

    public static final int MSG_AI_THINKING = 6010;
    public static final int MSG_AI_THINK = MSG_AI_THINKING + 1;
    
    public void dispatchMessage(int what, Bundle data);
}
