package net.braririo.igo.history;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Listeners live in a transient list, so they are never serialized, and a deserialized history
 * starts with none registered.
 */
public abstract class AbstractHistory implements IHistory {

    private static final long serialVersionUID = -6316168800029491728L;

    protected transient LinkedList<Listener> mListeners = new LinkedList<Listener>();

    /**
     * Adds a new callback to be notified of
     *  changes to this history
     *  
     * @param listener
     *  @see Listener
     */
    @Override
    public void addListener(Listener listener) {
        // A listener already in the list (by equals) is not added again, so it is notified once
        // per event.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }
    

    /**
     * Appends a node, goes to it, notifies
     *  listeners, and returns it.
     *  
     * @return a reference to the new node
     */
    @Override
    public IHistoryNode addNodeAndFollow() {
        IHistoryNode node = addNode();
        // The new node becomes current before listeners run, so a listener that asks for the
        // current node gets the one it is told about.
        gotoNode(node);
        
        for (Listener listener : mListeners) {
            listener.onNodeAdded(node);
        }
        return node;
    }


    /**
     * Appends a node, goes to it, sets
     *  the given properties, and notifies
     *  listeners
     *  
     * @param props
     * @return The new node (which is now the
     *  current node)
     */
    @Override
    public IHistoryNode addNodeAndFollow(Property... props) {
        HistoryProperties container = new HistoryProperties();
        for (Property p : props) {
            container.add(p);
        }
        return addNodeAndFollow(container);
    }


    /**
     * Add a new node, set its properties, and gotoNode() it
     * 
     * @param props
     * @return The new node
     */
    @Override
    public IHistoryNode addNodeAndFollow(HistoryProperties props) {
        IHistoryNode node = addNode();
        // Properties are set before gotoNode and before notification, so listeners already see
        // them on the new node.
        node.setProperties(props);
        gotoNode(node);
        
        Log.d("igo", "Abs#addNodeFollow: " + mListeners.size());
        for (Listener listener : mListeners) {
            listener.onNodeAdded(node);
        }
        return node;
    }


    /**
     * Return the boardsize from the SZ property
     *  of the root node, if present, or else default to 19
     */
    @Override
    public int getBoardSize() {
        if (getRoot() != null) {
            HistoryProperties props = getRoot().getProperties();
            // A missing root or an SZ-less root both fall through to 19.
            if (props.has(Property.Type.SZ))
                return props.getInfo(Property.Type.SZ).getIntValue();
        }
        return 19;
    }
    
    /**
     * Calls next(0)
     * @see IHistory#next(int)
     */
    @Override
    public IHistoryNode next() {
        return this.next(0);
    }
    
    /**
     * Go through all the listeners and remove
     *  those which are "transient"
     */
    @Override
    public void removeTransientListeners() {
        // Removal goes through the iterator so the list can shrink during the walk without a
        // ConcurrentModificationException.
        Iterator<Listener> iter = mListeners.iterator();
        
        while (iter.hasNext()) {
            if (iter.next().isTransient())
                iter.remove();
        }
    }    
    
    /**
     * Listeners are transient, so we
     *  initialize them on deserialization
     * @param in
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in) 
        throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Field initializers do not run when a Serializable class is deserialized, so without this
        // the transient list would be null.
        mListeners = new LinkedList<IHistory.Listener>();
    }
}
