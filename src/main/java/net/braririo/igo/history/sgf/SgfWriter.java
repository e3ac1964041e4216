/*
 * Saves a game-history tree as SGF text in a file, either on the calling thread or in an
 * AsyncTask, and can report progress through an optional Handler. writeSync prepares the file and,
 * for a single game, adds game-info properties to the root. writeHistory then walks the tree
 * depth-first using an explicit stack, where two sentinel nodes stand for the opening and closing
 * parentheses around branches. Each real node written sends a message whose what is the running
 * node count. A successful write ends with MSG_DONE, and the async path sends MSG_ERROR when an
 * IOException occurs.
 */
package net.braririo.igo.history.sgf;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.NodeId;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.props.GameInfo;
import net.braririo.igo.history.props.GameInfoText;
import net.braririo.igo.history.props.Move;

public class SgfWriter {
	
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String DATE_FORMAT_WITH_TIME = "yyyy-MM-dd_kkmm";
	
	/** The String is formatted in the yyyy-MM-dd format */
	public static CharSequence getDate() {
		final Date date = new Date();
		return DateFormat.format(DATE_FORMAT, date);
	}
	/**
	 * Same as getDate, but the current time is formatted with DATE_FORMAT_WITH_TIME.
	 */
	public static CharSequence getDateWithTime() {
		final Date date = new Date();
		return DateFormat.format(DATE_FORMAT_WITH_TIME, date);
	}
	
	/**
	 * Writes asynchronously
	 * @param file The file to write to
	 */
	public static void write(File file, IHistory history, Handler handler) {
		// Returns at once. The outcome reaches the caller only through messages to the handler,
		// which may be null.
		new WriteTask(file, handler).execute(history);
	}
	
	/**
	 * These are negative so they never clash with progress messages, whose what is a node count
	 * starting at 1.
	 */
	public static final int MSG_DONE = -2;
	/**
	 * On an async failure, obj is the bare file name. MSG_DONE instead carries the absolute path.
	 */
	public static final int MSG_ERROR = -3;
	
	/**
	 * @param file The file to write to
	 * @throws IOException
	 */
	public static void writeSync(File file, IHistory history, Handler listener) throws IOException {
		final File fPath = file.getParentFile();
		fPath.mkdirs();
		// Passes when the file is newly created, or when it already exists and is writable.
		// Otherwise it fails before anything is opened.
		if (!file.createNewFile() && !file.canWrite())
		    throw new IOException();
		
		// FileWriter truncates any existing content, so the whole history is always rewritten.
		final BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		
		// Some of our props might have not been set yet; 
		//  we want this *root* properties to be in the SGF file
		final IHistoryNode root = history.getRoot();
		// These properties are added to the in-memory root itself, so the history keeps them after
		// the write.
		if (!history.isCollection()) {
		    root.addProperty(new GameInfo(Property.Type.FF, "4"));
		    root.addProperty(new GameInfo(Property.Type.GM, "1"));
		    root.addProperty(new GameInfo(Property.Type.AP, "WegoIgo:1.0"));
		    // A DT value already on the root is kept. Otherwise the current date from getDate is
		    // used.
		    if (!root.getProperties().has(Property.Type.DT)) {
		        root.addProperty(new GameInfoText(Property.Type.DT, SgfWriter.getDate().toString()));
		    }
		}
		
		// Okay, let's write!
		final UpdateNotifier notifier = new UpdateNotifier(listener, file.getAbsolutePath());
		Log.d("igo", "Starting write...");
		try {
		    writeHistory(history, writer, notifier);
		    Log.d("igo", "Write done!");
		    writer.flush();
		} finally {
		    writer.close();
		}
		// Runs only after the writer has closed without an exception, so MSG_DONE is never sent
		// for a failed write.
		notifier.finish();
	}

	private static void writeHistory(final IHistory history,
	                                 final BufferedWriter output,
	                                 final UpdateNotifier notifier) 
	    throws IOException {        
	    // wrap the root history in parens unless
	    //  we are a collection (the root node in a 
	    //  collection should be a different game)
	    if (!history.isCollection())
	        output.write('(');
	    // Used as a stack through addFirst and removeFirst, so whatever writeNode pushes last is
	    // written next.
	    final LinkedList<IHistoryNode> workList = new LinkedList<IHistoryNode>();
	    workList.addFirst(history.getRoot());

	    while (workList.size() > 0) {
	        final IHistoryNode n = workList.removeFirst();
	        
	        // Sentinels are matched by identity and produce only a parenthesis. No progress update
	        // is counted for them.
	        if (n == DUMMY_GROUP_START) {
	            output.write('(');
	        }
	        else if (n == DUMMY_GROUP_END) {
	            output.write(')');
	        }
	        else {
	            writeNode(n, output, workList);
	            notifier.update();
	        }
	    }

	    // wrap up
	    if (!history.isCollection())
	        output.write(')');
	}

	/**
	 * With two or more children A and B, the loop pushes END, B, START and then END, A, START. The
	 * stack then pops START A END START B END, which emits "(A…)(B…)". A single child continues
	 * the sequence without parentheses, and zero children pushes nothing.
	 */
	private static void writeNode(final IHistoryNode n, final Writer output,
	                              final LinkedList<IHistoryNode> workList)
	    throws IOException {
	    // write properties
	    if (n.getProperties().size() > 0) {
	        // A node with no properties writes nothing, but its children are still queued below.
	        output.write('\n');
	        output.write(';');
	        for (final Property p : n.getProperties()) {
	            p.write(output);
	        }
	    }

	    // append kids
	    if (n.size() == 1) {
	        // fast case: just append the one child
	        workList.addFirst(n.getChild(0));
	    } 
	    else {
	        // here we write each child in "parens" to make
	        //  it clear that they're branches
	        for (int i = n.size() - 1; i >= 0; i--) {
	            final IHistoryNode k = n.getChild(i);
	            workList.addFirst(DUMMY_GROUP_END);
	            workList.addFirst(k);
	            workList.addFirst(DUMMY_GROUP_START);
	        }
	    }
	}

	/**
	 * The Boolean result is true only when writeSync finished without an IOException.
	 */
	static final class WriteTask extends AsyncTask<IHistory, Void, Boolean> {
		private final File mFile;
		private final Handler mHandler;
		
		public WriteTask(final File file, final Handler handler) {
			this.mFile = file;
			this.mHandler = handler;
		}
		
		@Override
		protected Boolean doInBackground(IHistory... params) {
			try {
				SgfWriter.writeSync(mFile, params[0], mHandler);
				return true;
			} catch (IOException e) {
				Log.e("igo", "IOException writing file " + mFile, e);
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Success is not reported here, because writeSync already sent MSG_DONE from the
			// background thread.
			if (!result && mHandler != null) {
				// The failure message's obj is the bare file name, not the absolute path.
				final Message msg = mHandler.obtainMessage(MSG_ERROR, mFile.getName());
				msg.sendToTarget();
			}
		}
	}
	
	/**
	 * The two sentinels are never written as nodes. writeHistory checks for them before calling
	 * writeNode.
	 */
	private static final IHistoryNode
	        DUMMY_GROUP_START = new DummyHistoryNode(),
	        DUMMY_GROUP_END = new DummyHistoryNode();
        
    /**
     * Every method is a no-op or returns null, false or 0. None of them is reached while writing,
     * because the sentinels are intercepted by identity.
     */
    @SuppressWarnings("unused")
    private static final class DummyHistoryNode implements IHistoryNode {
        private static final long serialVersionUID = -4407823122819359066L;
        @Override public IHistoryNode addNode() {return null;}
        @Override public void addProperty(Property prop) {}
        @Override public IHistoryNode getChild(int branch) {return null;}
        @Override public List<IHistoryNode> getChildren() {return null;}
        @Override public IHistoryNode getKidFor(int x, int y) {return null;}
        @Override public IHistoryNode getParent() {return null;}
        @Override public HistoryProperties getProperties() {return null;}
        @Override public NodeId getId() {return null;}
        @Override public Move getMove() {return null;}
        @Override public boolean isLoaded() {return false;}
        @Override public boolean isTsumegoCorrect() {return false;}
        @Override public boolean isTsumegoWrong(boolean allowTriangle) {return false;}
        @Override public void setLoaded() {}
        @Override public void setDone() {}
        @Override public void setProperties(HistoryProperties props) {}
        @Override public int size() {return 0;}
	};
	
	private static final class UpdateNotifier {
	    private final Handler mHandler;
	    private final String mPath;
	    /**
	     * The value is pre-incremented, so the first node sends what = 1 and the count stays
	     * positive, clear of MSG_DONE and MSG_ERROR.
	     */
	    private int mCurrent = 0;
	    
	    private UpdateNotifier(final Handler handler, final String path) {
	        mHandler = handler;
	        mPath = path;
	    }
	    
	    public void finish() {
	        if (mHandler != null) {
	            Message msg = mHandler.obtainMessage(MSG_DONE, mPath);
	            msg.sendToTarget();
	        }
	    }
	    
	    public void update() {
	        if (mHandler != null) {
	            Message msg = mHandler.obtainMessage(++mCurrent, mPath);
	            msg.sendToTarget();
	        }
	    }
	}
}
