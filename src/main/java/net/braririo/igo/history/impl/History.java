/*
 * Deprecated tree history built from HistoryNode objects linked by HistoryPath lists, with a
 * cursor, mCurrentNode, that next, prev, gotoNode and rewind move around. Unless it is built for
 * reading, the constructor calls addNodeAndFollow, so play starts one level below the top node.
 * next and prev notify listeners with onNodeAdded and onNodeRemoved only after the cursor actually
 * moves, while rewind notifies nobody. The iterator walks the tree depth-first.
 */
package net.braririo.igo.history.impl;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import net.braririo.igo.history.AbstractHistory;
import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.NodeId;
import net.braririo.igo.history.props.Move;

@Deprecated
public class History extends AbstractHistory  implements Iterable<HistoryNode>,
        Serializable, IHistory {

    private static final long serialVersionUID = 8616821848646895267L;
    
    /**
     * getRoot returns this node's first child instead of this node whenever its id is a super
     * root.
     */
    private final HistoryNode mRoot = new HistoryNode();
            
    private IHistoryNode mCurrentNode = mRoot;
    
    public History() {
        this(false);
    }

    public History(boolean forReading) {
        if (!forReading)
            addNodeAndFollow();
    }

    @Override
    public IHistoryNode addNode() {
        return mCurrentNode.addNode();
    }

    @Override
    public IHistoryNode get() {
        return mCurrentNode;
    }

    @Override
    public final HistoryNode getRoot() {
        return mRoot.getId().isSuperRoot() ? mRoot.getChild(0) : mRoot;
    }

    private HistoryPath getBranch(NodeId id) {
        return null;
    }
    
    @Override
    public IHistoryNode gotoNode(IHistoryNode node) {
        mCurrentNode = node;
        return mCurrentNode;
    }
    
    @Override
    public IHistoryNode gotoNode(NodeId id) {
        HistoryPath path = getBranch(id);
        mCurrentNode = path.get(id.getLastLength());
        return mCurrentNode;
    }
    
    @Override
    public boolean isCollection() {
        return mRoot.size() > 1;
    }
    
    @Override
    public IHistoryNode next(int branch) {
        IHistoryNode newNode= mCurrentNode.getChild(branch);
        if (newNode != null) {
            mCurrentNode = newNode;
            for (IHistory.Listener l : mListeners) {
                l.onNodeAdded(newNode);
            }
        }
        return newNode;
    }
    
    @Override
    public IHistoryNode prev() {
        IHistoryNode oldNode = mCurrentNode;
        // Stepping back onto a super root is refused, so prev returns null at the top of the real
        // tree and the cursor stays put.
        HistoryNode newNode = (HistoryNode) mCurrentNode.getParent();
        if (newNode != null && newNode.getId().isSuperRoot())
            newNode = null;

        if (newNode != null) {
            mCurrentNode = newNode;
            for (IHistory.Listener l : mListeners) {
                l.onNodeRemoved(oldNode, newNode);
            }
        }
        
        return newNode;
    }

    @Override
    public void rewind() {
        rewind(false);
    }

    @Override
    public final void rewind(boolean gotoSuper) {
        // No listener is told about this jump.
        mCurrentNode = gotoSuper ? mRoot : getRoot();
    }

    @Override
    public void setRoot(int branch) {
    }

    @Override
    public int variations() {
        // Uses HistoryNode.size, which only estimates the child count when the mainline kid's weak
        // reference has been cleared.
        return mCurrentNode.size();
    }

    @Override
    public Iterator<HistoryNode> iterator() {
        return new HistoryIterator(this);
    }


    /**
     * Depth-first pre-order walk: each returned node's children are pushed onto the front of the
     * work list in reverse, so child 0 comes out next.
     */
    private static class HistoryIterator implements Iterator<HistoryNode> {

        LinkedList<HistoryNode> mWorkList = new LinkedList<HistoryNode>();
        
        public HistoryIterator(History history) {
            mWorkList.addFirst(history.mRoot);
            // The constructor's own call to next() consumes mRoot, so iteration starts at its
            // children and mRoot itself is never returned.
            next();
        }
        
        @Override
        public boolean hasNext() {
            return mWorkList.size() > 0;
        }

        @Override
        public HistoryNode next() {
            HistoryNode next = mWorkList.removeFirst();
            // A single child is pushed directly. With several children, for example A, B and C,
            // they are pushed C, B, then A, so A is returned next and C last.
            if (next.size() == 1)
                mWorkList.addFirst(next.getChild(0));
            else for (int i = next.size()-1; i >= 0; i--) {
                HistoryNode n = next.getChild(i);
                mWorkList.addFirst(n);
            }
            return next;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
        
    }

    @Override
    public void notifyNodeChanged(Move oldMove) {}

    @Override
    public int size() {
        return 0;
    }

    @Override
    public void remove(IHistoryNode n) {
    }

    @Override
    public void setRoot(IHistoryNode node) {
    }

}
