// Stand-in for Flutter's FlutterEngine and its DartExecutor (no registry serves the Flutter engine):
// the engine's one messenger between the Android side and the Dart side.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context and runs no Dart, unlike Flutter's FlutterEngine.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
