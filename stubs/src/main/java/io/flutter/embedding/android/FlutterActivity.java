// Stand-in for the Flutter engine's host activity, which no registry serves: an Activity that makes
// a FlutterEngine as it is created and hands it to configureFlutterEngine. No Dart runs here.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Registers the generated plugins on the engine; subclasses add their own channels.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
