/*
 * Static entry point for the test tool: init turns it on only when the delegate's log directory
 * already exists, and until then the panel and log-writing calls do nothing.
 */
package com.valderia.core.func.test_tool;

import android.content.Context;

import com.valderia.core.func.test_tool.inner.JDTestHelperDelegate;
import com.valderia.core.func.test_tool.panel.FloatingPanel;

import java.io.File;

public class JDTestHelper {

    public static final String TAG = "test_tool";

    /**
     * Set only by init and never cleared here; volatile so calls on other threads see the change.
     */
    private static volatile boolean canPrint;

    /**
     * 初始化：日志目录存在时才开启日志收集
     */
    public static void init(Context context) {
        String sdCardPath = JDTestHelperDelegate.getInstance().getLogDirectory();
        boolean canPrint = new File(sdCardPath).exists();//判断日志目录是否存在
        if (canPrint) {
            // Qualified because the local variable above shadows the field.
            JDTestHelper.canPrint = true;
            JDTestHelperDelegate.getInstance().startCollecting(context);
        }
    }

    /**
     * 展示悬浮窗
     */
    public static void showPanel() {
        if (canPrint) {
            FloatingPanel.launchPanel(JDTestHelperDelegate.getCurrentActivity());
        }
    }

    /**
     * 将日志写入磁盘文件
     */
    public static void writeLogToFile(String message) {
        if (canPrint) {
            JDTestHelperDelegate.getInstance().writeLog(message, true);
        }
    }


}
