/*
 * Keeps the nodes of a map-backed history in a WegoDatabase cache, keyed by cacheId, and loads
 * each node's children only when they are needed. A node whose mSize is negative has not had its
 * kids fetched yet. ensureKids asks the database to fill them in, and get, getRoot, both getNode
 * overloads and rewind call it before handing a node out. getNode falls back to the database when
 * an id is missing from mNodes. finishNode writes a completed node to the cache and drops it from
 * the map, which needs cacheId to be set first.
 */
package net.braririo.igo.history.impl;

import android.database.sqlite.SQLiteMisuseException;
import android.os.Handler;
import android.util.Log;

import net.braririo.igo.db.WegoDatabase;
import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.NodeId;
import net.braririo.igo.history.Property;

public class DBHistory extends MapHistory {

    private static final long serialVersionUID = 5106180945824454969L;

    /**
     * Transient, so after deserialization it stays null until setDatabase supplies a database;
     * every load, store and delete in this class goes through it.
     */
    transient WegoDatabase mDb;

    public static final long NOT_IN_CACHE = -1;
    /**
     * finishNode throws while this still equals NOT_IN_CACHE, and the DBHistoryNode constructors
     * copy whatever value it holds when the node is built.
     */
    public long cacheId = NOT_IN_CACHE;

    public DBHistory(WegoDatabase db) {
        // Passing true builds the history in reading mode, so MapHistory creates only the top node
        // and does not add and follow a first game node.
        super(true);
        mDb = db;
    }

    @Override
    protected MapHistoryNode createRootNode() {
        return new DBHistoryNode(this);
    }

    protected void finishNode(DBHistoryNode node) {
        if (cacheId == NOT_IN_CACHE)
            throw new IllegalStateException("DBHistory doesn't have cacheId");

        // The history's cacheId is stamped on the node before it is handed to the database, so the
        // stored item is filed under this cache.
        node.cacheId = cacheId;
        mDb.addCacheItem(this, node);

        // the node is stored in the cache now; drop it from the map
        if (mNodes.containsKey(node.getId()))
            mNodes.remove(node.getId());
    }

    /**
     * Synchronized because the preloadPath thread calls it alongside other callers; a null node or
     * an mSize of zero or more returns at once, so repeated calls after loading cost nothing.
     */
    protected synchronized void ensureKids(DBHistoryNode n) {
        if (n == null || n.mSize >= 0)
            return; // null or already loaded
        
        mDb.getCacheKids(this, n);
    }
    
    @Override
    public IHistoryNode get() {
        IHistoryNode n = super.get();
        ensureKids((DBHistoryNode) n);
        return n;
    }

    @Override
    protected DBHistoryNode getNode(NodeId id) {
        DBHistoryNode n = (DBHistoryNode) super.getNode(id);
        if (n != null) {
            ensureKids(n);
        } else {
            // The node is not in the map, so it is read from the database and put into mNodes;
            // later lookups of the same id then hit the map.
            n = mDb.getCacheItem(this, id, false);
            if (n != null) {
                mNodes.put(id, n);
                ensureKids(n);
            }
        }
        return n;
    }

    @Override
    protected MapHistoryNode getNode(NodeId id, int kid) {
        NodeId kidId = id.getChild(kid);
        DBHistoryNode n = (DBHistoryNode) mNodes.get(kidId);
        if (n != null) {
            ensureKids(n);
        } else {
            // The child is not in the map yet, so the parent's kids are loaded and the lookup is
            // retried; if the child still is not there, null is returned.
            DBHistoryNode parent = (DBHistoryNode) mNodes.get(id);
            ensureKids(parent);
            
            // When the parent is the current node, listeners are told it changed, since its
            // children may have just appeared.
            if (parent == get()) {
                // hopefully there's a node there now!
                notifyNodeChanged(null);
            }
            n = (DBHistoryNode) mNodes.get(kidId);
            ensureKids(n);
        }
        return n;
    }
    
    @Override
    public final IHistoryNode getRoot() {
        IHistoryNode n = super.getRoot();
        ensureKids((DBHistoryNode) n);
        return n;
    }

    public void joinCache() {
        mDb.joinCache();
    }

    public void setDatabase(WegoDatabase db) {
        Log.d("igo", "DBHistory#setDatabase: " + db);
        mDb = db;
    }

    public void cancelLoading() {
        Log.i("igo", "Cancel loading DBHistory" + cacheId);
        // The cache rows for this history's cacheId are deleted before joinCache is called.
        mDb.deleteCache(cacheId);
        mDb.joinCache();
    }

    // NOTE you'll have to wait a bit for properties / moves
    // to become fully loaded on nodes you get
    public void preloadPath(final IHistoryNode node, final Handler handler) {
        if (!(node instanceof DBHistoryNode)) {
            return;
        }

        // Follows child 0 from the given node to the end of the line, touching properties and kids
        // so they load; the handler gets one empty message per node, with what counting up 0, 1,
        // 2, and so on.
        Thread preloader = new Thread() {
            @Override
            public void run() {
                DBHistoryNode curr = (DBHistoryNode) node;
                int length = 0;
                while (curr != null) {
                    try {
                        curr.getProperties().has(Property.Type.B);
                        ensureKids(curr);
                        curr = (DBHistoryNode) curr.getChild(0);
                    } catch (IllegalStateException | SQLiteMisuseException e) {
                        // db closed
                        return;
                    }
                    
                    if (handler != null) {
                        handler.sendEmptyMessage(length++);
                    }
                    // Yielding after each node leaves time for other threads between database
                    // reads.
                    Thread.yield();
                }
            }
        };

        // A daemon thread does not keep the process alive if the walk is still running at exit.
        preloader.setDaemon(true);
        preloader.start(); 
    }
    
    @Override
    public void rewind(boolean gotoSuper) {
        DBHistoryNode newCurr = (DBHistoryNode) gotoNode(
                gotoSuper ? mRoot : getRoot());
        // Marking the size unknown makes the following ensureKids reload the children from the
        // database even if they were loaded before.
        newCurr.mSize = -1; // just in case.
        ensureKids(newCurr);
        for (IHistory.Listener l : mListeners)
            l.onRewind(newCurr);
    }

}
