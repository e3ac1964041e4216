/*
 * Game history in which every node sits in a HashMap keyed by NodeId, so moving, jumping and
 * removal are lookups on ids derived from the current node's id. mCurrentNode marks the position
 * and mCurrentRoot the game root in use; gotoNode, next, prev, rewind and setRoot change them.
 * Nodes are registered through add, which keeps the map, the longest id length and the current
 * root in step. next and prev tell listeners only after a successful move, and rewind tells them
 * on every call. remove deletes a node's whole subtree and moves the cursor up when the cursor was
 * inside it.
 */
package net.braririo.igo.history.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

import net.braririo.igo.history.AbstractHistory;
import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.NodeId;
import net.braririo.igo.history.props.Move;

/**
 * History model where nodes are looked up by ID in a map.
 */
public class MapHistory extends AbstractHistory implements Serializable {

    private static final long serialVersionUID = 5282769497826965343L;

    /**
     * Holds every node of the tree by id; subclasses read and change it directly.
     */
    protected final HashMap<NodeId, MapHistoryNode> mNodes 
            = new HashMap<NodeId, MapHistoryNode>();
    
    private int mLength = 0;

    /** super root? reading? */
    private int mSizeMod = 0;
    
    protected final MapHistoryNode mRoot; 
    private MapHistoryNode mCurrentNode;
    private MapHistoryNode mCurrentRoot;

    public MapHistory(boolean forReading) {
        // createRootNode can be overridden, and it runs here before any subclass field
        // initializers.
        mRoot = createRootNode();
        mCurrentNode = mRoot;
        add(mRoot);
        
        if (!forReading) {
            // Outside reading mode the first game node is created and followed at once, and
            // mSizeMod = -1 makes size leave out the top node.
            mCurrentRoot = (MapHistoryNode) addNodeAndFollow();
            mSizeMod = -1;
        }
    }

    public MapHistory() {
        this(false);
    }

    protected void add(MapHistoryNode node) {
        NodeId id = node.getId();
        mNodes.put(id, node);
        mLength = Math.max(mLength, id.getLength());
        
        // A root-level node becomes the current root while the top node has exactly one child;
        // once a second game root exists the current root is cleared and getRoot falls back to
        // mRoot.
        if (id.isRoot()) {
            if (mRoot.size() == 1) {
                mCurrentRoot = node;
            } else if (mCurrentRoot != null) {
                mCurrentRoot = null;
            }
        }
    }
    
    @Override
    public IHistoryNode addNode() {
        return mCurrentNode.addNode();
    }

    protected MapHistoryNode createRootNode() {
        return new MapHistoryNode(this);
    }

    @Override
    public IHistoryNode get() {
        return mCurrentNode;
    }

    @Override
    public IHistoryNode getRoot() {
        return mCurrentRoot != null ? mCurrentRoot : mRoot;
    }

    @Override
    public IHistoryNode gotoNode(IHistoryNode node) {
        mCurrentNode = (MapHistoryNode) node;
        return mCurrentNode;
    }
    
    @Override
    public IHistoryNode gotoNode(NodeId id) {
        MapHistoryNode found = getNode(id);
        MapHistoryNode node;
        // An unknown id leaves the cursor where it was and returns null.
        if (found == null) {
            node = null;
        } else {
            mCurrentNode = found;
            node = mCurrentNode;
        }
        return node;
    }
    
    @Override
    public boolean isCollection() {
        return mRoot.size() > 1;
    }
    
    @Override
    public IHistoryNode next() {
        return next(0);
    }

    @Override
    public IHistoryNode next(int branch) {
        // The child id comes from the current id and the branch; if no node has that id, next
        // returns null and no listener is called.
        IHistoryNode n = gotoNode(mCurrentNode.getId().getChild(branch));
        if (n != null) {
            for (Listener l : mListeners) {
                l.onNodeAdded(n);
            }
        }
        return n;
    }
    
    @Override
    public void notifyNodeChanged(Move oldMove) {
        for (Listener l : mListeners) {
            l.onNodeChanged(mCurrentNode, oldMove);
        }
    }
    
    @Override
    public IHistoryNode prev() {
        IHistoryNode n;
        // Returns null at the super root and at any node whose parent is the super root, so the
        // game root is as far back as prev goes.
        if (mCurrentNode.getId().isSuperRoot()
                || mCurrentNode.getId().getPrevious().isSuperRoot()) {
            n = null;
        } else {
            IHistoryNode old = mCurrentNode;
            n = gotoNode(mCurrentNode.getId().getPrevious());
            if (n != null) {
                for (Listener l : mListeners) {
                    l.onNodeRemoved(old, n);
                }
            }
        }

        return n;
    }

    @Override
    public void remove(IHistoryNode n) {
        // parent will be valid
        MapHistoryNode parent = getNode(n.getId().getPrevious());

        // drop selection if necessary: it may be n or any node below it
        for (IHistoryNode c = mCurrentNode; c != null; c = c.getParent()) {
            if (n.getId().equals(c.getId())) {
                gotoNode(parent);
            }
        }

        // drop removed nodes from map/tree
        LinkedList<IHistoryNode> fromParentsList = new LinkedList<IHistoryNode>();
        LinkedList<IHistoryNode> fromNodesList = new LinkedList<IHistoryNode>();
        fromParentsList.add(n);
        while (!fromParentsList.isEmpty()) {
            IHistoryNode curr = fromParentsList.removeFirst();
            for (IHistoryNode k : curr.getChildren()) {
                fromParentsList.add(k);
            }
            ((MapHistoryNode) curr).removeFromParent();

            fromNodesList.add(curr);
        }
        while (!fromNodesList.isEmpty()) {
            IHistoryNode curr = fromNodesList.removeFirst();
            mNodes.remove(curr.getId());
        }

    }
    
    @Override
    public final void rewind() {
        rewind(false);
    }

    @Override
    public void rewind(boolean gotoSuper) {
        // Listeners are told even when the cursor was already at the target.
        mCurrentNode = (MapHistoryNode) (gotoSuper ? mRoot : getRoot());
        for (IHistory.Listener l : mListeners)
            l.onRewind(mCurrentNode);
    }

    @Override
    public void setRoot(int branch) {
        // Takes the given child of the top node; an unknown branch sets the current root to null,
        // so getRoot returns mRoot.
        mCurrentRoot = getNode(mRoot.getId(), branch);
    }
    
    @Override
    public void setRoot(IHistoryNode node) {
        mCurrentRoot = (MapHistoryNode) node;
    }
    
    @Override
    public int size() {
        // For example, a map holding the top node plus 10 game nodes, built outside reading mode,
        // reports 11 - 1 = 10.
        return mNodes.size() + mSizeMod;
    }

    @Override
    public int variations() {
        return mCurrentNode.size();
    }

    protected MapHistoryNode getNode(NodeId id) {
        return mNodes.get(id);
    }
    
    protected MapHistoryNode getNode(NodeId id, int kid) {
        // Builds the child's id and looks it up; DBHistory overrides this to load the child from
        // the database on demand.
        return getNode(id.getChild(kid));
    }


}
