/*
 * Stores history nodes on disk as index records plus a separate file of UTF-8 property strings,
 * and reads them back into DBHistoryNode objects on demand. Each root branch has a RootHeader
 * chained to the next by file offset; per NodeId length, a header points at the newest record of
 * that length, and each record links to same-length neighbours, its first child and its next
 * sibling. Records are read and changed through a 2000-entry LRU cache keyed by NodeId, with a
 * position-to-id map so pointer walks also hit the cache. Dirty headers are flushed by a
 * background thread and cached records on eviction or dump, while close() stops that thread,
 * closes the files and gzips the database in the background.
 */
package net.braririo.igo.db;

import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.NodeId;
import net.braririo.igo.history.impl.DBHistory;
import net.braririo.igo.history.impl.DBHistoryNode;

public class CacheDatabase {

    private static final boolean D = false;

    /*
     * The index file starts with a short holding the root header count,
     * followed by the first RootHeader. Further RootHeaders and the
     * DataIndexItems are appended after that. Node props are stored
     * as raw strings in the separate props file.
     */
    
    private final long mId;
    /**
     * Started at most once, from getSuperRootKids, and only while the root header updater is set.
     */
    private IndexDumpThread mIndexDumpThread;
    /**
     * Created by close(); delete() joins it so compression finishes before the directories are
     * removed.
     */
    private Thread mDeflateThread;

    /**
     * Number of root branches, and so of RootHeaders in the index file. It starts at 1 for the
     * zero header and is replaced by the stored short when an existing DB is opened. A new branch
     * is accepted only when its rootBranch equals this count.
     */
    private AtomicInteger mRootHeaderCount = new AtomicInteger(1);
    /**
     * RootHeaders loaded so far, where the list index equals the root branch. After reopening only
     * the zero header is read eagerly, and ensureRootHeader loads the rest along the nextHeader
     * chain.
     */
    private final List<RootHeader> mRootHeaders = Collections.synchronizedList(new ArrayList<RootHeader>());

    // length of props storage
    private long mPropsLength = 0;
    /**
     * Set by close() and only reported through isClosed(); no other method here reads it.
     */
    private boolean mIsClosed = false;
    
    /**
     * Directory holding the persistent files, or their .gz archives after deflate().
     */
    final private File mDbBase;
    /**
     * Directory that archives are inflated into on open; copies found here are preferred over
     * those in mDbBase.
     */
    private final File mCacheBase;
   
    /**
     * Opened read-write; its monitor also guards mPropsLength, so offset reservation and each
     * seek/write or seek/read pair stay consistent.
     */
    private final RandomAccessFile mPropsFp;
    private final IndexFile mIndex;

    /**
     * Reverse map from record file position to NodeId for the entries in mIndexCache. Code that
     * follows previousLink, nextLink, firstChild or nextSibling uses it to find cached records,
     * whose in-memory fields may be newer than the disk copy. cachePut and entryRemoved keep it in
     * step.
     */
    private final Map<Long, NodeId> mCacheContents = Collections.synchronizedMap(new HashMap<Long, NodeId>());
    /**
     * Holds up to 2000 records. addNode changes these in memory, so an entry leaving the cache is
     * the point at which its changes are written to disk.
     */
    private final LruCache<NodeId, DataIndexItem> mIndexCache = new LruCache<NodeId, DataIndexItem>(2000) {
        @Override
        protected void entryRemoved(boolean evicted, NodeId key,
                DataIndexItem index, DataIndexItem newValue) {
            // Here this is the cache instance itself, the same monitor that cachePut and the
            // lookups take, so persisting and unmapping are atomic with respect to them.
            synchronized (this) {
                // For a reopened database the updater is null from the start, so records removed
                // from the cache there are not written back.
                if (mRootHeaderUpdateThread != null) {
                    // ONLY persist data indices while the
                    // background updater is still active
                    persistDataIndex(mIndex, index);
                }
                
                // Replacement through put reports evicted as false and keeps the position mapping,
                // which cachePut rewrites anyway. Real evictions, including those from evictAll in
                // close(), drop it.
                if (evicted) {
                    mCacheContents.remove(index.position);
                }
            }
        }
    };

    private RootHeaderUpdateThread mRootHeaderUpdateThread;

    /**
     * Inflates any archives into cacheBase and opens the index and props files, taking cache
     * copies first. It then either writes a fresh layout or reads the stored header count and the
     * zero header, and any I/O failure becomes a RuntimeException. For a new DB, the short 1 at
     * offset 0 and the zero header at offset 2 make a 122-byte file, so the first record
     * reservation lands at 122, right after the zero header.
     */
    public CacheDatabase(long id, File dbBase, File cacheBase) {
        mId = id;

        mDbBase = dbBase;
        mDbBase.mkdirs();

        mCacheBase = cacheBase;
        mCacheBase.mkdirs();
        
        // Must run before the existence checks below, so that an archived DB is found as
        // uncompressed copies in the cache directory.
        inflate();
        
        File index = new File(mCacheBase, "index");
        if(!index.exists()) {
            index = new File(mDbBase, "index");
        }

        File props = new File(mCacheBase, "props");
        if(!props.exists()) {
            props = new File(mDbBase, "props");
        }

        // Only the index decides whether the DB is new; a missing props file is simply created by
        // safeOpen's "rw" mode.
        boolean newDb = !index.exists();

        if(newDb) {
            try {
                index.createNewFile();
            } catch (IOException e) {
                Log.w("igo", "IOException creating index file", e);
                throw new RuntimeException("Couldn't initialize Cache");
            }
        }
        
        // Two independent handles on one file, each with its own file pointer, so record I/O and
        // header I/O can seek under separate locks without disturbing each other.
        RandomAccessFile dataIndexFp = safeOpen(index);
        final RandomAccessFile rootHeaderFp = safeOpen(index);
        mPropsFp = safeOpen(props);
        
        if(newDb) {
            try {
                // on DB init, initialize our stuff
                final RootHeader zeroHeader = new RootHeader(
                        Short.SIZE / 8, 0);
                mRootHeaders.add(zeroHeader);

                // Writing the count first leaves the file pointer at 2, which is exactly the
                // position (Short.SIZE / 8) given to the zero header.
                rootHeaderFp.writeShort((short)1);
                zeroHeader.write(rootHeaderFp);
            } catch(IOException e) {
                Log.w("igo", "IOException initializing cache headers", e);
                throw new RuntimeException("Couldn't initialize Cache");
            }
        } else {
            try {
                // on reloading DB, load up our stuff
                rootHeaderFp.seek(0);
                // Only the count and the zero header are read here; ensureRootHeader loads later
                // headers lazily.
                mRootHeaderCount = new AtomicInteger(rootHeaderFp.readShort());
                Log.d("igo", "Read RootHeader count: " + mRootHeaderCount.get());
                final RootHeader zeroHeader = RootHeader.from(rootHeaderFp);
                mRootHeaders.add(zeroHeader);

                // New props are appended after the existing data.
                mPropsLength = mPropsFp.length();
            } catch(IOException e) {
                Log.w("igo", "IOException reading cache headers", e);
                throw new RuntimeException("Couldn't initialize Cache");
            }
        }

        // finally, start the index
        try {
            // IndexFile takes the current file length as its allocation start, so it has to be
            // created after the new-DB header write above.
            mIndex = new IndexFile(dataIndexFp, rootHeaderFp);
        } catch (IOException e) {
            Log.w("igo", "IOException creating IndexFile");
            throw new RuntimeException("Couldn't initialize cache index");
        }

        // now we can start the background updater
        // Anything that could have changed without a background update
        // will already be considered dirty 
        if(newDb) {
            // The updater, and with it the write-back of evicted records, runs only for a newly
            // created database.
            mRootHeaderUpdateThread = new RootHeaderUpdateThread();
            mRootHeaderUpdateThread.start();
        } else {
            mRootHeaderUpdateThread = null;
        }
    }

    /**
     * Swallows close failures so cleanup goes on with the next handle.
     */
    private final void safeClose(Closeable fp) {
        try {
            fp.close();
        } catch (IOException e) {
            // welp
        }
    }

    /**
     * Opens in "rw" mode, which creates a missing file, and returns null if the file cannot be
     * opened.
     */
    private final RandomAccessFile safeOpen(File file) {
        RandomAccessFile fp = null;
        try {
            fp = new RandomAccessFile(file, "rw");
        } catch(FileNotFoundException e) {
            // welp
        }
        
        return fp;
    }

    /**
     * Appends a node. It reserves props space, places its index record (creating a new root branch
     * when rootBranch equals the branch count), and links the record into its parent's child list
     * and the same-length chain. Only then are the props bytes written. Branches must arrive in
     * order, and the parent and the previous sibling must already be stored. IOExceptions are only
     * logged.
     */
    public void addNode(DBHistoryNode n) {
        try {
            final byte[] props = n.getProperties().toString().getBytes("UTF-8");
            final int propsLen = props.length;
            long propsOffset;
            // Reserving the offset under the props lock gives concurrent adds disjoint ranges; the
            // bytes themselves are written at the end.
            synchronized (mPropsFp) {
                propsOffset = mPropsLength;
                mPropsLength += propsLen;
            }

            final NodeId id = n.getId();

            DataIndexItem oIndex;
            final int rootBranch = id.getRootBranch();
            final int rootHeaderCount = mRootHeaderCount.get();

            // With one header (count 1), the first root uses branch 0 and takes the else path. A
            // root with branch 1 then creates the second header here.
            if(rootBranch == rootHeaderCount) {
                // reserve room for the new root header plus its root data index
                long rootHeaderPosition = mIndex.reserve(
                        RootHeader.LENGTH + DataIndexItem.BYTE_LEN + id.getDataLengthBytes());
                // Makes sure the current last header is in memory, so its nextHeader can point at
                // the new one.
                ensureRootHeader(rootHeaderCount - 1);
                final RootHeader oldHeader = mRootHeaders.get(rootHeaderCount - 1);
                assert oldHeader.nextHeader == 0;
                // The updater writes dirty headers; until it does, the extended chain exists only
                // in memory.
                oldHeader.nextHeader = rootHeaderPosition;
                oldHeader.dirty = true;

                // The branch's root record sits directly after its header, which getIndex's guess
                // for root nodes relies on.
                long dataPosition = rootHeaderPosition + RootHeader.LENGTH;

                final RootHeader rootHeader = new RootHeader(rootHeaderPosition, 0);
                final long previousPointer = rootHeader.linkIndex(id, dataPosition);
                oIndex = new DataIndexItem(dataPosition, id,
                        propsOffset, propsLen,
                        previousPointer, 0, 0, 0);

                // Count and list grow together, so the new header's list index equals its branch
                // number.
                mRootHeaderCount.incrementAndGet();
                mRootHeaders.add(rootHeader);
            } else if (rootBranch > rootHeaderCount) {
                throw new RuntimeException("Root branch added out of order! " + rootBranch + " > " + mRootHeaderCount);
            } else {
                ensureRootHeader(rootBranch);
                final RootHeader rootHeader = mRootHeaders.get(rootBranch);
                oIndex = rootHeader.allocateDataIndex(mIndex, id, propsOffset, propsLen);
            }

            // Cached before linking, so the parent lookup below, which starts at this record's
            // position, finds it in the cache instead of reading bytes that are not yet on disk.
            cachePut(oIndex.id, oIndex);

            assert !id.isSuperRoot();
            if(!id.isRoot()) {
                DataIndexItem previous = null;

                final NodeId parentId = id.getPrevious();
                final int childIndex = id.getChildIndex();
                // The first child is reached through the parent's firstChild and each later child
                // through its predecessor's nextSibling, so children must be added in child-index
                // order.
                if(childIndex == 0) {
                    // need to register this as the first child
                    previous = getIndex(oIndex.position, parentId, true);
                    // Changes only the in-memory record; it reaches disk on eviction, replacement
                    // or the index dump.
                    previous.setFirstChild(oIndex.position);
                } else {
                    // set this as the next sibling of the appropriate child
                    previous = getIndex(parentId.getChild(childIndex - 1), true);
                    previous.setNextSibling(oIndex.position);
                }

                // previousLink is 0 for the first record of this length in the branch, so only
                // later records have a predecessor to update.
                if(oIndex.previousLink > 0) {
                    // grab the previous with this id, and update its nextLink
                    previous = null;

                    // Looks the predecessor up by file position through mCacheContents, so a
                    // cached copy, which may be newer than disk, is the one updated.
                    synchronized (mIndexCache) {
                        NodeId previousId = mCacheContents.get(oIndex.previousLink);
                        if(previousId != null) {
                            previous = mIndexCache.get(previousId);
                        }
                    }
                    if(previous == null) {
                        // Not cached, so it is read from disk and cached, which keeps the nextLink
                        // change below and lets it be persisted later.
                        synchronized (mIndex.indexFp) {
                            mIndex.indexFp.seek(oIndex.previousLink);
                            previous = DataIndexItem.from(mIndex.indexFp, oIndex.previousLink);
                        }
                        cachePut(previous.id, previous);
                    }

                    previous.nextLink = oIndex.position;
                }
            }

            // actually write the data
            synchronized (mPropsFp) {
                mPropsFp.seek(propsOffset);
                // The UTF-8 bytes, whose count is stored as propsLen; getProps reads back exactly
                // that many bytes.
                mPropsFp.write(props); // NOT writeUTF; that has an extra header
            }
        } catch(IOException e) {
            Log.w("igo", "IOE in CacheDatabase#addNode", e);
        }
    }

    /**
     * Inserts a record and its position mapping under the cache monitor, so lookups see both
     * together. Re-putting a key already present makes LruCache call entryRemoved with evicted
     * false, which writes the old value while the updater is set.
     */
    private void cachePut(NodeId id, DataIndexItem index) {
        synchronized (mIndexCache) {
            mIndexCache.put(id, index);
            mCacheContents.put(index.position, id);
        }
    }

    /**
     * Order matters. evictAll writes cached records back while the updater is still set, before
     * the updater's forced final save and before the files are closed. Compression then runs on a
     * new thread.
     */
    public void close() {
        Log.w("igo", "CacheDatabase#close");
        mIsClosed  = true;
        mIndexCache.evictAll();

        // stop the background thread. It'll run a final 
        // update
        if(mRootHeaderUpdateThread != null) {
            mRootHeaderUpdateThread.done = true;
            try {
                // Interrupting the sleep sets forceSave, so the updater writes the count and every
                // loaded header once more before done ends its loop.
                mRootHeaderUpdateThread.interrupt();
                mRootHeaderUpdateThread.join();
            } catch (InterruptedException e) {
                // oh well
            }
        }
        
        // close files
        safeClose(mIndex.indexFp);
        safeClose(mIndex.rootFp);
        safeClose(mPropsFp);

        // re-compress in the background
        mDeflateThread = new Thread(){
            @Override
            public void run() {
                deflate();
            }
        };
        mDeflateThread.start();
    }

    /**
     * Closes, waits for compression to finish, then removes both directories.
     */
    public void delete() {
        close();
        // the compression must not write into the folders while they are removed
        try {
            mDeflateThread.join();
        } catch (InterruptedException e) {
            // oh well
        }

        // delete from all possible locations
        recursiveDelete(mDbBase);
        recursiveDelete(mCacheBase);
    }

    /**
     * If no index archive exists yet, it archives index and props from mDbBase and removes the
     * originals only after both archives succeed. If an archive already exists, only the
     * uncompressed copies in mCacheBase are removed and the archives are left as they are.
     */
    private void deflate() {
        // try to create a gzip index file
        File gzip = new File(mDbBase, "index.gz");
        if(!gzip.exists()) {
            // ok, create the gzip file; if that fails the originals stay
            if(!deflate("index") || !deflate("props")) {
                return;
            }
            
            // delete all the original DB files. we now have
            // gzipped copies of everything, which we can inflate if
            // we re-open this DB on a new Cache
            File index = new File(mDbBase, "index");
            File props = new File(mDbBase, "props");
            
            index.delete();
            props.delete();
        } else {
            File index = new File(mCacheBase, "index");
            File props = new File(mCacheBase, "props");
            
            index.delete();
            props.delete();
        }
    }

    /**
     * Gzips mDbBase/name into name.gz using 8 KB buffers. A missing source counts as success. On
     * any I/O error the partial archive is deleted and false is returned, so the caller keeps the
     * originals.
     */
    private boolean deflate(String name) {
        // compress the file
        final File file = new File(mDbBase, name);
        if(file.exists()) {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            boolean done = false;
            try {
                fis = new FileInputStream(file);
                final BufferedInputStream bis = new BufferedInputStream(fis, 8192);

                final File out = new File(mDbBase, name + ".gz");
                fos = new FileOutputStream(out);
                final BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
                final GZIPOutputStream gzo = new GZIPOutputStream(bos);
                
                final byte buffer[] = new byte[8192];
                int read = -1;
                while((read = bis.read(buffer)) > -1) {
                    gzo.write(buffer, 0, read);
                }
                gzo.flush();
                
                // Closing the gzip stream finishes it and closes the wrapped output streams; the
                // finally block closes the raw streams again for the error paths.
                gzo.close();
                bis.close();
                done = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(fis != null) safeClose(fis);
                if(fos != null) safeClose(fos);
            }
            if(!done) {
                // drop the partial archive
                new File(mDbBase, name + ".gz").delete();
                return false;
            }
        }
        return true;
    }

    private void inflate() {
        inflate("index");
        inflate("props");
    }

    /**
     * Unpacks mDbBase/name.gz into mCacheBase/name, overwriting any copy already there; with no
     * archive nothing happens.
     */
    private void inflate(String name) {
        // inflate the indices
        final File file = new File(mDbBase, name + ".gz");
        boolean exists = file.exists();
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            if(exists) {
                fis = new FileInputStream(file);
                final BufferedInputStream bis = new BufferedInputStream(fis, 8192);
                final GZIPInputStream gzi = new GZIPInputStream(bis);

                final File out = new File(mCacheBase, name);
                fos = new FileOutputStream(out);
                final BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
                
                byte buffer[] = new byte[8192];
                int read = -1;
                while((read = gzi.read(buffer)) > -1) {
                    bos.write(buffer, 0, read);
                }
                bos.flush();
                
                bos.close();
                gzi.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(fis != null) safeClose(fis);
            if(fos != null) safeClose(fos);
        }
    }
    
    public boolean isClosed() {
        return mIsClosed;
    }

    /**
     * Deletes a tree breadth-first without recursion. A non-empty directory is queued again behind
     * its children, so it is deleted on a later visit once they are gone. For a root containing
     * a.txt the queue becomes [a.txt, root]; a.txt is deleted, then root lists empty and is
     * deleted.
     */
    public static void recursiveDelete(File root) {
        final LinkedList<File> workList = new LinkedList<File>();
        workList.addLast(root);

        while(workList.size() > 0) {
            final File curr = workList.removeFirst();
            if(curr.isDirectory()) {
                final File[] kids = curr.listFiles();
                for(File f : kids) {
                    workList.addLast(f);
                }

                if(kids.length != 0) {
                    workList.addLast(curr);
                    continue;
                }
            }

            // non-dir; delete
            curr.delete();
        }
    }

    public long getId() {
        return mId;
    }

    /**
     * Builds a node for id with its props. On an IOException the node is returned without
     * properties, while an unknown id lets getIndex's exception propagate.
     */
    public DBHistoryNode getNode(DBHistory history, NodeId id) {
        DBHistoryNode n = new DBHistoryNode(history, id);
        try {
            n.setProperties(new HistoryProperties(getProps(id)));
        } catch (IOException e) {
            Log.w("igo", "IOE in CacheDB#getNode");
        }
        
        return n;
    }

    /**
     * Finds a record by id, trying in turn the cache, then (for a root node) the slot right after
     * its branch header, then a walk of the same-length chain. The walk goes backwards from the
     * header's newest pointer or forwards from the branch's root record. Throws
     * IllegalStateException when the branch has no record of that length, and
     * NoSuchElementException when the walk ends without a match.
     */
    private DataIndexItem getIndex(NodeId id, boolean goBackwards) {

        DataIndexItem index = mIndexCache.get(id);
        if(index == null) {
            // not cached; find the root header and length header
            final int rootBranch = id.getRootBranch();
            ensureRootHeader(rootBranch);
            final RootHeader header = mRootHeaders.get(rootBranch);
            final int dataLength = id.getDataLength();
            // Slot dataLength - 1 is the one linkIndex fills for this length.
            final NodeIdLengthHeader lengthHeader = header.lengthHeaders[dataLength - 1];

            if(lengthHeader == null) {
                throw new IllegalStateException("No length header for " + rootBranch + "." + dataLength);
            }

            // check first the expected location (for root nodes):
            if(id.isRoot()) {
                final long guess = header.position + RootHeader.LENGTH;
                // Seek and read run under the index handle's lock so they cannot interleave with
                // other users of indexFp.
                synchronized (mIndex.indexFp) {
                    try {
                        mIndex.indexFp.seek(guess);
                        index = DataIndexItem.from(mIndex.indexFp, guess);
                        // A mismatch or a read error falls through to the chain walk.
                        if(index.id.equals(id)) {
                            cachePut(id, index);
                            return index;
                        }
                    } catch(IOException e) {
                        Log.w("igo", "IOE in cacheDB lucky guess routine");
                    }
                }
            }

            // nope; get from the linked list:
            index = getIndex(
                    goBackwards ? lengthHeader.pointer : header.position + RootHeader.LENGTH,
                    id, goBackwards);
        }

        return index;
    }
    
    /**
     * Follows previousLink or nextLink from pointer until a record with id turns up. A pointer of
     * 0 ends the chain; it is never a record position, because the file starts with the count and
     * the zero header. Each visited record is taken from the cache by position, or read from disk
     * and cached. An IOException stops the walk and leads to NoSuchElementException.
     */
    private final DataIndexItem getIndex(long pointer, NodeId id, boolean goBackwards) {
        DataIndexItem index = null;

        while(pointer > 0) {
            try {
                // try to go to the pointer
                synchronized (mIndexCache) {
                    NodeId indexId = mCacheContents.get(pointer);
                    if(indexId != null) {
                        index = mIndexCache.get(indexId);
                    }
                }
                if(index == null) {
                    synchronized (mIndex.indexFp) {
                        mIndex.indexFp.seek(pointer);
                        index = DataIndexItem.from(mIndex.indexFp, pointer);
                    }
                    cachePut(index.id, index);
                }

                if(index.id == null) {
                    Log.w("igo", "Null index id wtf?");
                } else if(id == null) {
                    Log.w("igo", "Null id wtf?");
                }

                if(index.id.equals(id)) {
                    // Refreshes the entry's recency; with the key already present this also writes
                    // the record back through entryRemoved while the updater is set.
                    cachePut(index.id, index);
                    return index;
                }

                // wrong one; go to next/previous
                if(goBackwards) {
                    pointer = index.previousLink;
                } else {
                    pointer = index.nextLink;
                }
                // Cleared so the next iteration checks the cache for the new pointer instead of
                // reusing this record.
                index = null;
            } catch (IOException e) {
                Log.e("igo", "IOException reading dataIndex for: " + id, e);
                break;
                
            }
        }

        throw new NoSuchElementException("Couldn't get data index for " + id.toString());
    }

    /**
     * Loads headers along the nextHeader chain until the list reaches rootBranch. With one loaded
     * header and rootBranch 2, it reads the header at headers[0].nextHeader, then the one at
     * headers[1].nextHeader. A 0 link before that point means the branch does not exist, which
     * throws IllegalStateException.
     */
    private void ensureRootHeader(int rootBranch) {
        while(rootBranch > mRootHeaders.size() - 1) {
            RootHeader header = mRootHeaders.get(mRootHeaders.size() - 1);
            if(header.nextHeader == 0) {
                throw new IllegalStateException("No root header for branch: " + rootBranch + "(size: " + mRootHeaders.size() + ")");
            }

            try {
                synchronized (mIndex.rootFp) {
                    mIndex.rootFp.seek(header.nextHeader);
                    final RootHeader newHeader = RootHeader.from(mIndex.rootFp);
                    mRootHeaders.add(newHeader);
                }
            } catch (IOException e) {
                Log.e("igo", "IOException reading root header " + rootBranch, e);
                throw new RuntimeException("Couldn't read root header " + rootBranch);
            }
        }
    }

    private final String getProps(NodeId id) throws IOException {
        return getProps(getIndex(id, false));
    }
    /**
     * Reads exactly propsLen bytes from propsOffset and decodes them as UTF-8, mirroring how
     * addNode wrote them.
     */
    private final String getProps(DataIndexItem index) throws IOException {
        synchronized (mPropsFp) {
            final byte[] stringData = new byte[index.propsLen];
            mPropsFp.seek(index.propsOffset);
            mPropsFp.readFully(stringData);
            final String props = new String(stringData, "UTF-8");
            return props;
        }
    }

    /**
     * Loads every child of n by walking the firstChild, then nextSibling pointers. Each child is
     * added with its props and a size of -1, taken from the cache by position or read from disk.
     * n's size is set to the number found. An IOException stops the walk early and keeps the
     * partial count. The super root has no record, so its children come from getSuperRootKids.
     */
    public int getNodeKids(DBHistoryNode n) {
        if(!n.getId().isSuperRoot()) {
            int kids = 0;
            final NodeId id = n.getId();
            final DataIndexItem index = getIndex(id, false);

            DataIndexItem child = null;
            long position = index.getFirstChild();
            while(position > 0) {
                try {
                    // first, check the cache
                    synchronized (mIndexCache) {
                        NodeId childId = mCacheContents.get(position);
                        if(childId != null) {
                            child = mIndexCache.get(childId);
                        }
                    }
                    if(child == null) {
                        synchronized (mIndex.indexFp) {
                            mIndex.indexFp.seek(position);
                            child = DataIndexItem.from(mIndex.indexFp, position);
                        }
                    }

                    if(child != null) {
                        cachePut(child.id, child);
                        n.addChild(child.id, getProps(child)).setSize(-1);
                        position = child.getNextSibling();
                        child = null;// also make sure to null this.
                        ++kids;
                    } else break;
                } catch (IOException e) {
                    Log.e("igo", "IOException loading kids of " + id, e);
                    break;
                }
            }

            n.setSize(kids);
            return kids;
        } else return getSuperRootKids(n);
    }

    /**
     * Adds one child per root branch, treating child index i as branch i, after making sure every
     * header is loaded. On the first call while the updater is set, it also starts the one-time
     * index dump.
     */
    protected int getSuperRootKids(final DBHistoryNode n) {
        final NodeId id = n.getId();

        // ensure index thread is running
        if(mRootHeaderUpdateThread != null && mIndexDumpThread == null) {
            Log.d("igo", "Starting Index Dump");
            mIndexDumpThread = new IndexDumpThread();
            mIndexDumpThread.start();
        }

        final int count = mRootHeaderCount.get();
        ensureRootHeader(count - 1);
        
        for(int i = 0; i < count; ++i) {
            final NodeId rootId = id.getChild(i);
            try {
                n.addChild(rootId, getProps(rootId)).setSize(-1);
            } catch (IOException e) {
                Log.w("igo", "IOE reading super root kid");
            }
        }

        n.setSize(count);
        
        return count;
    }
    
    /**
     * Writes the record at its own position, under the index handle's lock so the seek and write
     * are not interleaved.
     */
    private static void persistDataIndex(IndexFile indexFile, DataIndexItem index) {
        synchronized (indexFile.indexFp) {
            try {
                indexFile.indexFp.seek(index.position);
                index.write(indexFile.indexFp);
            } catch (IOException e) {
                Log.w("igo", "IOE persisting index " + index.id);
            }
        }
    }

    /**
     * Pairs the two handles on the index file with a bump allocator for new space.
     */
    private static final class IndexFile {
        public final RandomAccessFile indexFp, rootFp;
        private long mLength;

        public IndexFile(RandomAccessFile indexFp, RandomAccessFile rootFp) throws IOException {
            this.indexFp  = indexFp;
            this.rootFp = rootFp;
            this.mLength = indexFp.length();
        }

        /**
         * Hands out consecutive ranges, starting at the file length seen at creation; the file
         * only grows when something is written there. With a length of 122, reserve(60) returns
         * 122 and the next call starts at 182.
         */
        public synchronized long reserve(long length) {
            final long position = this.mLength;
            this.mLength += length;

            return position;
        }
    }

    /**
     * A pointer into the Data Index file for a 
     * given root branch with a given NodeId length (basically; depth)
     */
    private static final class NodeIdLengthHeader {
        /**
         * Offset of the most recently linked record of this length in the branch; older ones are
         * reached through each record's previousLink.
         */
        public long pointer;
        
        public NodeIdLengthHeader(long pointer) {
            this.pointer = pointer;
        }

        public void write(RandomAccessFile fp) throws IOException {
            fp.writeLong(pointer);
        }

        public static NodeIdLengthHeader from(RandomAccessFile fp) throws IOException {
            final long pointer = fp.readLong();
            // A stored 0 means no record of this length yet, and becomes null in the header's
            // array.
            return pointer == 0 ? null : new NodeIdLengthHeader(pointer);
        }
    }

    /**
     * A pointer to the first data index of the root branch.
     * This structure is always of a given LENGTH to allow
     * the delineation of individual Root Headers
     */
    private static final class RootHeader {

        public static final int LENGTH_HEADERS = 14;
        /**
         * One nextHeader long plus 14 length pointers: 8 * 15 = 120 bytes.
         */
        public static final long LENGTH = Long.SIZE / 8 * (LENGTH_HEADERS + 1);

        /**
         * File offset of this header.
         */
        public final long position;
        /**
         * Offset of the next branch's header, or 0 for the last one.
         */
        public long nextHeader;
        public final NodeIdLengthHeader lengthHeaders[] = new NodeIdLengthHeader[LENGTH_HEADERS];
        /**
         * True when the in-memory header differs from disk; new headers start dirty so that the
         * updater writes them.
         */
        public boolean dirty = true;

        public RootHeader(long position, long nextHeader) {
            this.position = position;
            this.nextHeader = nextHeader;
        }

        /**
         * Writes at the handle's current position, so callers seek to position first. Null slots
         * are written as 0, which from() reads back as null.
         */
        public void write(RandomAccessFile fp) throws IOException {
            dirty = false;

            writePointer(fp);

            for(int i = 0; i < LENGTH_HEADERS; ++i) {
                if(lengthHeaders[i] != null) {
                    lengthHeaders[i].write(fp);
                } else {
                    fp.writeLong(0);
                }
            }
        }

        public void writePointer(RandomAccessFile fp) throws IOException {
            fp.writeLong(nextHeader);
        }

        /**
         * Takes position from the handle's current offset, so it must be called right after
         * seeking to the header.
         */
        public static RootHeader from(RandomAccessFile fp) throws IOException {
            final long position = fp.getFilePointer();
            final long nextHeader = fp.readLong();
            final RootHeader header = new RootHeader(position, nextHeader);
            
            for(int i = 0; i < LENGTH_HEADERS; ++i) {
                header.lengthHeaders[i] = NodeIdLengthHeader.from(fp);
            }
            header.dirty = false;
            
            return header;
        }

        /**
         * Reserves record space (BYTE_LEN plus the id's bytes) and makes it the newest record of
         * its length in this branch. Holding the header lock across reserve and link keeps
         * reservation order and chain order the same within a branch.
         */
        public synchronized DataIndexItem allocateDataIndex(IndexFile index, NodeId id, long propsOffset, int propsLen) throws IOException {
            final long position = index.reserve(
                    DataIndexItem.BYTE_LEN + id.getDataLengthBytes());
            final long previousPointer = linkIndex(id, position);
            return new DataIndexItem(position, id, propsOffset, propsLen,
                    previousPointer, 0, 0, 0);
        }
        
        /**
         * Pushes position onto the front of the chain for id's length and returns the old head,
         * which the new record stores as previousLink. With dataLength 3 (slot 2) and records at
         * 500 then 600, the first call returns 0 and sets the slot to 500, and the second returns
         * 500 and sets it to 600. Lengths above 14 throw.
         */
        public synchronized long linkIndex(NodeId id, long position) {
            long previousPointer;
            final int headerIndex = id.getDataLength() - 1;

            if(headerIndex < lengthHeaders.length) {
                if(lengthHeaders[headerIndex] == null) {
                    lengthHeaders[headerIndex] = new NodeIdLengthHeader(position);
                    previousPointer = 0;
                } else {
                    previousPointer = lengthHeaders[headerIndex].pointer;
                    lengthHeaders[headerIndex].pointer = position;
                }
            } else {
                throw new RuntimeException("Encountered unexpectedly large dataLength("
                        + id.getDataLength() + "): " + id);
            }
            dirty = true;

            return previousPointer;
        }

    }

    /**
     * Index record laid out as a length byte, the NodeId bytes, the props offset and length, then
     * previous/next same-length links and first-child/next-sibling pointers. The links and
     * pointers are offsets into the index file, with 0 meaning none.
     */
    private static final class DataIndexItem {

        // length byte, five longs, props length int; the NodeId bytes come on top
        public static final int BYTE_LEN = 1 + 8 * 5 + 4;
        
        /**
         * Offset of the record. It is not stored in the record itself, so from() takes it as a
         * parameter.
         */
        public final long position;
        public final NodeId id;
        public final long propsOffset;
        public final int propsLen;
        public final long previousLink;
        /**
         * Set later by addNode when a newer record of the same length is linked after this one.
         */
        public long nextLink;
        
        // first child and next sibling can be changed
        // after creation
        private final Object mFirstChildLock = new Object(), mNextSiblingLock = new Object();
        private long firstChild;
        private long nextSibling;

        public DataIndexItem(long position, NodeId id,
                long propsOffset, int propsLen, long previousLink,
                long nextLink, long firstChild, long nextSibling) {
            
            this.position = position;
            this.id = id;

            this.propsOffset = propsOffset;
            this.propsLen = propsLen;

            this.previousLink = previousLink;
            this.nextLink = nextLink;

            this.firstChild = firstChild;
            this.nextSibling = nextSibling;
        }

        public final long getFirstChild() {
            synchronized (mFirstChildLock) {
                return firstChild;
            }
        }

        public final long getNextSibling() {
            synchronized (mNextSiblingLock) {
                return nextSibling;
            }
        }

        public final void setFirstChild(long position) {
            synchronized (mFirstChildLock) {
                firstChild = position;
            }
        }

        public final void setNextSibling(long position) {
            synchronized (mNextSiblingLock) {
                nextSibling = position;
            }
        }

        /**
         * Field order must match from(); the caller positions the handle first.
         */
        public final void write(RandomAccessFile fp) throws IOException {
            assert !id.isSuperRoot(); // shouldn't be able to write a superroot

            fp.writeByte(id.getDataLength());
            id.write(fp);
            fp.writeLong(propsOffset);
            fp.writeInt(propsLen);
            fp.writeLong(previousLink);
            fp.writeLong(nextLink);
            fp.writeLong(getFirstChild());
            fp.writeLong(getNextSibling());
        }
        
        public static DataIndexItem from(final RandomAccessFile fp, final long position) throws IOException {
            // Read as a signed byte, which is enough since linkIndex rejects lengths above 14.
            final int dataLength = fp.readByte();
            final NodeId id = NodeId.from(fp, dataLength);
            final long propsOffset = fp.readLong();
            final int propsLen = fp.readInt();
            final long previousLink = fp.readLong();
            final long nextLink = fp.readLong();
            final long firstChild = fp.readLong();
            final long nextSibling = fp.readLong();
            return new DataIndexItem(position, id, propsOffset, propsLen,
                    previousLink, nextLink, firstChild, nextSibling);
        }
    }

    /**
     * Persists in-memory DataIndices, stops the
     * RootHeaderUpdateThread, then exits
     *
     */
    private final class IndexDumpThread extends Thread {
        /**
         * Writes every cached record from a snapshot, so the cache can keep changing meanwhile. It
         * then stops the updater with a forced final header save and clears the reference, after
         * which entryRemoved no longer writes records back.
         */
        public void run() {
            Log.i("igo", "Dumping in-memory indices...");
            final Map<NodeId, DataIndexItem> snapshot = mIndexCache.snapshot();
            for(DataIndexItem index : snapshot.values()) {
                persistDataIndex(mIndex, index);
            }
            
            Log.i("igo", "Dumping root headers...");
            if(mRootHeaderUpdateThread != null) {
                // stop the background thread. 
                mRootHeaderUpdateThread.done = true;
                try {
                    mRootHeaderUpdateThread.interrupt();
                    mRootHeaderUpdateThread.join();
                } catch (InterruptedException e) {
                    // oh well
                }
                mRootHeaderUpdateThread = null;
            }
            Log.i("igo", "DB persist done");
        }
    }
    /**
     * Periodically persists any dirty root headers
     *
     */
    private final class RootHeaderUpdateThread extends Thread {
        /**
         * Volatile so the loop sees the flag when close() or the dump thread sets it.
         */
        volatile boolean done;

        /**
         * Every 5 seconds it rewrites the branch count at offset 0 if the count grew, and writes
         * each dirty header at its position. Once interrupted, forceSave stays true, so every
         * later pass rewrites the count and all loaded headers.
         */
        public void run() {
            int lastHeaderCount = mRootHeaderCount.get();
            boolean forceSave = false;
            
            while(!done) {
                try {
                    Thread.sleep(5000); // sleep for 5s
                } catch (InterruptedException e) {
                    // close to exit
                    Log.i("igo", "RootHeaderUpdater sleep interrupted; DB must be closing?");
                    forceSave = true;
                }

                final int check = mRootHeaderCount.get();
                if(forceSave || check > lastHeaderCount) {
                    lastHeaderCount = check;
                    synchronized (mIndex.rootFp) {
                        try {
                            mIndex.rootFp.seek(0);
                            // writeShort keeps the low 16 bits of the count, matching the
                            // readShort in the constructor.
                            mIndex.rootFp.writeShort(lastHeaderCount);
                        } catch (IOException e) {
                            Log.w("igo", "IOE updating root header count", e);
                        }
                    }
                }

                // update any dirty root headers
                final int size = mRootHeaders.size();
                if(forceSave) {
                    Log.i("igo", "Force-saving " + size + " root headers");
                }
                for(int i = 0; i < size; ++i) {
                    final RootHeader rootHeader = mRootHeaders.get(i);
                    if(rootHeader.dirty || forceSave) {
                        synchronized (mIndex.rootFp) {
                            try {
                                mIndex.rootFp.seek(rootHeader.position);
                                rootHeader.write(mIndex.rootFp);
                            } catch (IOException e) {
                                Log.w("igo", "IOE persisting dirty root header", e);
                            }
                        }
                    }
                }
            }
        }
    }

}
