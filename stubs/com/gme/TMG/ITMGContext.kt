// Stand-in for the voice-chat SDK's ITMGContext (no registry serves the SDK, its servers or its audio
// devices): one in-memory room per process, only the members the app calls. serverSends plays the
// voice server for the example and the tests.
package com.gme.TMG

import android.content.Context
import android.content.Intent
import android.media.AudioManager

class ITMGContext private constructor(private val app: Context) {

    enum class ITMG_MAIN_EVENT_TYPE {
        ITMG_MAIN_EVENT_TYPE_ENTER_ROOM,
        ITMG_MAIN_EVENT_TYPE_EXIT_ROOM,
        ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT,
        ITMG_MAIN_EVNET_TYPE_USER_UPDATE,
    }

    abstract class ITMGDelegate {
        abstract fun OnEvent(type: ITMG_MAIN_EVENT_TYPE?, data: Intent?)
    }

    private var delegate: ITMGDelegate? = null
    private var inited = false
    private var inRoom = false
    private var paused = false
    private val queue = ArrayDeque<Pair<ITMG_MAIN_EVENT_TYPE, Intent>>()
    private val speaking = HashSet<String>()
    private val audioCtrl = ITMGAudioCtrl()

    fun SetTMGDelegate(delegate: ITMGDelegate) {
        this.delegate = delegate
    }

    /** 0, or 1 for an empty id, 2 when already initialised. */
    fun Init(appId: String, openId: String): Int {
        if (appId.isEmpty() || openId.isEmpty()) return 1
        if (inited) return 2
        inited = true
        return 0
    }

    fun Uninit(): Int {
        inited = false
        paused = false
        leaveRoom()
        queue.clear()
        return 0
    }

    fun EnterRoom(roomId: String, roomType: Int, authBuffer: ByteArray): Int {
        val reason = if (!inited) NOT_INITIALISED else if (authBuffer.isEmpty()) "empty auth buffer" else ""
        inRoom = reason.isEmpty()
        return answer(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ENTER_ROOM, reason)
    }

    fun ExitRoom(): Int {
        leaveRoom()
        return answer(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_EXIT_ROOM, if (inited) "" else NOT_INITIALISED)
    }

    /** Queues [type] with a `result` of 0, or 1 with the [reason] in `error_info`. */
    private fun answer(type: ITMG_MAIN_EVENT_TYPE, reason: String): Int {
        val code = if (reason.isEmpty()) 0 else 1
        queue.addLast(type to Intent().putExtra("result", code).putExtra("error_info", reason))
        return code
    }

    /** Hands the events queued so far to the delegate, in order; none while paused. */
    fun Poll() {
        if (paused) return
        repeat(queue.size) {
            val (type, data) = queue.removeFirst()
            delegate?.OnEvent(type, data)
        }
    }

    fun Pause(): Int {
        paused = true
        return 0
    }

    fun Resume(): Int {
        paused = false
        return 0
    }

    fun GetAudioCtrl(): ITMGAudioCtrl = audioCtrl

    /**
     * The voice server sends [type] with [data], queued for Poll while initialised. A USER_UPDATE with
     * `event_id` 5 / 6 marks the members in `member_list` (JSON array or comma list) speaking / stopped;
     * ROOM_DISCONNECT drops the room.
     */
    fun serverSends(type: ITMG_MAIN_EVENT_TYPE, data: Intent) {
        if (!inited) return
        if (type == ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT) leaveRoom()
        if (type == ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE) {
            val members = data.getStringExtra("member_list").orEmpty().split(',')
                .map { it.trim(' ', '"', '[', ']') }
            when (data.getIntExtra("event_id", 0)) {
                5 -> speaking.addAll(members)
                6 -> speaking.removeAll(members.toSet())
            }
        }
        queue.addLast(type to data)
    }

    private fun leaveRoom() {
        inRoom = false
        speaking.clear()
    }

    /** Mic and speaker set the device's AudioManager, inside a room only (else 1). */
    inner class ITMGAudioCtrl {
        private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        fun EnableMic(enable: Boolean): Int = inRoomOnly { audio.isMicrophoneMute = !enable }

        @Suppress("DEPRECATION")
        fun EnableSpeaker(enable: Boolean): Int = inRoomOnly { audio.isSpeakerphoneOn = enable }

        fun GetRecvStreamLevel(openId: String): Int = if (openId in speaking) 100 else 0

        private fun inRoomOnly(action: () -> Unit): Int {
            if (!inRoom) return 1
            action()
            return 0
        }
    }

    companion object {
        private const val NOT_INITIALISED = "not initialised"
        private var instance: ITMGContext? = null

        /** The one instance of this application (each Robolectric test has its own application). */
        @JvmStatic
        fun GetInstance(context: Context): ITMGContext {
            val app = context.applicationContext
            return instance?.takeIf { it.app === app } ?: ITMGContext(app).also { instance = it }
        }
    }
}
