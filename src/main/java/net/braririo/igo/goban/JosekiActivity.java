/*
 * A study screen for joseki trees. A node's comment is its C property if present; otherwise it is
 * a message telling a loaded leaf apart from a leaf whose children are not loaded. The model gets
 * two JosekiPlayerState instances that pass the turn between black and white, starting with black.
 * The pass button is enabled only when the current node has a child at (-1, -1), and the default
 * SGF folder is a joseki directory under external storage.
 */
package net.braririo.igo.goban;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.model.Model;
import net.braririo.igo.model.ModelState;
import net.braririo.igo.model.states.JosekiPlayerState;

import org.dalbevia.gtp.R;

public class JosekiActivity extends StudyActivity {

    @Override
    protected String createCommentsForNode(IHistoryNode node) {

        HistoryProperties propertiesNode = node.getProperties();
        if (propertiesNode.has(Property.Type.C)) {
            return propertiesNode.getText(Property.Type.C);
        }

        // If we have no kids, then we're at the end of the list
        if (node.size() == 0 && node.isLoaded()) {
            // No children on a loaded node means this really is the end of the variation.
            return getString(R.string.variation_end);

        } else if (node.size() == 0) {
            // No children on a node that is not loaded gets the variation_404 message instead.
            return getString(R.string.variation_404);
        }

        // Nodes that have children but no C property return an empty string rather than null.
        return "";
    }

    @Override
    protected void doPreload() {
        // we don't load anything
    }

    @Override
    protected void prepareModelState(Model model) {
        model.setMessenger(this);

        model.register(new JosekiPlayerState(ModelState.Type.PLAYER_BLACK, ModelState.Type.PLAYER_WHITE));
        model.register(new JosekiPlayerState(ModelState.Type.PLAYER_WHITE, ModelState.Type.PLAYER_BLACK));
        model.setInitialState(ModelState.Type.PLAYER_BLACK);
    }

    @Override
    protected View onCreateDrawer(LayoutInflater inflater, ViewGroup container, Model model) {
        return null; // we create no custom drawers
    }

    @Override
    protected void prepareActionView() {
        // joseki don't get this.
    }

    @Override
    protected void onHistoryChange(IHistoryNode n) {
        super.onHistoryChange(n);

        View btnPass = findViewById(R.id.button_pass);
        if (btnPass != null) {
            // The child found at (-1, -1) is treated as the pass reply here, so the button is
            // disabled when no such child exists.
            btnPass.setEnabled(n.getKidFor(-1, -1) != null);
        }
    }

    @Override
    protected File getDefaultDirectory() {
        return getDefaultDirectory(this);
    }

    /**
     * Static so other code can get the path without an activity; it resolves to wegoigo/joseki
     * under external storage.
     */
    public static File getDefaultDirectory(Context context) {
        return new File(new File(Environment.getExternalStorageDirectory(), "wegoigo"),
                        "joseki");
    }

}
