/*
 * Interactive console that runs the app under Robolectric and plays the Android host by hand. main
 * runs the single run test through JUnit. run reads stdin lines and passes each to command, then
 * calls afterLine, which pumps the main looper, creates and stops services, relaunches
 * MainActivity from the intents the app fired, and prints new Dart answers, engine changes and
 * notification changes. A line either acts as the system (FCM or UnifiedPush message, tap,
 * permission answer or grant, location, close, wait) or becomes a bridge call to the main, wake or
 * reply engine. State between lines lives in the fields: the activity controller, service
 * controllers, unanswered calls and the notifications last printed.
 */
package dev.samat.mess_client

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import com.google.firebase.messaging.RemoteMessage
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.unifiedpush.android.connector.data.PushMessage
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start: runs the app under Robolectric, the Android host, and drives it with lines from
 * standard input (see README). It does the host's part only: MainActivity is launched, started
 * services are created and given their commands, and notifications are tapped, as Android would.
 */
@RunWith(RobolectricTestRunner::class)
class MessConsole {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Exit code 0 only when the run test passed; failure traces are printed first.
            val failures = JUnitCore().run(MessConsole::class.java).failures
            failures.forEach { println(it.trace) }
            // Robolectric's main thread would keep exec:java waiting after the last line.
            exitProcess(if (failures.isEmpty()) 0 else 1)
        }
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    /**
     * Launched when the instance is created, before run, and given window focus.
     */
    private var main = launch(null)
    /**
     * One controller per service class, so repeated starts reuse one instance.
     */
    private val running = mutableMapOf<Class<*>, ServiceController<out Service>>()
    /**
     * Calls whose answers have not been printed yet, with their method names.
     */
    private val waiting = mutableListOf<Pair<String, DartExecutor.DartResult>>()
    /**
     * Notification id mapped to the text last printed, so only changes are printed.
     */
    private var shown = mapOf<Int, String>()
    /**
     * Last engine seen per name, compared by identity to detect starts and destructions.
     */
    private val engines = mutableMapOf<String, FlutterEngine?>()
    /**
     * Start ids keep increasing across all services.
     */
    private var startId = 0

    @Test
    fun run() {
        // Every call sent to any engine is echoed, labelled with the engine's name.
        DartExecutor.onSend = { executor, _, call -> println("  to Dart (${engineName(executor)}): $call") }
        println("MainActivity launched; type a line (see README)")
        afterLine()
        while (true) {
            // The loop ends at end of input, and blank lines are skipped.
            val line = readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            println("> $line")
            // A failing line only prints its error, and the loop goes on to afterLine and the next
            // line.
            try {
                command(line)
            } catch (e: Exception) {
                println("  error: $e")
            }
            afterLine()
        }
    }

    private fun launch(intent: Intent?) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().windowFocusChanged(true)

    /**
     * Compared with the current engines on each call, so a relaunched activity is still "main";
     * any other executor counts as background.
     */
    private fun engineName(executor: DartExecutor) = when (executor) {
        main.get().flutterEngine?.dartExecutor -> "main"
        MessAppState.wakeEngine?.dartExecutor -> "wake"
        MessAppState.replyEngine?.dartExecutor -> "reply"
        else -> "background"
    }

    private fun command(line: String) {
        // The first word picks the command and the rest stays whole, so "location 55.7 37.6" gives
        // rest "55.7 37.6".
        val words = line.split(" ", limit = 2)
        val rest = words.getOrElse(1) { "" }
        // FCM values are turned to strings because RemoteMessage data maps strings to strings;
        // push sends the raw text as bytes.
        when (words[0]) {
            "fcm" -> service(MessFcmService::class.java).onMessageReceived(
                RemoteMessage.Builder("console").setData(json(rest).entries.associate { it.key as String to it.value.toString() }).build(),
            )
            "fcm-token" -> service(MessFcmService::class.java).onNewToken(rest)
            "push" -> service(MessPushService::class.java).onMessage(PushMessage(rest.toByteArray(), true), "default")
            "tap" -> tap(rest.split(" ", limit = 3))
            "answer" -> {
                // Answers the last permission dialog: "grant" grants, and any other word denies.
                val request = shadowOf(main.get()).lastRequestedPermission ?: error("no permission dialog")
                val granted = rest == "grant"
                val perms = request.requestedPermissions
                if (granted) shadowOf(main.get().application).grantPermissions(*perms)
                // The system's answer reaches the activity as the result of its permission request.
                val answer = Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(perms.size) { if (granted) 0 else -1 })
                // The results use 0 and -1, PackageManager's granted and denied codes, matching
                // the requested names one for one.
                shadowOf(main.get()).internalCallDispatchActivityResult(
                    "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer,
                )
            }
            "grant" -> shadowOf(main.get().application).grantPermissions(
                *rest.split(" ").map { if ('.' in it) it else "android.permission.$it" }.toTypedArray(),
            )
            "location" -> {
                // Latitude then longitude; fewer than two numbers throws, and the fix is stamped
                // with the wall clock and elapsed realtime.
                val (lat, lon) = rest.split(" ").map { it.toDouble() }
                shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                    Location(LocationManager.GPS_PROVIDER).apply {
                        latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
                        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    },
                )
            }
            "close" -> main.pause().stop().destroy()
            "wait" -> shadowOf(app.mainLooper).idleFor(Duration.ofMillis((rest.toDouble() * 1000).toLong()))
            else -> dartCall(words[0], rest)
        }
    }

    /** A Dart call on the main engine, or on the wake or reply engine with "wake:" or "reply:" before it. */
    private fun dartCall(target: String, argText: String) {
        // "reply:ready" picks the reply engine and method ready; without a colon the main engine
        // is used.
        val (engineName, method) = if (':' in target) target.split(":", limit = 2) else listOf("main", target)
        // An unknown prefix falls back to main.
        val engine = when (engineName) {
            "wake" -> MessAppState.wakeEngine
            "reply" -> MessAppState.replyEngine
            else -> main.get().flutterEngine
        } ?: error("no $engineName engine runs")
        // Arguments are one JSON value converted by fromJson; no text sends null.
        val args = if (argText.isEmpty()) null else fromJson(JSONTokener(argText).nextValue())
        // The result is kept so afterLine can print the answer when it arrives, possibly after
        // later lines.
        waiting += method to engine.dartExecutor.dartCall(BackgroundBridgePlugin.CHANNEL_NAME, method, args)
    }

    private fun tap(args: List<String>) {
        // Arguments: notification id, an optional action index and optional reply text.
        val sbn = nm.activeNotifications.firstOrNull { it.id == args[0].toInt() } ?: error("no notification ${args[0]}")
        val action = args.getOrNull(1)?.let { sbn.notification.actions[it.toInt()] }
        val fillIn = Intent()
        val reply = args.getOrNull(2)
        // Reply text only counts with an action, and fills every remote input of that action.
        if (action != null && reply != null) {
            RemoteInput.addResultsToIntent(action.remoteInputs, fillIn, Bundle().apply {
                action.remoteInputs.forEach { putCharSequence(it.resultKey, reply) }
            })
        }
        (action?.actionIntent ?: sbn.notification.contentIntent).send(app, 0, fillIn)
    }

    /**
     * Reuses the controller for the class, creating the service on first use without a start
     * command.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Service> service(cls: Class<T>): T =
        running.getOrPut(cls) { Robolectric.buildService(cls).create() }.get() as T

    private fun json(text: String) = fromJson(JSONObject(text)) as Map<*, *>

    /** JSON as Dart's codec hands it over: objects become maps, arrays of numbers byte arrays. */
    private fun fromJson(v: Any?): Any? = when (v) {
        // Array elements are cut to Byte, so [1, 300] gives bytes 1 and 44.
        JSONObject.NULL -> null
        is JSONObject -> v.keys().asSequence().associateWith { fromJson(v.get(it)) }
        is JSONArray -> ByteArray(v.length()) { v.getInt(it).toByte() }
        else -> v
    }

    /** Runs what the line set going, as Android would, and prints what came of it. */
    private fun afterLine() {
        val shadowApp = shadowOf(main.get().application)
        // Up to 20 rounds, each taking at most one started service, one stopped service and one
        // started activity, so chains of starts are followed; an idle round moves on to the next.
        repeat(20) {
            shadowOf(app.mainLooper).idle()
            val started = shadowApp.nextStartedService
            val stopped = shadowApp.nextStoppedService
            val activity = shadowApp.nextStartedActivity
            // Services that stopped themselves are destroyed and dropped before this round's
            // intents are handled.
            running.entries.removeIf { (cls, c) ->
                shadowOf(c.get()).isStoppedBySelf.also { if (it) { println("  service stopped itself: ${cls.simpleName}"); c.destroy() } }
            }
            if (started == null && stopped == null && activity == null) return@repeat
            // A new service is built with its first intent; a running one gets the intent with a
            // fresh start id.
            started?.let { intent ->
                val cls = Class.forName(intent.component!!.className)
                println("  service started: ${cls.simpleName} ${intent.action ?: ""}")
                @Suppress("UNCHECKED_CAST")
                running.getOrPut(cls) { Robolectric.buildService(cls as Class<Service>, intent).create() }
                    .withIntent(intent).startCommand(0, ++startId)
            }
            stopped?.let { intent ->
                println("  service stopped: ${intent.component?.shortClassName}")
                // Stopping drops the controller, so a later start builds a new service.
                running.remove(Class.forName(intent.component!!.className))?.destroy()
            }
            activity?.let { intent ->
                val names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
                // Permission dialogs come through as started activities carrying the requested
                // names; they are only printed and wait for an answer line.
                if (names != null) println("  permission dialog: ${names.toList()}")
                else println("  activity started: ${intent.component?.shortClassName ?: intent.action} ${intent.data ?: ""} ${intent.extras?.let { e -> e.keySet().associateWith { e.get(it) } } ?: ""}")
                // An intent for MainActivity relaunches it if it was closed, and otherwise arrives
                // as a new intent.
                if (intent.component?.className == MainActivity::class.java.name) {
                    if (main.get().isDestroyed) main = launch(intent) else main.newIntent(intent)
                }
            }
        }
        // Answered calls are printed once and dropped; the rest wait for later lines.
        waiting.removeAll { (method, result) ->
            if (result.answered) println("  answer to $method: ${describe(result)}")
            result.answered
        }
        for ((name, engine) in listOf("wake" to MessAppState.wakeEngine, "reply" to MessAppState.replyEngine)) {
            // Unchanged engines are skipped; null means destroyed, and a new instance means
            // started.
            if (engine === engines[name]) continue
            println(if (engine == null) "  $name engine destroyed" else "  $name engine started ${engine.dartExecutor.entrypointArgs}")
            engines[name] = engine
        }
        // Current notifications as id to channel, title / text and action titles.
        val now = nm.activeNotifications.associate { sbn ->
            val n = sbn.notification
            val texts = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).mapNotNull { n.extras.getCharSequence(it) }
            sbn.id to "[${n.channelId}] ${texts.joinToString(" / ")} ${n.actions?.map { it.title } ?: ""}"
        }
        (shown.keys - now.keys).forEach { println("  notification removed: #$it") }
        // A notification is printed when it is new or its text changed.
        now.filter { shown[it.key] != it.value }.forEach { (id, text) -> println("  notification #$id: $text") }
        shown = now
    }

    /**
     * Not-implemented comes first, then errors; byte answers are shown by size only.
     */
    private fun describe(result: DartExecutor.DartResult) = when {
        result.notImplemented -> "not implemented"
        result.errorCode != null -> "error ${result.errorCode}"
        result.value is ByteArray -> "${(result.value as ByteArray).size} bytes"
        else -> result.value.toString()
    }
}
