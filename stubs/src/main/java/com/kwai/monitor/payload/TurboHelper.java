// Stand-in for an ad channel reader (Kuaishou's), which no registry serves: the APKs built here
// carry no channel, so there is none to read.
package com.kwai.monitor.payload;

import android.content.Context;

public class TurboHelper {
    public static String getChannel(Context context) {
        return null;
    }
}
