/*
 * Activity that scores a game file for a caller. onCreate reads a Uri extra "path", has the
 * subclass hook doScore run the engine on that file, parses the GTP reply as a territory estimate
 * and returns it in the result bundle along with the path. Subclasses must override onInit to
 * return true, since the default cancels every request.
 */
package org.dalbevia.gtp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

public class GtpScorer extends Activity {
	public static final String GTP_ACTION = "org.dalbevia.gtp.GtpScorer";

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		Intent intent = getIntent();
		if (intent == null) {
			Log.w("gtp", "GtpScorer called without intent (wtf?)");
			finish();
			return;
		}

		if (!onInit()) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// extract the path
		Uri path = intent.getParcelableExtra("path");

		final Intent result = new Intent();
		// A missing path finishes without setting a result, which leaves the activity's default
		// RESULT_CANCELED.
		if (path != null) {
			final File file = new File(path.getPath());
			if (file != null && file.exists() && file.canRead()
					&& file.isFile()) {
				String response = doScore(file);

				String data = GtpUtils.parseSuccess(response);
				// parseSuccess gives null for a reply that is not a success, and that cancels the
				// request.
				if (data == null) {
				    setResult(RESULT_CANCELED);
					Log.e("gtp", "sgf read failed");
				}
				else {

					Bundle scoreBundle = new Bundle();
					Log.d("gtp", "estimate: " + data.toLowerCase());
					GtpUtils.setBoardSize(null, getBoardSize());
					GtpUtils.parseEstimateTerritory(data.toLowerCase(),
							scoreBundle);
					result.putExtras(scoreBundle);
					result.putExtra("path", path);
	                setResult(RESULT_OK, result);
				}
			} else {
				Log.e("gtp", "Couldn't locate/read sgf file");
				setResult(RESULT_CANCELED);
			}
		}
		finish();
	}

	/**
	 * Override if you need to perform some initialization of your own before
	 * doScore is called.
	 * 
	 * @return true on success, false on failure
	 */
	protected boolean onInit() {
		return false;
	}

	protected String doScore(File path) {
		return null;
	}

	protected int getBoardSize() {
		return 19;
	}
}
