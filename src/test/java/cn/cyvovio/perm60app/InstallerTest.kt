/*
 * Checks the installer channel. dir names an update folder under the cache dir and creates it.
 * install either starts the package installer on a FileProvider URI or, without permission to
 * install packages, opens the unknown-sources settings. In that case it starts the install on the
 * first resume after permission is granted.
 */
package cn.cyvovio.perm60app

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.core.content.FileProvider

import io.flutter.plugin.common.BinaryMessenger.Reply

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallerTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = Dart(activity)
    private val dir = File(activity.cacheDir, "perm60_update")

    init {
        // FileProvider caches each authority's roots statically; each test has a cache dir of its own.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as HashMap<*, *>).clear()
    }

    private fun install(path: String) = dart.call("perm60/installer", "install", path)

    private fun allow(allowed: Boolean) = shadowOf(activity.packageManager).setCanRequestPackageInstalls(allowed)

    private fun started() = shadowOf(activity).nextStartedActivity

    /**
     * Writes a small file so that the path exists; appending .missing gives a path that does not
     * exist.
     */
    private fun apk() = File(dir, "app.apk").apply { dir.mkdirs(); writeText("apk") }.absolutePath

    private fun assertInstallStarted(intent: Intent?) {
        // A file under cacheDir/perm60_update is expected as that path under the app's
        // fileprovider authority.
        assertEquals(Uri.parse("content://cn.cyvovio.perm60app.fileprovider/perm60_update/app.apk"), intent!!.data)
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", intent.action to intent.type)
        // Only these two flags are checked, so other flags the intent carries do not fail the
        // test.
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        assertEquals(flags, intent.flags and flags)
    }

    @Test
    fun dirIsTheUpdateFolderUnderTheCacheDir() {
        assertEquals(Reply.Success(dir.absolutePath), dart.call("perm60/installer", "dir"))
        assertTrue(dir.isDirectory)
    }

    @Test
    fun installWhenAllowedStartsThePackageInstaller() {
        allow(true)
        assertEquals(Reply.Success(true), install(apk()))
        assertInstallStarted(started())
        // A path with no file answers false and starts nothing.
        assertEquals(Reply.Success(false), install(apk() + ".missing"))
        assertNull(started())
        assertEquals(Reply.NotImplemented, dart.call("perm60/installer", "uninstall"))
    }

    @Test
    fun installWithoutPermissionAsksThenFiresOnceOnResume() {
        allow(false)
        assertEquals(Reply.Success(true), install(apk()))
        val settings = started()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:cn.cyvovio.perm60app"), settings.data)
        // Resuming while still not allowed starts nothing; after allow, only the first resume
        // starts the install.
        controller.pause().resume()
        assertNull(started())
        allow(true)
        controller.pause().resume()
        assertInstallStarted(started())
        controller.pause().resume()
        assertNull(started())
    }
}
