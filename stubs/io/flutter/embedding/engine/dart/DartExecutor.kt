// Stand-in for the Flutter embedding's DartExecutor, which here also plays the Dart side: Dart's
// calls reach the native handlers through dartCall, and what native code sends to Dart is kept in
// sentToDart in order, and handed to the process-wide onSend.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    class DartEntrypoint {
        companion object {
            fun createDefault() = DartEntrypoint()
        }
    }

    /** What Dart learns of one call it made: set once the native side answers. */
    class DartResult : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) { check(!answered) { "answered twice" }; answered = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            check(!answered) { "answered twice" }; answered = true; this.errorCode = errorCode
        }
        override fun notImplemented() { check(!answered) { "answered twice" }; answered = true; notImplemented = true }
    }

    companion object {
        /** Told of every call that any engine's native code sends to Dart. */
        var onSend: ((DartExecutor, String, MethodCall) -> Unit)? = null
    }

    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    val sentToDart = mutableListOf<Pair<String, MethodCall>>()

    /** The entrypoint's arguments; null until Dart runs. */
    var entrypointArgs: List<String>? = null
        private set

    fun executeDartEntrypoint(entrypoint: DartEntrypoint, dartEntrypointArgs: List<String>?) {
        entrypointArgs = dartEntrypointArgs ?: emptyList()
    }

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall) {
        sentToDart += channel to call
        onSend?.invoke(this, channel, call)
    }

    /** Dart calls [method] on [channel]; a channel with no handler answers notImplemented, as in Flutter. */
    fun dartCall(channel: String, method: String, arguments: Any? = null): DartResult {
        val result = DartResult()
        val handler = handlers[channel] ?: return result.also { it.notImplemented() }
        handler.onMethodCall(MethodCall(method, arguments), result)
        return result
    }
}
