package org.dalbevia.gtp;

import android.content.pm.ResolveInfo;

public class GtpPlayerInfo {
    public final String action, name;

    public GtpPlayerInfo(ResolveInfo info) {
        // The service class name serves as the bind action. The cast needs a plain String label.
        this.action = info.serviceInfo.name;
        this.name = (String) info.serviceInfo.nonLocalizedLabel;
    }
}
