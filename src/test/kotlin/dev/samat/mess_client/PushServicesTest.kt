/*
 * Runs the Firebase receiver (MessFcmService) and the UnifiedPush receiver (MessPushService) under
 * Robolectric. For each push it checks what reaches Dart, which engine carries it, and which
 * notifications are posted natively. launchMain starts MainActivity so its engine is live, and
 * tests compare that case with the case where no main engine exists. State that outlives a test
 * lives in companion objects or the notification manager, so tearDown must reset it before the
 * next test.
 */
package dev.samat.mess_client

import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.os.Build
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.unifiedpush.android.connector.data.PushMessage
import org.unifiedpush.flutter.connector.UnifiedPushService

@RunWith(RobolectricTestRunner::class)
class PushServicesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private var main: ActivityController<MainActivity>? = null

    /**
     * Destroying the activity tears down the main engine. onSend and the wake engine are
     * process-wide, and the range 0 to 30 covers every notification id posted here, from the
     * sign-in notice at 0 to chat 30.
     */
    @After fun tearDown() {
        main?.pause()?.stop()?.destroy()
        DartExecutor.onSend = null
        ConnectionService.destroyWakeEngine()
        (0L..30L).forEach { ConnectionService.cancelMessageNotif(app, it) }
    }

    private fun launchMain() = Robolectric.buildActivity(MainActivity::class.java).setup().also { main = it }.get().flutterEngine!!
    /**
     * Each call builds a fresh service with the given data map. It then idles the main looper so
     * that work posted to the main thread has run before the test asserts.
     */
    private fun fcm(vararg data: Pair<String, String>) {
        Robolectric.setupService(MessFcmService::class.java).onMessageReceived(RemoteMessage.Builder("mess").setData(mapOf(*data)).build())
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * The JSON arrives as an already decrypted message on the "default" instance.
     */
    private fun push(json: String) = Robolectric.setupService(MessPushService::class.java).onMessage(PushMessage(json.toByteArray(), true), "default")

    /** The posted notifications: id to (title, text). */
    private fun shown() = nm.activeNotifications.associate { posted ->
        posted.id to posted.notification.extras.let { "${it.getCharSequence(EXTRA_TITLE)}" to "${it.getCharSequence(EXTRA_TEXT)}" }
    }

    @Test
    fun fcmTokenIsCachedAndNewTokensReachDart() {
        val engine = launchMain()
        Robolectric.setupService(MessFcmService::class.java).onNewToken("tok-1")
        shadowOf(Looper.getMainLooper()).idle()
        // The token from onNewToken is cached for Dart's fcmToken call and is also pushed to Dart
        // exactly once, with a map argument.
        assertEquals("tok-1", engine.dartExecutor.dartCall(BackgroundBridgePlugin.CHANNEL_NAME, "fcmToken").value)
        assertEquals("fcmToken {token=tok-1}", engine.dartExecutor.sentToDart.single().second.toString())
        // No Firebase project is configured: a fresh fetch fails and answers null.
        val fetched = engine.dartExecutor.dartCall(BackgroundBridgePlugin.CHANNEL_NAME, "fcmFetchToken")
        assertTrue(fetched.answered && fetched.value == null)
    }

    @Test
    fun fcmPushStopsTheRingingAndWakesTheLiveMainEngineElseTheWakeEngine() {
        // Call 9 in chat 5 starts ringing. The next two pushes lack either eventId or type, so
        // neither may stop it.
        ConnectionService.pushIncoming(app, 9, 5, false, "Bob")
        fcm("type" to "call.ended")
        fcm("eventId" to "e1")
        assertNull(MessAppState.wakeEngine) // without eventId or type: ignored
        assertTrue(ConnectionService.ID_CALL in shown())
        // Only a push carrying both fields is acted on: the decline removes the ringing
        // notification, and with no main engine alive a wake engine is created.
        fcm("eventId" to "e2", "type" to "call.declined")
        assertFalse(ConnectionService.ID_CALL in shown())
        assertNotNull(MessAppState.wakeEngine)
        ConnectionService.destroyWakeEngine()

        // With the main engine live, the same kind of push goes to its Dart side as pushWake and
        // creates no wake engine.
        val engine = launchMain()
        fcm("eventId" to "e3", "type" to "message.created")
        assertEquals("pushWake", engine.dartExecutor.sentToDart.single().second.method)
        assertNull(MessAppState.wakeEngine)
    }

    @Test
    fun unifiedPushGoesToDartWhileMainEngineLives() {
        launchMain()
        val executors = mutableListOf<DartExecutor>()
        // The hook records every engine that gets a call on the UnifiedPush connector's channel.
        DartExecutor.onSend = { executor, channel, _ -> if (channel == UnifiedPushService.CHANNEL_NAME) executors += executor }
        push("""{"eventId":"e1","type":"message.created","chatId":20,"preview":"hi"}""")
        // The push is handled on a separate engine started with "--unifiedpush-bg", not on the
        // main engine, whose arguments are empty. That engine also answers the bridge channel.
        assertEquals(listOf("--unifiedpush-bg"), executors.single().entrypointArgs)
        assertEquals(Build.VERSION.SDK_INT, executors.single().dartCall(BackgroundBridgePlugin.CHANNEL_NAME, "sdkInt").value)
        assertTrue(shown().isEmpty())
    }

    @Test
    fun nativeCallPushesRingStopAndShowMissed() {
        // expiresAt is given in seconds.
        val now = System.currentTimeMillis() / 1000
        push("""{"eventId":"e1","type":"call.incoming","callId":9,"chatId":5,"callerName":"Bob","expiresAt":${now + 60}}""")
        // With 60 s left, call 9 rings, so only the call notification is shown.
        assertEquals(setOf(ConnectionService.ID_CALL), shown().keys)
        push("""{"eventId":"e2","type":"call.missed","callId":9,"chatId":5,"callerName":"Bob"}""")
        // The missed push replaces the ringing one. With no mediaType the title is the audio
        // variant and the text is the caller's name.
        assertEquals(listOf(app.getString(R.string.notif_missed_audio_call) to "Bob"), shown().values.toList())
        nm.cancelAll()

        // Less than 5 s before it expires: shown as missed, never rings.
        push("""{"eventId":"e3","type":"call.incoming","callId":11,"chatId":6,"mediaType":"video","callerName":"Eve","expiresAt":${now + 2}}""")
        assertEquals(listOf(app.getString(R.string.notif_missed_video_call) to "Eve"), shown().values.toList())
    }

    @Test
    fun nativeSignInNoticeAndMessagePreviewsButNotPushesWithoutEventId() {
        push("""{"eventId":"e1","type":"session.created","deviceModel":"Phone-1","osVersion":"15"}""")
        push("""{"eventId":"e2","type":"message.created","chatId":21,"chatTitle":"Team","previewType":"voice"}""")
        push("""{"eventId":"e3","type":"message.created","chatId":23,"senderName":"Ann","preview":"hi there"}""")
        push("""{"eventId":"e4","type":"message.created","chatId":24,"chatTitle":"","previewType":"sticker"}""")
        // Notifications are keyed by id: 0 for the sign-in notice, whose text joins the device
        // model with "Android" and the OS version, and the chatId for messages.
        assertEquals(app.getString(R.string.notif_new_signin_title) to "Phone-1, Android 15", shown()[0])
        assertEquals("Team" to app.getString(R.string.notif_preview_voice), shown()[21])
        // With no chat title, or an empty one, the title falls back to "Mess". A sender name
        // prefixes the preview, and a previewType or missing preview maps to a localized string.
        assertEquals("Mess" to "Ann: hi there", shown()[23])
        assertEquals("Mess" to app.getString(R.string.notif_preview_message), shown()[24])
        push("""{"type":"message.created","chatId":30,"preview":"hi"}""") // no eventId: ignored
        assertNull(shown()[30])
    }
}
