// Stand-in for Flutter's MethodCall (no registry serves the Flutter engine): a method name and its
// arguments, a map when the Dart side sends named ones.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
