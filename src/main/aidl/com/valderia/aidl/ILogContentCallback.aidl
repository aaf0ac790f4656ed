// What LogMonitorService tells its client: a stop asked from the notification, and how saving the
// log went.
package com.valderia.aidl;

interface ILogContentCallback {
    void onSuccess();

    void onStopCollectLog();

    void onFinish();

    void onFail(String log);
}
