package net.braririo.igo.history;

import java.io.Serializable;

import net.braririo.igo.history.props.Move;

/**
 * Child branch 0 is the next node on the same line and 1+ are variations, matching
 * NodeId.getChild. In AbstractHistory, the addNodeAndFollow variants run addNode, then gotoNode,
 * then notify onNodeAdded.
 */
public interface IHistory extends Serializable {
	
	/**
	 * AbstractHistory does not serialize listeners, so they must be registered again after
	 * deserialization. Those whose isTransient() returns true are dropped by
	 * removeTransientListeners(). A listener registered twice is ignored.
	 */
	public interface Listener {
	    /**
	     * Triggered whenever a new node is created. The parameter
	     *  is the instance created by addNode
	     *  
	     * @see addNode
	     */
	    public void onNodeAdded(IHistoryNode newNode);
	    
	    /**
	     * Triggered whenever the root node changes
	     * @param newRoot
	     */
	    public void onRewind(IHistoryNode newRoot);
	    
        /**
         * Whenever a node's move changes.
         * This is NOT triggered when any other data
         *  in a node changes !
         * @param node
         * @param mv
         */
	    public void onNodeChanged(IHistoryNode node, Move mv);
	    
        /**
         * Triggered when a node is about to be removed from the
         *  history, but before it has been removed.
         * @param newCurrent
         * @param initialPos
         */
	    public void onNodeRemoved(IHistoryNode newCurrent, IHistoryNode initialPos);
	    
	    /**
	     * True if this handler should be removed
	     *  from the listeners list after some
	     *  event such as at the end of a game
	     * @return
	     */
	    public boolean isTransient();
	}
	
	/**
     * Appends a node, goes to it, and returns it.
     *  
     * @return a reference to the new node
     */
	public IHistoryNode addNodeAndFollow();


    /**
     * Appends a node, goes to it, sets
     *  the given properties, and notifies
     *  listeners
     *  
     * @param props
     * @return The new node (which is now the
     *  current node)
     */
	public IHistoryNode addNodeAndFollow(Property... props);

    /**
     * Append a new node, goto it, and set the given
     *  properties, using the given container
     * @param props
     * @return
     */
	public IHistoryNode addNodeAndFollow(HistoryProperties props);
	
    /**
     * Returns the node which is pointed at by the
     *  current NodeId
     * @return
     */
    public IHistoryNode get();
    
    /**
     * Return the boardsize from the sz node,
     *  if present, or else default to 19
     * @return
     */
    public int getBoardSize();
    
    /**
     * Return another reference to the root node
     * 
     * @return
     */
    public IHistoryNode getRoot();
    
    /**
     * Returns true if this is a collection
     *  of trees
     * @return
     */
    public boolean isCollection();
    
	/**
	 * Appends a new node to the history
	 * 
	 * @return A new node appended to the history
	 */
	public IHistoryNode addNode();
	
	/**
	 * Sets the current position by a NodeId,
	 *  if possible
	 * @param id
	 * @return The node at the new position
	 */
	public IHistoryNode gotoNode(NodeId id);

	/**
	 * Goes to the given node
	 * @param target
	 * @return 
	 */
    public IHistoryNode gotoNode(final IHistoryNode target);
	
	/**
	 * Goes to our current NodeId's first child 
	 * @return A reference to the new node
	 */
	public IHistoryNode next();
	
    /**
     * Goes to our current NodeId's child
     *  at the indicated position
     *  
     * @param branch The index of the child
     *  to go to
     * @return A reference to the new node, or null
     *  if no such child exists
     */
	public IHistoryNode next(int branch);
	
	/**
	 * Go to the previous node (parent)
	 * @return A reference to the new node
	 */
	public IHistoryNode prev();
	
	/**
	 * Moves our current pointer to history's
	 *  root node. Listeners WILL be called 
	 */
	public void rewind();
	
	/**
	 * Rewinds and fires onRewind only if
	 *  rewindListeners is given as true.
	 * 
	 * @see rewind
	 * @param rewindListeners
	 */
	public void rewind(boolean rewindListeners);
	
    /**
     * Register a listener to be notified of history events
     * @param listener
     */
    public void addListener(Listener listener);

	/**
	 * The move of a node in the history has changed
	 * @param mv
	 */
	public void notifyNodeChanged(Move mv);
	
	/**
	 * Remove the given node
	 * 
	 * @param node The node to remove
	 */
	public void remove(IHistoryNode node);
	
	/**
	 * Set the root node of this history
	 * 
	 * @param root
	 */
	public void setRoot(IHistoryNode root);
	
	public int size();
	
	/**
	 * Sets the root node of this history
	 * 
	 * @param collectionPos The position
	 */
	public void setRoot(int collectionPos);
	
	/**
	 * Returns the number 
	 *  of variations for this node
	 * @return
	 */
	public int variations();
	
    /**
     * Go through all the listeners and remove
     *  those which are "transient"
     */
    public void removeTransientListeners();
	
}
