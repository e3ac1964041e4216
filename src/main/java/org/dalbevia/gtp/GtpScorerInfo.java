package org.dalbevia.gtp;

import android.content.pm.ResolveInfo;

public class GtpScorerInfo {
    public final String action, name;

    public GtpScorerInfo(ResolveInfo info) {
        // The activity class name serves as the action. The cast needs a plain String label.
        this.action = info.activityInfo.name;
        this.name = (String) info.activityInfo.nonLocalizedLabel;
    }
}
