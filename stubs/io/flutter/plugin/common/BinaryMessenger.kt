// Stand-in for Flutter's BinaryMessenger (no registry serves the Flutter engine): keeps what each
// channel registers and, as the engine does, supplies the Result and the EventSink, handing answers
// and events on to the Dart side (the example, the tests), which calls invokeMethod and listen.
package io.flutter.plugin.common

/**
 * This is a class here with invokeMethod and listen; Flutter's BinaryMessenger is an interface
 * that sends and receives encoded byte messages.
 */
class BinaryMessenger {

    /** An answer as the Dart side receives it. */
    sealed class Reply {
        data class Success(val value: Any?) : Reply()
        data class Error(val code: String, val message: String?) : Reply()
        data object NotImplemented : Reply()
    }

    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** Calls [method] on [channel]; [reply] gets the answer, NotImplemented where no handler is set. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, reply: (Reply) -> Unit) {
        val handler = methodHandlers[channel] ?: return reply(Reply.NotImplemented)
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = reply(Reply.Success(result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply(Reply.Error(errorCode, errorMessage))
            override fun notImplemented() = reply(Reply.NotImplemented)
        })
    }

    /** Listens on the event [channel]; each event reaches [onEvent]. */
    fun listen(channel: String, onEvent: (Any?) -> Unit): Reply {
        val handler = streamHandlers[channel] ?: return Reply.NotImplemented
        handler.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) = onEvent(event)
        })
        return Reply.Success(null)
    }
}
