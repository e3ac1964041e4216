// Stand-in for the ad service's banner view (an ad service is not rebuilt): an empty view that
// shows no ad; loadAd does nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
    public AdView(Activity activity, AdSize size, String publisherId) {
        super(activity);
    }

    public void loadAd(AdRequest request) {
    }
}
