/*
 * Receives UnifiedPush messages and routes each one by MessAppState.mainEngineActive. When that
 * flag is set, the base class handles the message. Otherwise the payload is parsed here as UTF-8
 * JSON and passed to ConnectionService by event type: call stops, missed and incoming calls, new
 * sign-in alerts and chat message notifications. getEngine builds the background FlutterEngine
 * with BackgroundBridgePlugin attached and runs the default Dart entrypoint with
 * "--unifiedpush-bg". Unknown types are ignored, and parse errors are only logged.
 */
package dev.samat.mess_client

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import org.json.JSONObject
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage
import org.unifiedpush.flutter.connector.UnifiedPushService

/**
 * UnifiedPush receiver.
 *
 * Когда главный engine не активен, пуши обрабатываются нативно:
 * звонки и уведомления показываются через ConnectionService.
 */
class MessPushService : UnifiedPushService() {
    companion object {
        private const val TAG = "mess-push"

        private const val TYPE_MESSAGE = "message.created"
        private const val TYPE_SESSION_CREATED = "session.created"
        private const val TYPE_CALL_INCOMING = "call.incoming"
        private const val TYPE_CALL_CANCELLED = "call.cancelled"
        private const val TYPE_CALL_ENDED = "call.ended"
        private const val TYPE_CALL_MISSED = "call.missed"
        private const val TYPE_CALL_DECLINED = "call.declined"
        private const val TYPE_CALL_ACCEPTED_ELSEWHERE = "call.accepted_elsewhere"
    }

    override fun getEngine(context: Context): FlutterEngine {
        // A new engine is built on every call and is not stored in MessAppState.
        val engine = FlutterEngine(context)
        // Плагин каналов в фоновый engine.
        engine.plugins.add(BackgroundBridgePlugin())
        // The plugin is added before the entrypoint starts, so it is already registered when Dart
        // code begins to run.
        engine.dartExecutor.executeDartEntrypoint(
            DartExecutor.DartEntrypoint.createDefault(),
            listOf("--unifiedpush-bg"),
        )
        return engine
    }

    override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) {
        super.onNewEndpoint(endpoint, instance)
    }

    override fun onRegistrationFailed(reason: FailedReason, instance: String) {
        Log.w(TAG, "регистрация не удалась: $reason")
        super.onRegistrationFailed(reason, instance)
    }

    override fun onMessage(message: PushMessage, instance: String) {
        // Only mainEngineActive is checked. A push that arrives while
        // MessAppState.mainEngineStarting is set still takes the native path.
        if (MessAppState.mainEngineActive) {
            // Главный движок жив — отдаём пуш базовому методу (в Dart).
            super.onMessage(message, instance)
        } else {
            // Движок не активен — обрабатываем пуш нативно.
            nativeHandle(this, message.content, message.decrypted)
        }
    }

    // --- Нативный путь ---

    private fun nativeHandle(ctx: Context, content: ByteArray, decrypted: Boolean) {
        // Content that was not decrypted is dropped without being parsed.
        if (!decrypted) {
            Log.w(TAG, "push не расшифрован — пропущен")
            return
        }
        try {
            // Invalid JSON, or text that is not a JSON object, throws here. The catch at the end
            // logs it, so a bad push ends handling without failing the service.
            val payload = JSONObject(String(content, Charsets.UTF_8))
            val eventId = payload.optString("eventId")
            val type = payload.optString("type")
            if (eventId.isEmpty() || type.isEmpty()) return

            // Types not listed below fall through without any action.
            when (type) {
                TYPE_CALL_CANCELLED, TYPE_CALL_MISSED, TYPE_CALL_DECLINED,
                TYPE_CALL_ACCEPTED_ELSEWHERE, TYPE_CALL_ENDED -> {
                    // callId falls back to -1 and is passed on unchanged.
                    val callId = payload.optLong("callId", -1L)
                    // Only call.missed also posts a missed-call notice before stopping; the other
                    // ending types only stop.
                    if (type == TYPE_CALL_MISSED) {
                        val chatId = payload.optLong("chatId", -1L)
                        val callerName = payload.optString("callerName", "")
                        val isVideo = payload.optString("mediaType", "audio") == "video"
                        ConnectionService.showMissedCall(ctx, chatId, callerName, isVideo)
                    }
                    ConnectionService.pushCallStop(ctx, callId)
                }

                TYPE_CALL_INCOMING -> {
                    val callId = payload.optLong("callId", -1L)
                    val chatId = payload.optLong("chatId", -1L)
                    val isVideo = payload.optString("mediaType", "audio") == "video"
                    val callerName = payload.optString("callerName", "")
                    // Push мог запоздать и звонок уже истёк (с запасом 5 с) —
                    // сразу показываем «пропущенный».
                    val expiresAt = payload.optLong("expiresAt", 0L)
                    val now = System.currentTimeMillis() / 1000
                    // Times are in seconds. A missing expiresAt (0) never matches, so such a call
                    // rings. Example: with now=1000, expiresAt=1004 counts as expired, while 1006
                    // rings.
                    if (expiresAt in 1..(now + 5)) {
                        ConnectionService.pushCallStop(ctx, callId)
                        ConnectionService.showMissedCall(ctx, chatId, callerName, isVideo)
                        // Returning here skips pushIncoming for an expired call.
                        return
                    }
                    ConnectionService.pushIncoming(ctx, callId, chatId, isVideo, callerName)
                }

                TYPE_SESSION_CREATED -> {
                    // Заголовок — локализованная строка; тело — модель устройства
                    // и версия ОС из payload.
                    val brand = listOfNotNull(
                        payload.optString("deviceModel", "").ifEmpty { null },
                        payload.optString("osVersion", "").ifEmpty { null }?.let { "Android $it" },
                    ).joinToString(", ")
                    val title = ctx.getString(R.string.notif_new_signin_title)
                    val body = brand.ifEmpty {
                        ctx.getString(R.string.notif_new_signin_body)
                    }
                    // Sign-in alerts pass 0 as the chat id and an empty sender.
                    ConnectionService.showMessageDirect(ctx, 0, title, "", body)
                }

                TYPE_MESSAGE -> {
                    val chatId = payload.optLong("chatId", -1L)
                    // A missing (-1) or non-positive chatId drops the message, so chat
                    // notifications never use the 0 that sign-in alerts pass.
                    if (chatId <= 0) return
                    // "Mess" is used both when chatTitle is absent and when it is empty.
                    val title = payload.optString("chatTitle", "Mess").ifEmpty { "Mess" }
                    val senderName = payload.optString("senderName", "")
                    // Media types map to fixed localized strings. Any other value, including the
                    // default "text", uses the preview field or the generic message string.
                    val preview = when (payload.optString("previewType", "text")) {
                        "voice" -> ctx.getString(R.string.notif_preview_voice)
                        "circle" -> ctx.getString(R.string.notif_preview_circle)
                        "photo" -> ctx.getString(R.string.notif_preview_photo)
                        "video" -> ctx.getString(R.string.notif_preview_video)
                        "file" -> ctx.getString(R.string.notif_preview_file)
                        else -> payload.optString("preview", "").ifEmpty {
                            ctx.getString(R.string.notif_preview_message)
                        }
                    }
                    // silent is passed as given, but the two "off" flags are inverted into enabled
                    // form, so soundOff=true passes false.
                    val silent = payload.optBoolean("silent", false)
                    val soundOff = payload.optBoolean("soundOff", false)
                    val vibrateOff = payload.optBoolean("vibrateOff", false)
                    ConnectionService.showMessageDirect(
                        ctx, chatId, title, senderName, preview,
                        silent, !soundOff, !vibrateOff,
                    )
                }
            }
        } catch (e: Exception) {
            // Every Exception is caught, so the push is simply dropped after logging.
            Log.e(TAG, "nativeHandle: $e")
        }
    }
}
