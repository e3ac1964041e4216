package net.braririo.igo.history;

import java.io.Serializable;
import java.util.List;

import net.braririo.igo.history.props.Move;

/**
 * getChild(0) is the continuation of this node's line and indexes 1+ are variations, the same
 * numbering NodeId.getChildIndex reports.
 */
public interface IHistoryNode extends Serializable {
    
    /**
     * Appends a new node to the current one,
     *  and returns a reference to the new
     *  node
     * 
     * @return
     */
    public IHistoryNode addNode();
    
    /**
     * Add a property to this node's props container.
     *  If it can be merged, it gets merged;
     *  else it gets appended.
     * @param prop
     */
    public void addProperty(Property prop);
    
    /**
     * Finds and returns the child of this node 
     *  at the specified branch index
     * @param branch
     * @return
     */
    public IHistoryNode getChild(int branch);

    /** 
     * Returns all this node's children
     *
     * @return
     */
    public List<IHistoryNode> getChildren();
    
    /**
     * NodeId equality compares only the packed branch/extent entries, so ids for the same position
     * compare equal.
     */
    public NodeId getId();
    
    /**
     * Return the kid whose move
     *  is at x, y
     * @param x
     * @param y
     */
    public IHistoryNode getKidFor(int x, int y);
    
    /**
     * Returns the move made on this node
     * @return
     */
    public Move getMove();
    
    /**
     * Returns the parent node, or null if no
     *  such node exists (root)
     * @return
     */
    public IHistoryNode getParent();
    
    /**
     * Returns the properties container for this node
     * 
     * @return
     */
    public HistoryProperties getProperties();
    
    /**
     * True if this node is actually loaded
     * @return
     */
    public boolean isLoaded();
    
    /**
     * True if this node is part of a tsumego
     *  whose solution contains this node
     * @return
     */
    public boolean isTsumegoCorrect();
    
    /**
     * True if this node is part of a tsumego
     *  whose solution does not contain this node
     * @param allowTriangle Whether a TR
     *  mark also counts as wrong
     * @return
     */
    public boolean isTsumegoWrong(boolean allowTriangle);


    /**
     * Marks this node as not needing any further
     *  loading
     */
    public void setDone();
    
    /**
     * Marks this node as actually loaded
     */
    public void setLoaded();
    
    /**
     * Replace the node's properties with the given container
     * @param container
     */
    public void setProperties(HistoryProperties container);

    /**
     * Returns the number of children this node has
     * @return
     */
    public int size();

}
