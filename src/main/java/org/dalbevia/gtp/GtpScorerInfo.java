package org.dalbevia.gtp;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class GtpScorerInfo {
    public final String action, name;

    public GtpScorerInfo(ResolveInfo info, PackageManager mgr) {
        // The activity class name serves as the action. The label may be a string resource or
        // styled text.
        this.action = info.activityInfo.name;
        this.name = info.loadLabel(mgr).toString();
    }
}
