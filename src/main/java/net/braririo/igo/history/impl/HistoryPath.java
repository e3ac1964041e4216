/*
 * Ordered list of HistoryNodes forming one line of play in the deprecated History tree, tagged
 * with the NodeId where the line begins. Nodes are fetched by position. The line's length is the
 * id length of its last node, or of the path's own id while the list is empty.
 */
package net.braririo.igo.history.impl;

import java.io.Serializable;
import java.util.ArrayList;

import net.braririo.igo.history.NodeId;

@Deprecated
public class HistoryPath implements Serializable {

    private static final long serialVersionUID = -6991783249594698577L;

    private final ArrayList<HistoryNode> mSequence = new ArrayList<HistoryNode>();
    private final NodeId mId;

    public HistoryPath() {
        mId = new NodeId(); // root of root
    }

    public HistoryPath(HistoryNode parent, NodeId id) {
        mId = id;
        add(new HistoryNode(parent, this, id));
    }

    public void add(HistoryNode newNode) {
        mSequence.add(newNode);
    }

    public HistoryNode get(int length) {
      // Positions outside the list give null instead of throwing.
      if (length < 0 || length >= mSequence.size())
        return null;
      return mSequence.get(length);
    }

    public NodeId getId() {
        return mId;
    }

    public int getLength() {
        return mSequence.size() == 0 ? mId.getLength() :
            mSequence.get(mSequence.size()-1).getId().getLength();
    }

}
