// Stand-in for Flutter's Android embedding (io.flutter.*), which no registry here serves: the
// messenger keeps each channel's handler, and send is how the Dart side delivers a call to it.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A channel with no handler answers notImplemented, as Flutter does for an unknown channel. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Passes the MethodCall straight to the handler, unlike Flutter, whose messenger carries
        // codec-encoded ByteBuffers.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
