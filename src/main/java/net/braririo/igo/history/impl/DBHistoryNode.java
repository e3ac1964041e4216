/*
 * Node type for DBHistory that makes sure its children are loaded from the database before they
 * are listed or extended. setDone hands the node to DBHistory.finishNode, which stores it in the
 * cache. addChild, setSize and setId let the database loader attach children and set fields
 * directly.
 */
package net.braririo.igo.history.impl;

import java.util.List;

import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.NodeId;

public class DBHistoryNode extends MapHistoryNode {

    private static final long serialVersionUID = -8804383763245025298L;

    public long cacheId;

    public DBHistoryNode(DBHistory hist) {
        super(hist);
        cacheId = hist.cacheId;
    }

    public DBHistoryNode(DBHistory hist, NodeId myId) {
        super(hist, myId);
        cacheId = hist.cacheId;
    }

    /**
     * Builds a node with no history and no id; setId can supply the id afterwards.
     */
    public DBHistoryNode(boolean forReading) {
        super(null, null);
    }

    @Override
    public IHistoryNode addNode() {
        // A negative mSize means the kids have not been fetched, so they are loaded before addNode
        // works on the child list.
        if (mSize < 0) {
            ((DBHistory)mHistory).ensureKids(this);
            assert mSize >= 0;
        }
        
        return super.addNode();
    }

    /** Special method for DBHistory child creation */
    public DBHistoryNode addChild(NodeId id, String props) {
        final DBHistoryNode n;
        // A node already in the history's map is returned as it is and props is ignored; otherwise
        // a new node is built, its props string is parsed, it is marked loaded and registered
        // through add.
        if (mHistory.mNodes.containsKey(id))
            n = (DBHistoryNode) mHistory.mNodes.get(id);
        else {
            n = createNode(mHistory, id);
            n.setProperties(new HistoryProperties(props));
            n.setLoaded();
            mHistory.add(n);
        }

        return n;
    }

    @Override
    protected DBHistoryNode createNode(MapHistory history, NodeId id) {
        return new DBHistoryNode((DBHistory) history, id);
    }
    
    @Override
    public List<IHistoryNode> getChildren() {
        ((DBHistory)mHistory).ensureKids(this);
        return super.getChildren();
    }

    @Override
    public void setDone() {
        super.setDone();
        ((DBHistory) mHistory).finishNode(this);
    }

    public void setSize(int size) {
        mSize = size;
    }

    protected void setId(NodeId id) {
        this.id = id;
    }

}
