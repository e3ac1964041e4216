/*
 * Stores one problem's record and its progress state, and classifies the problem's move tree so
 * that wrong branches can be recognised. Calling readSolution on a tree's root does two things. It
 * picks a SolutionType, whose methods turn a node's code into display text. It also fills a set of
 * node ids that isWrong later checks against. updateCorrectness advances the progress state from
 * the outcome of an attempt. The instance is Serializable, including the chosen SolutionType.
 */
package net.braririo.igo.db;

import android.content.Context;

import java.io.Serializable;
import java.util.HashSet;

import net.braririo.igo.history.IHistoryNode;

import org.dalbevia.gtp.R;

public class Tsumego implements Serializable {

    /**
     * Judging by updateCorrectness, FAILED means the first attempt was wrong. FOUND means it was
     * solved later after failing, and SOLVED means it was right on the first attempt.
     */
    public static final int STATE_UNSEEN = 0;
    public static final int STATE_FAILED = 1;
    public static final int STATE_FOUND = 2;
    public static final int STATE_SOLVED = 3;

    /**
     * Marks a record as new, as opposed to one built from an existing id.
     */
    static final long NO_ID = -1;
    private static final long serialVersionUID = -7700654019004793388L;

    /**
     * Each of the five types that readSolution can pick, plus GAME, turns a node's code into
     * comment text by prefixing or rewriting it with a localized string resource. The two methods
     * differ per type, so the chosen type controls how the same code is shown.
     */
    public abstract static class SolutionType implements Serializable {
        private static final long serialVersionUID = 7317789262287792671L;
        public abstract String formatNonVariationComment(Context context,
                String code);
        public abstract String formatEndVariationComment(Context context,
                String code);

        /**
         * Chosen when the root has size 0. Its end comment is the code unchanged, with no prefix.
         */
        public static SolutionType NONE = new SolutionType() {
            private static final long serialVersionUID = -8848737687711556681L;
            @Override
            public String formatNonVariationComment(final Context context, final String code) {
                return context.getString(R.string.variation_none) + code;
            }

            @Override
            public String formatEndVariationComment(final Context context, final String code) {
                return code;
            }
        };

        public static SolutionType SINGLE = new SolutionType() {
            private static final long serialVersionUID = 4601836354301779753L;
            @Override
            public String formatNonVariationComment(final Context context, final String code) {
                return context.getString(R.string.variation_unknown) + code;
            }

            @Override
            public String formatEndVariationComment(final Context context, final String code) {
                return context.getString(R.string.variation_correct) + code;
            }
        };

        public static SolutionType VARIATIONS = new SolutionType() {
            private static final long serialVersionUID = 3373606765936087112L;
            @Override
            public String formatNonVariationComment(final Context context, final String code) {
                return context.getString(R.string.variation_404) + code;
            }

            @Override
            public String formatEndVariationComment(final Context context, final String code) {
                return context.getString(R.string.variation_end) + code;
            }
        };

        public static SolutionType MULTIPLE = new SolutionType() {
            private static final long serialVersionUID = 8010917359815794158L;
            @Override
            public String formatNonVariationComment(final Context context, final String code) {
                return context.getString(R.string.variation_invalid) + code;
            }

            @Override
            public String formatEndVariationComment(final Context context, final String code) {
                // Any "RIGHT" in the code is replaced in place by the localized correct text.
                // Otherwise every "WRONG" is removed and the invalid text is prefixed. For
                // example, "WRONG ko" becomes the invalid text followed by " ko".
                if (code.contains("RIGHT")) {
                    return code.replace("RIGHT",
                            context.getString(R.string.variation_correct));
                } else {
                    final String rawCode = code.replace("WRONG", "");
                    return context.getString(R.string.variation_invalid) + rawCode;
                }
            }
        };

        public static SolutionType MULTIPLE_WRONG = new SolutionType() {
            private static final long serialVersionUID = 6736276705988050313L;
            @Override
            public String formatNonVariationComment(final Context context, final String code) {
                return context.getString(R.string.variation_invalid) + code;
            }

            @Override
            public String formatEndVariationComment(final Context context, final String code) {
                return context.getString(R.string.variation_correct) + code;
            }
        };

        /**
         * readSolution never selects this type.
         */
        public static final SolutionType GAME = new SolutionType() {
            private static final long serialVersionUID = -8848737687711556681L;
            @Override
            public String formatNonVariationComment(final Context context, final String code) {
                return context.getString(R.string.variation_404_game) + code;
            }

            @Override
            public String formatEndVariationComment(final Context context, final String code) {
                return context.getString(R.string.variation_end_game) + code;
            }
        };
    }

    public long id;
    public final String collection_id;
    public final int index;

    /**
     * One of the `STATE` flags
     */
    public int state;
    public boolean favorite;
    /**
     * Stays NONE until readSolution assigns a type.
     */
    public SolutionType solutionType = SolutionType.NONE;

    /**
     * Holds the string ids of nodes where a branch judged wrong begins. markNotCorrect or
     * markWrong add to it, and isWrong checks it.
     */
    private final HashSet<String> mWrongNodes = new HashSet<>();

    /**
     * Unlike the (collection, index) constructor, this leaves id at 0 rather than NO_ID.
     */
    @Deprecated
    public Tsumego() {
        id = 0;
        index = 0;
        collection_id = "";
        state = STATE_UNSEEN;
        favorite = false;
    }

    public Tsumego(long id, String collection_id, int index, int state, boolean favorite) {
        this.id = id;
        this.collection_id = collection_id;
        this.index = index;
        this.state = state;
        this.favorite = favorite;
    }

    public Tsumego(String collection_id, int index) {
        // mark as "new"
        this.id = NO_ID;
        this.collection_id = collection_id;
        this.index = index;
        state = STATE_UNSEEN;
        favorite = false;
    }

    /**
     * Copies only the five constructor fields. The copy's solutionType is NONE and its wrong-node
     * set starts empty.
     */
    public Tsumego(Tsumego other) {
        this(other.id, other.collection_id, other.index, other.state, other.favorite);
    }

    /**
     * Decimal form of id, so a new record gives "-1".
     */
    protected String getId() {
        return String.valueOf(id);
    }

    //
    // Solution helper methods
    //

    private boolean hasCorrectSomewhere(final IHistoryNode node) {
        // Depth-first search that returns as soon as this node or any descendant is marked
        // correct.
        if (node.isTsumegoCorrect())
            return true;

        for (IHistoryNode child : node.getChildren())
            if (hasCorrectSomewhere(child))
                return true;

        return false;
    }

    private boolean hasWrongSomewhere(final IHistoryNode node, final boolean allowTriangle) {
        // Same search as hasCorrectSomewhere, but looking for wrong markers; allowTriangle is
        // passed to each node's check.
        if (node.isTsumegoWrong(allowTriangle))
            return true;

        for (IHistoryNode child : node.getChildren())
            if (hasWrongSomewhere(child, allowTriangle))
                return true;

        return false;
    }

    public boolean isWrong(final IHistoryNode node) {
        // Matches by the node's id string, so it only works after readSolution has filled the set
        // for this tree.
        return mWrongNodes.contains(node.getId().toString());
    }

    /**
     * Records each child whose subtree has no correct marker and does not descend further into it.
     * Children that lead to a correct marker are searched recursively. For example, if root has
     * children A, which leads to a correct node, and B, which does not, then B is recorded and A's
     * children are tested the same way.
     */
    private void markNotCorrect(final IHistoryNode node) {
        for (IHistoryNode kid: node.getChildren()) {
            if (!hasCorrectSomewhere(kid)) {
                mWrongNodes.add(kid.getId().toString());
            } else {
                markNotCorrect(kid);
            }
        }
    }

    /**
     * The reverse of markNotCorrect. It records each child whose subtree holds a wrong marker and
     * descends only into the children that have none.
     */
    private void markWrong(final IHistoryNode node, final boolean allowTriangle) {
        for (IHistoryNode kid: node.getChildren()) {
            if (hasWrongSomewhere(kid, allowTriangle)) {
                mWrongNodes.add(kid.getId().toString());
            } else {
                // make sure we don't mark this as WRONG!
                markWrong(kid, allowTriangle);
            }
        }
    }

    /**
     * The size decides the type: 0 gives NONE, 1 gives SINGLE, and more gives VARIATIONS.
     * VARIATIONS is then refined by markers. Correct markers take priority and give MULTIPLE. Next
     * come plain wrong markers, and triangle-style wrong markers count only when allowTriangle is
     * true; either of these gives MULTIPLE_WRONG. If no markers are found, the type stays
     * VARIATIONS and no nodes are recorded.
     */
    public void readSolution(final IHistoryNode root, final boolean allowTriangle) {
        if (root.size() == 0) {
            solutionType = SolutionType.NONE;
        } else if (root.size() == 1) {
            solutionType = SolutionType.SINGLE;
        } else {
            solutionType = SolutionType.VARIATIONS;
            if (hasCorrectSomewhere(root)) {
                solutionType = SolutionType.MULTIPLE;
                markNotCorrect(root);
            } else if (hasWrongSomewhere(root, false)) {
                solutionType= SolutionType.MULTIPLE_WRONG;
                markWrong(root, false);
            } else if (allowTriangle && hasWrongSomewhere(root, true)) {
                solutionType= SolutionType.MULTIPLE_WRONG;
                markWrong(root, true);
            }
        }
    }


    /**
     * Moves UNSEEN to FAILED on a wrong attempt, UNSEEN to SOLVED on a right one, and FAILED to
     * FOUND on a right one. Every other combination leaves the state alone, so SOLVED and FOUND
     * never change and repeated failures stay FAILED.
     */
    public void updateCorrectness(final boolean correct) {
        if (!correct && state == Tsumego.STATE_UNSEEN) {
            state = Tsumego.STATE_FAILED;
        } else if (correct) {
            if (state == Tsumego.STATE_UNSEEN) {
                state = Tsumego.STATE_SOLVED;
            } else if (state == Tsumego.STATE_FAILED) {
                state = Tsumego.STATE_FOUND;
            }
        }
    }
}
