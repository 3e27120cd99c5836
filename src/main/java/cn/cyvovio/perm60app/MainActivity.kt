/*
 * Hosts the Flutter UI and attaches the voice and installer channel handlers to the engine's
 * messenger; both helpers are created lazily. onResume lets a pending APK install continue, and
 * onDestroy stops polling and uninitialises the voice engine before the activity is torn down.
 */
package cn.cyvovio.perm60app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    private val gme: GmeBridge by lazy { GmeBridge(applicationContext) }
    private val installer: Installer by lazy { Installer(this) }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        gme.attach(flutterEngine.dartExecutor.binaryMessenger)
        installer.attach(flutterEngine.dartExecutor.binaryMessenger)
    }

    // Replay a pending in-app install (Installer.kt) when the user
    // comes back from the unknown-sources screen.
    override fun onResume() {
        super.onResume()
        installer.onResume()
    }

    override fun onDestroy() {
        gme.release()
        super.onDestroy()
    }
}
