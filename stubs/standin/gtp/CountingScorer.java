// Stand-in for a scorer app (another app, not rebuilt): the activity the app starts with action
// org.dalbevia.gtp.GtpScorer and the SGF file in extra "path". It plays the file's main line
// (SZ, KM, AB, AW, B, W) on a GoBoard and answers its score and territory as
// dhl-estimate_territory does; GtpScorer turns that into the result.
package standin.gtp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.dalbevia.gtp.GtpScorer;

public class CountingScorer extends GtpScorer {
    private final GoBoard mBoard = new GoBoard(19);
    private String mSgf;
    private int mPos;

    @Override
    protected boolean onInit() {
        return true;
    }

    @Override
    protected String doScore(File path) {
        try {
            mSgf = new String(Files.readAllBytes(path.toPath()), "UTF-8");
        } catch (IOException e) {
            return "? " + e.getMessage();
        }
        mPos = mSgf.indexOf('(');
        tree(true);
        return "= " + EngineService.estimate(mBoard);
    }

    @Override
    protected int getBoardSize() {
        return mBoard.size;
    }

    /** Reads "(" nodes, variations ")" from mPos, playing only the first variation of each. */
    private void tree(boolean mainLine) {
        mPos++;
        while (mSgf.charAt(mPos) != ')') {
            final char c = mSgf.charAt(mPos);
            if (c == '(') {
                tree(mainLine);
                mainLine = false;
            } else if (Character.isUpperCase(c)) {
                final int start = mPos;
                while (Character.isUpperCase(mSgf.charAt(mPos)))
                    mPos++;
                final String name = mSgf.substring(start, mPos);
                while (mSgf.charAt(mPos) == '[') {
                    final int end = valueEnd(mPos + 1);
                    if (mainLine)
                        apply(name, mSgf.substring(mPos + 1, end));
                    mPos = end + 1;
                    while (Character.isWhitespace(mSgf.charAt(mPos)))
                        mPos++;
                }
            } else {
                mPos++;
            }
        }
        mPos++;
    }

    private int valueEnd(int from) {
        int end = from;
        while (mSgf.charAt(end) != ']')
            end += mSgf.charAt(end) == '\\' ? 2 : 1;
        return end;
    }

    private void apply(String name, String value) {
        if (name.equals("SZ")) {
            mBoard.setSize(Integer.parseInt(value.trim()));
        } else if (name.equals("KM")) {
            mBoard.komi = Float.parseFloat(value.trim());
        } else if (name.equals("B") || name.equals("W") || name.equals("AB") || name.equals("AW")) {
            final boolean pass = value.length() < 2 || value.equals("tt");
            // SGF points count rows from the top, the board from the bottom
            mBoard.play(name.endsWith("B") ? GoBoard.BLACK : GoBoard.WHITE,
                    pass ? -1 : value.charAt(0) - 'a',
                    pass ? -1 : mBoard.size - 1 - (value.charAt(1) - 'a'));
        }
    }
}
