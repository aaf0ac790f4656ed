/*
 * Hosts the Flutter UI in one activity: once the engine is configured, each native manager is
 * attached to it, and resume and pause events are passed on to ModuleAnalysis.
 */
package com.weldevik.xinyin.mooddiary

import android.util.Log

import com.valderia.core.ModuleAnalysis
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Calling super first keeps the default engine setup ahead of the manager inits.
        super.configureFlutterEngine(flutterEngine)
        // Each manager is a singleton that receives this activity and the engine, and the managers
        // are set up in this fixed order.
        AliOssManager.getInstance().init(this, flutterEngine)
        AndroidMethodManager.getInstance().init(this, flutterEngine)
        LogEventManager.getInstance().init(this, flutterEngine)
        WechatSDKManager.getInstance().init(this, flutterEngine)
        AliSDKManager.getInstance().init(this, flutterEngine)
        OneLoginManager.getInstance().init(this, flutterEngine)
    }

    override fun onResume() {
        super.onResume()
        ModuleAnalysis.onResume()
    }

    override fun onPause() {
        super.onPause()
        ModuleAnalysis.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e("MainActivity", " onDestroy")
    }
}
