// Stand-in for Flutter's Android embedding (io.flutter.*), which no registry here serves: only the
// members this app calls.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Needs no Context, unlike Flutter's FlutterEngine, whose constructors all take one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
