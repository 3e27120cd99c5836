/*
 * Connects Flutter to a native ITMGContext voice engine: handle() turns channel calls into engine
 * calls, and the delegate turns engine callbacks into maps that emit() sends to whichever Dart
 * listener holds the event sink. The engine is created on the first init with non-empty ids and
 * kept across uninit; only release() drops it. init and resume start the main-looper Poll() loop,
 * and pause, uninit and release stop it. The inited and lastOpenId flags decide whether a repeated
 * init must call Init again.
 */
package cn.cyvovio.perm60app

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64

import com.gme.TMG.ITMGContext

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONArray

/**
 * Android bridge to the Tencent GME SDK (MethodChannel `perm60/gme`). Every
 * method ends up on the native ITMGContext singleton. Results flow back two
 * ways: method calls resolve directly, and enter/exit/volume events stream
 * over EventChannel `perm60/gme/events`.
 *
 * Lifecycle: init → enterRoom → 100 ms Poll() loop → exitRoom → uninit.
 */
class GmeBridge(private val appContext: Context) {

    /**
     * Runs pollTask and delivers events on the main thread, where Flutter expects EventSink calls.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null until the first init with non-empty ids; uninit keeps it, release clears it.
     */
    private var engine: ITMGContext? = null
    /**
     * Together with lastOpenId, lets init skip Init when it is called again with the same openId.
     */
    private var inited = false
    private var lastOpenId: String? = null
    /**
     * Set by onListen and cleared by onCancel; anything emitted while it is null is dropped.
     */
    private var sink: EventChannel.EventSink? = null
    /**
     * Stops startPoll from queuing pollTask twice, and acts as the loop's stop flag after each
     * Poll.
     */
    private var polling = false

    fun attach(messenger: BinaryMessenger) {
        MethodChannel(messenger, "perm60/gme").setMethodCallHandler { call, result ->
            handle(call, result)
        }
        EventChannel(messenger, "perm60/gme/events").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(args: Any?, events: EventChannel.EventSink?) {
                    // Only one listener is held; a new listen replaces the previous sink.
                    sink = events
                }
                override fun onCancel(args: Any?) {
                    sink = null
                }
            },
        )
    }

    /**
     * A room disconnect is reported as an exit with code -1, so Dart handles both cases the same
     * way; a missing enter result also reads as -1.
     */
    private val delegate = object : ITMGContext.ITMGDelegate() {
        override fun OnEvent(type: ITMGContext.ITMG_MAIN_EVENT_TYPE?, data: Intent?) {
            val intent = data ?: return
            when (type) {
                ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ENTER_ROOM ->
                    emit(mapOf(
                        "type" to "enter",
                        "code" to intent.getIntExtra("result", -1),
                        "desc" to (intent.getStringExtra("error_info") ?: ""),
                    ))
                ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_EXIT_ROOM ->
                    emit(mapOf("type" to "exit", "code" to intent.getIntExtra("result", 0)))
                ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT ->
                    emit(mapOf("type" to "exit", "code" to -1))
                ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE -> {
                    // event 5 marks members that started speaking, 6 those that stopped
                    val eventId = intent.getIntExtra("event_id", 0)
                    if (eventId == 5 || eventId == 6) {
                        // Volume is binary: with event 5 and member_list ["a","b"], Dart gets two
                        // volume events of 100. Graded levels come only from peerLevel.
                        val vol = if (eventId == 5) 100 else 0
                        for (openId in parseMembers(intent.getStringExtra("member_list"))) {
                            emit(mapOf("type" to "volume", "openId" to openId, "volume" to vol))
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * The sink is read when the posted block runs, so a cancel between post and run drops the
     * event.
     */
    private fun emit(map: Map<String, Any>) {
        main.post { sink?.success(map) }
    }

    /**
     * Tries a JSON array first: ["a","b"] gives [a, b]. On a parse failure, a, b splits into "a"
     * and " b" and trims to [a, b]. Null or blank input gives an empty list.
     */
    private fun parseMembers(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).map { array.getString(it) }
        } catch (e: Exception) {
            // tolerate a bare comma-separated list
            raw.split(",").map { it.trim().trim('"', '[', ']') }.filter { it.isNotEmpty() }
        }
    }

    /**
     * Each branch answers result once; any exception becomes a "gme" error carrying the message
     * or, if there is none, the class name.
     */
    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "init" -> {
                    val appId = call.argument<String>("appId") ?: ""
                    val openId = call.argument<String>("openId") ?: ""
                    result.success(init(appId, openId))
                }
                "enterRoom" -> {
                    val roomKey = call.argument<String>("roomKey") ?: ""
                    // Room type 1 is used when Dart omits it.
                    val roomType = call.argument<Int>("roomType") ?: 1
                    val authB64 = call.argument<String>("authBufferB64") ?: ""
                    // false only means init never created the engine. true means the request was
                    // sent, and the outcome arrives later as an "enter" event.
                    if (engine == null) {
                        result.success(false)
                        return
                    }
                    // Invalid Base64 throws here and is returned through the catch as an error.
                    val auth = Base64.decode(authB64, Base64.NO_WRAP)
                    engine?.EnterRoom(roomKey, roomType, auth)
                    result.success(true)
                }
                "exitRoom" -> {
                    engine?.ExitRoom()
                    result.success(true)
                }
                "uninit" -> {
                    // Stopping first means no further Poll runs after Uninit.
                    stopPoll()
                    // keep the instance; a later init reuses it.
                    engine?.Uninit()
                    // Clearing both forces the next init to call Init again, even for the same
                    // openId.
                    inited = false
                    lastOpenId = null
                    result.success(true)
                }
                "pause" -> {
                    stopPoll()
                    engine?.Pause()
                    result.success(true)
                }
                "resume" -> {
                    engine?.Resume()
                    startPoll()
                    result.success(true)
                }
                "mic" -> {
                    // Only a Boolean true turns it on; a missing, null or non-Boolean value counts
                    // as off.
                    val on = call.argument<Any>("on") == true
                    // -1 stands in when there is no engine or audio control, so the reply is
                    // false; it is true only when the SDK returns 0.
                    var code = -1
                    engine?.GetAudioCtrl()?.let { ctrl -> code = ctrl.EnableMic(on) }
                    result.success(code == 0)
                }
                "speaker" -> {
                    val on = call.argument<Any>("on") == true
                    var code = -1
                    engine?.GetAudioCtrl()?.let { ctrl -> code = ctrl.EnableSpeaker(on) }
                    result.success(code == 0)
                }
                "peerLevel" -> {
                    val openId = call.argument<String>("openId") ?: ""
                    // Replies 0 when there is no engine or audio control.
                    var level = 0
                    engine?.GetAudioCtrl()?.let { ctrl -> level = ctrl.GetRecvStreamLevel(openId) }
                    result.success(level)
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            result.error("gme", e.message ?: e.javaClass.simpleName, null)
        }
    }

    private fun init(appId: String, openId: String): Boolean {
        // Rejects empty ids before any engine is created.
        if (appId.isEmpty() || openId.isEmpty()) return false
        if (engine == null) {
            engine = ITMGContext.GetInstance(appContext)
            engine?.SetTMGDelegate(delegate)
        }
        // Same user while already initialised: Init is skipped and polling is only made sure to
        // run.
        if (inited && lastOpenId == openId) {
            startPoll()
            return true
        }
        // Switching from "u1" to "u2" calls Uninit, ignoring failures, and then Init for "u2".
        if (inited && lastOpenId != openId) {
            try { engine?.Uninit() } catch (_: Exception) {}
            inited = false
        }
        val code = engine?.Init(appId, openId) ?: -1
        if (code == 0) {
            inited = true
            lastOpenId = openId
        }
        // Polling starts even when Init fails, as long as the engine exists.
        startPoll()
        return code == 0
    }

    private fun startPoll() {
        if (polling) return
        polling = true
        main.post(pollTask)
    }

    private fun stopPoll() {
        polling = false
        // The flag also stops a run that is already queued from posting itself again.
        main.removeCallbacks(pollTask)
    }

    private val pollTask: Runnable = object : Runnable {
        override fun run() {
            try {
                engine?.Poll()   // polled every 100 ms while active
            } catch (_: Exception) {}
            // Reposts every 100 ms only while polling stays true; stopPoll ends the chain.
            if (polling) main.postDelayed(this, 100)
        }
    }

    /**
     * Unlike uninit, this drops the engine, so the next init calls GetInstance and SetTMGDelegate
     * again.
     */
    fun release() {
        stopPoll()
        try { engine?.Uninit() } catch (_: Exception) {}
        engine = null
        inited = false
        lastOpenId = null
    }
}
