// Stand-in for Flutter's Android embedding (io.flutter.*), which no registry here serves: only the
// members this app calls.
package io.flutter.plugin.common

/**
 * Keeps arguments private, unlike Flutter's MethodCall, where it is a public field.
 */
class MethodCall(val method: String, private val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T? = arguments as T?
}
