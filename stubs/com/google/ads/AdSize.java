// Stand-in for the ad service's banner size (an ad service is not rebuilt): only what
// AbstractGobanActivity calls.
package com.google.ads;

import android.content.Context;

public class AdSize {
    /**
     * Unlike the real sizes, these keep no height.
     */
    public static final AdSize BANNER = new AdSize(320);
    public static final AdSize IAB_BANNER = new AdSize(468);

    private final int mWidth;

    private AdSize(int width) {
        mWidth = width;
    }

    public int getWidthInPixels(Context context) {
        return (int) (mWidth * context.getResources().getDisplayMetrics().density);
    }
}
