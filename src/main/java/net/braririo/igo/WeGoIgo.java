/*
 * Holds two goban loaders on the Application object so they outlive any single activity.
 */
package net.braririo.igo;

import android.app.Application;

import net.braririo.igo.goban.AbstractGobanActivity;

public class WeGoIgo extends Application {
    // loaders kept at application scope
    public AbstractGobanActivity.CacheLoader cacheLoader;
    public AbstractGobanActivity.Loader gobanLoader;
}
