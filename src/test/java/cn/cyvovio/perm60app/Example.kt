/*
 * Runs MainActivity once and drives a whole session: listen, init, enter, mic on, a server update,
 * peerLevel, exit, uninit, then the installer's dir and install. After each step it prints the
 * reply and the events that came in since the last print. The show helper clears events after
 * printing, so each block holds only its own events.
 */
package cn.cyvovio.perm60app

import com.gme.TMG.ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE

import io.flutter.plugin.common.BinaryMessenger.Reply

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

/** The start, not a test: runs MainActivity and plays the Dart side, printing each answer and event. */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(activity)
        fun show(what: String, answer: Any?) {
            println("$what -> $answer")
            dart.events.forEach { println("    event $it") }
            dart.events.clear()
        }
        show("listen", dart.listen())
        show("init", dart.gme("init", mapOf("appId" to "1400", "openId" to "alice")))
        show("enterRoom", dart.gme("enterRoom", mapOf("roomKey" to "room1", "authBufferB64" to "YXV0aA==")))
        show("mic", dart.gme("mic", mapOf("on" to true)))
        // event_id 5 puts bob in ITMGContext's speaking set, so peerLevel below reads his level as
        // 100.
        dart.server(ITMG_MAIN_EVNET_TYPE_USER_UPDATE, "event_id" to 5, "member_list" to "bob")
        show("server: bob speaks", "")
        show("peerLevel", dart.gme("peerLevel", mapOf("openId" to "bob")))
        show("exitRoom", dart.gme("exitRoom"))
        show("uninit", dart.gme("uninit"))
        val dir = dart.call("perm60/installer", "dir") as Reply.Success
        show("dir", dir)
        // A small file in the returned folder gives install a real path.
        val apk = File(dir.value as String, "update.apk").apply { writeText("apk") }
        show("install", dart.call("perm60/installer", "install", apk.path))
        println("    started ${shadowOf(activity).nextStartedActivity}")
    }
}
