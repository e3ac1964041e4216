/*
 * Shows the start screen and turns each button tap into an Intent for the matching screen.
 * onCreate makes the activity itself the click listener for every id in BUTTONS, and onClick
 * builds one Intent per tap and starts it. onResume checks for the autosave file every time the
 * screen comes back to the front, so the resume button appears or hides to match. Continue and
 * resume both open PlayGameActivity. Continue sets only a boolean extra, while resume also passes
 * the autosave file as the Intent's data together with the quickload extra.
 */
package net.braririo.igo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;

import net.braririo.igo.goban.JosekiActivity;
import net.braririo.igo.goban.PlayGameActivity;
import net.braririo.igo.goban.ReviewGameActivity;
import net.braririo.igo.goban.StudyActivity;
import net.braririo.igo.goban.TsumegoActivity;

import org.dalbevia.gtp.R;

/**
 * The start screen: one button for each mode. Resume is only offered while an autosave exists.
 */
public class HomeActivity extends SherlockActivity implements View.OnClickListener {
    /**
     * Only these ids get the shared listener, so a button added to the layout but not to this
     * array never reaches onClick.
     */
    private static final int[] BUTTONS = { R.id.home_btn_new, R.id.home_btn_continue,
            R.id.home_btn_resume, R.id.home_btn_review, R.id.home_btn_study,
            R.id.home_btn_tsumego, R.id.home_btn_joseki, R.id.home_btn_tools,
            R.id.home_btn_settings };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        for (int id : BUTTONS)
            findViewById(id).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs in onResume rather than onCreate so that a save written or deleted while
        // another screen was open shows up on return. GONE also gives up the button's layout
        // space, which INVISIBLE would keep.
        findViewById(R.id.home_btn_resume).setVisibility(
                PlayGameActivity.getAutoSaveFile(this).exists() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        final Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.home_btn_new:
                intent.setClass(this, GameCreatorActivity.class);
                break;
            case R.id.home_btn_continue:
                intent.setClass(this, PlayGameActivity.class);
                intent.putExtra(PlayGameActivity.EXTRA_CONTINUE, true);
                break;
            case R.id.home_btn_resume:
                intent.setClass(this, PlayGameActivity.class);
                // The autosave file travels as a file Uri in the Intent's data, and the quickload
                // extra marks the request as a resume.
                intent.setData(Uri.fromFile(PlayGameActivity.getAutoSaveFile(this)));
                intent.putExtra(PlayGameActivity.EXTRA_QUICKLOAD, true);
                break;
            case R.id.home_btn_review:
                intent.setClass(this, ReviewGameActivity.class);
                break;
            case R.id.home_btn_study:
                intent.setClass(this, StudyActivity.class);
                break;
            case R.id.home_btn_tsumego:
                intent.setClass(this, TsumegoActivity.class);
                break;
            case R.id.home_btn_joseki:
                intent.setClass(this, JosekiActivity.class);
                break;
            case R.id.home_btn_tools:
                intent.setClass(this, ToolsActivity.class);
                break;
            case R.id.home_btn_settings:
            // The settings case shares the default branch, so any other id that reaches onClick
            // opens Preferences as well.
            default:
                intent.setClass(this, Preferences.class);
                break;
        }
        startActivity(intent);
    }
}
