/*
 * Receives Firebase Cloud Messaging wake-ups and token refreshes and hands both to the Dart side.
 * A message is dropped unless its data holds both eventId and type. Call-ending types first stop
 * ringing for MessAppState.ringingCallId. The service then either invokes "pushWake" on
 * ConnectionService.backgroundChannel on the main thread, when MessAppState.mainEngineActive is
 * set, or starts the wake engine. New tokens are saved to the "mess.fcm" preferences and sent as
 * "fcmToken" over the same channel.
 */
package dev.samat.mess_client

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Приём FCM wake-up пушей. Из данных читаем только eventId и type;
 * по пушу будим Dart-часть для синхронизации.
 */
class MessFcmService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "mess-fcm"
        /**
         * Key of the latest token inside the "mess.fcm" preferences file; it is public, so code
         * outside this class can read the stored token.
         */
        const val PREFS_FCM_TOKEN = "mess.fcm.token"

        private const val TYPE_CALL_CANCELLED = "call.cancelled"
        private const val TYPE_CALL_ENDED = "call.ended"
        private const val TYPE_CALL_MISSED = "call.missed"
        private const val TYPE_CALL_DECLINED = "call.declined"
        private const val TYPE_CALL_ACCEPTED_ELSEWHERE = "call.accepted_elsewhere"
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("mess.fcm", Context.MODE_PRIVATE)

    override fun onCreate() {
        super.onCreate()
        // Channels are ensured each time the service is created, before any token or message
        // callback runs.
        ensureNotificationChannels(this)
    }

    override fun onNewToken(token: String) {
        // Сохраняем токен на диск и передаём в Dart.
        Log.i(TAG, "FCM-токен обновлён (${token.length} симв.)")
        saveToken(this, token)
        notifyDartToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Missing keys become empty strings, so the check below treats absent and empty values
        // alike.
        val eventId = data["eventId"] ?: ""
        val type = data["type"] ?: ""
        Log.i(TAG, "wake-up: eventId=$eventId type=$type ttl=${message.ttl}")
        if (eventId.isEmpty() || type.isEmpty()) {
            Log.w(TAG, "wake-up без eventId/type — пропущен")
            return
        }

        when (type) {
            // This path reads no call id from the payload; it stops whatever
            // MessAppState.ringingCallId holds, which is -1 when nothing is ringing.
            TYPE_CALL_CANCELLED, TYPE_CALL_MISSED, TYPE_CALL_DECLINED,
            TYPE_CALL_ACCEPTED_ELSEWHERE, TYPE_CALL_ENDED ->
                ConnectionService.pushCallStop(this, MessAppState.ringingCallId)
        }

        // Если главный engine жив — будим его через backgroundChannel ("pushWake"),
        // иначе поднимаем wake-engine.
        if (MessAppState.mainEngineActive) {
            Log.d(TAG, "главный движок жив — пинаю немедленный sync")
            val appCtx = applicationContext
            // The channel is read only when the posted block runs on the main looper. If it is
            // null at that moment, the wake engine starts with the application context captured
            // above.
            Handler(Looper.getMainLooper()).post {
                val channel = ConnectionService.backgroundChannel
                if (channel != null) {
                    channel.invokeMethod("pushWake", null)
                } else {
                    ConnectionService.startWakeEngine(appCtx)
                }
            }
        } else {
            ConnectionService.startWakeEngine(this)
        }
    }

    private fun saveToken(ctx: Context, token: String) {
        // apply() writes asynchronously, so onNewToken does not wait for the disk write.
        prefs(ctx).edit().putString(PREFS_FCM_TOKEN, token).apply()
    }

    private fun notifyDartToken(token: String) {
        Handler(Looper.getMainLooper()).post {
            // With no background channel at that moment, the invoke is skipped and the token
            // exists only in preferences.
            ConnectionService.backgroundChannel?.invokeMethod("fcmToken", mapOf("token" to token))
        }
    }
}
