package net.braririo.igo.ui;

import android.content.Context;

/**
 * Implemented by things that can reload their resources
 * for a given Context.
 */
public interface LoadsResources {

    /**
     * Implementations load their resources from the given Context each time this is called.
     */
    public void reloadResources(Context context);

}
