/*
 * Checks the gme method channel and its event channel against ITMGContext. Each test starts a
 * fresh MainActivity, and entered brings it into room1 with a listener attached. Replies are
 * checked through answers, and events are compared as the maps the Dart side receives.
 */
package cn.cyvovio.perm60app

import android.content.Context
import android.media.AudioManager

import com.gme.TMG.ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT
import com.gme.TMG.ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE

import io.flutter.plugin.common.BinaryMessenger.Reply

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GmeBridgeTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = Dart(controller.get())
    private val audio = controller.get().getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val ids = mapOf("appId" to "1400", "openId" to "alice")
    private val room = mapOf("roomKey" to "room1", "authBufferB64" to "YXV0aA==")
    /**
     * ITMGContext answers EnterRoom with result 0 and an empty error_info, and the test expects
     * these as code 0 and an empty desc.
     */
    private val enterOk = mapOf("type" to "enter", "code" to 0, "desc" to "")
    private val exitLost = mapOf("type" to "exit", "code" to -1)

    private fun answers(value: Any, method: String, arguments: Any? = null, dart: Dart = this.dart) =
        assertEquals(Reply.Success(value), dart.gme(method, arguments))

    /**
     * listen comes first so that the enter event is caught, and events is cleared so that each
     * test compares only what follows.
     */
    private fun entered(dart: Dart = this.dart) {
        dart.listen()
        answers(true, "init", ids, dart)
        answers(true, "enterRoom", room, dart)
        assertEquals(listOf(enterOk), dart.events)
        dart.events.clear()
    }

    @Test
    fun sessionInitsOncePerUserAndAgainAfterUninit() {
        // The SDK refuses Init while initialised, so each true shows the bridge took the right path.
        answers(true, "init", ids)
        answers(true, "init", ids)
        answers(true, "init", ids + ("openId" to "bob"))
        answers(true, "uninit")
        answers(true, "init", ids)
    }

    @Test
    fun roomsEnterExitAndDroppedConnection() {
        entered()
        answers(true, "exitRoom")
        answers(true, "enterRoom", room)
        dart.server(ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT)
        // The list holds three events in order since entered cleared it: exitRoom's exit with code
        // 0, the second enter, then the disconnect's exit with -1.
        assertEquals(listOf(mapOf("type" to "exit", "code" to 0), enterOk, exitLost), dart.events)
    }

    @Test
    fun speakingGivesAVolumeEventAMemberAndPeerLevel() {
        entered()
        // ITMGContext splits the member list on commas and trims quotes, brackets and spaces, so
        // both the JSON form here and the plain list below give bob and carol.
        dart.server(ITMG_MAIN_EVNET_TYPE_USER_UPDATE, "event_id" to 5, "member_list" to """["bob","carol"]""")
        answers(100, "peerLevel", mapOf("openId" to "bob"))
        dart.server(ITMG_MAIN_EVNET_TYPE_USER_UPDATE, "event_id" to 6, "member_list" to "bob, carol")
        answers(0, "peerLevel", mapOf("openId" to "bob"))
        val volumes = listOf("bob" to 100, "carol" to 100, "bob" to 0, "carol" to 0)
        // Each update is expected to give one volume event per member, 100 while speaking and 0
        // after stopping.
        val events = volumes.map { (id, volume) -> mapOf("type" to "volume", "openId" to id, "volume" to volume) }
        assertEquals(events, dart.events)
    }

    @Test
    @Suppress("DEPRECATION")
    fun micAndSpeakerOnInsideARoom() {
        entered()
        // Muting first means the check below shows that mic on cleared it.
        audio.isMicrophoneMute = true
        answers(true, "mic", mapOf("on" to true))
        answers(true, "speaker", mapOf("on" to true))
        assertTrue(!audio.isMicrophoneMute && audio.isSpeakerphoneOn)
    }

    @Test
    fun noEventWhilePausedItComesAfterResume() {
        entered()
        answers(true, "pause")
        dart.server(ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT)
        // ITMGContext's Poll returns at once while paused, so the exit stays queued until resume.
        assertEquals(emptyList<Any>(), dart.events)
        answers(true, "resume")
        assertEquals(listOf(exitLost), dart.events)
    }

    @Test
    fun destroyStopsPollingAndUninitialisesThenANewActivityWorks() {
        entered()
        controller.pause().stop().destroy()
        dart.server(ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT)
        // ITMGContext drops server events while not initialised, so an empty list shows that the
        // session was uninitialised.
        assertEquals(emptyList<Any>(), dart.events)
        // The SDK refuses Init until uninitialised.
        entered(Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get()))
    }

    @Test
    fun errorPaths() {
        // An empty id makes no engine, so enterRoom has none.
        answers(false, "init", ids + ("openId" to ""))
        answers(false, "enterRoom", room)
        // An event with no listener is lost, not kept for a later one.
        answers(true, "init", ids)
        answers(true, "enterRoom", room)
        dart.listen()
        Dart.idle()
        assertEquals(emptyList<Any>(), dart.events)

        val bad = dart.gme("enterRoom", room + ("authBufferB64" to "@@not base64@@"))
        // Base64 that fails to decode is expected to answer an Error with code gme, not false.
        assertTrue(bad is Reply.Error && bad.code == "gme")
        answers(true, "mic", mapOf("on" to "yes"))
        // A non-Boolean on is expected to count as off: inside the room ITMGContext mutes and
        // answers 0, so the reply is true.
        assertTrue(audio.isMicrophoneMute)
        assertEquals(Reply.NotImplemented, dart.gme("shout"))
    }
}
