/*
 * Checks that the launcher intent names MainActivity and that an activity started from it answers
 * on the event, gme and installer channels.
 */
package cn.cyvovio.perm60app

import io.flutter.plugin.common.BinaryMessenger.Reply

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherStartsMainActivityWithAllThreeChannels() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val dart = Dart(Robolectric.buildActivity(MainActivity::class.java, launch).setup().get())
        assertEquals(Reply.Success(null), dart.listen())
        // The answer is false because no room has been entered, and ITMGContext only sets the mic
        // inside one.
        assertEquals(Reply.Success(false), dart.gme("mic", mapOf("on" to true)))
        assertTrue((dart.call("perm60/installer", "dir") as Reply.Success).value is String)
    }
}
