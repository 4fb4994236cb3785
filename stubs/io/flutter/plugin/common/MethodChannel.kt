// Stand-in for Flutter's Android embedding (io.flutter.*), which no registry here serves: only the
// members this app calls.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Has no error method, unlike Flutter's Result, which also declares error.
     */
    interface Result {
        fun success(result: Any?)

        fun notImplemented()
    }
}
