package dev.samat.mess_client

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import io.flutter.embedding.engine.FlutterEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConnectionServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private val activities = mutableListOf<ActivityController<MainActivity>>()
    private val services = mutableListOf<ServiceController<ConnectionService>>()

    @Before fun setUp() = reset()

    @After fun tearDown() {
        services.forEach { it.destroy() }
        activities.forEach { it.pause().stop().destroy() }
        reset()
    }

    private fun reset() {
        ConnectionService.destroyWakeEngine()
        ConnectionService.destroyReplyEngine()
        ConnectionService.setProximity(false, app)
        listOf(0L, 7L, 8L).forEach { ConnectionService.cancelMessageNotif(app, it) }
        ConnectionService.backgroundChannel = null
        ConnectionService.pendingOpenChatId = -1L
        ConnectionService.invalidatePrefsCache()
        ConnectionService.rememberCallState(-1L, "idle", false, false, "")
        MessAppState.pendingReply = null
        MessAppState.pendingCallAction = null
        MessAppState.ringingCallId = -1L
        MessAppState.mainEngineActive = false
        MessAppState.mainEngineStarting = false
        MessAppState.mainActivity = null
    }

    // The app's main engine: MainActivity with BackgroundBridgePlugin.
    private fun mainEngine(intent: Intent = Intent(app, MainActivity::class.java)): FlutterEngine {
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activities += c
        return c.get().flutterEngine!!
    }

    // Android creates the service for a start; Robolectric needs it done by hand.
    private fun service(intent: Intent = Intent(app, ConnectionService::class.java)) =
        Robolectric.buildService(ConnectionService::class.java, intent).create().startCommand(0, 1).also { services += it }

    private fun FlutterEngine.dart(method: String, args: Any? = null) =
        dartExecutor.dartCall(BackgroundBridgePlugin.CHANNEL_NAME, method, args)

    private fun FlutterEngine.sent() = dartExecutor.sentToDart.map { it.second.toString() }

    private fun notif(id: Int): Notification? = shadowOf(nm).getNotification(id)
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    private fun Notification.actionTitles() = actions.orEmpty().map { it.title.toString() }
    private fun PendingIntent.intent(): Intent = shadowOf(this).savedIntent
    private fun str(id: Int) = app.getString(id)

    // The intent the system sends when the user types [text] into the reply action.
    private fun replyIntent(n: Notification, text: String): Intent {
        val action = n.actions.first { it.remoteInputs != null }
        return Intent(action.actionIntent.intent()).also {
            RemoteInput.addResultsToIntent(action.remoteInputs, it, Bundle().apply { putCharSequence("reply_text", text) })
        }
    }

    private fun message(chatId: Long, body: String, extra: Map<String, Any> = emptyMap()) =
        mapOf("chatId" to chatId, "title" to "Chat", "sender" to "Ann", "body" to body) + extra

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    // --- Jobs ---

    @Test fun startRunsForegroundAndStopEndsIt() {
        val e = mainEngine()
        e.dart("start")
        val svc = service(shadowOf(app).nextStartedService)
        val n = notif(ConnectionService.ID_SERVICE)!!
        assertEquals(str(R.string.notif_service_title), n.title())
        assertEquals(str(R.string.notif_service_text), n.text())
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, svc.get().foregroundServiceType)
        e.dart("stop")
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        svc.destroy()
        assertNull(notif(ConnectionService.ID_SERVICE))
        assertNull(ConnectionService.instance)
    }

    @Test fun readyHandsOverDeferredReplyChatAndCallActionOnce() {
        MessAppState.deferReply(7, "ok")
        MessAppState.deferCallAction(5, "decline")
        // Opened by a notification tap on chat 7; Dart is not up yet.
        val e = mainEngine(Intent(app, MainActivity::class.java).putExtra("chatId", 7L))
        assertEquals(emptyList<String>(), e.sent())
        e.dart("ready")
        e.dart("ready")
        assertEquals(
            listOf("replyAction {chatId=7, text=ok}", "openChat {chatId=7}", "callAction {callId=5, action=decline}"),
            e.sent(),
        )
    }

    @Test fun hidePreviewAndRespectDndApplyToNextMessage() {
        val e = mainEngine()
        e.dart("notifyMessage", message(7, "secret"))
        assertEquals("Ann: secret", notif(7)!!.text())
        e.dart("setHidePreview", mapOf("value" to true))
        e.dart("notifyMessage", message(7, "secret 2"))
        assertEquals(str(R.string.notif_preview_message), notif(7)!!.text())

        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        e.dart("notifyMessage", message(7, "3"))
        assertEquals(ConnectionService.msgChannel(sound = true, vibrate = true), notif(7)!!.channelId)
        e.dart("setRespectDnd", mapOf("value" to true))
        e.dart("notifyMessage", message(7, "4"))
        assertEquals(ConnectionService.CH_MSG_SILENT, notif(7)!!.channelId)
    }

    @Test fun screenShareSwitchesForegroundTypeOnAndOff() {
        val e = mainEngine()
        val svc = service()
        val answer = e.dart("setScreenShare", mapOf("on" to true))
        svc.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, answer.value)
        assertTrue(ConnectionService.screenShareArmed)
        assertEquals(
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
            svc.get().foregroundServiceType,
        )
        e.dart("setScreenShare", mapOf("on" to false))
        assertFalse(ConnectionService.screenShareArmed)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, svc.get().foregroundServiceType)
    }

    @Test fun incomingCallRingsAndAcceptOrDeclineReachDart() {
        mainEngine().dart("pushIncoming", mapOf("callId" to 5, "chatId" to 7, "isVideo" to true, "peer" to "Bob"))
        val n = notif(ConnectionService.ID_CALL)!!
        assertEquals(5L, MessAppState.ringingCallId)
        assertEquals(str(R.string.notif_incoming_call), n.title())
        assertEquals("Bob", n.text())
        assertEquals(str(R.string.notif_video_call), n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
        assertEquals(Notification.CATEGORY_CALL, n.category)
        assertEquals(listOf(str(R.string.notif_accept), str(R.string.notif_decline)), n.actionTitles())
        val full = n.fullScreenIntent.intent()
        assertEquals(MainActivity::class.java.name, full.component!!.className)
        assertTrue(full.getBooleanExtra("fullScreenCall", false))
        assertEquals(5L, full.getLongExtra("callId", -1))

        // Accept opens MainActivity; its Dart gets the action on ready.
        val main = mainEngine(n.actions[0].actionIntent.intent())
        main.dart("ready")
        assertEquals(listOf("callAction {callId=5, action=accept}"), main.sent())
        // Decline goes through the service, at once to the live main engine, and stops the ring.
        val svc = service(n.actions[1].actionIntent.intent())
        assertEquals("callAction {callId=5, action=decline}", main.sent().last())
        assertNull(notif(ConnectionService.ID_CALL))
        assertEquals(-1L, MessAppState.ringingCallId)
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
    }

    @Test fun activeCallShowsOngoingWithHangupAndProximity() {
        val e = mainEngine()
        val main = activities.last()
        // No service yet: the state is remembered and applied when it starts.
        e.dart("updateCall", mapOf("callId" to 5, "phase" to "active", "peer" to "Bob"))
        val svc = service(shadowOf(app).nextStartedService)
        val n = notif(ConnectionService.ID_SERVICE)!!
        assertEquals(str(R.string.notif_call_ongoing), n.title())
        assertEquals("Bob", n.text())
        assertEquals(listOf(str(R.string.notif_hangup)), n.actionTitles())

        e.dart("setProximity", mapOf("on" to true))
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        e.dart("setProximity", mapOf("on" to false))
        assertFalse(lock.isHeld)

        // Hang-up with the app closed: the wake engine starts and its ready takes the action.
        main.pause().stop().destroy()
        activities.clear()
        svc.get().onStartCommand(n.actions[0].actionIntent.intent(), 0, 2)
        val wake = MessAppState.wakeEngine!!
        wake.dart("ready")
        assertEquals(listOf("callAction {callId=5, action=hangup}"), wake.sent())
        wake.dart("updateCall", mapOf("callId" to 5, "phase" to "ended"))
        assertEquals(str(R.string.notif_service_title), notif(ConnectionService.ID_SERVICE)!!.title())
    }

    @Test fun missedCallNotificationOpensChat() {
        mainEngine().dart("notifyMissedCall", mapOf("chatId" to 7, "caller" to "Bob", "isVideo" to false))
        val n = shadowOf(nm).allNotifications.single()
        assertEquals(str(R.string.notif_missed_audio_call), n.title())
        assertEquals("Bob", n.text())
        assertEquals(7L, n.contentIntent.intent().getLongExtra("chatId", -1))
    }

    @Test fun messageNotificationReplyAndRemoval() {
        val e = mainEngine()
        e.dart("notifyMessage", message(7, "hi"))
        val n = notif(7)!!
        assertEquals("Chat", n.title())
        assertEquals("Ann: hi", n.text())
        assertEquals(listOf(str(R.string.notif_reply), str(R.string.notif_open)), n.actionTitles())
        assertEquals(7L, n.contentIntent.intent().getLongExtra("chatId", -1))

        service(replyIntent(n, "yo"))
        assertEquals(listOf("replyAction {chatId=7, text=yo}"), e.sent())
        e.dart("notifyReplyDone", mapOf("chatId" to 7))
        assertNull(notif(7))
        e.dart("notifyMessage", message(7, "again"))
        e.dart("cancelMessageNotif", mapOf("chatId" to 7))
        assertNull(notif(7))
    }

    @Test fun testNotification() {
        mainEngine().dart("notifyTest")
        val n = notif(ConnectionService.ID_TEST)!!
        assertEquals(str(R.string.notif_test_delivered), n.title())
        assertEquals(str(R.string.notif_test_delivered_body), n.text())
    }

    @Test fun wakeEngineRunsUntilWakeEngineDone() {
        ConnectionService.startWakeEngine(app)
        val wake = MessAppState.wakeEngine!!
        assertEquals(listOf("--wake"), wake.dartExecutor.entrypointArgs)
        ConnectionService.startWakeEngine(app)
        assertTrue(MessAppState.wakeEngine === wake)
        assertEquals(true, wake.dart("wakeEngineDone").answered)
        assertTrue(wake.isDestroyed)
        assertNull(MessAppState.wakeEngine)
    }

    @Test fun channelsForEveryPurpose() {
        ensureNotificationChannels(app)
        val ch = nm.notificationChannels.associateBy { it.id }
        val msg = listOf(true, false).flatMap { s -> listOf(true, false).map { v -> ConnectionService.msgChannel(s, v) } }
        assertEquals(
            setOf(ConnectionService.CH_SERVICE, ConnectionService.CH_CALLS, ConnectionService.CH_MISSED, ConnectionService.CH_MSG_SILENT) + msg,
            ch.keys,
        )
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getValue(ConnectionService.CH_CALLS).importance)
        assertNotNull(ch.getValue(ConnectionService.CH_CALLS).sound)
        assertEquals(NotificationManager.IMPORTANCE_LOW, ch.getValue(ConnectionService.CH_SERVICE).importance)
    }

    // --- Rules ---

    @Test fun pushCallStopRemovesOnlyTheRingingCall() {
        val e = mainEngine()
        e.dart("pushIncoming", mapOf("callId" to 5, "peer" to "Bob"))
        e.dart("pushCallStop", mapOf("callId" to 6))
        e.dart("pushCallStop", emptyMap<String, Any>())
        assertNotNull(notif(ConnectionService.ID_CALL))
        e.dart("pushCallStop", mapOf("callId" to 5))
        assertNull(notif(ConnectionService.ID_CALL))
    }

    @Test fun notifyPrefsAreCachedUntilInvalidated() {
        val prefs = app.getSharedPreferences("mess_notify", Context.MODE_PRIVATE)
        ConnectionService.showMessageDirect(app, 7, "Chat", "Ann", "one")
        prefs.edit().putBoolean("hidePreview", true).putBoolean("respectDnd", true).commit()
        ConnectionService.showMessageDirect(app, 7, "Chat", "Ann", "two")
        assertEquals("Ann: two", notif(7)!!.text())
        ConnectionService.invalidatePrefsCache()
        ConnectionService.showMessageDirect(app, 7, "Chat", "Ann", "three")
        assertEquals(str(R.string.notif_preview_message), notif(7)!!.text())
        // respectDnd without Do Not Disturb: posted as usual.
        assertEquals(ConnectionService.msgChannel(sound = true, vibrate = true), notif(7)!!.channelId)
    }

    @Test fun silentSoundAndVibrateChooseWhatIsPosted() {
        val e = mainEngine()
        fun posted(extra: Map<String, Any>): NotificationChannel {
            e.dart("notifyMessage", message(7, "x", extra))
            return nm.getNotificationChannel(notif(7)!!.channelId)
        }
        posted(emptyMap()).let { assertNotNull(it.sound); assertTrue(it.shouldVibrate()) }
        posted(mapOf("sound" to false)).let { assertNull(it.sound); assertTrue(it.shouldVibrate()) }
        posted(mapOf("vibrate" to false)).let { assertNotNull(it.sound); assertFalse(it.shouldVibrate()) }
        posted(mapOf("silent" to true)).let {
            assertNull(it.sound); assertFalse(it.shouldVibrate())
            assertTrue(it.importance < NotificationManager.IMPORTANCE_DEFAULT)
        }
    }

    @Test fun linesAddUpPerChatUntilCancelled() {
        val e = mainEngine()
        e.dart("notifyMessage", message(7, "one"))
        e.dart("notifyMessage", message(8, "other"))
        e.dart("notifyMessage", message(7, "two"))
        val n = notif(7)!!
        assertEquals(listOf("Ann: one", "Ann: two"), n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })
        assertEquals(app.resources.getQuantityString(R.plurals.notif_new_messages, 2, 2), n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT))
        assertEquals(1, notif(8)!!.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.size)
        e.dart("cancelMessageNotif", mapOf("chatId" to 7))
        e.dart("notifyMessage", message(7, "three"))
        assertEquals(1, notif(7)!!.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.size)
    }

    @Test fun backgroundEnginesEndAtTheirDeadlines() {
        ConnectionService.startWakeEngine(app)
        val wake = MessAppState.wakeEngine!!
        ConnectionService.showMessageDirect(app, 7, "Chat", "Ann", "hi")
        service(replyIntent(notif(7)!!, "yo"))
        val reply = MessAppState.replyEngine!!
        idle(MessAppState.WAKE_ENGINE_DEADLINE_MS / 1000 - 1)
        assertFalse(wake.isDestroyed)
        idle(1)
        assertTrue(wake.isDestroyed)
        assertNull(MessAppState.wakeEngine)
        idle((MessAppState.REPLY_ENGINE_DEADLINE_MS - MessAppState.WAKE_ENGINE_DEADLINE_MS) / 1000 - 1)
        assertFalse(reply.isDestroyed)
        idle(1)
        assertTrue(reply.isDestroyed)
        assertNull(MessAppState.replyEngine)
    }

    @Test fun replyWithoutMainEngineGoesThroughReplyEngine() {
        ConnectionService.showMessageDirect(app, 7, "Chat", "Ann", "hi")
        val svc = service(replyIntent(notif(7)!!, "yo"))
        val reply = MessAppState.replyEngine!!
        assertEquals(listOf("--reply"), reply.dartExecutor.entrypointArgs)
        reply.dart("ready")
        assertEquals(listOf("replyAction {chatId=7, text=yo}"), reply.sent())
        reply.dart("notifyReplyDone", mapOf("chatId" to 7))
        assertNull(notif(7))
        reply.dart("replyEngineDone")
        assertTrue(reply.isDestroyed)
        assertNull(MessAppState.replyEngine)
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
    }
}
