package cn.cyvovio.perm60app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

/**
 * In-app updater: fire an APK through the system package installer. Dart
 * hands us the file's absolute path, and one ACTION_VIEW intent over the
 * FileProvider content:// URI starts the install prompt. Channel
 * `perm60/installer`:
 *
 *   - `dir`     → the directory the download lands in (absolute path).
 *   - `install` → hands the path to the package installer. Returns true when
 *                 the intent fired, false when the APK is missing. On
 *                 Android 8+ without "install unknown sources" granted it
 *                 opens the per-app permission screen instead and replays the
 *                 install on resume, so the flow survives the permission
 *                 round-trip.
 */
class Installer(private val activity: MainActivity) : MethodChannel.MethodCallHandler {

    private var pendingPath: String? = null

    fun attach(messenger: BinaryMessenger) {
        MethodChannel(messenger, "perm60/installer").setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "dir" -> {
                // The APK lives under the cache dir. getUriForFile throws if this folder is
                // outside the provider's configured paths.
                val dir = File(activity.cacheDir, "perm60_update")
                dir.mkdirs()
                result.success(dir.absolutePath)
            }
            "install" -> try {
                // A non-string argument becomes "", which fails the exists check and yields false.
                result.success(fire(call.arguments as? String ?: ""))
            } catch (e: Exception) {
                result.error("install", e.message, null)
            }
            else -> result.notImplemented()
        }
    }

    private fun fire(path: String): Boolean {
        val file = File(path)
        if (!file.exists()) return false
        // canRequestPackageInstalls is only available from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            // Remember the file, ask for the permission, replay on resume.
            pendingPath = path
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                )
            )
            // true here means the settings screen opened, not that the install began.
            return true
        }
        // The authority must match a declared FileProvider, otherwise this throws and is reported
        // as an "install" error.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            file,
        )
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        return true
    }

    /** Called from MainActivity.onResume: replays a pending install once permitted. */
    fun onResume() {
        val path = pendingPath ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) return
        // Cleared before firing so a second resume cannot replay the same install.
        pendingPath = null
        fire(path)
    }
}
