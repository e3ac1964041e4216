/*
 * Static helpers that drive a Go engine through GTP text commands sent over an IGtpAccess client,
 * and that find installed player services and scorer activities. Commands built by play, undo,
 * setKomi and similar methods go through send. Send either passes a command on at once or appends
 * it to a shared queue while queue mode is on or commands are still waiting, and sendQueue drains
 * that queue on a background task. Move and territory requests run as AsyncTasks that wait for a
 * connection, send their command, parse the reply and report to a Handler as a Message whose what
 * is one of the result codes. The board size is kept as shared static state so that vertices
 * convert correctly in both directions.
 */
package org.dalbevia.gtp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class GtpUtils {

    /**
     * Result codes sent as Message.what to the caller's Handler: RESULT_OK carries a data Bundle,
     * and the others are sent as empty messages.
     */
    public static final int RESULT_OK = 0;

    public static final int RESULT_ERROR = 1;

    public static final int RESULT_PASS = 2;

    public static final int RESULT_RESIGN = 3;

    /**
     * Posted by SendQueueTask once the queue is drained, and only when it was given a Handler.
     */
    public static final int QUEUE_DONE = 4;

    /**
     * Column letters for converting vertices; 'i' is left out as GTP vertex letters do. The array
     * stays sorted, which lets parseVertex use a binary search; index 15 maps to 'q'.
     */
    public static final char[] intToChar = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };

    private static final String RESIGNED = "resign";

    private static final String PASS = "pass";

    /**
     * Used to flip rows between GTP, where row 1 is the bottom, and the 0-based rows used here,
     * which count from the top; it changes only through setBoardSize.
     */
    private static int mBoardSize = 19;

    /**
     * While mUseQueue is set, or commands are still waiting here, send() appends commands here
     * instead of sending them. They go out in order when sendQueue runs.
     */
    private static LinkedList<String> mQueue = new LinkedList<>();

    /**
     * When true, send() queues commands instead of sending them; set by startQueue, cleared by
     * sendQueue and by MoveRequestTask before it sends waiting commands.
     */
    private static boolean mUseQueue = false;

    /**
     * The most recent task started by getMove, kept so that a new request, clearBoard or loadSgf
     * can cancel it.
     */
    private static MoveRequestTask mLastMoveRequest;

    /**
     * A cancelled request that already got its move sends undo to the engine and posts no message,
     * since AsyncTask calls onCancelled instead of onPostExecute after cancel.
     */
    public final static void cancelMoveRequest() {
        if (mLastMoveRequest != null) {
            mLastMoveRequest.cancel(true);
        }
    }

    public static void clearBoard(final IGtpAccess client) {
        // Cancelling first means a move generated for the old position is undone rather than
        // reported.
        cancelMoveRequest();
        send(client, "clear_board");
    }

    /**
     * Returns false without starting anything when the client can't estimate; otherwise the result
     * arrives later on the Handler.
     */
    public static boolean estimateTerritory(final IGtpAccess client, final Handler handler) {
        if (client.canEstimateTerritory()) {
            (new EstimateTerritoryTask(client, handler)).execute();
            return true;
        }
        return false;
    }

    /**
     * Hands the SGF file to an external scorer activity, whose result comes back through
     * onActivityResult with requestCode; returns false when no activity handles the scorer's
     * action.
     */
    public static boolean estimateTerritory(final Activity context, final int requestCode, final GtpScorerInfo info, final File sgfPath) {
        Intent intent = new Intent(info.action);
        intent.putExtra("path", Uri.fromFile(sgfPath));
        try {
            context.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w("gtp", "Couldn't find scorer activity", e);
        }
        return false;
    }

    /**
     * Returns the id that is carried back in the RESULT_OK Bundle so callers can match replies to
     * requests; ids start at 0 and rise by one per request. While queue mode is on it returns -1
     * and starts nothing.
     */
    public static int getMove(final IGtpAccess client, final boolean isBlack, final Handler callback) {
        if (mUseQueue) {
            return -1;
        }
        if (mLastMoveRequest != null) {
            mLastMoveRequest.cancel(true);
        }
        mLastMoveRequest = new MoveRequestTask(client, callback);
        mLastMoveRequest.execute(isBlack);
        return mLastMoveRequest.id;
    }

    public static String getFinalScore(final IGtpAccess client) {
        return parseSuccess(client.sendGTP("final_score"));
    }

    /**
     * Each installed service that answers the player action becomes one GtpPlayerInfo; the list is
     * empty when none are installed.
     */
    public static List<GtpPlayerInfo> getPlayers(Context context) {
        final List<GtpPlayerInfo> players = new LinkedList<>();
        final PackageManager mgr = context.getPackageManager();
        final Intent intent = new Intent("org.dalbevia.gtp.GtpPlayer");
        final List<ResolveInfo> resolved = mgr.queryIntentServices(intent, PackageManager.GET_SERVICES);
        for (ResolveInfo info : resolved) {
            players.add(new GtpPlayerInfo(info, mgr));
        }
        return players;
    }

    /**
     * Works like getPlayers, but scorers are found as activities rather than services.
     */
    public static List<GtpScorerInfo> getScorers(Context context) {
        final List<GtpScorerInfo> scorers = new LinkedList<>();
        final PackageManager mgr = context.getPackageManager();
        final Intent intent = new Intent("org.dalbevia.gtp.GtpScorer");
        final List<ResolveInfo> resolved = mgr.queryIntentActivities(intent,
                PackageManager.GET_ACTIVITIES);
        for (ResolveInfo info : resolved) {
            scorers.add(new GtpScorerInfo(info, mgr));
        }
        return scorers;
    }

    public static boolean isQueue() {
        synchronized (mQueue) {
            return mUseQueue;
        }
    }

    public static void loadSgf(final IGtpAccess client, final String path) {
        if (mLastMoveRequest != null) {
            mLastMoveRequest.cancel(true);
        }
        send(client, String.format("loadsgf %s", path));
    }

    /**
     * Reads the numeric id between the first character and the first space: "=12 d4" gives 12,
     * while "= d4" gives -1 because its second character is not a digit.
     */
    public static int parseId(final String response) {
        int id = -1;
        if (response.length() >= 2 && Character.isDigit(response.charAt(1))) {
            final int idEnd = response.indexOf(' ');
            id = Integer.parseInt(response.substring(1, idEnd));
        }
        return id;
    }

    public static void parseEstimateTerritory(final String response, final Bundle data) {
        // The reply holds the score, the white vertices and the black vertices, separated by
        // colons. A negative limit keeps empty trailing fields, so "w+3.5:d4 e5:" still yields an
        // empty third part for black.
        final String[] parts = response.split(":", -2);
        data.putString("score", parts[0].trim());
        parseVertexList(parts[1], "white", data);
        parseVertexList(parts[2], "black", data);
    }

    private final static void parseVertexList(final String input, final String key, final Bundle data) {
        // An empty list trims to "", and splitting that gives one empty part. In that case the key
        // is left out of the Bundle rather than stored as an empty array.
        final String[] parts = input.trim().split(" ");
        if (parts.length == 0 || parts[0].length() == 0) {
            return;
        }
        int i = 0;
        // Two ints are stored per vertex, x then y, so "d4 q16" on a 19x19 board becomes {3, 15,
        // 15, 3}.
        final int[] points = new int[parts.length * 2];
        for (String part : parts) {
            parseVertex(part, points, i);
            i += 2;
        }
        data.putIntArray(key, points);
    }

    /**
     * If string starts with "=", returns part after "=" and optionnal id. Else,
     * returns null.
     */
    public static String parseSuccess(final String response) {
        // An id form such as "=12 d4" keeps what follows the first space, and "= d4" drops "= "
        // and trims; both give "d4". Null replies and replies not starting with '=' give null.
        if (response != null && response.startsWith("=")) {
            if (Character.isDigit(response.charAt(1))) {
                return response.substring(response.indexOf(' ') + 1);
            } else {
                return response.substring(2).trim();
            }
        }
        return null;
    }

    /**
     * Converts a lower-case GTP vertex into a 0-based column and a top-down row. On 19x19, "d4"
     * gives x 3 and y 18 - 3 = 15, and "q16" reads a two-digit row and gives x 15, y 3. The
     * replies passed in here are lower-cased first, matching intToChar.
     */
    public static void parseVertex(final String vertex, final int[] dest, final int offset) {
        char x = vertex.charAt(0);
        dest[offset] = Arrays.binarySearch(intToChar, x);
        // Only the third character is checked, so a row is read as one or two digits.
        final int yLen = (vertex.length() >= 3 && Character.isDigit(vertex.charAt(2))) ? 2 : 1;
        dest[offset + 1] = Integer.parseInt(vertex.substring(1, yLen + 1)) - 1;
        dest[offset + 1] = (mBoardSize - 1) - dest[offset + 1];
    }

    /**
     * Any negative x sends a pass. Otherwise this inverts parseVertex: x 15, y 3 on 19x19 becomes
     * "play black q16".
     */
    public static void play(final IGtpAccess client, final boolean isBlack, final int x, final int y) {
        if (x < 0) {
            send(client, String.format("play %s pass", isBlack ? "black" : "white"));
        } else {
            send(client, String.format("play %s %c%d", isBlack ? "black" : "white", intToCoord(x), mBoardSize - y));
        }
    }

    /**
     * Queue mode makes clear_board and loadsgf wait in order; sendQueue then sends them on a
     * background task and posts QUEUE_DONE to the handler. Until queue mode ends, getMove returns
     * -1.
     */
    public static void rebase(final IGtpAccess client, final String path, final Handler handler) {
        startQueue();
        clearBoard(client);
        loadSgf(client, path);
        sendQueue(client, handler);
    }

    /**
     * Returns null when the command was queued, so only a direct send yields the engine's reply.
     */
    private final static String send(final IGtpAccess client, final String command) {
        synchronized (mQueue) {
            // Queuing while commands still wait, even with the flag off, keeps a new command from
            // overtaking them.
            if (mUseQueue || !mQueue.isEmpty()) {
                mQueue.addLast(command);
                return null;
            }
        }
        // Sending outside the lock means a slow engine reply does not block other threads that are
        // queuing commands.
        return client.sendGTP(command);
    }

    public static void sendQueue(final IGtpAccess client, final Handler handler) {
        synchronized (mQueue) {
            // The flag is cleared before the drain starts; commands issued before the drain has
            // emptied the list still join it, behind the waiting ones.
            mUseQueue = false;
            // With nothing queued, no task starts and the handler gets no QUEUE_DONE.
            if (mQueue.size() > 0) {
                (new SendQueueTask(client, handler)).execute();
            }
        }
    }

    public static void startQueue() {
        synchronized (mQueue) {
            mUseQueue = true;
            // Clearing drops any commands still waiting when queue mode begins.
            mQueue.clear();
        }
    }

    public static void undo(final IGtpAccess client) {
        send(client, "undo");
    }

    private static char intToCoord(final int x) {
        return intToChar[x];
    }

    public static void setBoardSize(final IGtpAccess client, final int size) {
        if (client != null) {
            send(client, String.format("boardsize %d", size));
        }
        // Stored even when client is null, so later vertex conversions use the new size.
        mBoardSize = size;
    }

    public static void setHandicap(final IGtpAccess client, final int handicap) {
        send(client, String.format("fixed_handicap %d", handicap));
    }

    public static void setKomi(final IGtpAccess client, final float komi) {
        // Locale.US keeps a dot as the decimal separator, so komi 6.5 goes out as "komi 6.500000".
        send(client, String.format(Locale.US, "komi %f", komi));
    }

    public static void setLevel(final IGtpAccess client, final int level) {
        send(client, String.format("level %d", level));
    }

    /**
     * Asks the engine for a territory estimate off the main thread. On success it posts the parsed
     * Bundle, with keys score, white and black, to the Handler as RESULT_OK; on a failed reply it
     * posts RESULT_ERROR.
     */
    private final static class EstimateTerritoryTask extends AsyncTask<Void, Void, String> {

        private final IGtpAccess mClient;

        private final Handler mHandler;

        public EstimateTerritoryTask(final IGtpAccess client, final Handler handler) {
            mClient = client;
            mHandler = handler;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Polls every 100 ms until connected; cancelling ends the wait.
            while (!mClient.isConnected() && !isCancelled()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            if (isCancelled()) {
                return null;
            }
            // Sent directly rather than through send(), so it goes out even while queue mode is
            // on.
            final String response = mClient.sendGTP("dhl-estimate_territory");
            String result = parseSuccess(response);
            return (result != null) ? result.toLowerCase() : null;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response == null) {
                mHandler.sendEmptyMessage(RESULT_ERROR);
            } else {
                final Bundle data = new Bundle();
                parseEstimateTerritory(response, data);
                final Message msg = mHandler.obtainMessage(RESULT_OK);
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        }
    }

    private final static class MoveRequestTask extends AsyncTask<Boolean, Void, String> {

        /**
         * Shared across all tasks, so each request gets a new id.
         */
        private static int mLastId = 0;

        /**
         * A single buffer shared by every task and guarded by its own lock while a reply is parsed
         * into it.
         */
        private final static int[] sMove = new int[2];

        private final IGtpAccess mClient;

        private final Handler mHandler;

        final int id;

        public MoveRequestTask(final IGtpAccess client, final Handler handler) {
            mClient = client;
            mHandler = handler;
            id = mLastId++;
        }

        @Override
        protected String doInBackground(final Boolean... params) {
            final boolean isBlack = params[0];
            while (!mClient.isConnected() && !isCancelled()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            if (isCancelled()) {
                return null;
            }
            // Commands still waiting are sent here, before this request takes the queue for
            // itself: a drain task would only run after this one on the serial executor.
            synchronized (mQueue) {
                mUseQueue = false;
            }
            new SendQueueTask(mClient, null).doInBackground();
            Log.d("igo", "MoveRequestTask#lock");
            // Queue mode during genmove holds back play, undo and other commands issued meanwhile,
            // so they reach the engine after the move rather than during it.
            startQueue();
            final String response = mClient.sendGTP(String.format("genmove %s", isBlack ? "black" : "white"));
            Log.d("gtp", "MoveRequestTask::response=" + response);
            final String result = parseSuccess(response);
            if (result == null) {
                // Queue mode is ended on each of the three exits so that held-back commands go
                // out.
                sendQueue(mClient, null);
                return null;
            } else if (isCancelled()) {
                mClient.sendGTP("undo");
                sendQueue(mClient, null);
                return null;
            }
            sendQueue(mClient, null);
            Log.d("igo", "MoveRequestTask#release");
            return result.toLowerCase();
        }

        @Override
        protected void onPostExecute(String response) {
            // Resign and pass are matched as substrings before the reply is parsed as a vertex.
            if (response == null) {
                mHandler.sendEmptyMessage(RESULT_ERROR);
            } else if (response.contains(RESIGNED)) {
                mHandler.sendEmptyMessage(RESULT_RESIGN);
            } else if (response.contains(PASS)) {
                mHandler.sendEmptyMessage(RESULT_PASS);
            } else {
                final Message msg = mHandler.obtainMessage(RESULT_OK);
                synchronized (sMove) {
                    parseVertex(response, sMove, 0);
                    final Bundle data = new Bundle();
                    data.putInt("x", sMove[0]);
                    data.putInt("y", sMove[1]);
                    // The request id from getMove travels with the coordinates.
                    data.putInt("id", id);
                    msg.setData(data);
                }
                mHandler.sendMessageDelayed(msg, 100);
            }
        }
    }

    /**
     * Empties the shared command queue on a background thread. MoveRequestTask also calls
     * doInBackground directly on its own thread; in that case onPostExecute never runs and no
     * QUEUE_DONE is posted.
     */
    private static final class SendQueueTask extends AsyncTask<Void, Void, Void> {

        IGtpAccess mClient;

        Handler mHandler;

        public SendQueueTask(final IGtpAccess client, final Handler handler) {
            mClient = client;
            mHandler = handler;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Sends commands one by one until the queue is empty. This includes any added while it
            // runs. Each is sent under the list's lock, so send() and startQueue wait meanwhile.
            while (true) {
                synchronized (mQueue) {
                    if (mQueue.isEmpty()) {
                        return null;
                    }
                    mClient.sendGTP(mQueue.removeFirst());
                }
            }
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(QUEUE_DONE);
            }
        }
    }
}
