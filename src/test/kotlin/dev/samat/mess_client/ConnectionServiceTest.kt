/*
 * Robolectric tests of ConnectionService and the bridge calls that drive it: the foreground
 * service, message, call, missed-call and test notifications, channels, and the wake and reply
 * engines. Tests call into a MainActivity engine over the bridge channel, build services from the
 * intents the code starts, and tap notifications by taking the intents saved in their
 * PendingIntents. ConnectionService and MessAppState keep static state, so reset clears it before
 * each test and again after it. Activities and services built during a test are disposed through
 * the cleanups list, which tearDown runs before reset.
 */
package dev.samat.mess_client

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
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
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConnectionServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Teardown actions added as a test builds activities and services; tearDown runs them in the
     * order they were added.
     */
    private val cleanups = mutableListOf<() -> Unit>()

    @After fun tearDown() {
        cleanups.forEach { it() }
        reset()
    }

    /**
     * Also called from tearDown, because companion and MessAppState state outlives each test
     * instance.
     */
    @Before fun reset() {
        ConnectionService.destroyWakeEngine()
        ConnectionService.destroyReplyEngine()
        // Chat ids 7 and 8 are the only chats the tests post message notifications for.
        listOf(7L, 8L).forEach { ConnectionService.cancelMessageNotif(app, it) }
        ConnectionService.invalidatePrefsCache()
        MessAppState.pendingReply = null
    }

    /**
     * Builds and sets up a MainActivity for the intent, registers its teardown and returns its
     * engine.
     */
    private fun mainEngine(intent: Intent = Intent(app, MainActivity::class.java)): FlutterEngine {
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        cleanups += { c.pause().stop().destroy() }
        return c.get().flutterEngine!!
    }

    /**
     * Creates ConnectionService with the intent and delivers a single start command with start id
     * 1.
     */
    private fun service(intent: Intent = Intent(app, ConnectionService::class.java)) =
        Robolectric.buildService(ConnectionService::class.java, intent).create().startCommand(0, 1).also { s -> cleanups += { s.destroy() } }

    private fun FlutterEngine.dart(method: String, args: Any? = null) =
        dartExecutor.dartCall(BackgroundBridgePlugin.CHANNEL_NAME, method, args)

    /**
     * Each call sent to Dart in its string form, for example "openChat {chatId=7}".
     */
    private fun FlutterEngine.sent() = dartExecutor.sentToDart.map { it.second.toString() }

    private fun notif(id: Int) = shadowOf(nm).getNotification(id)
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    private fun Notification.lines() = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() }
    /**
     * The intent a PendingIntent holds, read from its shadow without sending it.
     */
    private fun PendingIntent.intent() = shadowOf(this).savedIntent
    private fun str(id: Int) = app.getString(id)

    // The intent the system sends when the user types [text] into the reply action.
    private fun replyIntent(n: Notification, text: String): Intent {
        // Copies the reply action's intent and attaches the text under "reply_text", as the system
        // fills in a RemoteInput result.
        val action = n.actions.first { it.remoteInputs != null }
        return Intent(action.actionIntent.intent()).also {
            RemoteInput.addResultsToIntent(action.remoteInputs, it, Bundle().apply { putCharSequence("reply_text", text) })
        }
    }

    private fun message(chatId: Long, body: String, extra: Map<String, Any> = emptyMap()) =
        mapOf("chatId" to chatId, "sender" to "Ann", "body" to body) + extra

    /**
     * Advances the main looper clock by the given seconds and runs what became due.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test fun startRunsForegroundAndStopEndsIt() {
        val e = mainEngine()
        e.dart("start")
        service(shadowOf(app).nextStartedService)
        assertNotNull(notif(ConnectionService.ID_SERVICE))
        e.dart("stop")
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun readyHandsOverDeferredReplyChatAndCallAction() {
        // Deferred before any activity exists, so the values must be held until Dart reports
        // ready.
        MessAppState.deferReply(7, "ok")
        MessAppState.deferCallAction(5, "decline")
        val e = mainEngine(Intent(app, MainActivity::class.java).putExtra("chatId", 7L))
        // Nothing reaches Dart before ready, even though the launch intent carries chatId 7.
        assertTrue(e.sent().isEmpty())
        e.dart("ready")
        // The expected order is the deferred reply, then the launch chat, then the deferred call
        // action.
        assertEquals(
            listOf("replyAction {chatId=7, text=ok}", "openChat {chatId=7}", "callAction {callId=5, action=decline}"),
            e.sent(),
        )
    }

    @Test fun hidePreviewRespectDndAndSilentSoundVibrateChooseWhatIsPosted() {
        val e = mainEngine()
        fun soundAndVibrate(extra: Map<String, Any> = emptyMap()): Pair<Boolean, Boolean> {
            e.dart("notifyMessage", message(7, "secret", extra))
            // Each flag combination is read back from the channel the notification was posted to,
            // as the pair (has sound, vibrates).
            return nm.getNotificationChannel(notif(7)!!.channelId).let { (it.sound != null) to it.shouldVibrate() }
        }
        assertEquals(false to true, soundAndVibrate(mapOf("sound" to false)))
        assertEquals(true to false, soundAndVibrate(mapOf("vibrate" to false)))
        assertEquals(false to false, soundAndVibrate(mapOf("silent" to true)))

        e.dart("setHidePreview", mapOf("value" to true))
        e.dart("notifyMessage", message(7, "secret"))
        // With hidePreview on, the last line is the placeholder string, not the body "secret".
        assertEquals(str(R.string.notif_preview_message), notif(7)!!.lines().last())

        // Quiet only while respectDnd is on and Do Not Disturb is on.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        // Do Not Disturb alone, with respectDnd still off, keeps sound and vibration.
        assertEquals(true to true, soundAndVibrate())
        e.dart("setRespectDnd", mapOf("value" to true))
        assertEquals(false to false, soundAndVibrate())
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        assertEquals(true to true, soundAndVibrate())
    }

    @Test fun screenShareSwitchesForegroundTypeOnAndOff() {
        val e = mainEngine()
        val svc = service()
        // The call's answer is checked only after the service handles the start command it caused
        // and the looper idles.
        val answer = e.dart("setScreenShare", mapOf("on" to true))
        // Start id 2, because service() already delivered id 1.
        svc.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, answer.value)
        // Turning screen sharing on adds the media projection type to data sync; turning it off
        // leaves data sync alone.
        assertEquals(
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
            svc.get().foregroundServiceType,
        )
        e.dart("setScreenShare", mapOf("on" to false))
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, svc.get().foregroundServiceType)
    }

    @Test fun incomingCallRingsUntilItsStopAndAcceptOrDeclineReachDart() {
        val e = mainEngine()
        e.dart("pushIncoming", mapOf("callId" to 5))
        val n = notif(ConnectionService.ID_CALL)!!
        // The full-screen intent carries the fullScreenCall flag that MainActivityTest shows makes
        // the activity show over the lock screen.
        assertTrue(n.fullScreenIntent.intent().getBooleanExtra("fullScreenCall", false))
        // A stop for another call id, 6, leaves the notification for call 5 in place.
        e.dart("pushCallStop", mapOf("callId" to 6))
        assertNotNull(notif(ConnectionService.ID_CALL))
        e.dart("pushCallStop", mapOf("callId" to 5))
        assertNull(notif(ConnectionService.ID_CALL))

        // Action 0 launches MainActivity with accept, which reaches that activity's Dart only
        // after ready.
        val main = mainEngine(n.actions[0].actionIntent.intent())
        main.dart("ready")
        assertEquals(listOf("callAction {callId=5, action=accept}"), main.sent())
        e.dart("pushIncoming", mapOf("callId" to 5))
        // Action 1 goes to the service; the decline shows up on main's engine, and the call
        // notification is gone.
        service(n.actions[1].actionIntent.intent())
        assertEquals("callAction {callId=5, action=decline}", main.sent().last())
        assertNull(notif(ConnectionService.ID_CALL))
    }

    @Test fun activeCallShowsOngoingWithHangupAndProximity() {
        val e = mainEngine()
        // Remembered while no service runs, applied when the service starts.
        e.dart("updateCall", mapOf("callId" to 5, "phase" to "active"))
        service(shadowOf(app).nextStartedService)
        val n = notif(ConnectionService.ID_SERVICE)!!
        // While a call is active, the service notification carries the ongoing-call title.
        assertEquals(str(R.string.notif_call_ongoing), n.title())

        e.dart("setProximity", mapOf("on" to true))
        // Proximity on holds a wake lock, and proximity off releases that same lock.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        e.dart("setProximity", mapOf("on" to false))
        assertFalse(lock.isHeld)

        // The ongoing-call notification has exactly one action, hang up, which goes to the
        // service.
        service(n.actions.single().actionIntent.intent())
        assertEquals(listOf("callAction {callId=5, action=hangup}"), e.sent())
        e.dart("updateCall", mapOf("callId" to 5, "phase" to "ended"))
        // Ending the call brings back the normal service title.
        assertEquals(str(R.string.notif_service_title), notif(ConnectionService.ID_SERVICE)!!.title())
    }

    @Test fun missedCallNotificationOpensChat() {
        mainEngine().dart("notifyMissedCall", mapOf("chatId" to 7))
        // Only one notification is posted, and the chatId passed as Int 7 comes back from its tap
        // intent as Long 7.
        val n = shadowOf(nm).allNotifications.single()
        assertEquals(str(R.string.notif_missed_audio_call), n.title())
        assertEquals(7L, n.contentIntent.intent().getLongExtra("chatId", -1))
    }

    @Test fun messageLinesAddUpPerChatAndReplyOrCancelRemoveThem() {
        val e = mainEngine()
        e.dart("notifyMessage", message(7, "one"))
        e.dart("notifyMessage", message(8, "other"))
        e.dart("notifyMessage", message(7, "two"))
        val n = notif(7)!!
        // Lines add up per chat, each as "sender: body": chat 7 holds both of its messages and
        // chat 8 stays separate.
        assertEquals(listOf("Ann: one", "Ann: two"), n.lines())
        assertEquals(listOf("Ann: other"), notif(8)!!.lines())

        // With a main engine running, the reply is sent to that engine.
        service(replyIntent(n, "yo"))
        assertEquals(listOf("replyAction {chatId=7, text=yo}"), e.sent())
        e.dart("notifyReplyDone", mapOf("chatId" to 7))
        // notifyReplyDone removes chat 7's notification.
        assertNull(notif(7))
        e.dart("notifyMessage", message(7, "again"))
        e.dart("cancelMessageNotif", mapOf("chatId" to 7))
        assertNull(notif(7))
    }

    @Test fun testNotification() {
        mainEngine().dart("notifyTest")
        assertEquals(str(R.string.notif_test_delivered), notif(ConnectionService.ID_TEST)!!.title())
    }

    @Test fun wakeAndReplyEnginesRunUntilDoneOrTheirDeadline() {
        // No activity here: the wake engine is started directly and the message is posted without
        // Dart.
        ConnectionService.startWakeEngine(app)
        val wake = MessAppState.wakeEngine!!
        ConnectionService.showMessageDirect(app, 7, "Chat", "Ann", "hi")
        service(replyIntent(notif(7)!!, "yo"))
        // Without a main engine, a reply starts a separate reply engine whose only entrypoint
        // argument is --reply.
        val reply = MessAppState.replyEngine!!
        assertEquals(listOf("--reply"), reply.dartExecutor.entrypointArgs)
        reply.dart("ready")
        assertEquals(listOf("replyAction {chatId=7, text=yo}"), reply.sent())

        // Deadlines: 90 s for the wake engine, 150 s for the reply engine.
        idle(89)
        assertFalse(wake.isDestroyed)
        idle(1)
        assertTrue(wake.isDestroyed)
        // Both engines start near t=0, so 89+1+59 = 149 s leaves the reply engine alive and the
        // next second reaches its 150 s deadline.
        idle(59)
        assertFalse(reply.isDestroyed)
        idle(1)
        assertTrue(reply.isDestroyed)

        ConnectionService.startWakeEngine(app)
        // The done calls end each engine before its deadline, and both are cleared from
        // MessAppState.
        MessAppState.wakeEngine!!.dart("wakeEngineDone")
        service(replyIntent(notif(7)!!, "again"))
        MessAppState.replyEngine!!.dart("replyEngineDone")
        assertNull(MessAppState.wakeEngine)
        assertNull(MessAppState.replyEngine)
    }

    @Test fun channelsForEveryPurpose() {
        ensureNotificationChannels(app)
        // Message channel ids for all four sound and vibrate combinations, expected beside the
        // four fixed channels.
        val msg = listOf(true, false).flatMap { s -> listOf(true, false).map { v -> ConnectionService.msgChannel(s, v) } }
        assertEquals(
            setOf(ConnectionService.CH_SERVICE, ConnectionService.CH_CALLS, ConnectionService.CH_MISSED, ConnectionService.CH_MSG_SILENT) + msg,
            nm.notificationChannels.map { it.id }.toSet(),
        )
    }
}
