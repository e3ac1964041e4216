/*
 * Collects the annotations to draw for the current history node. They come from the node's
 * Annotation properties and from moves named in its comment text. An AnnotationsTool mirrors which
 * stones lie on the board by replaying history listener events, and it converts board points to
 * canvas positions for each annotation's draw. Each listener callback updates the tool first and
 * then rebuilds the annotation list from the node. onCreate must run before draw so the tool has
 * the cell geometry.
 */
package net.braririo.igo.ui.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.props.Annotation;
import net.braririo.igo.history.props.Captures;
import net.braririo.igo.history.props.GameInfoText;
import net.braririo.igo.history.props.MentionedMove;
import net.braririo.igo.history.props.Move;
import net.braririo.igo.history.props.Place;
import net.braririo.igo.model.Stone;
import net.braririo.igo.ui.GobanView;
import net.braririo.igo.ui.ViewLayer;

/**
 * Draws annotations
 *
 */
public class AnnotationsLayer extends AbstractLayer implements IHistory.Listener {

    /**
     * Maps each encoded position to 1 for black or 2 for white. An absent key means an empty
     * point. Cell geometry is copied in through set.
     */
    public static class AnnotationsTool implements Serializable {
        private static final long serialVersionUID = 2767000342949863904L;

        private final HashMap<String, Integer> mStones = new HashMap<String, Integer>();
        protected final int mSize;
        protected float mCellSize;
        protected float mCellOffset;

        protected AnnotationsTool(int size) {
            this.mSize = size;
        }

        /**
         * After node added; tracks the stones it places and captures.
         */
        protected void onNodeAdded(IHistoryNode node) {
            // Setup stones are placed first, then the move's stone, and the listed captures are
            // removed last so they take away whatever they name.
            putStones(node, Property.Type.AB);
            putStones(node, Property.Type.AW);

            Move m = node.getMove();
            if (m != null) {
                // A pass places nothing, but its captures are still applied.
                if (!m.isPass()) {
                    putStone(m.getEncodedPos(), m.getType());
                }

                HistoryProperties props = node.getProperties();
                if (props.has(Property.Type.CT)) {
                    Captures ct = (Captures) props.get(Property.Type.CT);
                    for (Stone s : ct.getCaptures()) {
                        mStones.remove(s.getEncodedPos());
                    }
                }
            }
        }

        /**
         * Undoes onNodeAdded for the old node: its setup stones and move point are emptied, and
         * each captured stone is put back with its own recorded colour.
         */
        protected void onNodeRemoved(IHistoryNode old, IHistoryNode newNode) {
            removeStones(old, Property.Type.AB);
            removeStones(old, Property.Type.AW);

            Move m = old.getMove();
            if (m != null) {
                mStones.remove(m.getEncodedPos());

                HistoryProperties props = old.getProperties();
                if (props.has(Property.Type.CT)) {
                    Captures ct = (Captures) props.get(Property.Type.CT);
                    for (Stone s : ct.getCaptures()) {
                        putStone(s.getEncodedPos(), s.getType());
                    }
                }
            }
        }

        /**
         * Empties the board and replays only the root, so the root's setup stones are the whole
         * position.
         */
        protected void onRewind(IHistoryNode root) {
            mStones.clear();
            onNodeAdded(root);
        }

        private void removeStones(IHistoryNode node, final Property.Type source) {
            if (node.getProperties().has(source)) {
                Place p = (Place) node.getProperties().get(source);
                for (Stone s : p.getStones()) {
                    mStones.remove(s.getEncodedPos());
                }
            }
        }

        private void putStone(final String encodedPos, final Property.Type color) {
            // Any type other than B is stored as 2, which means white.
            mStones.put(encodedPos, color == Property.Type.B ? 1 : 2);
        }

        private void putStones(IHistoryNode node, final Property.Type source) {
            if (node.getProperties().has(source)) {
                Place p = (Place) node.getProperties().get(source);
                for (Stone s : p.getStones()) {
                    putStone(s.getEncodedPos(), s.getType());
                }
            }
        }

        protected void set(float cellSize, float cellOffset) {
            mCellSize = cellSize;
            mCellOffset = cellOffset;
        }

        public float getCellSize() {
            return mCellSize;
        }

        /**
         * After translating, (0,0) will be the center of the stone
         */
        public void translateTo(Canvas canvas, final String pos) {
            translateTo(canvas, Stone.decodeX(pos), Stone.decodeY(pos));
        }

        /**
         * After translating, (0,0) will be the center of the stone
         */
        public void translateTo(Canvas canvas, int stoneX, int stoneY) {
            // Example: cell 20, offset 10 and stone (3,2) translate the canvas by (70,50), the
            // centre of that point.
            final float x = mCellSize * stoneX;
            final float y = mCellSize * stoneY;
            canvas.translate(mCellOffset + x, mCellOffset + y);
        }

        /**
         * After translating, (0,0) will be the upper-left of the stone
         */
        public void translateToUL(Canvas canvas, int stoneX, int stoneY) {
            final float x = mCellSize * stoneX;
            final float y = mCellSize * stoneY;
            canvas.translate(x, y);
        }

        /**
         * Returns 0 for no stone, 1 for black, or 2 for white
         */
        public int getTypeAt(String pos) {
            // Returns 0 for a position absent from the map.
            return mStones.containsKey(pos) ? mStones.get(pos) : 0;
        }

        public void clear() {
            mStones.clear();
        }
    }

    public static final Parcelable.Creator<AnnotationsLayer> CREATOR =
            new Parcelable.Creator<AnnotationsLayer>() {
        public AnnotationsLayer createFromParcel(Parcel in) {
            return new AnnotationsLayer(in);
        }

        public AnnotationsLayer[] newArray(int size) {
            return new AnnotationsLayer[size];
        }
    };

    /**
     * Matches one coordinate as a whole word: a letter a to t followed by 1 to 19. "D4" and "q16"
     * match, while "D20" fails because no word boundary follows the "2".
     */
    private static final String MOVE_REGEX = "\\b[a-tA-T](?:1[0-9]|[1-9])\\b";
    private final static Pattern sMoveRegex = Pattern.compile(MOVE_REGEX);

    /**
     * With DOTALL and MULTILINE, group 1 lazily takes the text before an optional trailing block
     * that starts a line and lists coordinates separated by optional commas and spaces. Because
     * the block is optional, every comment matches. For "Black should play D4.\nC3, D5", group 1
     * is "Black should play D4.\n".
     */
    private static final String KOGO_REGEX
            = "\\A(.*?)(^([a-tA-T](?:[0-9]+),?\\s*?)+)?\\z";
    private final static Pattern sKogoRegex = Pattern.compile(KOGO_REGEX, Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Rebuilt from scratch on every history event by update.
     */
    private final ArrayList<Annotation> mAnnotations = new ArrayList<Annotation>();
    private final AnnotationsTool mTool;

    public AnnotationsLayer(int size) {
        super(size);
        mTool = new AnnotationsTool(size);
    }

    private AnnotationsLayer(Parcel in) {
        super(in);
        // The tool's stone map is not parcelled, so a restored layer starts with an empty board
        // until history events are replayed into it.
        mTool = new AnnotationsTool(mSize);

        // cast because Java generics suck
        @SuppressWarnings("unchecked")
        ArrayList<Annotation> read = (ArrayList<Annotation>) in.readSerializable();
        // This must be read after the base fields, matching writeToParcel.
        mAnnotations.addAll(read);
    }

    public AnnotationsLayer clear() {
        mTool.clear();
        mAnnotations.clear();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        for (Annotation annotation : mAnnotations) {
            annotation.draw(canvas, mTool);
        }
    }

    @Override
    public Order getDrawOrder() {
        return Order.ANNOTATIONS;
    }

    @Override
    public boolean isTransient() {
        return true;
    }

    private void update(final IHistoryNode node) {
        mAnnotations.clear();

        // A super-root node leaves the list empty.
        if (node.getId().isSuperRoot()) {
            return;
        }

        // Annotation properties are drawn as they are, and only C (comment) properties are scanned
        // for coordinates.
        for (Property property : node.getProperties()) {
            if (property instanceof Annotation) {
                mAnnotations.add((Annotation) property);
            } else if (property.getType() == Property.Type.C) {
                parseComment((GameInfoText) property);
            }
        }
    }

    private void parseComment(final GameInfoText comment) {
        // detect [kogo] format comments
        final Matcher kogo = sKogoRegex.matcher(comment.getValue());
        if (kogo.matches()) {
            // well, that seems as good a start as any...
            Matcher m = sMoveRegex.matcher(kogo.group(1));
            // Every coordinate in the text before a trailing coordinate list goes into one
            // MentionedMove. It is added only when at least one was found.
            MentionedMove move = new MentionedMove(mSize);
            while (m.find()) {
                move.add(m.group());
            }

            if (move.size() > 0) {
                mAnnotations.add(move);
            }

            return;
        }
    }

    @Override
    public void onCreate(Context context, GobanView view, RectF maxDims) {
        super.onCreate(context, view, maxDims);

        // Must follow super.onCreate, which computes the cell values being copied.
        mTool.set(mCellSize, mCellOffset);
    }

    @Override
    public void onNodeAdded(IHistoryNode node) {
        mTool.onNodeAdded(node);
        update(node);
    }

    @Override
    public void onNodeChanged(IHistoryNode node, Move oldMove) {
        // The node's current state is undone first. Then the point of the move it used to carry is
        // also emptied before the node is replayed with its new move.
        mTool.onNodeRemoved(node, node);
        if (oldMove != null) {
            mTool.mStones.remove(oldMove.getEncodedPos());
        }
        mTool.onNodeAdded(node);
        update(node);
    }

    @Override
    public void onNodeRemoved(IHistoryNode oldNode, IHistoryNode newNode) {
        mTool.onNodeRemoved(oldNode, newNode);
        // Annotations are rebuilt for the node that becomes current.
        update(newNode);
    }

    @Override
    public void onRewind(IHistoryNode root) {
        mTool.onRewind(root);
        update(root);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Only the annotation list is appended after the base fields.
        dest.writeSerializable(mAnnotations);
    }
}
