// Part of the stand-ins for the GTP engine and scorer apps (other apps, not rebuilt): a Go board
// that plays stones with captures, refuses occupied, suicide and simple-ko points, takes moves
// back, and counts itself by area (stones plus empty regions bordered by one colour only).
package standin.gtp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class GoBoard {
    public static final int EMPTY = 0, BLACK = 1, WHITE = 2;

    public int size;
    public float komi;
    /** Indexed [column][row], row 0 at the bottom as in GTP vertices. */
    private int[][] mPoints;
    /** The position before each move played (passes too), newest first. */
    private final LinkedList<int[][]> mBefore = new LinkedList<>();

    public GoBoard(int size) {
        setSize(size);
    }

    public void setSize(int size) {
        this.size = size;
        clear();
    }

    public void clear() {
        mPoints = new int[size][size];
        mBefore.clear();
    }

    public int get(int x, int y) {
        return mPoints[x][y];
    }

    /** A negative x passes. An illegal point returns false and leaves the board as it was. */
    public boolean play(int color, int x, int y) {
        final int[][] next = new int[size][];
        for (int i = 0; i < size; i++)
            next[i] = mPoints[i].clone();
        if (x >= 0) {
            if (x >= size || y < 0 || y >= size || next[x][y] != EMPTY)
                return false;
            next[x][y] = color;
            for (int[] n : neighbours(x, y)) {
                final List<int[]> group = region(next, n[0], n[1]);
                if (next[n[0]][n[1]] == 3 - color && (borders(next, group) & 1 << EMPTY) == 0)
                    for (int[] p : group)
                        next[p[0]][p[1]] = EMPTY;
            }
            // no liberty left is suicide; the position before the last move again is a ko retake
            if ((borders(next, region(next, x, y)) & 1 << EMPTY) == 0
                    || (!mBefore.isEmpty() && Arrays.deepEquals(next, mBefore.peek())))
                return false;
        }
        mBefore.push(mPoints);
        mPoints = next;
        return true;
    }

    public boolean undo() {
        if (mBefore.isEmpty())
            return false;
        mPoints = mBefore.pop();
        return true;
    }

    public boolean lastWasPass() {
        return !mBefore.isEmpty() && Arrays.deepEquals(mBefore.peek(), mPoints);
    }

    /** Empty points whose region touches stones of this colour only. */
    public List<int[]> territory(int color) {
        final List<int[]> owned = new ArrayList<>();
        final boolean[][] seen = new boolean[size][size];
        for (int x = 0; x < size; x++)
            for (int y = 0; y < size; y++)
                if (mPoints[x][y] == EMPTY && !seen[x][y]) {
                    final List<int[]> empty = region(mPoints, x, y);
                    for (int[] p : empty)
                        seen[p[0]][p[1]] = true;
                    if ((borders(mPoints, empty) & ~(1 << EMPTY)) == 1 << color)
                        owned.addAll(empty);
                }
        return owned;
    }

    /** Black's area minus white's area and komi: above 0 black wins. */
    public float score() {
        int diff = territory(BLACK).size() - territory(WHITE).size();
        for (int[] column : mPoints)
            for (int p : column)
                diff += p == BLACK ? 1 : p == WHITE ? -1 : 0;
        return diff - komi;
    }

    public List<int[]> neighbours(int x, int y) {
        final List<int[]> around = new ArrayList<>(4);
        final int[][] steps = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
        for (int[] s : steps)
            if (x + s[0] >= 0 && x + s[0] < size && y + s[1] >= 0 && y + s[1] < size)
                around.add(new int[] { x + s[0], y + s[1] });
        return around;
    }

    /** The points joined to (x, y) that hold what it holds. */
    private List<int[]> region(int[][] points, int x, int y) {
        final List<int[]> found = new ArrayList<>();
        final boolean[][] in = new boolean[size][size];
        in[x][y] = true;
        found.add(new int[] { x, y });
        for (int i = 0; i < found.size(); i++)
            for (int[] n : neighbours(found.get(i)[0], found.get(i)[1]))
                if (!in[n[0]][n[1]] && points[n[0]][n[1]] == points[x][y]) {
                    in[n[0]][n[1]] = true;
                    found.add(n);
                }
        return found;
    }

    /** What the region and its neighbours hold, one bit (1 << EMPTY, BLACK, WHITE) each. */
    private int borders(int[][] points, List<int[]> region) {
        int bits = 0;
        for (int[] p : region)
            for (int[] n : neighbours(p[0], p[1]))
                bits |= 1 << points[n[0]][n[1]];
        return bits;
    }
}
