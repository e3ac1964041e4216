/*
 * Immutable, serializable description of a game participant: built from a GtpPlayerInfo it is an
 * AI carrying that player's bind action, and built from a bare name it is a human with a null
 * action.
 */
package net.braririo.igo.util;

import java.io.Serializable;

import org.dalbevia.gtp.GtpPlayerInfo;

public class User implements Serializable {
    private static final long serialVersionUID = 5315750303647947471L;

    public final String name;
    public final boolean isAi;
    
    public final String action;

    public User(CharSequence name, boolean isAi, String action) {
        this.name = (String) name;
        this.isAi = isAi;
        this.action = action;
    }

    public User(GtpPlayerInfo info) {
        this.name = info.name;
        this.action = info.action;
        this.isAi = true;
    }

    public User(String name) {
        this.name = name;
        this.isAi = false;
        this.action = null;
    }

}
