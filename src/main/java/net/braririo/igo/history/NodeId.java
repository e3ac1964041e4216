package net.braririo.igo.history;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Arrays;
import java.util.NoSuchElementException;

/** 
 * NodeId identifies a node in the history
 *  tree. It describes all relevant branches, and
 *  their depths. Each data entry packs a branch
 *  (upper 16 bits) and an extent (lower 16 bits).
 */
public class NodeId implements Comparable<NodeId>, Serializable {

    private static final long serialVersionUID = 669713886706776845L;
    
    /**
     * Each run along one line is one entry, with branch in the upper 16 bits and extent (steps
     * from the run's start) in the lower 16. Depth is the sum of (extent+1) minus 1. For example,
     * [(0,2),(1,0)] has length 3.
     */
    private final int data[];
    private final int mLength;
    private final int mLastBranch;
    private final int mLastLength;
    private final int mDataLength;
        
    /**
     * Super root: no data, length -1. Its getNext() is the root, [(0,0)] with length 0.
     */
    public NodeId() {
        data = null;
        mDataLength = 0;
        mLength = -1;
        mLastBranch = 0;
        mLastLength = -1;
    }
    
    public NodeId(NodeId base) {
        this(base, false);
    }
    
    public NodeId(NodeId base, boolean removeLast) {
        final int add = removeLast ? -1 : 1;
        
        // Nothing lies above the super root.
        if (removeLast && base.isSuperRoot())
            throw new NoSuchElementException();
        
        if (base.isSuperRoot()) {
            data = new int[1];
            mDataLength = 1;
            mLength = 0;
            mLastBranch = 0;
            mLastLength = 0;
        }
        else if (removeLast && base.mLength == 0) {
            // Root steps back to the super root. The drop-entry branch below would otherwise leave
            // zero entries and read index -1.
            data = null;
            mDataLength = 0;
            mLength = -1;
            mLastBranch = 0;
            mLastLength = -1;
        }
        
        else if (base.mLastLength + add >= 0) {
            mDataLength = base.mDataLength;
            data = new int[base.mDataLength];
            // Copied, so the base id is never mutated. Only the last extent changes, e.g. [(0,1)]
            // becomes [(0,2)].
            System.arraycopy(base.data, 0, data, 0, mDataLength);
            
            mLength = base.mLength + add;
            mLastBranch = base.mLastBranch;
            mLastLength = base.mLastLength + add;
            
            storeExtent(mLastLength, data, mDataLength-1);
        }
        else {
            // Stepping back from extent 0 leaves the variation, so the whole last entry is
            // dropped. For example, [(0,2),(1,0)] becomes [(0,2)] with length 2.
            mDataLength = base.mDataLength-1;
            data = new int[mDataLength];
            System.arraycopy(base.data, 0, data, 0, mDataLength);
            
            mLength = base.mLength - 1;
            mLastBranch = getBranch(data, mDataLength-1);
            mLastLength = getExtent(data, mDataLength-1);
        }
    }
    
    /** Navigate to a child, described by the last element being 
     *   a branch and a 0 depth
     * @param base
     * @param branch
     */
    public NodeId(NodeId base, int branch) {
        // Branch 0 means staying on the same run; getChild sends it to getNext instead.
        if (branch < 1)
            throw new IllegalArgumentException(
                    "branch < 1");
        
        mDataLength = base.mDataLength+1;
        data = new int[mDataLength];
        
        // The super root has no data to copy, so its child is a one-entry root carrying this
        // branch, which getRootBranch reports.
        if (base.mDataLength > 0)
            System.arraycopy(base.data, 0, data, 0, base.mDataLength);
        
        mLength = base.mLength + 1;
        // Stored branches are cumulative. A child index of 2 under branch 0 stores 2, and index 1
        // under that stores 3. getChildIndex subtracts them back.
        mLastBranch =  base.mLastBranch + branch;
        mLastLength = 0;
        
        NodeId.store(mLastBranch, mLastLength, data, base.mDataLength);
    }
    
    /** 
     * Creates a new NodeId with the specified raw data block
     *  for internal manipulation
     * @param data
     */
    public NodeId(int[] data) {
        // The array is kept, not copied. At least one entry is required, since the last entry is
        // read.
        this.data = data;
        mDataLength = data.length;
        
        mLastBranch = getBranch(data, data.length-1);
        mLastLength = getExtent(data, data.length-1);
        
        int len = -1;
        for (int i=0; i<data.length; i++)
            len += getExtent(data, i) + 1;
        mLength = len;
        
    }
    
    /**
     * Creates a new NodeId with the specified raw data slice
     *  for internal manipulation
     * @param buffer
     * @param offset 
     * @param length
     */
    public NodeId(int[] buffer, int offset, int length) {
        this.data = new int[length];
        System.arraycopy(buffer, offset, this.data, 0, length);
        mDataLength = length;
        
        mLastBranch = getBranch(data, data.length-1);
        mLastLength = getExtent(data, data.length-1);
        
        int len = -1;
        for (int i=0; i<data.length; i++)
            len += getExtent(data, i) + 1;
        mLength = len;
    }
    
    /** Comparisons are only against length */
    @Override
    public int compareTo(NodeId another) {
        // Only depth is compared, and a null argument gives 0. Distinct ids at the same depth
        // compare as 0, so this ordering is not consistent with equals.
        int retval = 0;
        if (another != null) {
            retval = this.getLength() - another.getLength();
        }
        return retval;
    }
    
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        
        // test 1: null
        if (other != null) {
            if (other instanceof NodeId) {
                NodeId that = (NodeId)other;
                if (that.mDataLength == this.mDataLength) {

                    // test 2: same reference
                    if (that.data == this.data)
                        result = true;
                    else {
                        // test 3: each entry
                        result = true;
                        for (int i=0; i<this.mDataLength && result; i++) {
                            if (this.data[i] != that.data[i])
                                result = false;
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * @return Returns the last 
     *  branch of this NodeId
     */
    public final int getBranch() {
        return mLastBranch;
    }

    /**
     * Returns a NodeId representing the child at the specified branch index
     * @param branch The branch index of the child we want to
     *  descend to. 0 means "the next node", not "the first
     *  internal branch".
     * @return
     */
    public NodeId getChild(int branch) {
        NodeId result;
        if (branch < 0)
            result = null;
        
        else {
            if (branch == 0) {
                result = getNext();
            }
            else {  
                result = new NodeId(this, branch);
            }
        }

        return result;
    }

    /**
     * Return the position of this NodeId
     *  among its parent's children;
     *  ie, either 0 (if next "kid") 
     *  or 1+ (var)
     * @return
     */
    public int getChildIndex() {
        // A last extent above 0 means this node continues its run (0). Otherwise its index is its
        // branch minus the previous entry's branch, or its branch alone for a root or super root.
        return mLastLength > 0 ? 0 :
                getBranch() - (mDataLength > 1 ? getBranch(data, mDataLength-2) : 0);
    }
    
    /**
     * @return the mLength
     */
    public final int getLength() {
        return mLength;
    }

    public final int getLastLength() {
        return mLastLength;
    }
    
    /** Get the previous node
     * @return the previous node,
     *  or null if this is already the super root
     */
    public NodeId getPrevious() {
        return isSuperRoot() ?
                null :
                new NodeId(this, true);
    }

    @Override
    public int hashCode() {
        // Built from data alone, matching equals. The super root hashes to 0.
        return mDataLength == 0 ? 0 : Arrays.hashCode(data);
    }

    public final boolean isRoot() {
        return mLength == 0;
    }
    
    public final boolean isSuperRoot() {
        return mDataLength == 0;    
    }

    /**
     * Returns a NodeId describing the node immediately following this one
     *  on the same branch
     * @return
     */
    public NodeId getNext() {
        return new NodeId(this);
    }
    
    @Override
    public String toString() {
        
        if (!isSuperRoot()) {
            StringBuilder buf = new StringBuilder();
            for (int i=0; i<mDataLength; i++) {
                buf.append( 
                        String.format("(%d)%d", 
                                getBranch(data, i),
                                getExtent(data, i)) );
            }
            
            return buf.toString();
        }
        
        else
            return "";
    }

    /**
     * Pairs are (branch, extent), one per entry. For example, from(0,2,1,0) gives depth 3. At
     * least one pair is needed.
     */
    public static NodeId from(int... parts) {
        if (parts.length % 2 != 0)
            throw new IllegalArgumentException(
                    "Must be even number of parts!");
        
        // each pair in parts[] describes a single 
        //  data node
        int o=0;
        int data[] = new int[parts.length / 2];
        final int limit = parts.length - 1;
        for (int i=0; i < limit; i+=2) {
            int branch = parts[i];
            int extent = parts[i+1];
            
            store(branch, extent, data, o++);
        }
        
        return new NodeId(data);
    }
    
    /**
     * Parsing from a string is not supported;
     *  always returns null
     * @param str
     * @return
     */
    public static NodeId from(String str) {
        return null;
    }
    
    /**
     * Encodes the given data pair into a node
     * 
     * @param branch
     * @param extent
     * @param buffer
     * @param offset
     */
    public static void store(int branch, int extent, int buffer[], int offset) {
        // Only the low 16 bits of each value are kept, so values above 0xffff lose their high
        // bits. For example, store(3,5) gives 0x00030005.
        buffer[offset] = ((branch << 16) & 0xffff0000) | (extent & 0xffff);
    }
    
    public static void storeExtent(int extent, int buffer[], int offset) {
        buffer[offset] = 
            (buffer[offset] & 0xffff0000) | 
            (extent & 0xffff);
    }
    
    public static int getBranch(int[] buffer, int offset) {
        // The unsigned shift keeps branches up to 0xffff non-negative.
        return (buffer[offset] & 0xffff0000) >>> 16;
    }
    
    public static int getExtent(int[] buffer, int offset) {
        return buffer[offset] & 0xffff;
    }
    
    /**
     * @return Returns a reference to the raw
     *  data that describes this NodeId
     */
    public int[] getBytes() {
        // This is the live array. Changing it alters equals and hashCode, but the cached length
        // and last-entry fields stay as they were.
        return data;
    }
    
    /**
     * @return The branch of the data that describes
     *  the first node under the superroot
     */
    public final int getRootBranch() {
        return mDataLength != 0 ? getBranch(data, 0) : 0;
    }

    public final int getDataLength() {
        return this.mDataLength;
    }
    
    /**
     * "Writes" this NodeId to the given
     *  RandomAccessFile
     * @param fp
     * @throws IOException
     */
    public void write(RandomAccessFile fp) 
        throws IOException {
        // Writes 4 bytes per entry with no count prefix, so the reader must be given the entry
        // count separately.
        for (int i=0; i < mDataLength; i++)
            fp.writeInt(data[i]);
    }
    
    /**
     * Reads a NodeId from the file. Note that
     *  the length parameter is expected in data
     *  entries, not bytes
     * @param fp
     * @param nodeIdLength
     * @return
     */
    public static NodeId from(RandomAccessFile fp, int nodeIdLength) 
        throws IOException {
        
        // The super root has no entries, and NodeId(int[]) needs at least one.
        if (nodeIdLength == 0)
            throw new IllegalStateException( 
                    "Why are we reading superroot node? @" + 
                    fp.getFilePointer());
        
        int data[] = new int[nodeIdLength];
        
        for (int i=0; i < nodeIdLength; i++)
            data[i] = fp.readInt();
        
        return new NodeId(data);
    }

    /**
     * @return The number of bytes this node requires 
     *  to describe
     */
    public final int getDataLengthBytes() {
        // Shift by 2 multiplies by 4, so 3 entries take 12 bytes.
        return mDataLength << 2; // 4 bytes per data node
    }
    
}
