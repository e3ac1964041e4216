/*
 * Static helpers shared by the game code: a reflective call to View.setLayerType that quietly does
 * nothing where the method is absent, a walk down a game tree to the first node that sets up
 * stones, conversion of coordinate pairs to encoded points, and setting whose turn it is from the
 * last move.
 */
package net.braririo.igo.util;

import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.props.Move;
import net.braririo.igo.model.Model;
import net.braririo.igo.model.ModelState;
import net.braririo.igo.model.Stone;

public class Util {

    private static Method sSetLayerType;

    static {
        try {
            // Looked up once by reflection; when the lookup throws, the field stays null and
            // setLayerType below becomes a no-op.
            sSetLayerType = View.class.getMethod("setLayerType",
                    Integer.TYPE, Paint.class);
        } catch (Throwable e) {
            // don't care
            sSetLayerType = null;
        }
    }

    public static IHistoryNode findTsumego(IHistoryNode starting) {
        return findTsumego(starting, null);
    }
    public static IHistoryNode findTsumego(IHistoryNode starting, 
            Model modelToAdvance) {
        
        IHistoryNode current = starting;
        // Follows only the first child at each level, advancing the model one step per node, until
        // a node adds black or white stones or the line runs out.
        while (current != null && 
                !current.getProperties().has(Property.Type.AB) &&
                !current.getProperties().has(Property.Type.AW)) {
            current = current.getChild(0);
            if (modelToAdvance != null) {
                modelToAdvance.next(0, false);
            }
        }

        // When no setup node is found, the model is rewound and the starting node returned, so a
        // non-null starting node always gives a non-null result.
        if (current == null) {
            // no tsumego? oh well
            if (modelToAdvance != null) {
                modelToAdvance.rewind();
            }
            current = starting;
        }
        
        return current;
    }

    public static void setLayerType(View v, int layerType, Paint paint) {
        if (sSetLayerType != null ) {
            try {
                sSetLayerType.invoke(v, layerType, paint);
            }
            catch (Throwable t) {
                Log.w("igo", "Couldn't call setLayerType", t);
            }
        }
    }

    /**
     * Expand a flat array of x/y pairs into encoded point strings
     */
    public static List<String> extractPoints(int[] compressed) {
        List<String> ret = new ArrayList<String>();
        
        /** extract! */
        for (int i = 0; i+1 < compressed.length; i += 2) {
            String encoded = Stone.getEncodedPos(compressed[i], compressed[i + 1]);
            if (encoded.length() > 0) {
                ret.add(encoded);
            }
            else {
                Log.d("igo", "wtf: " + compressed[i] + ", " + compressed[i + 1]);
            }
        }
        
        return ret;
    }

    /**
     * Set the model's turn based on the last move played
     */
    public static void setAppropriateState(Model model) {
        IHistoryNode last = model.getHistory().get();
        Move move = last.getMove();
        if (move != null) {
            /**
             * The other color plays next
             */
            model.setState(
                    move.getType() == Property.Type.B ?
                            ModelState.Type.PLAYER_WHITE : 
                            ModelState.Type.PLAYER_BLACK
            );
        }
    }

}
