// Stand-in for a GTP engine app (another app, not rebuilt): a Service whose binder answers the GTP
// commands the app sends (boardsize, clear_board, komi, fixed_handicap, level, play, undo, genmove,
// final_score, dhl-estimate_territory) from the board it is told. genmove plays the first legal
// point that is not its own eye, or passes when there is none or when the opponent has just passed
// and the count favours it; the scores and the territory estimate count the board.
package standin.gtp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Arrays;
import java.util.List;

import org.dalbevia.gtp.IGtpClient;

public class EngineService extends Service {
    private final Engine mEngine = new Engine();

    @Override
    public IBinder onBind(Intent intent) {
        return mEngine;
    }

    static final class Engine extends IGtpClient.Stub {
        private final GoBoard mBoard = new GoBoard(19);

        @Override
        public boolean canEstimateTerritory() {
            return true;
        }

        /** "[id] command args" gives "=[id] result" or "?[id] error". */
        @Override
        public synchronized String sendGTP(String command) {
            final String[] words = command.trim().split("\\s+");
            final int first = words[0].matches("\\d+") ? 1 : 0;
            final String id = first == 1 ? words[0] : "";
            try {
                final String result = run(words[first],
                        Arrays.copyOfRange(words, first + 1, words.length));
                return "=" + id + (result.length() > 0 ? " " + result : "");
            } catch (RuntimeException e) {
                return "?" + id + " " + e.getMessage();
            }
        }

        private String run(String command, String[] args) {
            switch (command) {
                case "boardsize":
                    mBoard.setSize(Integer.parseInt(args[0]));
                    return "";
                case "clear_board":
                    mBoard.clear();
                    return "";
                case "komi":
                    mBoard.komi = Float.parseFloat(args[0]);
                    return "";
                case "level":
                    return "";
                case "fixed_handicap":
                    return handicap(Integer.parseInt(args[0]));
                case "play":
                    final int[] at = point(args[1]);
                    if (!mBoard.play(color(args[0]), at[0], at[1]))
                        throw new IllegalArgumentException("illegal move");
                    return "";
                case "undo":
                    if (!mBoard.undo())
                        throw new IllegalArgumentException("cannot undo");
                    return "";
                case "genmove":
                    return genmove(color(args[0]));
                case "final_score":
                    return score(mBoard.score());
                case "dhl-estimate_territory":
                    return estimate(mBoard);
            }
            throw new IllegalArgumentException("unknown command");
        }

        private String genmove(int color) {
            final float lead = color == GoBoard.BLACK ? mBoard.score() : -mBoard.score();
            if (!(mBoard.lastWasPass() && lead > 0))
                for (int y = 0; y < mBoard.size; y++)
                    for (int x = 0; x < mBoard.size; x++)
                        if (mBoard.get(x, y) == GoBoard.EMPTY && !isEye(color, x, y)
                                && mBoard.play(color, x, y))
                            return vertex(x, y);
            mBoard.play(color, -1, -1);
            return "pass";
        }

        private boolean isEye(int color, int x, int y) {
            for (int[] n : mBoard.neighbours(x, y))
                if (mBoard.get(n[0], n[1]) != color)
                    return false;
            return true;
        }

        /** The usual star points: corners first, then the sides, the centre for odd counts. */
        private String handicap(int count) {
            if (count < 2 || count > 9)
                throw new IllegalArgumentException("invalid handicap");
            final int lo = mBoard.size >= 13 ? 3 : 2, hi = mBoard.size - 1 - lo,
                    mid = mBoard.size / 2;
            final int[][] spots = { { lo, lo }, { hi, hi }, { lo, hi }, { hi, lo }, { lo, mid },
                    { hi, mid }, { mid, lo }, { mid, hi } };
            final int sides = count < 5 ? count : count < 6 ? 4 : count < 8 ? 6 : 8;
            final StringBuilder placed = new StringBuilder();
            for (int i = 0; i < count; i++) {
                final int[] p = i < sides ? spots[i] : new int[] { mid, mid };
                mBoard.play(GoBoard.BLACK, p[0], p[1]);
                placed.append(i > 0 ? " " : "").append(vertex(p[0], p[1]));
            }
            return placed.toString();
        }

        private static int color(String name) {
            // Any word not starting with b counts as white here, whereas GTP answers colours other
            // than b, black, w and white with a syntax error.
            return name.toLowerCase().startsWith("b") ? GoBoard.BLACK : GoBoard.WHITE;
        }

        /** "D4" gives {3, 3}: the column letters skip I, rows count from the bottom. */
        private static int[] point(String vertex) {
            final String v = vertex.toLowerCase();
            if (v.equals("pass"))
                return new int[] { -1, -1 };
            final char c = v.charAt(0);
            return new int[] { c - 'a' - (c > 'i' ? 1 : 0), Integer.parseInt(v.substring(1)) - 1 };
        }
    }

    static String vertex(int x, int y) {
        return (char) ('A' + x + (x >= 8 ? 1 : 0)) + String.valueOf(y + 1);
    }

    /** "B+3.5", "W+7" or "0". */
    static String score(float score) {
        final float abs = Math.abs(score);
        return score == 0 ? "0" : (score > 0 ? "B+" : "W+")
                + (abs == (int) abs ? String.valueOf((int) abs) : String.valueOf(abs));
    }

    /** "score:white territory:black territory", as dhl-estimate_territory answers. */
    static String estimate(GoBoard board) {
        return score(board.score()) + ":" + vertices(board.territory(GoBoard.WHITE)) + ":"
                + vertices(board.territory(GoBoard.BLACK));
    }

    private static String vertices(List<int[]> points) {
        final StringBuilder list = new StringBuilder();
        for (int[] p : points)
            list.append(list.length() > 0 ? " " : "").append(vertex(p[0], p[1]));
        return list.toString();
    }
}
