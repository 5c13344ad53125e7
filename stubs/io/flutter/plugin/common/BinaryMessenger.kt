// Stand-in for the Flutter embedding's BinaryMessenger: the link between native channels and Dart.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** A call from native code to Dart. */
    fun send(channel: String, call: MethodCall)
}
