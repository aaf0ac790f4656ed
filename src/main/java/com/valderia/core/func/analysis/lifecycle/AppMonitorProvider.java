/*
 * Hands out one shared AppForegroundMonitor, built on the first getMonitor call through LazyValue.
 */
package com.valderia.core.func.analysis.lifecycle;

public class AppMonitorProvider {
    private static final LazyValue<AppForegroundMonitor> monitor = new LazyValue<AppForegroundMonitor>(){
        @Override
        AppForegroundMonitor create() {
            return new AppForegroundMonitor();
        }
    };

    public static AppForegroundMonitor getMonitor() {
        return monitor.get();
    }
}
