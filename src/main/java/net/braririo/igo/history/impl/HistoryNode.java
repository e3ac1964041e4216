/*
 * Deprecated node for History that keeps its lines of play in HistoryPath lists. mBranches[0] is
 * the path this node lies on, and each later entry is a variation path starting at one of its
 * children. The mainline child is reached through a weak reference, mKid, which is transient and
 * rebuilt in readObject from the node's position in its own path. The first addNode extends the
 * node's own line, and each later call opens a new variation path. getMove reads the black move
 * property first, then the white one.
 */
package net.braririo.igo.history.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.NodeId;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.props.Move;

/** A move actually played */
@Deprecated
public class HistoryNode implements Serializable, IHistoryNode {

    private static final long serialVersionUID = -9105907618048055771L;
    
    /**
     * Index 0 is the line this node sits on, shared with its mainline parent and child; each index
     * from 1 up holds one variation path, whose first node is the child for that branch.
     */
    private final ArrayList<HistoryPath> mBranches = new ArrayList<HistoryPath>();
    private HistoryProperties mProps = new HistoryProperties();
    
    /**
     * Weak, so the shared path rather than this field keeps the mainline child alive; transient,
     * so readObject rebuilds it after deserialization.
     */
    private transient WeakReference<HistoryNode> mKid;
    private final NodeId id;
    private final HistoryNode mParent;
    
    /** Constructor for root node */
    public HistoryNode() {
        id = new NodeId();
        mParent = null;
        
        HistoryPath path = new HistoryPath();
        path.add(this);
        mBranches.add(path);
    }
    
    /** 99 percent of the time use parent.addNode() instead */
    public HistoryNode(HistoryNode parent, HistoryPath myBranch, NodeId myId) {
        mParent = parent;
        id = myId;
        
        // The node is appended as the last element of myBranch and keeps that path as its own
        // index-0 line.
        myBranch.add(this);
        mBranches.add(myBranch);
        
        // Checked only when assertions are enabled: the id must lie one step below its parent's.
        assert myId.getLength() == parent.id.getLength()+1;
    }
    
    private HistoryPath addBranch() {
        // The new path's id combines this node's id with the next free index, so the first
        // variation gets index 1; HistoryPath's constructor creates the child node at the start of
        // the path.
        HistoryPath branch = new HistoryPath(this, new NodeId(
                id, mBranches.size()));
        mBranches.add(branch);
        return branch;
    }
    
    @Override
    public HistoryNode addNode() {
        HistoryNode node;
        // The first call extends this node's own line; any later call makes a variation, so a
        // second addNode gives the child at branch 1 and a third gives the child at branch 2.
        if (mKid == null) {
            // just a boring mainline node
            node = new HistoryNode(this, mBranches.get(0),
                    new NodeId(this.id));
            mKid = new WeakReference<HistoryNode>(node);
        } else {
            // there's a variation...
            HistoryPath branch = addBranch();
            node = branch.get(0);
        }
        return node;
    }
    
    @Override
    public void addProperty(Property prop) {
        if (mProps == null) {
            mProps = new HistoryProperties();
        }
        mProps.add(prop);
    }
    
    protected HistoryPath getBranch(int branch) {
        // The requested number is reduced by this node's own branch from its id before indexing
        // mBranches; a result outside the list gives null.
        int request = branch - this.id.getBranch();
        if (request < 0 || request >= mBranches.size())
            return null;
        return mBranches.get(request);
    }
    
  @Override
  public HistoryNode getChild(int branch) {
      // Branch 0 is the mainline kid, which is null if none was added or the weak reference was
      // cleared; other branches return the first node of the matching variation path.
      if (branch == 0)
          return mKid == null ? null : mKid.get();
      if (branch < 0 || branch >= mBranches.size())
          return null;
      return mBranches.get(branch).get(0);
  }

  @Override
public List<IHistoryNode> getChildren() {
    throw new UnsupportedOperationException();
}

    @Override
    public IHistoryNode getKidFor(int x, int y) {
        if (size() == 0)
            return null;
        IHistoryNode n;
        // The mainline kid is checked first, then the first node of every variation path.
        if (mKid != null) {
            Move m = mKid.get().getMove();
            if (m != null && m.getX() == x && m.getY() == y)
                return mKid.get();
        }
        
        // TODO in the future we may need to allocate 
        //  a MoveNode object to make this lookup faster
        for (HistoryPath path : mBranches.subList(1, mBranches.size())) {
            n = path.get(0);
            if (n != null) {
                Move m = n.getMove();
                if (m != null && m.getX() == x && m.getY() == y)
                    return n;
            }
        }
        
        return null;
    }

  @Override
  public HistoryNode getParent() {
    return mParent;
  }
  
    @Override
    public HistoryProperties getProperties() {
        return mProps;
    }

    @Override
    public NodeId getId() {
        return id;
    }

  @Override
  public Move getMove() {
    // A node carrying both a B and a W property reports the black move.
    return mProps.has(Property.Type.B)    ? (Move) mProps.get(Property.Type.B) :
          (mProps.has(Property.Type.W)  ? (Move) mProps.get(Property.Type.W) : null);
  }

  @Override
  public void setDone() { }

  @Override
  public void setProperties(HistoryProperties props) {
    mProps = props;
  }

  /** This is just a rough estimate; if the node we point to isn't in memory,
   * we won't be able to count reliably. Use with care. */
  @Override
  public int size() {
    final int size = mBranches.size();
    // Counts every variation path after index 0, plus one if a mainline kid is known; for example,
    // three paths and a live kid give 1 + 3 - 1 = 3.
    return (mKid == null ? 0 : 1)+size - 1;
  }
    
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(id.toString());
        s.append(mProps.toString());
        return s.toString();
    }

    private void readObject(ObjectInputStream ois) 
            throws ClassNotFoundException, IOException {
        ois.defaultReadObject();

        // mKid is restored from the element just after this node's position in its own path, and
        // only when the path's length shows that such an element exists.
        if (mBranches.get(0).getLength()-1 >= id.getLastLength())
            mKid = new WeakReference<HistoryNode>(
                    mBranches.get(0).get(id.getLastLength()+1));
    }

    @Override
  public boolean isTsumegoCorrect() {
    // not supported
    return false;
  }

  @Override
  public boolean isTsumegoWrong(boolean allowTriangle) {
    // not supported
    return false;
}

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public void setLoaded() {
        // unused
    }

}
