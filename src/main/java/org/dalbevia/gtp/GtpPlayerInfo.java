package org.dalbevia.gtp;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class GtpPlayerInfo {
    public final String action, name;

    public GtpPlayerInfo(ResolveInfo info, PackageManager mgr) {
        // The service class name serves as the bind action. The label may be a string resource
        // or styled text.
        this.action = info.serviceInfo.name;
        this.name = info.loadLabel(mgr).toString();
    }
}
