// Stand-in for UnifiedPush's Flutter connector service (not served here): the distributor's events
// arrive as calls of its on* methods, and by default each is handed to Dart on the engine that
// getEngine gives, over the connector's channel.
package org.unifiedpush.flutter.connector

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

abstract class UnifiedPushService : Service() {
    companion object {
        const val CHANNEL_NAME = "org.unifiedpush.flutter.connector"
    }

    private var engine: FlutterEngine? = null

    abstract fun getEngine(context: Context): FlutterEngine

    private fun toDart(method: String, arguments: Map<String, Any?>) {
        val e = engine ?: getEngine(this).also { engine = it }
        MethodChannel(e.dartExecutor, CHANNEL_NAME).invokeMethod(method, arguments)
    }

    open fun onNewEndpoint(endpoint: PushEndpoint, instance: String) =
        toDart("onNewEndpoint", mapOf("endpoint" to endpoint.url, "instance" to instance))

    open fun onRegistrationFailed(reason: FailedReason, instance: String) =
        toDart("onRegistrationFailed", mapOf("reason" to reason.name, "instance" to instance))

    open fun onMessage(message: PushMessage, instance: String) =
        toDart("onMessage", mapOf("message" to message.content, "instance" to instance))

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        engine?.destroy()
        engine = null
        super.onDestroy()
    }
}
