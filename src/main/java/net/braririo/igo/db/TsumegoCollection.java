/*
 * Groups the Tsumego records of one collection by index and keeps running counts of solved, failed
 * and found problems. add counts a record by its state when it is inserted. get creates missing
 * entries as unseen, which adds no count. updateTotals adjusts the counts for a state change, so
 * the counts stay correct only if each change made through Tsumego.updateCorrectness is also
 * reported here with the state before and after.
 */
package net.braririo.igo.db;

import java.io.Serializable;
import java.util.HashMap;

public class TsumegoCollection implements Serializable {
    private static final long serialVersionUID = -8680326342936034527L;

    /**
     * Keyed by each Tsumego's index field.
     */
    private final HashMap<Integer, Tsumego> mMap = new HashMap<>();
    public final String id;

    /**
     * Unseen problems are not counted, so the three counts can add up to less than size().
     */
    public int solved = 0, failed = 0, found = 0;

    public TsumegoCollection(final WegoCollection collection) {
        id = collection.id;
    }

    public void add(final Tsumego tsumego) {
        // Replaces any existing entry at the same index.
        mMap.put(tsumego.index, tsumego);
        switch (tsumego.state) {
            case Tsumego.STATE_FOUND:
                found++;
                break;
            case Tsumego.STATE_SOLVED:
                solved++;
                break;
            case Tsumego.STATE_FAILED:
                failed++;
                break;
            default:
                break;
        }
    }

    public void clear() {
        mMap.clear();
        failed = 0;
        found = 0;
        solved = 0;
    }

    public Tsumego get(final int index) {
        if (!has(index))
            mMap.put(index, new Tsumego(id, index));
        return mMap.get(index);
    }

    public boolean has(final int index) {
        return mMap.containsKey(index);
    }

    /**
     * modify totals based on [new / changed] state of some tsumego
     */
    public void updateTotals(final int oldState, int newState) {
        // Covers the transitions that updateCorrectness can make, plus any reset back to UNSEEN.
        // For example, FAILED to FOUND moves one from failed to found. Other pairs, such as SOLVED
        // to FAILED or a state to itself, leave the counts unchanged.
        if (oldState == Tsumego.STATE_FAILED && newState == Tsumego.STATE_FOUND) {
            found++;
            failed--;
        } else if (oldState == Tsumego.STATE_UNSEEN && newState == Tsumego.STATE_FAILED) {
            failed++;
        } else if (oldState == Tsumego.STATE_UNSEEN && newState == Tsumego.STATE_SOLVED) {
            solved++;
        } else if (oldState == Tsumego.STATE_UNSEEN && newState == Tsumego.STATE_FOUND) {
            found++;
        } else if (newState == Tsumego.STATE_UNSEEN) {
            switch (oldState) {
                case Tsumego.STATE_FAILED:
                    failed--;
                    break;
                case Tsumego.STATE_FOUND:
                    found--;
                    break;
                case Tsumego.STATE_SOLVED:
                    solved--;
                    break;
            }
        }
    }

    public int size() {
        // Includes entries that get created on demand.
        return mMap.size();
    }
}
