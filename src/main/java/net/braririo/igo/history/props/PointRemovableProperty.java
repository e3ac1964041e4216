package net.braririo.igo.history.props;

import net.braririo.igo.history.Property;

/**
 * Place removes only the first matching stone on each call, so a duplicated point needs repeated
 * calls.
 */
public interface PointRemovableProperty extends Property {

    /**
     * Remove the point at the given x,y if this
     *  Property is present there.
     *  
     * .equals() does not compare x,y, so simply
     *  removing an equal prop might remove the
     *  wrong thing.
     *  
     * @param x
     * @param y
     * @return True if a point was removed
     */
    public boolean removePoint(int x, int y);

}
