/*
 * Drives GtpUtils against a fake IGtpAccess that records each command and returns one preset
 * reply, with a main-looper Handler keeping the Message each asynchronous call posts. The first
 * test feeds replies for moves, passes, resignations, errors, final scores and territory
 * estimates, and checks the coordinates and result codes they become. The second holds AsyncTask's
 * serial executor closed while calls are queued, then checks the order in which their commands
 * reach the engine. The third checks that territory lists with a space after each colon are still
 * read.
 */
package org.dalbevia.gtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import net.braririo.igo.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GtpUtilsTest {
    /** The engine's next reply, whatever the command. */
    private String mReply;
    /**
     * A copy made with Message.obtain, because the looper recycles the original once handleMessage
     * returns.
     */
    private Message mAnswer;
    /** Every command the engine is sent. */
    private final List<String> mSent = new Vector<>();

    private final IGtpAccess mEngine = new IGtpAccess() {
        public String sendGTP(String command, int id) {
            return null;
        }

        public String sendGTP(String command) {
            mSent.add(command);
            return mReply;
        }

        public boolean canEstimateTerritory() {
            return true;
        }

        public boolean isConnected() {
            return true;
        }
    };

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            mAnswer = Message.obtain(msg);
        }
    };

    /**
     * Sets the reply, asks for a move, and lets StandIns.settle run the work; the test then reads
     * the Message the handler kept.
     */
    private Message moveFor(String reply) throws InterruptedException {
        mReply = reply;
        GtpUtils.getMove(mEngine, true, mHandler);
        StandIns.settle();
        return mAnswer;
    }

    @Test
    public void repliesAreReadAsMovesPassesResignationsScoresAndTerritory() throws Exception {
        GtpUtils.setBoardSize(null, 19);
        Bundle move = moveFor("= Q16").getData();
        assertEquals(15, move.getInt("x"));
        assertEquals(3, move.getInt("y"));
        // An id after "=" and lower-case letters are accepted: d4 gives x 3 and y 19 - 4 = 15.
        move = moveFor("=4 d4").getData();
        assertEquals(3, move.getInt("x"));
        assertEquals(15, move.getInt("y"));
        // Passes and resignations come back only as Message.what, whatever the letter case.
        assertEquals(GtpUtils.RESULT_PASS, moveFor("= PASS").what);
        assertEquals(GtpUtils.RESULT_RESIGN, moveFor("= resign").what);
        assertEquals(GtpUtils.RESULT_ERROR, moveFor("? illegal move").what);

        // getFinalScore answers directly rather than through the handler, with the reply's "= "
        // removed.
        mReply = "= W+3.5";
        assertEquals("W+3.5", GtpUtils.getFinalScore(mEngine));

        // The reply is score:white points:black points; T19 is (18, 0), A1 is (0, 18) and J2 is
        // (8, 17), flattened into x, y pairs.
        mReply = "= W+3.5:T19:A1 J2";
        GtpUtils.estimateTerritory(mEngine, mHandler);
        StandIns.settle();
        assertEquals(GtpUtils.RESULT_OK, mAnswer.what);
        // The score comes back lower-cased.
        assertEquals("w+3.5", mAnswer.getData().getString("score"));
        assertArrayEquals(new int[] { 18, 0 }, mAnswer.getData().getIntArray("white"));
        assertArrayEquals(new int[] { 0, 18, 8, 17 }, mAnswer.getData().getIntArray("black"));
        // Empty lists leave both keys out rather than giving empty arrays.
        mReply = "= B+1::";
        GtpUtils.estimateTerritory(mEngine, mHandler);
        StandIns.settle();
        assertFalse(mAnswer.getData().containsKey("white") || mAnswer.getData().containsKey("black"));
    }

    /** Holds the background tasks back until the latch is counted down. */
    private static CountDownLatch holdTasks() {
        // The queued task blocks on the latch, and SERIAL_EXECUTOR runs one task at a time in
        // order, so every task queued after it waits too until countDown.
        final CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
            }
        });
        return gate;
    }

    @Test
    public void commandsReachTheEngineInTheOrderTheyWereGiven() throws Exception {
        mReply = "= pass";
        final Locale locale = Locale.getDefault();
        // German formatting writes decimals with a comma, so the expected "komi 6.500000" shows
        // that the komi is formatted without the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            CountDownLatch gate = holdTasks();
            GtpUtils.rebase(mEngine, "game.sgf", mHandler);
            GtpUtils.setKomi(mEngine, 6.5f);
            gate.countDown();
            StandIns.settle();
            // The rebase sends clear_board and then loadsgf, and the komi follows both, although
            // all three were queued before any ran.
            assertEquals(Arrays.asList("clear_board", "loadsgf game.sgf", "komi 6.500000"), mSent);
        } finally {
            Locale.setDefault(locale);
        }

        // a move request that finds commands queued sends them before its genmove
        mSent.clear();
        CountDownLatch gate = holdTasks();
        // true asks for a black move, as the expected genmove black shows.
        GtpUtils.getMove(mEngine, true, mHandler);
        // After startQueue, the play for white (false) at (3, 15), which reads as d4, goes out
        // ahead of the already queued genmove.
        GtpUtils.startQueue();
        GtpUtils.play(mEngine, false, 3, 15);
        gate.countDown();
        StandIns.settle();
        assertEquals(Arrays.asList("play white d4", "genmove black"), mSent);
    }

    @Test
    public void territoryListsWithASpaceAfterEachColonAreRead() throws Exception {
        GtpUtils.setBoardSize(null, 19);
        // The spaces are skipped: white gets A1 (0, 18), and black gets B1 and C1 (1, 18) and (2,
        // 18).
        mReply = "= B+2.5: A1: B1 C1";
        GtpUtils.estimateTerritory(mEngine, mHandler);
        StandIns.settle();
        assertArrayEquals(new int[] { 0, 18 }, mAnswer.getData().getIntArray("white"));
        assertArrayEquals(new int[] { 1, 18, 2, 18 }, mAnswer.getData().getIntArray("black"));
    }
}
