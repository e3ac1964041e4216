package net.braririo.igo.model;

import android.util.Log;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import net.braririo.igo.history.NodeId;
import net.braririo.igo.history.Property;

/**
 * Class to handle Goban stones. Calculates
 * stone groups and liberties, etc
 */
public class GobanStones implements Serializable, Iterable<Stone> {
	private static final long serialVersionUID = -21523551019362167L;
	
	/** Maps by encoded pos */
	private final HashMap<String, Stone> mStones = new HashMap<String, Stone>();
	/**
	 * Group ids only grow and are reused only after clear.
	 */
	private int mNextGroup = 0;
	private final HashMap<Integer, StoneGroup> mGroups = new HashMap<Integer, StoneGroup>();

	/**
	 * Highest valid index, one less than the size: for 19 it is 18.
	 */
	int mBoardSize;

	public GobanStones(int boardSize) {
		setBoardSize(boardSize);
	}


    public void add(NodeId id, Property.Type type, int x, int y) {
        if (x < 0)
            Log.w("igo", "Negative position stone..?");
        add_(new Stone(type, x, y));
    }
    public void add(NodeId id, Property.Type type, String pos) {
        add_(new Stone(type, pos));
    }
    public void add(Stone s) {
        add_(new Stone(s));
    }

	/** Add a stone, updating any
	 *  relevant neighbors, etc. If a stone
	 *  exists at this position, nothing happens.
	 */
	private final synchronized void add_(Stone s) {
	    // A duplicate position is ignored and the existing stone is kept.
	    if (mStones.containsKey(s.getEncodedPos()))
	        return; // some weirdness...
	    
		mStones.put(s.getEncodedPos(), s);
		
		Collection<Stone> ns = neighbors(s);
		// surrounded counts occupied sides of any colour. A board edge counts as occupied, so a
		// lone corner stone starts at 2.
		s.surrounded = ns.size();
        // edge cases; avoids some wacky behavior
        if (s.getX() == 0 || s.getX() == mBoardSize)
            s.surrounded++;
        if (s.getY() == 0 || s.getY() == mBoardSize)
            s.surrounded++;
		
		for (Stone n : ns) {
			StoneGroup groupN = group(n);
			
			// A group's surrounded counts its members with all four sides filled, so it rises
			// exactly when a neighbour reaches 4.
			n.surrounded++;
			if (n.surrounded == Stone.SURROUNDED)
				groupN.surrounded++;
			
			if (n.getType() == s.getType()) {
				// Relies on a new stone having groupId -1 until it joins a group.
				if (s.groupId == Stone.NO_GROUP) {
					s.groupId = n.groupId;
					groupN.add(s);
				}
				else if (s.groupId != n.groupId) {
					// merge these! (order doesn't matter; this 
					//  method *and* groups handle surrounds properly)
					mergeGroups(group(s), groupN);
				}
			}
		}
				
		if (s.groupId == Stone.NO_GROUP) {
			// didn't belong to any groups; must
			//  be the only one of its kind (in this
			//  neighborhood)
			mGroups.put(mNextGroup, new StoneGroup(mNextGroup, s));
			++mNextGroup;
		}
		// Checked after grouping and merging, so the count lands on the final group.
		if (s.surrounded == Stone.SURROUNDED)
			group(s).surrounded++;
	}

	/** Clear the goban */
	public synchronized void clear() {
		mStones.clear();
		mGroups.clear();
		mNextGroup = 0;
	}

	/** @return True if a stone exists at this pos */
	public final boolean contains(int x, int y) {
		return mStones.containsKey(Stone.getEncodedPos(x, y));
	}
	/** @return True if a stone exists at this pos */
	public final boolean contains(String pos) {
		return mStones.containsKey(pos);
	}
	
	/** @return The Stone object at this location */
	public final Stone get(int x, int y) {
		return mStones.get(Stone.getEncodedPos(x, y));
	}
	/** @return The Stone object at this location */
	public final Stone get(String pos) {
		return mStones.get(pos);
	}

	public StoneGroup getGroup(int[] p) {
		return getGroup(p[0], p[1]);
	}
	public final StoneGroup getGroup(int x, int y) {
		Stone s = get(x, y);
		return s == null ? null : group(s.groupId);
	}

	protected final StoneGroup group(Stone s) {
		return group(s.groupId);
	}
	public final StoneGroup group(int id) {
		return mGroups.get(id);
	}
	/**
	 * The stones of src move to dest, and src's count of filled-in members is added to dest's.
	 */
	private void mergeGroups(StoneGroup dest, StoneGroup src) {
		for (String pos : src.members) {
			Stone s = mStones.get(pos);
			if (s == null) {
				remove(pos);
				Log.w("igo", "Removing null stone at " + pos);
				continue;
			}
			s.groupId = dest.id;
			dest.add(s);
		}
		
		dest.surrounded += src.surrounded;
		src.members.clear();
		mGroups.remove(src.id);
	}

	public final Collection<Stone> neighbors(Stone s) {
		return neighbors(s.getX(), s.getY());
	}
	/**
	 * There is no bounds check. Off-board positions are simply absent from the map.
	 */
	public final Collection<Stone> neighbors(int x, int y) {
		Collection<Stone> ret = new LinkedList<Stone>();
		String left = Stone.getEncodedPos(x-1, y),
					 right = Stone.getEncodedPos(x+1, y),
			     up = Stone.getEncodedPos(x, y-1),
			     down = Stone.getEncodedPos(x, y+1);
		
		if (this.contains(left))
			ret.add(this.get(left));
		if (this.contains(right))
			ret.add(this.get(right));
		if (this.contains(up))
			ret.add(this.get(up));
		if (this.contains(down))
			ret.add(this.get(down));
		
		return ret;
	}
	
	public void remove(int x, int y) {
		String key = Stone.getEncodedPos(x, y);
		remove(key);
	}
	/**
	 * The stone's whole group is dissolved and the rest re-added one by one, so a group split by
	 * the removal gets separate ids.
	 */
	public synchronized void remove(String encodedPos) {
		if (mStones.containsKey(encodedPos)) {
			Stone s = mStones.remove(encodedPos);
			remove_(s); // this removes the neighbor's surrounded bit
			
			StoneGroup g = group(s);
			g.remove(s);
			
			LinkedList<Stone> removed = new LinkedList<Stone>();
			for (String pos : g) {
				Stone member = mStones.remove(pos);
				remove_(member); // again, make sure we remove neighbor's surrounded bit
				
				// Reset so add_ treats it as a fresh stone.
				member.groupId = Stone.NO_GROUP;
				member.surrounded = 0;
				removed.add(member);
			}
			mGroups.remove(g.id);
			
			// re-add the rest of the group so groups get recalculated
			for (Stone r : removed) {
				add(r);
			}
		}
	}

	/** Remove all Stones in a Group, then remove the group itself */
	public synchronized void remove(StoneGroup group) {
		for (String pos : group) {
			if (!mStones.containsKey(pos)) {
				// bad news; there's some consistency error
				Log.w("igo", "Non existent stone " + pos + " in group");
				continue;
			}
			Stone s = mStones.remove(pos);
			remove_(s);
		}
		mGroups.remove(group.id);
	}

    private void remove_(Stone s) {
		// one of your neighbors
		//  must not be "surrounded" anymore...
		for (Stone n : neighbors(s)) {
			// The group count drops before the neighbour falls below 4.
			if (n.surrounded == Stone.SURROUNDED)
				mGroups.get(n.groupId).surrounded--;
			n.surrounded--;
		}
	}
    
    public void setBoardSize(int newSize) {
        mBoardSize = newSize - 1;
    }

	@Override
	public Iterator<Stone> iterator() {
		return mStones.values().iterator();
	}

	/**
	 * Simple class for a group of string Stones
	 */
	public static final class StoneGroup implements Iterable<String>, Serializable {
		private static final long serialVersionUID = -5114418083883520011L;
		public int surrounded = 0;
		
		public HashSet<String> members = new HashSet<String>();
		public final int id;
		public boolean isBlack;
		
		private StoneGroup(int id, Stone s) {
			this.id = id;
			// Colour comes from the first stone; any type but B reads as white.
			this.isBlack = s.getType() == Property.Type.B;
			this.add(s);
		}
		public void add(Stone s) {
			members.add(s.getEncodedPos());
			s.groupId = this.id;
		}
		@Override
		public Iterator<String> iterator() {
			return members.iterator();
		}
		
		public boolean isDead() {
			// True when every member has four filled sides, so no empty point touches the group. A
			// corner stone with two enemy neighbours has 2+2=4 and is dead.
			return surrounded == members.size();
		}
		public void remove(Stone s) {
			members.remove(s.getEncodedPos());
		}
	}


}
