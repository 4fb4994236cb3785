// Stand-in for Flutter's Android embedding (io.flutter.*), which no registry here serves: only the
// members this app calls. It shows no Flutter UI; the Dart side is played through BinaryMessenger.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** The engine created in onCreate, as Flutter's activity keeps it. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * Does nothing here, whereas Flutter's default configureFlutterEngine registers the app's
     * generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
