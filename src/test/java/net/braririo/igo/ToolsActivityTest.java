/*
 * Checks that the first two rows of the tools list start CacheManActivity and SgfFetcherActivity,
 * in that order, and that each screen can be built from the very intent the tools screen sent.
 */
package net.braririo.igo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {

    @Test
    public void cacheAndFetcherOpenTheirScreens() {
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class)
                .setup().visible().get();
        ListView list = tools.getListView();
        Class<?>[] screens = { CacheManActivity.class, SgfFetcherActivity.class };
        for (int i = 0; i < screens.length; i++) {
            // The child index equals the position only while the list is unscrolled;
            // getNextStartedActivity pops the intent, so each round reads only its own click's
            // result.
            list.performItemClick(list.getChildAt(i), i, i);
            Intent started = shadowOf(tools).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup();
        }
    }
}
