/*
 * Tree node whose children are not held directly but live in a shared MapHistory, looked up by
 * this node's id plus an absolute branch number. The node keeps only a live-child count and a
 * lazily built bit set of the occupied absolute branches. Relative indices 0..size-1 are mapped
 * onto those bits in order, so dropping a child leaves a gap in the absolute numbering instead of
 * renumbering its siblings. addNode takes the branch after the last occupied one and registers the
 * new node in the history, and removeFromParent clears the node's bit in its parent.
 */
package net.braririo.igo.history.impl;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.NodeId;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.props.GameInfoText;
import net.braririo.igo.history.props.Move;

public class MapHistoryNode implements IHistoryNode, Serializable {

    private static final long serialVersionUID = 8570741713061177370L;
    
    /**
     * Absolute branches scanned when the bit set is rebuilt from the history; a child stored at a
     * higher branch would not be found by that scan.
     */
    private static final int MAX_BRANCHES = 512;

    protected NodeId id;
    /**
     * Number of live children, not the highest branch used.
     */
    protected int mSize = 0;
    private HistoryProperties mProps;
    private boolean mIsLoaded = false;
    /**
     * Null until the first branch lookup; afterwards bit i is set when a child sits at absolute
     * branch i.
     */
    private BitSet mKidBranches;
    
    protected final MapHistory mHistory;
    public MapHistoryNode(MapHistory hist, NodeId myId) {
        mProps = new HistoryProperties();
        mHistory = hist;
        id = myId;
    }
    
    public MapHistoryNode(MapHistory hist) {
        this(hist, new NodeId());
    }
    
    @Override
    public IHistoryNode addNode() {
        // The absolute branch of the last live child is -1 when there are none, so the first child
        // gets branch 0; with children at 0 and 2, mSize is 2, the last maps to 2 and the new
        // child gets 3.
        int newBranch = getAbsBranch(mSize - 1) + 1;
        mSize++;
        if (mKidBranches != null)
            mKidBranches.set(newBranch);
        
        // Overridable factory, so a subclass can have children of its own node type.
        MapHistoryNode n = createNode(mHistory, id.getChild(newBranch));
        
        // sanity
        if (n.getId() == null)
            throw new IllegalStateException("Node added to " + id + " with null id (" + (mSize - 1) + ")");
        
        mHistory.add(n);
        return n;
    }

    @Override
    public void addProperty(Property prop) {
        mProps.add(prop);
    }

    protected MapHistoryNode createNode(MapHistory history, NodeId id) {
        return new MapHistoryNode(history, id);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof MapHistoryNode))
            return false;
        
        return id.equals(((MapHistoryNode)other).id);
    }
    
    @Override
    public IHistoryNode getChild(int branch) {
        // A relative branch past the last set bit yields -1, and then no child is returned.
        int absBranch = getAbsBranch(branch);
        return absBranch < 0
                ? null
                : mHistory.getNode(id, absBranch);
    }

    /**
     * Trivial implementation using #getNode
     */
    @Override
    public List<IHistoryNode> getChildren() {
        List<IHistoryNode> ret = new ArrayList<IHistoryNode>(Math.max(1, mSize));
        
        if (mSize > 0) {
            int abs = -1;
            for (int i = 0; i < mSize; i++) {
                // Passing the previous absolute result and its index advances one set bit per step
                // instead of rescanning from zero.
                abs = getAbsBranch(i, abs, i);
                ret.add(mHistory.getNode(id, abs));
            }
        }
        return ret;
    }
    
    private final int getAbsBranch(int branch) {
        return getAbsBranch(branch, -1, 0);
    }
    
    /**
     * Walks branch - absWasFor + 1 set bits after abs; with abs -1 and absWasFor 0 this lands on
     * the branch-th set bit, e.g. bits {0,2,3} and branch 1 give 2, and branch 3 gives -1.
     */
    private final int getAbsBranch(int branch, int abs, int absWasFor) {
        if (mKidBranches == null) {
            // Rebuilds by probing the history branch by branch, stopping once mSize children have
            // been found.
            mKidBranches = new BitSet(MAX_BRANCHES);
            int count = 0;
            for (int i = 0; i < MAX_BRANCHES && count < mSize; i++) {
                IHistoryNode n = mHistory.getNode(id, i);
                if (n != null) {
                    mKidBranches.set(i);
                    count += 1;
                }
            }
        }
        
        for (int i = branch - absWasFor; i >= 0; i--) {
            abs = mKidBranches.nextSetBit(abs + 1);
            if (abs == -1)
                break;
        }
        return abs;
    }

    @Override
    public NodeId getId() {
        return id;
    }

    @Override
    public IHistoryNode getKidFor(int x, int y) {
        if (size() == 0)
            return null;

        int abs = -1;
        for (int i = 0; i < mSize; i++) {
            abs = getAbsBranch(i, abs, i);
            IHistoryNode n = mHistory.getNode(id, abs);
            Move m = n.getMove();
            if (m != null && m.getX() == x && m.getY() == y)
                return n;
        }

        // not found
        return null;
    }

    @Override
    public Move getMove() {
        // If both B and W are present the black move is returned.
        return mProps.has(Property.Type.B)
                ? (Move) mProps.get(Property.Type.B)
                : mProps.has(Property.Type.W)
                    ? (Move) mProps.get(Property.Type.W)
                    : null;
    }

    @Override
    public IHistoryNode getParent() {
        NodeId parent = id.getPrevious();
        // A node whose id has no previous id gets a null parent.
        return parent != null
                ?   mHistory.getNode(parent)
                :   null;
    }

    @Override
    public HistoryProperties getProperties() {
        return mProps;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean isLoaded() {
        return mIsLoaded;
    }

    @Override
    public boolean isTsumegoCorrect() {
        if (mProps.has(Property.Type.C)) {
            final GameInfoText comment = (GameInfoText) mProps.get(Property.Type.C);
            // Case-sensitive substring test anywhere in the C comment.
            if (comment.getValue().indexOf("RIGHT") > -1)
                return true;
        }

        return false;
    }

    @Override
    public boolean isTsumegoWrong(boolean allowTriangle) {
        // A WV property always marks a wrong answer; a TR marker counts only when allowTriangle is
        // true.
        return mProps.has(Property.Type.WV)
                || (allowTriangle && mProps.has(Property.Type.TR));
    }

    @Override
    public void setDone() {
    }
    
    /**
     * Only the parent's count and bit are updated here; the node's entry in the history is not
     * touched by this method.
     */
    protected void removeFromParent() {
        NodeId parentId = id.getPrevious();
        Log.d("igo", "IdToParent: "+id+" -> "+parentId);
        MapHistoryNode parent = (MapHistoryNode) getParent();
        Log.d("igo", id+" --> parent="+parent);
        // The child index of the id is passed as the absolute branch whose bit the parent clears.
        parent.removeChild(getId().getChildIndex());
    }
    
    protected void removeChild(int branch) {
        // If the bit set was never built, a later rebuild probes the history and counts only up to
        // the reduced size.
        mSize--;
        if (mKidBranches != null)
            mKidBranches.set(branch, false);
    }

    @Override
    public void setLoaded() {
        mIsLoaded = true;
    }

    @Override
    public void setProperties(HistoryProperties props) {
        mProps = props;
    }

    @Override
    public int size() {
        return mSize;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(id.toString());
        s.append(mProps.toString());
        
        return s.toString();
    }

}
