/*
 * Loads SGF game records into an IHistory on an AsyncTask background thread, from a plain or
 * .sgf.gz file, the .sgf entries of a .zip, or the files of a directory. doInBackground passes
 * each file to doReadFile or doReadZip, which wrap the text in a Tokenizer over a CircleBuffer and
 * run doReadTokens; that skips junk with findStart, then parseSgfTree recurses through variations,
 * adding nodes through parseNode and readProperties. The Tokenizer publishes character counts that
 * onProgressUpdate scales for onReadProgress, and a final REWIND message rewinds the history on
 * the UI thread. The result code picks onReadSuccess or onReadFail.
 */
package net.braririo.igo.history.sgf;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import net.braririo.igo.frag.SgfChooser;
import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.impl.DBHistory;
import net.braririo.igo.history.props.BlackMove;
import net.braririo.igo.history.props.BlackPlace;
import net.braririo.igo.history.props.GameInfo;
import net.braririo.igo.history.props.GameInfoText;
import net.braririo.igo.history.props.Label;
import net.braririo.igo.history.props.MarkAnnotation;
import net.braririo.igo.history.props.Territory;
import net.braririo.igo.history.props.WhiteMove;
import net.braririo.igo.history.props.WhitePlace;

public abstract class SgfReader extends AsyncTask<File, Long, Integer> {

    /**
     * Failure codes returned by doInBackground and handed to onReadFail; FAIL_COLLECTION means
     * more than one game was found while collections were refused.
     */
    public static final int FAIL_NO_FILE = 1;
    public static final int FAIL_SYNTAX = 2;
    public static final int FAIL_IO = 3;
    public static final int FAIL_EOF = 4; // premature end of file
    public static final int FAIL_NO_DATA = 5;
    public static final int FAIL_CANCELLED = 6;
    public static final int FAIL_CACHE_ERROR = 7;
    public static final int FAIL_COLLECTION = 8;
    
    /**
     * OK is the internal "carry on" code of the parser steps, distinct from READ_SUCCESS, the
     * final result that onPostExecute treats as success.
     */
    private static final int OK = -1;
    private static final int READ_SUCCESS = 0;
    /**
     * Sent as the second progress value to ask the UI thread to rewind the history; only the
     * two-value progress message carries it, so it is never read as a character count.
     */
    private static final long REWIND = -2;
    
    /**
     * When false, a directory, a zip with more than one entry, or a file whose lookahead finds a
     * second top-level tree is refused with FAIL_COLLECTION.
     */
    private final boolean mAcceptCollection;
    
    private static final boolean DEBUG = false;
    
    /**
     * Minimum gap between progress messages sent by a reporting Tokenizer.
     */
    private static final long UPDATE_DELAY = 700; // ms
    
    /**
     * Tokenizer over the file or zip entry being read; replaced for each one and used by
     * parseSgfTree, parseNode and readProperties.
     */
    private Tokenizer tokens;
    private final IHistory mHistory;
    /**
     * mTotalFiles and mFilesRead let onProgressUpdate report progress across a directory or zip
     * rather than a single file.
     */
    private int mTotalFiles = 1;
    private int mFilesRead = 0;
    /**
     * Length of the current file or zip entry, the denominator for progress; set before each read.
     */
    private long mFileLength;
    /**
     * Set from the first argument at the start of doInBackground, so both result callbacks receive
     * it even on failure.
     */
    private Uri mSgfPath;
    
    /**
     * True unless c is an ISO control char, has no Unicode block, or lies in the Specials block;
     * for example '\n' gives false.
     */
    public static boolean isPrintableChar(char c) {
        final Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return (!Character.isISOControl(c)) && 
            block != null && 
            block != Character.UnicodeBlock.SPECIALS;
    }
    
    /**
     * Files named exactly kogo.sgf or kogo.zip count as collections without being opened. Others
     * are opened (gunzipped for .sgf.gz) and scanned with a Tokenizer that sends no progress; the
     * reader is closed afterwards, and a file that cannot be opened or read counts as not a
     * collection.
     */
    public static final boolean isCollection(File f) {
        if (f.getName().matches("kogo\\.(sgf|zip)")) {
            return true; // assume that "kogo.*" files are collections
        }
        
        try {
            final Reader in;
            if (f.getName().endsWith(".sgf.gz")) { // TODO util this
                in = new InputStreamReader(new GZIPInputStream(
                        new FileInputStream(f)
                        ));
            } else { // plain sgf
                in = new FileReader(f);
            }
            
            try {
                return isCollection(new Tokenizer(
                        new BufferedReader(in, CircleBuffer.CAPACITY)));
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
        } catch (final IOException e) {
        }
        
        return false;
    }
    
    /**
     * Scans the stream for a second top-level tree; the stream is left open for the caller to
     * close.
     */
    public static final boolean isCollection(InputStream stream) {
        final BufferedReader input = new BufferedReader(
                    new InputStreamReader(stream)
                    , CircleBuffer.CAPACITY);
        return isCollection(new Tokenizer(input));
    }
    
    /**
     * Reports whether a second top-level tree follows the first. After findStart the first '(' is
     * consumed and depth starts at 1; parentheses met by skipToNext and read move depth up and
     * down, and a '(' seen at depth 0 means the first tree has closed. Example: "(;B[aa])(;W[bb])"
     * reaches depth 0 at the first ')' and returns true at the next '(', while
     * "(;B[aa](;W[bb])(;W[cc]))" only returns to 0 at its end, giving false. I/O errors are logged
     * and give false.
     */
    private static final boolean isCollection(Tokenizer tokens) {
        
        // TODO It's actually pretty rare that I run into
        //  collections of gametrees. Generally they're just
        //  gametrees in trenchcoats. Maybe it'd be faster to
        //  just try reading this way, instead of
        //  doing this lookahead?
        int depth = 0;
        try {
            findStart(tokens);
            // assume we're always inside the first tree...
            depth++;
            
            tokens.read(); // "consume" the open tree
            
            while(tokens.skipToNext()) {
                // Each read consumes the char skipToNext stopped at; tokens other than
                // parentheses, such as '[' or letters, leave depth unchanged.
                switch(tokens.read()) {
                case '(':
                    if (depth == 0) {
                        return true;
                    }
                    depth++;
                    break;
                case ')':
                    depth--;
                    break;
                }
            }
        } catch (final IOException e) {
            Log.w("igo", "SgfReader#isCollection", e);
        }
        
        return false;
    }
    
    /**
     * Accepts collections by default.
     */
    public SgfReader(IHistory history) {
        this(history, true);
    }
    
    public SgfReader(IHistory history, boolean acceptCollection) {
        mHistory = history;
        mAcceptCollection = acceptCollection;
    }
    
    /**
     * Only files[0] is used. A regular file is read once; anything else is listed as a directory
     * and each listed file is read in turn, stopping at the first failure, whose code is returned.
     * On success a REWIND message is queued for the UI thread and, for a DBHistory, the method
     * waits on joinCache before returning READ_SUCCESS.
     */
    @Override
    protected final Integer doInBackground(File... files) {
        final File f = files[0];
        mSgfPath = Uri.fromFile(f);
        if (!f.exists()) {
            Log.w("igo", "Non-existing file given to SgfReader: " +
                    f.getAbsolutePath());
            return FAIL_NO_FILE;
        }
        
        // A path that exists but is not a regular file is treated as a directory of games, which
        // by itself makes a collection.
        if (!f.isFile()) { // not a regular file!
            if (!mAcceptCollection) {
                Log.d("igo", "We don't want collection, but got: " +
                        f.getAbsolutePath());
                return FAIL_COLLECTION;
            }
            
            final File[] sgfs = f.listFiles(SgfChooser.SGF_ONLY_FILTER);
            if (sgfs == null) { // not a directory, or its listing failed
                return FAIL_IO;
            }
            mTotalFiles = sgfs.length;
            // After each file holding a single tree, setRoot(null) and a jump to the root are done
            // on the history before the next file, even when that read failed; files found to be
            // collections skip this. mFilesRead counts only successful reads.
            for (final File kid : sgfs) {
                final boolean collection = isCollection(kid);
                final int result = doReadFile(kid);
                if (!collection) {
                    mHistory.setRoot(null);
                    mHistory.gotoNode(mHistory.getRoot());
                }
                
                if (result != READ_SUCCESS) {
                    return result;
                }
                
                mFilesRead++;
            }
        } else {
            final int fileResult = doReadFile(f);
            if (fileResult != READ_SUCCESS) {
                return fileResult;
            }
        }
        
        // if successful...
        publishProgress(0L, REWIND);
        
        // Reached only when every read succeeded.
        if (mHistory instanceof DBHistory) {
            Log.d("igo", "Waiting for cache creation...");
            
            // we might be notified before cache creation 
            // really finishes...
            ((DBHistory) mHistory).joinCache();
        }
        
        Log.d("igo", "Done reading successfully!");
        return READ_SUCCESS;
    }
    
    /**
     * Reads one file and returns READ_SUCCESS or a FAIL code. Empty files give FAIL_NO_DATA, zips
     * go to doReadZip, and when collections are refused the file is scanned once by isCollection
     * before the real read. The reader is closed in the finally block whatever doReadTokens
     * returns.
     */
    private final int doReadFile(File f) {
        if (f.length() == 0) {
            return FAIL_NO_DATA;
        }
        
        if (f.getName().endsWith(".zip")) {
            return doReadZip(f);
        }
        
        mFileLength = f.length();
        if (!mAcceptCollection && isCollection(f)) {
            return FAIL_COLLECTION;
        }
        
        final Reader in;
        try {
            if (f.getName().endsWith(".sgf.gz")) { // TODO util this
                in = new InputStreamReader(new GZIPInputStream(
                        new FileInputStream(f)
                        ));
            } else { // plain sgf
                in = new FileReader(f);
            }
            
            final BufferedReader input = new BufferedReader(
                        in, CircleBuffer.CAPACITY);
            // This Tokenizer holds a reference to the reader, so its reads publish progress.
            tokens = new Tokenizer(this, input);
        } catch (FileNotFoundException e) {
            Log.w("igo", "Couldn't find file in doReadFile: " + 
                    f.getAbsolutePath(), e);
            return FAIL_NO_FILE;
        } catch (final IOException e) {
            Log.w("igo", "SgfReader#doReadFile::IOException", e);
            return FAIL_IO;
        }
        
        try {
            return doReadTokens();
        } finally {
            try {
                in.close();
            } catch (final IOException e) {
                Log.w("igo", "SgfReader#doReadFile::close", e);
            }
        }
    }

    /**
     * Reads one zip entry. The stream is not closed here; doReadZip closes the whole ZipFile
     * afterwards.
     */
    private int doReadStream(InputStream stream) {
        final BufferedReader input = new BufferedReader(
                    new InputStreamReader(stream)
                    , CircleBuffer.CAPACITY);
        tokens = new Tokenizer(this, input);
        return doReadTokens();
    }
    
    /**
     * Reads every top-level tree in the current Tokenizer, hanging each under the node returned by
     * mHistory.get(), so a collection adds several sibling games. findStart runs before each tree
     * and again after it to skip text between trees. Cancellation and cache failures thrown from
     * deep in parseNode are caught here and turned into FAIL codes; on cancellation a DBHistory
     * also gets cancelLoading.
     */
    private int doReadTokens() {
        try {
            int result = findStart(tokens); // skip garbage
            // Input with no tree start also returns -1 (== OK) here, with peek already -1, and is
            // refused as FAIL_NO_DATA.
            if (result != OK) {
                return result;
            }
            if (tokens.peek() == -1) {
                return FAIL_NO_DATA;
            }
            
            final IHistoryNode superroot = mHistory.get();
            // The read below consumes the char findStart left at the head: either the '(' or the
            // ';' that findStart wrote over it.
            while (tokens.peek() != -1) {
                tokens.read(); // consume the parenth
                
                Log.d("igo", "- doReadTokens: " + (char) tokens.peek());
                
                result = parseSgfTree(superroot);
                if (result != OK) {
                    return result;
                }
                
                Log.d("igo", "- doReadTokens2: " + (char)tokens.peek());
                
                result = findStart(tokens); // skip more garbage
                if (result != OK) {
                    return result;
                }
                
                Log.d("igo", "- doReadTokens3: " + 
                    tokens.peek() + ";" + (char)tokens.peek());
            }
        } catch (final IOException e) {
            Log.e("igo", "SgfReader caught IO exception", e);
            return FAIL_IO;
        } catch (final CancelledException e) {
            Log.e("igo", "SgfReader cancelled");
            if (mHistory instanceof DBHistory) { // remove half-committed sgf
                ((DBHistory) mHistory).cancelLoading();
            }
            return FAIL_CANCELLED;
        } catch (CacheErrorException e) {
            Log.e("igo", "Cache error loading " + mSgfPath, e);
            return FAIL_CACHE_ERROR;
        }
        
        Log.d("igo", "Read tokens successfully :)");
        return READ_SUCCESS;
    }
    
    /**
     * Reads each .sgf entry of a zip. mTotalFiles is the entry count, including directories and
     * other names, and a zip with more than one entry is refused when collections are not
     * accepted. Each entry is opened twice, once for the collection check and once to read it;
     * entries that are not collections get the same root reset as files in a directory. A
     * ZipException maps to FAIL_NO_DATA, other I/O errors to FAIL_IO, and the ZipFile is closed in
     * finally.
     */
    private int doReadZip(File f) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(f);
            mTotalFiles = zip.size();
            if (!mAcceptCollection && mTotalFiles > 1) {
                return FAIL_COLLECTION;
            }
            
            final Enumeration<? extends ZipEntry> entries =
                zip.entries();
            
            while (entries.hasMoreElements()) {
                final ZipEntry e = entries.nextElement();
                if (!e.isDirectory() 
                        && e.getName().endsWith(".sgf"))
                {
                    // read the file
                    mFileLength = e.getSize();
                    // Empty .sgf entries jump past the mFilesRead increment below.
                    if (mFileLength == 0) {
                        // empty file...
                        continue;
                    }
                    final boolean isCollection;
                    // Here any zip name starting with kogo and ending in .zip counts, a wider
                    // match than the one in isCollection(File).
                    if (f.getName().matches("kogo.*\\.zip")) {
                        // assume "kogo" zips are collections
                        isCollection = true;
                    } else {
                        isCollection = isCollection(zip.getInputStream(e));
                    }
                    
                    Log.d("igo", "isCollection: " + isCollection);
                    final int streamResult = doReadStream(zip.getInputStream(e));
                    if (!isCollection) {
                        mHistory.setRoot(null);
                        mHistory.gotoNode(mHistory.getRoot());
                    }
                    if (streamResult != READ_SUCCESS) {
                        return streamResult;
                    }
                }
               
                // Counts every entry except empty .sgf entries, skipped directories and other
                // names included, so progress moves through the whole zip.
                mFilesRead++;
            }
        } catch (final ZipException e) {
            Log.w("igo", "Couldn't read zip file " + f.getAbsolutePath(), e);
            return FAIL_NO_DATA;
        } catch (final IOException e) {
            Log.w("igo", "IO on read zip file " + f.getAbsolutePath(), e);
            return FAIL_IO;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (final IOException e) {
                    Log.w("igo", "Couldn't close zip file " + f.getAbsolutePath(), e);
                }
            }
        }
        
        Log.d("igo", "read zip successfully");
        return READ_SUCCESS;
    }
    
    /**
     * Called after the opening '(' of a tree is consumed; r is the node new nodes attach to. Each
     * ';' adds a child of r via parseNode and makes it the new r, so a run of nodes becomes a
     * chain, and the history cursor follows it. Returns OK at the tree's ')' or at end of input,
     * and FAIL_SYNTAX when a node or nested tree fails. Example: "(;B[aa];W[bb](;B[cc])(;B[dd]))"
     * gives a chain aa to bb, with cc and dd both children of bb.
     */
    final int parseSgfTree(IHistoryNode r) throws IOException, CancelledException, CacheErrorException {
        boolean empty = true; // use empty trees as "dummy" nodes...
        
        boolean end_tree = false;
        
        while (tokens.skipToNext()) {
            switch (tokens.peek()) {
            case '(':
                tokens.read(); // remove the '('
                // A nested '(' starts a variation whose first node hangs off the current node r. r
                // itself is unchanged by the call. In a tree with no node yet, the variations all
                // hang off r as well.
                if (parseSgfTree(r) != OK) {
                    return fail(tokens, FAIL_SYNTAX, "parseSgfTree3");
                }
                
                // TODO Can this really occur?
                end_tree = true; 
                
                break;
            case ')':
                tokens.read();
                
                // we're done
                return OK;
            case ';':
                // end_tree is set once a nested variation has been read; after that a ';' is not
                // consumed here but starts another variation off r through a recursive call, whose
                // own loop consumes it.
                if (!end_tree) {
                    empty = false;
                    tokens.read(); // remove ';'
                    r = parseNode(r);
                    if (r == null) {
                        return fail(tokens, FAIL_SYNTAX, "parseSgfTree2");
                    }
                    
                    mHistory.gotoNode(r); // sync positions
                    break;
                } else {
                    if (parseSgfTree(r) != OK) {
                        return fail(tokens, FAIL_SYNTAX, "parseSgfTree");
                    }
                    
                    end_tree = true;
                    
                    break;
                }
            default: 
                // Reached at a property letter; while the tree has no node yet, the properties
                // start one without a ';', which is how a tree that findStart accepted without a
                // ';' gets its first node.
                if (empty) {
                    empty = false;

                    r = parseNode(r);
                    if (r == null) {
                        return fail(tokens, FAIL_SYNTAX, "parseSgfTree4");
                    }
                    
                    mHistory.gotoNode(r); // sync positions
                }
                break;
            }
        }
        
        // EOF
        return OK;
    }
    
    /**
     * Creates a child of parent, marks it loaded and fills its properties from the tokenizer;
     * returns null if the properties could not be read, otherwise the child after setDone.
     * Cancellation is checked once per node and unwinds all recursion by exception. An
     * IllegalArgumentException from setDone becomes a CacheErrorException carrying the same stack
     * trace, which doReadTokens maps to FAIL_CACHE_ERROR.
     */
    final IHistoryNode parseNode(IHistoryNode parent) 
    throws IOException, CancelledException, CacheErrorException {
        
        if (this.isCancelled()) {
            // we've been cancelled; unwind the stack
            throw new CancelledException();
        }
        
        IHistoryNode kid = parent.addNode();
        kid.setLoaded();
        if (readProperties(kid.getProperties()) != OK) {
            kid = null;
        } else {
            try {
                kid.setDone();
            } catch (final IllegalArgumentException e) {
                final CacheErrorException wrapped = 
                    new CacheErrorException("IllegalArgumentException");
                wrapped.setStackTrace(e.getStackTrace());
                
                // rethrow
                throw wrapped;
            }
        }
        
        return kid;
    }
    
    /**
     * Finds where the current node ends without consuming anything, then moves all the node's raw
     * text, up to but not including that char, into props in one step. A node ends at the first
     * '(', ')' or ';' outside a [] value, and a backslash skips the following char so an escaped
     * ']' does not end a value. Example: "B[aa]C[x\]y;z];W" stops at the ';' before W, because the
     * one after y is inside the value. Returns OK, or FAIL_EOF if input ends first.
     */
    final int readProperties(HistoryProperties props) throws IOException {
        boolean processing = false;
        
        int offset = 0;
        while(true) {
            // peek returns -1 past CircleBuffer.CAPACITY, so a node longer than 8192 chars also
            // gives FAIL_EOF.
            switch (tokens.peek(offset)) {
            case -1:
                // input ended before the node did
                return FAIL_EOF;
                
            case '\\':
                // jump to the next char
                offset+=2;
                continue;
                
            case '[': processing = true; break;
            case ']': processing = false; break;
                
            case '(':
            case ')':
            case ';':
                if (processing) {
                    offset++;
                    continue;
                }
                
                // The lookahead above has already buffered these offset chars, so this read only
                // copies them out of the buffer.
                tokens.read(props, offset);
                return OK;
            }
            
            offset++;
        }
    }
    
    /**
     * Parses property text from the given Tokenizer into Property objects added to props, using
     * that Tokenizer's scratch arrays. Returns OK on reaching '(', ')' or ';', so the text must
     * end with one of them; the StringBuilder Tokenizer appends ';' for this reason. Running out
     * of input gives FAIL_SYNTAX, as does a value that cannot be skipped or parsed.
     */
    public static final int parseProperties(Tokenizer tokens, HistoryProperties props) throws IOException {
        
        while(tokens.skipToNext()) {
            switch (tokens.peek()) {
            case '(': // assume property type until this
            case ')':
            case ';':
                return OK;
            case '[':
                if (!tokens.skipValues()) {
                    return fail(tokens, FAIL_SYNTAX, "parseProperties2");
                }
                break;
            case ']':
                tokens.read(); // opening [ already read
                break;


            // A property name: uppercase letters are collected in convenience and lowercase ones
            // dropped, so "AddBlack[aa]" is read as AB. The first other char ends the name;
            // unknown names and names of 100 or more uppercase letters have their values skipped
            // instead of parsed.
            default : // Property.Type value
                
                // property names of 100+ chars are not stored
                int i = 0;
                while(tokens.peek() != -1) {
                    if (Character.isUpperCase(tokens.peek())) {
                        if (i < 100) {
                            tokens.convenience[i++] = (char) tokens.peek();
                        }
                    } else if (Character.isLowerCase(tokens.peek())) {
                        // skip it
                    } else {
                        // If i == 0 (ie: Property type unknown) this will be true
                        // too!
                        if (i < 100) {
                            if (!tokens.skipToNext()) {
                                return fail(tokens, FAIL_SYNTAX, "parseProperties3");
                            }
                            tokens.convenience[i] = '\0'; // null terminate
                            if (tokens.peek() == '[') {
                                // try to parse the property
                                try {
                                    // Enum valueOf throws IllegalArgumentException for a name that
                                    // is not a Property.Type, which the catch below uses to skip
                                    // that property's values.
                                    final Property.Type type = Property.Type.valueOf(
                                            new String(tokens.convenience, 0, i));
                                    
                                    if (!parseProperty(tokens, props, type)) {
                                        return fail(tokens, FAIL_SYNTAX, "parseProperties4");
                                    }
                                } catch (IllegalArgumentException e) {
                                    if (!tokens.skipValues()) {
                                        return fail(tokens, FAIL_SYNTAX, "parseProperties5");
                                    }
                                }
                            }
                        }
                        break;
                    }
                    
                    tokens.read();
                }
                
                // it's not legit to have EOF here!
                if (tokens.peek() == -1) {
                    return fail(tokens, FAIL_EOF, "parseProperties6");
                }
                
                // Reached when the name had 100 or more uppercase letters: the break above parsed
                // nothing, so the values are skipped here.
                if (i >= 100 && 
                        !tokens.skipValues()) 
                {
                    return fail(tokens, FAIL_SYNTAX, "parseProperties7");
                }
            }
        }
        
        // skipToNext hit end of input before any '(', ')' or ';'.
        return fail(tokens, FAIL_SYNTAX, "parseProperties");
    }
    
    /**
     * Reads the bracketed values after a property name into the shared propsWorkspace list and, if
     * at least one was read, adds the Property built by createProperty. Types flagged PVT_LIST
     * take every consecutive value. For other types a non-empty value ends the read and any
     * further values are skipped, while an empty value is dropped and the next one read; so
     * C[x][y] keeps only x, and B[][aa] keeps aa. Returns false when a value cannot be read or
     * input ends after one, though values already read are still added.
     */
    static final boolean parseProperty(Tokenizer tokens, HistoryProperties props, Property.Type type) throws IOException {
        // With no target to fill, reports success without consuming the values.
        if (props == null) {
            return true;
        }
        
        boolean ret = true;
        final LinkedList<String> values = tokens.propsWorkspace;
        values.clear();
        
        while (true) {
            if (!parseValue(tokens, type, values)) {
                // uh, oh
                ret = false;
                break;
            }
            
            // assume it worked
            if (!tokens.skipToNext()) {
                ret = false;
                break;
            }
            if (tokens.peek() != '[') {
                break;
            }
            
            if ((type.flags & Property.PVT_LIST) != 0) {
                // it's a "compressed" value; skip to the next
                continue;
            }
            else {
                if (values.getLast().length() != 0) {
                    // it's not specifiying a rectangle
                    tokens.skipValues();
                    break;
                }
                
                // get rid of the empty value
                values.removeLast();
            }
        }
        
        // createProperty returns null for types it does not build, which drops the property.
        if (values.size() > 0) {
            // create a property (if prop is null, this is used
            // as a "skip"
            final Property prop = createProperty(type, values);
            if (prop != null) {
                props.add(prop);
            }
        } else {
            Log.w("igo", "SgfReader@" + tokens.getLine() +
                    ": NO values for " + type);
            
        }
        
        return ret;
    }
    
    /** Note that actual data supplied as args are pushed
     *  to a queue until we know we _can_ read the property */
    static final boolean parseValue(Tokenizer tokens, Property.Type type, LinkedList<String> values) throws IOException {
        // it's not legit to have EOF here!
        final int end = tokens.skipText(']', false, false);
        // skipText measured the distance from the opening '[' at the head to the closing ']'
        // without consuming, treating a backslash as escaping the next char; a negative end means
        // no closing bracket was found before input or lookahead ran out.
        if (end < 0) {
            Log.w("igo", "SgfReader@" + tokens.getLine() +
                    ": Empty [] value; end == " + end);
            return false;
        }
        
        tokens.read(); // opening '['
        // end counts the '[' itself, so the value is one shorter: for "[aa]" end is 3 and
        // valueLength 2. Escape backslashes stay in the stored text.
        final int valueLength = end - 1;
        int toRead = valueLength;
        int length = toRead;
        // Values longer than convenience (4096) are cut to their first 4093 chars followed by
        // "...", giving a 4096-char string; the rest is dropped by eat below.
        if (toRead > tokens.convenience.length) {
            // crop this text value
            toRead = tokens.convenience.length - 3;
            length = tokens.convenience.length; 
            tokens.convenience[toRead] = '.';
            tokens.convenience[toRead + 1] = '.';
            tokens.convenience[toRead + 2] = '.';
        }
        if (tokens.read(tokens.convenience, toRead)) {
            tokens.eat(valueLength - toRead); // drop the cropped remainder
            tokens.read(); // closing ']'
            values.addLast(new String(tokens.convenience, 0, length));
        } else {
            Log.w("igo", "Couldn't read " + toRead + " chars");
            return false;
        }
        
        return true;
    }
    
    /**
     * NOTE: Creates a new Property; the value strings are NOT
     * copied
     */
    static final Property createProperty(
            Property.Type type, LinkedList<String> args) 
    {
        // Maps a type to its Property class: B, W and the text and game-info types take only the
        // first value, the point-list types (AB, AW, the marks, LB, TB, TW) take the whole list,
        // and any other type gives null.
        final Property prop;
        switch (type) {
        
        case B: prop = new BlackMove(args.get(0)); break;
        case W: prop = new WhiteMove(args.get(0)); break;
            
        case AB: prop = new BlackPlace(args); break;
        case AW: prop = new WhitePlace(args); break;
        
        case PL:
        case C:
        
        case DT:
        
        case PB:
        case PW:
        case RE:
            
        case BA:
        case WA:
            prop = new GameInfoText(type, args.get(0)); break;
        
        case CR:
        case MA:
        case SL:
        case SQ:
        case TR:
            prop = new MarkAnnotation(type, args); break;
            
        case LB:
            prop = new Label(args);
            break;
            
        case TW:
        case TB:
            prop = new Territory(type, args);
            break;
            
        case SZ:
            
        case HA:
        case KM:
        case WV:
            
            prop = new GameInfo(type, args.get(0));
            break;
            
        default: 
            prop = null;
            break;
        }
        
        return prop;
    }
    
    /**
     * Advances to the '(' that starts the next tree, consuming the junk before it, and returns OK
     * with that '(' (or a ';' written over it) still at the head; returns -1 at end of input. All
     * checks of a candidate use peek offsets, so nothing past the head is consumed while deciding.
     */
    private static final int findStart(Tokenizer tokens) throws IOException {
        // skip all chars until we come to a '(', possibly followed
        // by some comments...maybe.
        
        while (tokens.peek() != -1) {
            if (tokens.peek() == '(') {
                // a '(' followed only by whitespace and then ';' starts a tree
                int offset = 1;
                int curr;
                for (curr = tokens.peek(offset);
                    curr != -1 && Character.isWhitespace(curr);
                    curr = tokens.peek(offset))
                {
                    offset++;
                }
                // Example: "(  ;B[aa]" skips the two spaces and finds the ';'.
                if (tokens.peek(offset) == ';') {
                    return OK;
                }
                
                // otherwise count the bracketed values up to the next tree
                int opened;
                int closed = opened = 0;
                // Reached only when the '(' is not followed by ';'. This counts '[' and ']' up to
                // the next paren. At least two values, with at most one left open, mark a tree
                // whose ';' is missing. Example: "(GM[1]SZ[19]" gives opened 2 and closed 2.
                offset = 1;
                for (curr = tokens.peek(offset);
                    curr != -1 && curr != ')' 
                        && curr != '(';
                    curr = tokens.peek(offset))
                {
                    if (curr == '[') opened++;
                    if (curr == ']') closed++;
                    
                    offset++;
                }
                
                // opened will be greater than closed when skipping other
                // trees (for example, in collections)
                if (opened >= 2 && opened >= closed && opened-closed <= 1) { // two comments
                    // Writes ';' over the '(' at the head, so the caller's read of the opening
                    // paren consumes this ';', and parseSgfTree then starts the first node from
                    // its property letters.
                    tokens.set(';'); // go time
                    
                    return OK;
                }
            }
            
            // A '(' that fails both checks is consumed as junk like any other char.
            tokens.read(); // skip garbage
        }
        
        return -1; // EOF
    }
    
    /**
     * Logs the line and current char with a location tag and returns the given code, so failures
     * can be returned in one statement.
     */
    private static final int fail(Tokenizer tokens, int error, String location) throws IOException {
        Log.w("igo", "SgfFailed@" + tokens.getLine() + "(" + 
            (char)tokens.peek() + ") " + location);
        
        return error;
    }
    
    /**
     * Runs on the UI thread with doInBackground's result.
     */
    @Override
    protected final void onPostExecute(Integer result) {
        if (result == READ_SUCCESS) {
            onReadSuccess(mSgfPath);
        } else {
            onReadFail(mSgfPath, result);
        }
    }
    
    @Override
    protected final void onProgressUpdate(Long... progress) {
        // Any single-value message is a character count from Tokenizer.read.
        if (progress.length == 2 && progress[1] == REWIND) {
            // rewind request sent once reading has finished;
            // this reuses the progress channel
            mHistory.rewind();
        } else {
            // For one file the raw count is shown against mFileLength. For several, each file is
            // worth 100 units: with 3 files, 1 already read and 500 of 1000 chars of the current
            // one, percent is 50 and progress is 150 of 300.
            if (mTotalFiles <= 1) {
                onReadProgress(progress[0], mFileLength);
            } else {
                final int percent = (int) (((double) progress[0] / mFileLength) * 100);
                onReadProgress(mFilesRead * 100 + percent, mTotalFiles * 100);
            }
        }
    }
    
    /**
     * Callbacks for subclasses, invoked from onPostExecute and onProgressUpdate, so they run on
     * the UI thread.
     */
    public abstract void onReadSuccess(Uri sgfPath);
    public abstract void onReadFail(Uri sgfPath, int result);
    public abstract void onReadProgress(long prog, long max);
    
    public Uri getSgfPath() {
        return mSgfPath;
    }
    
    /**
     * Carries a setDone failure from parseNode up to doReadTokens, which returns FAIL_CACHE_ERROR.
     */
    private static final class CacheErrorException extends Exception {
        private static final long serialVersionUID = -7434489435427587415L;
        public CacheErrorException(String string) {
            super(string);
        }
    }
    
    /**
     * Thrown by parseNode when the task is cancelled, unwinding the recursive parse to
     * doReadTokens, which returns FAIL_CANCELLED.
     */
    private static final class CancelledException extends Exception {
        private static final long serialVersionUID = -3636576112331735237L;
    }
    
    /**
     * A lookahead tokenizer over a fixed-size circular buffer.
     */
    public static final class Tokenizer {
        
        /**
         * Lookahead window: peek fills it from mInput, while read and eat remove from its front.
         */
        protected final CircleBuffer buffer = new CircleBuffer();
        private final BufferedReader mInput;
        /**
         * mCurrentByte counts chars pulled into the buffer, the figure sent as progress;
         * mCurrentLine counts newlines for log messages.
         */
        private long mCurrentByte = 0, mCurrentLine = 1;
        
        /**
         * Scratch array shared by parseProperties for names and parseValue for values; its length
         * is the value crop limit.
         */
        public final int [] convenience = new int[4096];
        /**
         * Scratch list reused by parseProperty and cleared at the start of each property.
         */
        public final LinkedList<String> propsWorkspace = new LinkedList<String>();

        /**
         * Time of the last progress message, used to space them by UPDATE_DELAY.
         */
        private long mLastNotify = 0;
        /**
         * Null for tokenizers that send no progress.
         */
        private final SgfReader reader;
        
        /**
         * Tokenizer with no reader, used by the static isCollection scans, so no progress is sent.
         */
        private Tokenizer(BufferedReader input) {
            reader = null;
            mInput = input;
        }
        
        /**
         * Parses text from a StringBuilder with no progress reporting. The caller's builder itself
         * gets a ';' appended when it does not already end with one, an empty builder becoming
         * ";", so parseProperties can end on it and the BufferedReader size, the resulting length,
         * is above zero as BufferedReader requires.
         */
        public Tokenizer(StringBuilder input) {
            reader = null;
            // append a ";" so it can match all forms of value
            // sequence
            if (input.length() == 0 || input.charAt(input.length() - 1) != ';') {
                input.append(';');
            }
            mInput = new BufferedReader(
                    new StringReader(input.toString()),
                    input.length());
        }
        
        /**
         * Reporting tokenizer used for real reads, publishing progress through reader.
         */
        private Tokenizer(SgfReader reader, BufferedReader input) {
            this.reader = reader;
            mInput = input;
        }

        /**
         * Overwrites the char at the head of the buffer; findStart uses it to turn a '(' into ';'.
         */
        public final void set(int c) {
            buffer.set(c);
        }
        
        public final long getLine() {
            return mCurrentLine;
        }
        
        /**
         * Drops count chars, from the buffer first; once the buffer is empty the rest are read and
         * thrown away straight from mInput, which bypasses read(int) and so does not advance the
         * char or line counters or send progress. A count of zero or less does nothing.
         */
        public final void eat(int count) throws IOException {
            if (count > 0) {
                do {
                    if (buffer.size() <= 0) {
                        while (count > 0 && mInput.read() != -1) {
                            count--;
                        }
                        return;
                    }
                    buffer.removeFirst();
                } while (--count > 0);
            }
        }
        
        /**
         * Returns the next char and removes it, or -1 at end of input.
         */
        public final int read() throws IOException {
            read(1);
            
            return buffer.removeFirst();
        }
        
        /**
         * Copies the next length chars into dest and removes them, first reading more input if the
         * buffer is short; false when not enough chars can be buffered.
         */
        public final boolean read(int[] dest, int length) throws IOException {
            if (length > buffer.size()) {
                read(length - buffer.size());
                if (buffer.size() < length) {
                    Log.w("igo", "Tokenizer: needed " + length + "; have " + buffer.size());
                    return false;
                }
            }
            
            return buffer.removeFirst(dest, length);
        }
        
        public final boolean read(HistoryProperties dest, int length) throws IOException {
            if (length > buffer.size()) {
                read(length - buffer.size());
                if (buffer.size() < length) {
                    Log.w("igo", "Tokenizer: needed " + length + "; have " + buffer.size());
                    return false;
                }
            }
            
            return buffer.removeFirst(dest, length);
        }
        
        /**
         * Pulls up to count more chars from mInput, stopping early when the buffer is full or
         * input ends. The -1 from the reader at end of input is itself appended, so an EOF marker
         * sits in the buffer and peek and get return it like any char. Progress is published at
         * most once per UPDATE_DELAY, and only when a reader is set.
         */
        private final void read(int count) throws IOException {
            for (int i=0; i<count && buffer.size() < CircleBuffer.CAPACITY; i++) {
                final int read = mInput.read();
                buffer.addLast(read);
                if (read > -1) {
                    mCurrentByte++;
                    if (read == 10) { // newline
                        mCurrentLine++;
                    }
                } else { // EOF
                    break;
                }
            }

            // publish some results every now and then 
            final long now = System.currentTimeMillis();
            if (reader != null && now - mLastNotify > UPDATE_DELAY) {
                reader.publishProgress(mCurrentByte);
                mLastNotify = now;
            }
        }
        
        public final int peek() throws IOException {
            return peek(0);
        }
        
        /**
         * Returns the char offset places past the head without removing it, reading offset + 1
         * more chars when the buffer is short. -1 means end of input or an offset the buffer
         * cannot reach, that is any offset at or beyond CircleBuffer.CAPACITY.
         */
        public final int peek(int offset) throws IOException {
            if (buffer.size() < (offset + 1)) {
                read(offset + 1);
            }
            
            return (buffer.size() < (offset + 1)) ? -1 : (buffer.get(offset));
        }
        
        /**
         * Skip to the next interesting token
         * @return false if EOF was reached
         * @throws IOException 
         */
        public final boolean skipToNext() throws IOException {
            // Eats chars until the head is '[', ';', '(' or ')', or an uppercase letter that may
            // start a property name, and returns false if input ends first. lc counts lowercase
            // chars running from the head of the buffer, and eating index - lc keeps them, so
            // "abC" is left whole while " aC" becomes "C".
            int index = 0, lc = 0;
            
            while(true) {
                if (peek(index) == -1) {
                    return false;
                } else if (
                    peek(index) == '[' ||
                    peek(index) == ';' ||
                    peek(index) == '(' ||
                    peek(index) == ')') 
                { 
                    // it's time to stop
                    eat(index);
                    
                    return true;
                } else if (Character.isUpperCase(peek(index))) {
                    // it's a property value
                    eat(index - lc);
                    return true;
                }
                // else
                if (Character.isLowerCase(peek(lc))) {
                    lc++;
                } else {
                    // reset lowercase counter on
                    // non-lowercase char
                    lc = 0;
                }
                index++;
            }
        }
        
        /**
         * Eating form of skipText: true when target was found and the chars before it were
         * dropped.
         */
        public final boolean skipSgfText(char target, boolean isOutside) 
        throws IOException {
            return skipText(target, isOutside, true) >= 0;
        }
        
        /**
         * @param target
         * @param isOutside
         * @return # chars to read
         * @throws IOException 
         */
        public final int skipText(char target, boolean isOutside, boolean eat) 
            throws IOException
        {
            // unlike java's StreamTokenizer, we're actually interested
            // in the content, for every token type
            // so lookahead reaaaaally far
            int i = 0;
            // Scans for the offset of the first target from the head; -1 means end of input or
            // past the buffer's reach. With isOutside false a backslash skips the following char,
            // so "a\]b]" with target ']' gives 4; with eat the chars before target are dropped and
            // target stays at the head.
            while(peek(i) != -1) {
                if (peek(i) == target) {
                    if (eat) {
                        // eat up to this char
                        eat(i);
                    }
                    return i;
                } else if (!isOutside && peek(i) == '\\') {
                    // consume the escapement!
                    if (peek(i + 1) == 0) { // hack
                        // A NUL after a backslash ends the scan as a failure.
                        return -1;
                    }
                    i += 2;
                } else {
                    i++;
                }
            }

            // hitting EOF here violates the SGF spec, but it's
            // common enough that we only warn
            Log.w("igo", "SgfReader@" + getLine() + ": Unexpected EOF");
            return -1;
        }
        
        /**
         * Skips to the first '[' without escape handling, then past each consecutive bracketed
         * value, honouring escapes inside it, and consumes its ']'. Returns true once the next
         * token is not '[', and false when there is no '[', a value is unterminated, or input ends
         * after a value.
         */
        public final boolean skipValues() throws IOException {
            if (skipSgfText('[', true)) {
                while(peek() == '[') {
                    if (!skipSgfText(']', false)) {
                        return false;
                    }
                    read();
                    
                    if (!skipToNext()) return false;
                }
                
                return true;
            }
            
            return false;
        }
    }
    
    /**
     * Fixed ring of CAPACITY ints: mHead indexes the first element, mTail the next free slot and
     * mSize the count, with both indices wrapping to 0 at the end of the array.
     */
    public static final class CircleBuffer {

        public static final int CAPACITY = 8192;
        
        private final int mBuffer[] = new int[CAPACITY];
        private int mHead = 0, mTail = 0;
        private int mSize = 0;
        
        /**
         * @param value
         * @return whether the append succeeded
         */
        public final boolean addLast(int value) {
            // A full buffer rejects the value and returns false.
            if (!bufferFull()) {
                mSize++;
                mBuffer[mTail++] = value;
                if (mTail == mBuffer.length) mTail = 0;
                return true;
            }
            // else
            return false;
        } 
        
        private final boolean bufferFull() {
            return mSize == mBuffer.length;
        }

        /**
         * Returns the element offset places after the head, wrapping past the array's end, or -1
         * when offset is at or beyond the size.
         */
        public final int get(int offset) {
            if (offset >= mSize) {
                return -1;
            } else {
                int pos = mHead + offset;
                if (pos >= mBuffer.length) {
                    pos -= mBuffer.length;
                }
                return mBuffer[pos];
            }
        }
        
        /**
         * An empty buffer gives -1, the same value peek uses for end of input.
         */
        public final int removeFirst() {
            if (mSize == 0) { // -1 for EOF
                return -1;
            } else {
                mSize--;
                final int ret = mBuffer[mHead++];
                if (mHead == mBuffer.length) mHead = 0;
                return ret;
            }
        }
        
        /**
         * Moves length elements into dest and off the front, false if fewer are held. The
         * single-copy branch requires mHead + length to stay at most CAPACITY - 1, so mHead never
         * lands on the array end and needs no wrap. Otherwise two copies are made: with mHead 8190
         * and length 5, end is 2 and end2 is 3, so slots 8190-8191 then 0-2 are copied and mHead
         * becomes 3.
         */
        public final boolean removeFirst(int[] dest, int length) {
            if (length > mSize) return false;
            
            mSize -= length;
            
            if (mHead + length <= mBuffer.length - 1) {
                // can drop the whole length in at once
                try {
                    System.arraycopy(mBuffer, mHead, dest, 0, length);
                } catch (final ArrayIndexOutOfBoundsException e) {
                    Log.e("igo", "Index out of bounds: " + mHead + "; " + length);
                    throw e;
                }
                mHead += length;
                return true;
            } else { 
                // wraps around the end of the buffer
                final int end = mBuffer.length - mHead;
                final int end2 = length - end;
                System.arraycopy(mBuffer, mHead, dest, 0, end);
                System.arraycopy(mBuffer, 0, dest, end, end2);
                mHead = end2;
                return true;
            }
        } 
        
        /**
         * Same split as removeFirst(int[], int), but the chars are appended to props in one or two
         * pieces instead of copied to an array.
         */
        public boolean removeFirst(HistoryProperties props, int length) {
            if (length > mSize) return false;
            
            mSize -= length;
            
            if (mHead + length <= mBuffer.length - 1) {
                // can drop the whole length in at once
                props.append(mBuffer, mHead, length);
                mHead += length;
                return true;
            } else { 
                // wraps around the end of the buffer
                final int end = mBuffer.length - mHead;
                final int end2 = length - end;
                props.append(mBuffer, mHead, end);
                props.append(mBuffer, 0, end2);
                mHead = end2;
                return true;
            }
        } 
        
        /**
         * Replaces the head slot in place; the size is unchanged.
         */
        public final void set(int c) {
            mBuffer[mHead] = c;
        }
        
        public final int size() {
            return mSize;
        }
    }
}
