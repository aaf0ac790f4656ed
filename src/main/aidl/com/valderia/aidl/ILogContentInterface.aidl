// LogMonitorService's interface: the client sends it log lines and asks it to finish and save.
package com.valderia.aidl;

import com.valderia.aidl.ILogContentCallback;

interface ILogContentInterface {
    void sendLogContent(String logContent);

    String getLogContent();

    void registerCallback(ILogContentCallback logContentCallback);

    void checkPermissionWithCrash();

    void finishCollectLog();
}
