// Stand-in for an ad channel reader (VasDolly), which no registry serves: the APKs built here carry
// no channel, so there is none to read.
package com.tencent.vasdolly.helper;

import android.content.Context;

public class ChannelReaderUtil {
    public static String getChannel(Context context) {
        return null;
    }
}
