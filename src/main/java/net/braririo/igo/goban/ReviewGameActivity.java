/*
 * Lets a user review and annotate a loaded game. A drawer of radio options switches the model
 * between play, delete-branch, stone placement, mark and label states, and a button or a long
 * click on the comments opens a comment editor. registerStates creates the annotation, label and
 * delete-branch states and registers them with the model, both when the model is prepared and on
 * restore; the activity keeps the first two. Dialog fragments collect text or confirmation, then
 * call back into the activity, which edits the current history node's properties and notifies the
 * history. The chosen option and annotation property are saved across recreation, and the chosen
 * radio button is clicked again on restore to rebuild its state.
 */
package net.braririo.igo.goban;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.actionbarsherlock.view.Menu;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistory;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.props.GameInfoText;
import net.braririo.igo.history.props.Label;
import net.braririo.igo.history.props.Move;
import net.braririo.igo.model.Model;
import net.braririo.igo.model.ModelState;
import net.braririo.igo.model.states.AnnotationState;
import net.braririo.igo.model.states.DeleteBranchState;
import net.braririo.igo.ui.TableRadioGroup;

import org.dalbevia.gtp.R;

public class ReviewGameActivity extends LoadsSgfGobanActivity implements
        TableRadioGroup.OnCheckedChangeListener, View.OnClickListener {

    public static final int DIALOG_LABEL = 201;
    public static final int DIALOG_COMMENTS = 202;
    
    /**
     * Id of the last checked drawer radio button; -1 means none has been chosen, and restore then
     * skips re-clicking.
     */
    private int mLastChecked = -1;
    /**
     * Annotation state registered with the model; the place and mark options set which property it
     * writes.
     */
    private AnnotationState mAnnotation;
    /**
     * Kept so onResume can point it at the current activity instance after recreation.
     */
    private LabelState mLabelState;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Allows a change only when the tapped point is exactly where the current node's move was
     * played; returns false on the root or any node with no move.
     */
    @Override
    protected boolean canChangeMove(int x, int y) {
        final IHistoryNode n = mModel.getHistory().get();
        final Move m = n.getMove();
        return m != null && m.equals(x, y);
    }
    
    @Override
    public void dispatchMessage(int what, Bundle data) {
    	switch(what) {
    	// The incoming bundle is passed on unchanged as the dialog's arguments, so it must carry
    	// the "x" and "y" ints that DeleteBranchDialog reads.
    	case MSG_DELETE_BRANCH:
    		DeleteBranchDialog.newInstance(data)
    			.show(getSupportFragmentManager(), "dbDiag");
    		break;
    		
        default:
            super.dispatchMessage(what, data);
    	    break;
    	}
    }

    /**
     * Old children are cleared first, so the drawer contents never stack up.
     */
    @Override
    protected View onCreateDrawer(LayoutInflater inflater, 
            ViewGroup root, Model model) {
        Log.d("igo","Review#onCreateDrawer");
        // Empties the root before inflating, and the view is inflated with attachToRoot false, so
        // it is the caller that adds the returned view.
        root.removeAllViews();
        final View view = inflater.inflate(R.layout.goban_drawer_review, root, false);

        final TableRadioGroup group = (TableRadioGroup)view.findViewById(R.id.drawer_review_root);
        group.setOnCheckedChangeListener(this);
        
        final Button editComments = (Button)view.findViewById(R.id.edit_comments);
        editComments.setOnClickListener(this);
        
        return view;
    }

    @Override
    public void onCheckedChanged(TableRadioGroup group, int checkedId) {
        // Every option closes the drawer and disables pass first; only the play option turns pass
        // back on.
        hideDrawer();
        
        final View pass = findViewById(R.id.button_pass);
        pass.setEnabled(false);
        
        mLastChecked = checkedId;
        
        // The play, delete-branch and label cases return with their own state; every other id,
        // including an unmatched one, falls through to the plain ANNOTATION state below.
        switch(checkedId) {
        case R.id.play:
            final IHistoryNode curr = mModel.getHistory().get();
            final Move m = curr.getMove();
            // The side to move is the opposite of the current node's move: white after a black
            // move, and black after a white move or when the node has no move.
            mModel.setState(m != null && m.isBlack() ? 
                    ModelState.Type.PLAYER_WHITE : ModelState.Type.PLAYER_BLACK);
            pass.setEnabled(true);
            return;
            
        case R.id.delete_branch:
        	mModel.setState(ModelState.Type.DELETE_BRANCH);
        	return;
        	
        case R.id.place_black:
            mAnnotation.setProperty(Property.Type.AB);
            break;
        case R.id.place_white:
            mAnnotation.setProperty(Property.Type.AW);
            break;
        case R.id.label:
            mModel.setState(ModelState.Type.ANNOTATION_LABEL);
            return;
            
        case R.id.mark_triangle:
            mAnnotation.setProperty(Property.Type.TR);
            break;
        case R.id.mark_square:
            mAnnotation.setProperty(Property.Type.SQ);
            break;
        case R.id.mark_circle:
            mAnnotation.setProperty(Property.Type.CR);
            break;
        case R.id.mark_mark:
            mAnnotation.setProperty(Property.Type.MA);
            break;
            
        case R.id.mark_select:
            mAnnotation.setProperty(Property.Type.SL);
            break;
        }
        mModel.setState(ModelState.Type.ANNOTATION);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_review, menu);
        return menu.hasVisibleItems();
    }
    
    @Override
    public void onCommentsLongClick() {
        doEditComments();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The label state holds only a weak, transient reference to its activity, so it is pointed
        // at this instance again in case the activity was recreated.
        if (mLabelState != null)
            mLabelState.setContext(this);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // States are not kept in the bundle, so new ones are registered and the saved annotation
        // property is put back into the new annotation state.
        if (mModel != null) {
            registerStates(mModel);
            
            final Property.Type type = 
                    (Property.Type) savedInstanceState.getSerializable("annotationProp");
            mAnnotation.setProperty(type);
            
        }
        final ModelState.Type state = mModel.getState();
        Log.d("igo","Review#restore: "+mModel.getState());
        if (state != null) {
            mModel.setState(state);
            final View pass = findViewById(R.id.button_pass);
            // Pass is enabled only in the two player states, matching what the play option does.
            pass.setEnabled(state == ModelState.Type.PLAYER_BLACK ||
                    state == ModelState.Type.PLAYER_WHITE);
        }
        
        mLastChecked = savedInstanceState.getInt("lastChecked");
        
        final TableRadioGroup group = (TableRadioGroup)findViewById(R.id.drawer_review_root);
        // Clicking the saved radio button again runs onCheckedChanged, which sets the model state
        // and pass button as the original selection did.
        if (group != null && mLastChecked != -1) {
            Log.d("igo","Review#restore::performClick: "+mLastChecked);
            final RadioButton v = (RadioButton)group.findViewById(mLastChecked);
            v.performClick();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Saved under "annotationProp" and restored in onRestoreInstanceState before the model
        // state is reapplied.
        if (mAnnotation != null)
            outState.putSerializable("annotationProp", mAnnotation.getProperty());
        
        outState.putInt("lastChecked",mLastChecked);
    }
    
    @Override
    protected void prepareModelState(Model model) {
        super.prepareModelState(model);
        
        registerStates(model);
    }

    /**
     * Each call creates new state objects and replaces mAnnotation and mLabelState.
     */
    private void registerStates(Model model) {
        mAnnotation = new AnnotationState();
        model.register(mAnnotation);
        
        mLabelState = new LabelState(this);
        model.register(mLabelState);
        
        model.register(new DeleteBranchState());
    }
    
    /**
     * Called from LabelDialog; merges a label at (x, y) with the given text into the current
     * node's properties, then tells the history the node changed.
     */
    final void doCreateLabel(String value, int x, int y) {
        final Label l = new Label(value, x, y);
        final IHistoryNode n = mModel.getHistory().get();
        n.getProperties().merge(l);
        
        // notify that it changed
        mModel.getHistory().notifyNodeChanged(null);
    }
    
    private final void doEditComments() {
        hideDrawer();
        
        final CommentsDialog diag = new CommentsDialog();
        diag.show(getSupportFragmentManager(), "commentsDiag");
    }
    
    /**
     * Overwrites the current node's C property if present, otherwise adds one; CommentsDialog only
     * calls this with non-empty text, so clearing a comment leaves the old value.
     */
    final void doEditCommentsSave(String newValue) {
        final HistoryProperties props = mModel.getHistory().get().getProperties();
        
        if (props.has(Property.Type.C)) {
            final GameInfoText prop = (GameInfoText)props.get(Property.Type.C);
            prop.setValue(newValue);
        } else {
            props.add(new GameInfoText(Property.Type.C, newValue));
        }
        
        // manually set comments
        mComments.setText(newValue);
        mModel.getHistory().notifyNodeChanged(null);
    }
    
    /**
     * Do edit comments
     */
    @Override
    public void onClick(View v) {
        doEditComments();
    }
    
    /**
     * Dialog to show a text entry dialog for
     * comments
     */
    public final static class CommentsDialog extends DialogFragment {
        
        /**
         * Held as a field so onSaveInstanceState can store the text being typed under "c".
         */
        EditText mComment;
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ReviewGameActivity act = (ReviewGameActivity)getActivity();
            final AlertDialog.Builder builder = new AlertDialog.Builder(act);
            
            mComment = new EditText(act);
            mComment.setId(android.R.id.text1);
            
            // Text saved across recreation wins over the model; otherwise the current node's
            // comment is loaded, and a missing activity model or history shows an empty box.
            if (savedInstanceState != null && savedInstanceState.containsKey("c"))
                mComment.setText(savedInstanceState.getString("c"));
            else {
                try {
                    final HistoryProperties props = act.mModel.getHistory().get().getProperties();
                    if (props.has(Property.Type.C))
                        mComment.setText(props.getText(Property.Type.C));
                    else 
                        mComment.setText("");
                } catch (NullPointerException e) { mComment.setText(""); }
            }
            
            builder.setTitle(R.string.edit_comments_title)
                   .setView(mComment)
                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                       
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String newValue = mComment.getText().toString();
                        // Empty input is ignored, so the node's comment stays as it was.
                        if (newValue.length() > 0)
                           act.doEditCommentsSave(newValue);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            
            return builder.create();
        }
        
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            
            outState.putString("c", mComment.getText().toString());
        }
    }
    
    /**
     * Dialog to show for labels
     */
    public static final class LabelDialog extends DialogFragment {
        
        /**
         * Stores the tapped point in the fragment's arguments, so the point survives the dialog
         * being recreated.
         */
        public static DialogFragment newInstance(int x, int y) {
            final LabelDialog diag = new LabelDialog();
            
            final Bundle args = new Bundle();
            args.putInt("x", x);
            args.putInt("y", y);
            diag.setArguments(args);
            
            return diag;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ReviewGameActivity act = (ReviewGameActivity)getActivity();
            
            final Bundle args = getArguments();
            final int x = args.getInt("x");
            final int y = args.getInt("y");
         
            final View layout = 
                    act.getLayoutInflater().inflate(R.layout.dialog_text_input, null);
           
            final EditText labelValue = (EditText)layout.findViewById(android.R.id.text1);
            labelValue.setInputType(InputType.TYPE_CLASS_TEXT);
            labelValue.setHint(R.string.label_create_hint);
            
            final AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(R.string.label_create_title)
                   .setView(layout)
                   .setMessage(R.string.label_create_prompt)
                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonId) {
                            final String newName = labelValue.getText().toString();
                            // Only labels of 1 to 5 characters are created; e.g. "A" or "hello" is
                            // stored, "" or "abcdef" is dropped silently.
                            if (newName.length() > 0 && newName.length() <= 5)
                                act.doCreateLabel(newName, x, y);
                            dialog.dismiss();
                        }
                    })
                   .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            
            return builder.create();
        }
        
    }
    
    /**
     * Model state for label mode: a tap on a labelled point removes that label, and a tap
     * elsewhere opens LabelDialog to enter a new one.
     */
    public static class LabelState extends AnnotationState implements Serializable {
        
        private static final long serialVersionUID = 3780218159949456547L;
        /**
         * Transient and weak, so the state never keeps a destroyed activity alive; setContext
         * rebinds it.
         */
        private transient WeakReference<ReviewGameActivity> mAct;
        
        private LabelState(ReviewGameActivity context) {
            mAct = new WeakReference<ReviewGameActivity>(context);
        }
        
        @Override
        public ModelState.Type getState() {
            return ModelState.Type.ANNOTATION_LABEL;
        }
        
        @Override
        public ModelState.Type handleInput(final Model model, int x, int y) {
            final IHistoryNode curr = model.getHistory().get();
            final HistoryProperties props = curr.getProperties();
            
            Label existing = (Label) props.get(Property.Type.LB);
            // removePoint is only tried when the node already has an LB property; if nothing is
            // removed, the dialog is shown instead.
            if (existing != null && existing.removePoint(x, y)) {
                // removed... we can return
                model.getHistory().notifyNodeChanged(null);
            } else {
                // show the alert dialog
                final DialogFragment diag =
                        LabelDialog.newInstance(x, y);
                diag.show(mAct.get().getSupportFragmentManager(), 
                        "labelDiag");
            }
            
            // dialog handles label placement
            return ModelState.Type.ANNOTATION_LABEL;
        }

        public void setContext(ReviewGameActivity activity) {
            mAct = new WeakReference<ReviewGameActivity>(activity);
        }
    }
    
    /**
     * Confirms branch deletion with three buttons; the neutral button only dismisses, while OK and
     * cancel both end by returning to play mode.
     */
    public static class DeleteBranchDialog extends DialogFragment
    	implements DialogInterface.OnClickListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			builder.setMessage(R.string.delete_branch_confirm)
				.setPositiveButton(R.string.delete_branch_ok, this)
				.setNeutralButton(R.string.delete_branch_no, this)
				.setNegativeButton(android.R.string.cancel, this);
			
			return builder.create();
		}
		
		public static DeleteBranchDialog newInstance(Bundle args) {
			final DeleteBranchDialog diag = new DeleteBranchDialog();
			diag.setArguments(args);
			return diag;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			final ReviewGameActivity act = (ReviewGameActivity)getActivity();
			dialog.dismiss();
			
			switch(which) {
			case DialogInterface.BUTTON_POSITIVE:
				final IHistory history = act.mModel.getHistory();
				final IHistoryNode n = history.get();
				final int x = getArguments().getInt("x");
				final int y = getArguments().getInt("y");
				// Looks up the child of the current node whose move is at the point passed in the
				// arguments; nothing is removed when no such child exists.
				final IHistoryNode kid = n.getKidFor(x, y);
				if (kid != null) {
					history.remove(kid);
					history.notifyNodeChanged(null);
				}
				
				// fall through to toggle review mode
				
			case DialogInterface.BUTTON_NEGATIVE:
				// Clicking the play radio button runs onCheckedChanged, which sets the player
				// state and re-enables pass.
				final View play = act.findViewById(R.id.play);
				play.performClick();
				
				break;
			}
		}
    }
}
