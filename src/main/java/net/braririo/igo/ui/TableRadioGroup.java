package net.braririo.igo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;

/**
 * TableLayout that keeps one RadioButton checked. The buttons may be direct children or children
 * of a direct child ViewGroup, such as a row.
 */
public class TableRadioGroup extends TableLayout implements View.OnClickListener {
    
    /** Listener to hook into changes */
    private  TableRadioGroup.OnCheckedChangeListener mCheckedChangeListener;
    
    /** The "checked" radio button */
    private RadioButton mActiveRadioButton;
    
    // we handle the radio buttons' clicks so we can be sure only one of
    //  them is checked at a time
    public void onClick(View v) {
        RadioButton rb = (RadioButton) v;
        // Buttons are matched by id. Clicking the active button changes nothing and does not call
        // the listener.
        if (mActiveRadioButton == null || mActiveRadioButton.getId() != v.getId()) {
            if (mActiveRadioButton != null) {
                mActiveRadioButton.setChecked(false);
            }
            rb.setChecked(true); // just click it, because we never have
                                 //  our own clicks 
            mActiveRadioButton = rb;
            if (mCheckedChangeListener != null) {
                // The listener runs after the new button is checked and stored.
                mCheckedChangeListener.onCheckedChanged(this, rb.getId());
            }
        } // else, we already know about this one
    }
    
    /**
     * drop in replacement constructor
     */
    public TableRadioGroup(Context context) {
        super(context);
    }
    
    public TableRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void addView(View child, int index,
            android.view.ViewGroup.LayoutParams params) {
        
        super.addView(child, index, params);
        // Only one level is scanned. Buttons nested deeper, or added to a row after the row was
        // added, are not hooked.
        if (child instanceof ViewGroup) {
            setChildrenOnClickListener((ViewGroup) child);
        } else if (child instanceof RadioButton) {
            setRadioOnClickListener((RadioButton) child);
        }
    }
    
    public void addView(View child, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, params);
        if (child instanceof ViewGroup) {
            setChildrenOnClickListener((ViewGroup) child);
        } else if (child instanceof RadioButton) {
            setRadioOnClickListener((RadioButton) child);
        }
    }
    
    /**
     * Helper method for programmatically building RadioGroups;
     *  we use it whenever addView() is called to ensure we get
     *  all the children
     */
    private void setChildrenOnClickListener(ViewGroup tr) {
        
        int count = tr.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = tr.getChildAt(i);
            if (v instanceof RadioButton) {
                setRadioOnClickListener((RadioButton) v);
            }
        }
    }
    
    public void setOnCheckedChangeListener(OnCheckedChangeListener checkedChangeListener) {
        mCheckedChangeListener = checkedChangeListener;
    }
    
    /**
     * Helper to set the listener after setting something to active if needed
     */
    private void setRadioOnClickListener(RadioButton rb) {
        // Buttons without an id are never hooked, since selection is tracked by id.
        if (rb.getId() != View.NO_ID) {
            rb.setOnClickListener(this);
            
            // if something is already active, keep that state
            // otherwise, set it active
            if (rb.isChecked() &&
                    (mActiveRadioButton == null || mActiveRadioButton.getId() == rb.getId())) {
                mActiveRadioButton = rb;
            } else if (rb.isChecked()) {
                // if we get someone who thinks he's checked, let's undo that
                rb.setChecked(false);
            } // else, it's already not checked
        }
    }
    
    public int getCheckedRadioButtonId() {
        // View.NO_ID when nothing is checked.
        return mActiveRadioButton != null ? mActiveRadioButton.getId() : View.NO_ID;
    }
    
    public static interface OnCheckedChangeListener {
        public void onCheckedChanged(TableRadioGroup group, int checkedId);
    }

}
