/*
 * Plays the Dart side of MainActivity's channels: calls return a Reply, listen gathers every event
 * into events, and server pushes an event into ITMGContext. Each call and push then idles the main
 * looper so that replies and queued events arrive before the caller checks them.
 */
package cn.cyvovio.perm60app

import android.content.Intent
import android.os.Looper

import com.gme.TMG.ITMGContext

import io.flutter.plugin.common.BinaryMessenger

import org.robolectric.Shadows.shadowOf

import java.time.Duration

/** Plays the Dart side for the tests and the example, and the voice server through the SDK stand-in. */
class Dart(activity: MainActivity) {

    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val sdk = ITMGContext.GetInstance(activity)
    val events = mutableListOf<Any?>()

    fun listen() = messenger.listen("perm60/gme/events") { events.add(it) }

    /** Calls [method] on [channel], then lets the main looper run 100 ms (one Poll). */
    fun call(channel: String, method: String, arguments: Any? = null): BinaryMessenger.Reply {
        var reply: BinaryMessenger.Reply? = null
        messenger.invokeMethod(channel, method, arguments) { reply = it }
        idle()
        // Throws if the handler has not answered within that 100 ms.
        return reply!!
    }

    fun gme(method: String, arguments: Any? = null) = call("perm60/gme", method, arguments)

    fun server(type: ITMGContext.ITMG_MAIN_EVENT_TYPE, vararg extras: Pair<String, Any>) {
        val data = Intent()
        for ((key, value) in extras) {
            // Ints stay Ints so that getIntExtra can read event_id; anything else goes in as its
            // string, which is what getStringExtra needs for member_list.
            if (value is Int) data.putExtra(key, value) else data.putExtra(key, "$value")
        }
        sdk.serverSends(type, data)
        idle()
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
