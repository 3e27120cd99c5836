// Stand-in for Flutter's EventChannel (no registry serves the Flutter engine): registers its stream
// handler with the messenger, which supplies the EventSink when the Dart side listens.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface StreamHandler {
        fun onListen(args: Any?, events: EventSink?)
        fun onCancel(args: Any?)
    }

    /**
     * Flutter's EventSink also has error and endOfStream.
     */
    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler) {
        messenger.streamHandlers[name] = handler
    }
}
