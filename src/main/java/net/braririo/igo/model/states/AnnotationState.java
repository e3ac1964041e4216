/*
 * Tapping a point in annotation mode edits the current history node's property of the selected
 * type. A point the existing removable property already holds is taken off; otherwise a new
 * one-point property is built and merged in. Passes and both navigation keys return ANNOTATION, so
 * the state stays put. setProperty must be called before any input.
 */
package net.braririo.igo.model.states;

import android.util.Log;

import net.braririo.igo.history.HistoryProperties;
import net.braririo.igo.history.IHistoryNode;
import net.braririo.igo.history.Property;
import net.braririo.igo.history.props.BlackPlace;
import net.braririo.igo.history.props.MarkAnnotation;
import net.braririo.igo.history.props.MentionedMove;
import net.braririo.igo.history.props.PointRemovableProperty;
import net.braririo.igo.history.props.WhitePlace;
import net.braririo.igo.model.Model;
import net.braririo.igo.model.ModelState;

/**
 * AnnotationState toggles points of the selected
 *  property type on the current node.
 *
 */
public class AnnotationState implements ModelState {
    private static final long serialVersionUID = 2471975767458938417L;

    private Property.Type mType;
    
    @Override
    public Type getState() {
        return ModelState.Type.ANNOTATION;
    }

    @Override
    public Type getOppositeState() {
        return getState();
    }

    @Override
    public Type handleInput(Model model, int x, int y) {
        IHistoryNode curr = model.getHistory().get();
        HistoryProperties props = curr.getProperties();
        
        Property existing = props.get(mType);
        // The checks short-circuit, so removePoint runs only on a removable property that is not a
        // MentionedMove. A true result means the point was removed and nothing is added; a
        // MentionedMove always gets a merge instead.
        if (existing == null ||
                existing instanceof MentionedMove || 
                !(existing instanceof PointRemovableProperty) ||
                !((PointRemovableProperty) existing).removePoint(x, y)) {
            // either we don't have the prop yet, it isn't removable,
            // or it is removable but didn't have that point: add it!
            Property newProp = makeProp(x, y);
            // Types with no case in makeProp give null, so the tap changes nothing but still
            // notifies.
            if (newProp != null)
                props.merge(newProp);
        }
        
        // Notifies after both removal and addition, so listeners see either change.
        model.getHistory().notifyNodeChanged(null);
        return ModelState.Type.ANNOTATION;
    }
    
    private Property makeProp(int x, int y) {
        Property property;
        
        // AB and AW build stone placements; the five marker types share MarkAnnotation and keep
        // the selected type.
        switch (mType) {
            case AB: property = new BlackPlace(x, y); break;
            case AW: property = new WhitePlace(x, y); break;
            
            // types of annotation which share a common constructor
            case CR: case MA: case SL: case SQ: case TR:
                property = new MarkAnnotation(mType, x, y);
                break;
            
            default:
                Log.w("igo", "AnnotationState wants to make prop: " + mType);
                property = null;
        }
        
        return property;
    }

    @Override
    public Type handlePass(Model model) {
        return getState();
    }

    @Override
    public void onDestroy() {
        // nothin'
    }

    @Override
    public void onMyTurn(Model model) {
        // nothin'
    }

    @Override
    public Type onNext(Model model) {
        return getState();
    }

    @Override
    public Type onPrevious(Model model) {
        return getState();
    }

    /**
     * The chosen type stays in effect for every later tap until this is called again.
     */
    public void setProperty(Property.Type type) {
        mType = type;
    }
    public Property.Type getProperty() {
        return mType;
    }

}
