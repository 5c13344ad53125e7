package dev.samat.mess_client

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.os.Build
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.unifiedpush.android.connector.data.PushMessage
import org.unifiedpush.flutter.connector.UnifiedPushService

@RunWith(RobolectricTestRunner::class)
class PushServicesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private val services = mutableListOf<ServiceController<out Service>>()
    private var main: ActivityController<MainActivity>? = null
    private val toDart = mutableListOf<Triple<DartExecutor, String, MethodCall>>()

    @Before fun setUp() = reset().also { DartExecutor.onSend = { executor, channel, call -> toDart += Triple(executor, channel, call) } }

    @After fun tearDown() {
        services.forEach { it.destroy() }
        main?.pause()?.stop()?.destroy()
        DartExecutor.onSend = null
        reset()
    }

    private fun reset() {
        ConnectionService.destroyWakeEngine()
        (listOf(0L) + (20L..44L)).forEach { ConnectionService.cancelMessageNotif(app, it) }
        ConnectionService.backgroundChannel = null
        ConnectionService.invalidatePrefsCache()
        MessAppState.ringingCallId = -1L
        MessAppState.mainEngineActive = false
        MessAppState.mainActivity = null
    }

    private fun launchMain(): FlutterEngine =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { main = it }.get().flutterEngine!!
    private fun <T : Service> service(type: Class<T>): T = Robolectric.buildService(type).create().also { services += it }.get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun fcm(vararg data: Pair<String, String>) {
        service(MessFcmService::class.java).onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        idle()
    }
    private fun push(json: String, decrypted: Boolean = true) =
        service(MessPushService::class.java).onMessage(PushMessage(json.toByteArray(), decrypted), "default")

    private fun FlutterEngine.sent(method: String) = dartExecutor.sentToDart.filter { it.second.method == method }.map { it.second.arguments }
    private fun ringing() = nm.activeNotifications.any { it.id == ConnectionService.ID_CALL }
    private fun posted(id: Long) = nm.activeNotifications.singleOrNull { it.id == id.toInt() }?.notification
    private fun missed(caller: String) = nm.activeNotifications.map { it.notification }
        .single { it.category == Notification.CATEGORY_MISSED_CALL && it.text() == caller }
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun fcmTokenIsCachedAndNewTokensReachDart() {
        val engine = launchMain()
        fun dart(method: String) = engine.dartExecutor.dartCall(BackgroundBridgePlugin.CHANNEL_NAME, method, null)
        assertNull(dart("fcmToken").value)
        service(MessFcmService::class.java).onNewToken("tok-1")
        idle()
        assertEquals("tok-1", dart("fcmToken").value)
        assertEquals(listOf(mapOf("token" to "tok-1")), engine.sent("fcmToken"))
        // No messaging project is configured here, so the fetch fails and answers null.
        dart("fcmFetchToken").let { assertTrue(it.answered); assertNull(it.value) }
    }

    @Test
    fun fcmPushWakesTheLiveMainEngineElseStartsTheWakeEngine() {
        fcm("eventId" to "e1", "type" to "message.created")
        assertEquals(listOf("--wake"), MessAppState.wakeEngine!!.dartExecutor.entrypointArgs)
        ConnectionService.destroyWakeEngine()

        val engine = launchMain()
        fcm("eventId" to "e2", "type" to "message.created")
        assertEquals(1, engine.sent("pushWake").size)
        assertNull(MessAppState.wakeEngine)
        ConnectionService.backgroundChannel = null // main flag still set, but its channel is gone
        fcm("eventId" to "e3", "type" to "message.created")
        assertEquals(listOf("--wake"), MessAppState.wakeEngine!!.dartExecutor.entrypointArgs)
    }

    @Test
    fun fcmCallEndingTypesStopTheRingingAndIncompletePushesAreIgnored() {
        val engine = launchMain()
        for (type in listOf("call.cancelled", "call.ended", "call.missed", "call.declined", "call.accepted_elsewhere")) {
            ConnectionService.pushIncoming(app, 9, 5, false, "Bob")
            fcm("eventId" to "e", "type" to type)
            assertFalse(type, ringing())
            assertEquals(-1L, MessAppState.ringingCallId)
        }
        ConnectionService.pushIncoming(app, 9, 5, false, "Bob")
        fcm("eventId" to "e", "type" to "message.created")
        fcm("type" to "call.ended")
        fcm("eventId" to "e")
        fcm("eventId" to "", "type" to "call.ended")
        assertTrue(ringing())
        assertEquals(6, engine.sent("pushWake").size) // one per complete push, none for the others
    }

    @Test
    fun unifiedPushGoesToDartOnTheServiceEngineWhileMainEngineLives() {
        val engine = launchMain()
        val payload = """{"eventId":"e1","type":"message.created","chatId":20,"preview":"hi"}"""
        push(payload)
        val (executor, _, call) = toDart.single { it.second == UnifiedPushService.CHANNEL_NAME }
        assertEquals("onMessage", call.method)
        val args = call.arguments as Map<*, *>
        assertArrayEquals(payload.toByteArray(), args["message"] as ByteArray)
        assertEquals("default", args["instance"])
        assertNotSame(engine.dartExecutor, executor)
        assertEquals(listOf("--unifiedpush-bg"), executor.entrypointArgs)
        assertEquals(Build.VERSION.SDK_INT, executor.dartCall(BackgroundBridgePlugin.CHANNEL_NAME, "sdkInt").value)
        assertTrue(nm.activeNotifications.isEmpty())
    }

    @Test
    fun nativeCallPushesRingStopAndShowMissed() {
        val now = System.currentTimeMillis() / 1000
        push("""{"eventId":"e1","type":"call.incoming","callId":9,"chatId":5,"callerName":"Bob","expiresAt":${now + 60}}""")
        assertEquals(9L, MessAppState.ringingCallId)
        assertTrue(ringing())
        push("""{"eventId":"e2","type":"call.ended","callId":8}""") // another call
        assertTrue(ringing())
        push("""{"eventId":"e3","type":"call.ended","callId":9}""")
        assertFalse(ringing())

        push("""{"eventId":"e4","type":"call.incoming","callId":10,"chatId":5,"callerName":"Bob"}""")
        push("""{"eventId":"e5","type":"call.missed","callId":10,"chatId":5,"callerName":"Bob"}""")
        assertFalse(ringing())
        assertEquals(app.getString(R.string.notif_missed_audio_call), missed("Bob").title())

        // Arriving less than 5 s before it expires counts as expired: shown as missed, never rings.
        push("""{"eventId":"e6","type":"call.incoming","callId":11,"chatId":6,"mediaType":"video","callerName":"Eve","expiresAt":${now + 2}}""")
        assertFalse(ringing())
        assertEquals(-1L, MessAppState.ringingCallId)
        assertEquals(app.getString(R.string.notif_missed_video_call), missed("Eve").title())
    }

    @Test
    fun nativeSignInNoticeAndMessagePreviews() {
        push("""{"eventId":"e1","type":"session.created","deviceModel":"Phone-1","osVersion":"15"}""")
        assertEquals(app.getString(R.string.notif_new_signin_title), posted(0)!!.title())
        assertEquals("Phone-1, Android 15", posted(0)!!.text())
        push("""{"eventId":"e2","type":"session.created"}""")
        assertEquals(app.getString(R.string.notif_new_signin_body), posted(0)!!.text())

        val previews = mapOf("voice" to R.string.notif_preview_voice, "circle" to R.string.notif_preview_circle,
            "photo" to R.string.notif_preview_photo, "video" to R.string.notif_preview_video, "file" to R.string.notif_preview_file)
        var chatId = 20L
        previews.forEach { (type, res) ->
            push("""{"eventId":"e","type":"message.created","chatId":${++chatId},"chatTitle":"Team","previewType":"$type"}""")
            assertEquals(type, "Team" to app.getString(res), posted(chatId)!!.let { it.title() to it.text() })
        }
        push("""{"eventId":"e","type":"message.created","chatId":30,"senderName":"Ann","preview":"hi there"}""")
        posted(30)!!.let { assertEquals("Mess", it.title()); assertTrue(it.text()!!.contains("Ann")); assertTrue(it.text()!!.endsWith("hi there")) }
        push("""{"eventId":"e","type":"message.created","chatId":31,"chatTitle":"","previewType":"sticker"}""")
        posted(31)!!.let { assertEquals("Mess", it.title()); assertEquals(app.getString(R.string.notif_preview_message), it.text()) }
    }

    @Test
    fun nativeMessageSoundAndVibrationFollowThePushFlags() {
        fun alerts(chatId: Long, flags: String): Pair<Boolean, Boolean> {
            push("""{"eventId":"e","type":"message.created","chatId":$chatId,"preview":"hi"$flags}""")
            val channel = nm.getNotificationChannel(posted(chatId)!!.channelId)
            return (channel.sound != null) to channel.shouldVibrate()
        }
        assertEquals(true to true, alerts(41, ""))
        assertEquals(false to true, alerts(42, ""","soundOff":true"""))
        assertEquals(true to false, alerts(43, ""","vibrateOff":true"""))
        assertEquals(false to false, alerts(44, ""","silent":true"""))
    }

    @Test
    fun nativePushesWithoutIdTypeOrDecryptionAreIgnored() {
        val message = """"type":"message.created","chatId":40,"preview":"hi""""
        push("{$message}")
        push("""{"eventId":"e1","chatId":40}""")
        push("""{"eventId":"e1",$message}""", decrypted = false)
        push("""{"eventId":"e1","type":"message.created","chatId":0,"preview":"hi"}""")
        push("""{"eventId":"e1","type":"call.unknown"}""")
        push("not json")
        assertTrue(nm.activeNotifications.isEmpty())
        assertEquals(-1L, MessAppState.ringingCallId)
        push("""{"eventId":"e1",$message}""")
        assertEquals(listOf(40), nm.activeNotifications.map { it.id })
    }
}
