/*
 * Bridges a Flutter method channel to Android services, permission dialogs, system settings
 * screens and notification helpers, and it is attached to both the main engine and a background
 * engine. Dart calls arrive in handle, which reads arguments from a map (or a bare string for
 * videoThumbnail) and answers each call through its result. Activity-bound work needs the activity
 * captured in the ActivityAware callbacks; without one, those methods answer false. Permission
 * requests that need a dialog keep their result in pendingGeo or pendingPermissionResults until
 * permissionResultListener routes the system reply to onPermissionResult. The static
 * ConnectionService.backgroundChannel and MessAppState link this plugin to the rest of the app.
 */
package dev.samat.mess_client

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.ByteArrayOutputStream

/**
 * Канал [CHANNEL_NAME]: управление контуром связи из Dart и
 * ответ на заметку. Работает в обоих FlutterEngine (основном с Activity и
 * фоновом из [ConnectionService]) — поэтому хранит и activity, и appContext.
 */
class BackgroundBridgePlugin : FlutterPlugin, ActivityAware {

    /**
     * Set on engine attach and cleared on engine detach; while it is null, handle answers every
     * call with null, even calls that normally return a boolean or a map.
     */
    private var appContext: Context? = null
    /**
     * Only present while the engine is bound to an Activity, so a background engine sees null here
     * and every dialog or window method returns false.
     */
    private var activity: Activity? = null
    /**
     * Kept so the permission listener can be removed from the same binding it was added to.
     */
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * This engine's channel; compared by identity in onDetachedFromEngine to decide whether to
     * clear the shared static channel.
     */
    private var channel: MethodChannel? = null

    companion object {
        /**
         * Dart must use the same name; both engines register a channel with this name, each on its
         * own messenger.
         */
        const val CHANNEL_NAME = "example.mess/background"
        /**
         * Only ensureNotificationPermission uses this code, and onPermissionResult does not claim
         * it, so its outcome never reaches Dart.
         */
        private const val REQ_NOTIF_PERMISSION = 4201
        private const val REQ_CALL_PERMISSIONS = 4202
        private const val REQ_GEO_FINE = 4203
        private const val REQ_GEO_BACKGROUND = 4204

        /**
         * Written as true on the first location dialog; brigadeGeoPermissionState uses it to tell
         * "never asked" apart from "denied with no rationale".
         */
        private const val PREF_GEO_ASKED = "geo_asked"
    }

    /** Два шага запроса геолокации: сначала fine, потом (Android 10+) background.
     *  [result] уйдёт в Dart, когда цепочка завершится. */
    private class GeoRequest(val result: MethodChannel.Result)
    /** Ожидающий ответа ensureCallPermissions (reqCode, result). */
    private class PendingPermissions(val requestCode: Int, val result: MethodChannel.Result)
    /**
     * At most one location chain at a time; brigadeGeoStart refuses a new one while this is set,
     * and finishGeo clears it before replying.
     */
    private var pendingGeo: GeoRequest? = null
    /**
     * Every call permission request uses REQ_CALL_PERMISSIONS, so results are matched
     * oldest-first; each queued result gets exactly one answer, from onPermissionResult, the catch
     * in ensureCallPermissions, or failPendingPermissions.
     */
    private val pendingPermissionResults = ArrayDeque<PendingPermissions>()

    /**
     * The Boolean from onPermissionResult tells Flutter whether this plugin consumed the request
     * code; false lets other listeners handle it.
     */
    private val permissionResultListener =
        PluginRegistry.RequestPermissionsResultListener { requestCode, _, grant ->
            onPermissionResult(requestCode, grant)
        }

    /**
     * Runs once per engine, so the main and background engines each get their own instance,
     * channel and appContext.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        // Dart calls on this channel go to handle, which reads the method name and arguments and
        // sends exactly one answer for each call.
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME).also { ch ->
            ch.setMethodCallHandler { call, result -> handle(call.method, call.arguments, result) }
        }
        // Уже заданный канал не затираем, если только не стартует основной движок.
        if (MessAppState.mainEngineStarting || ConnectionService.backgroundChannel == null) {
            // Example: the background engine attaches first and sets the channel; the main engine
            // then starts with mainEngineStarting true and replaces it. A later background attach
            // leaves the main engine's channel in place.
            ConnectionService.backgroundChannel = channel
        }
    }

    /**
     * Detach order matters: pending results are failed while the channel is still set, and only
     * then are the fields cleared.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Identity check, so detaching one engine never removes the channel the other engine
        // registered.
        if (ConnectionService.backgroundChannel == channel) {
            ConnectionService.backgroundChannel = null
        }
        // The Dart side waits on these results; answering false here stops those Dart calls from
        // waiting forever after the engine goes away.
        failPendingPermissions()
        channel = null
        appContext = null
    }

    /**
     * The listener must be registered before any dialog is shown, or onPermissionResult never sees
     * the reply.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addRequestPermissionsResultListener(permissionResultListener)
    }

    /**
     * Only the activity is dropped; queued results and the binding stay, so a dialog started
     * before a rotation can still complete after reattach.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    /**
     * Rebinds to the new Activity instance created by the configuration change.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addRequestPermissionsResultListener(permissionResultListener)
    }

    /**
     * Pending call-permission results and a pending location chain are failed before the listener
     * is removed, because no system reply can arrive after this point.
     */
    override fun onDetachedFromActivity() {
        failPendingPermissions()
        activityBinding?.removeRequestPermissionsResultListener(permissionResultListener)
        activityBinding = null
        activity = null
    }

    /** Завершает ожидающие запросы разрешений звонка и геолокации ложью, когда Activity уходит
     *  и система больше не вызовет onRequestPermissionsResult. */
    private fun failPendingPermissions() {
        // Drains the whole queue in FIFO order; an empty queue does nothing, so repeated detach
        // calls are harmless.
        while (pendingPermissionResults.isNotEmpty()) {
            pendingPermissionResults.removeFirst().result.success(false)
        }
        pendingGeo?.let { finishGeo(it, false) }
    }

    /** Возвращает true, если код относится к каналам плагина и обработан. */
    private fun onPermissionResult(requestCode: Int, grant: IntArray): Boolean {
        // The two location codes belong to one chain held in pendingGeo; any other code is looked
        // up among the call permission requests below.
        if (requestCode == REQ_GEO_FINE || requestCode == REQ_GEO_BACKGROUND) {
            // A location reply with no chain waiting is not claimed, so the request code passes on
            // to other listeners.
            val geo = pendingGeo ?: return false
            // An empty grant array (a cancelled dialog) counts as denied; when fine and coarse are
            // asked together, both must be granted.
            val allGranted = grant.isNotEmpty() && grant.all { it == PackageManager.PERMISSION_GRANTED }
            // After the fine step succeeds, the chain either asks for background access or
            // finishes with success.
            if (requestCode == REQ_GEO_FINE && allGranted) {
                // Without an Activity the second dialog cannot be shown, so the chain ends with
                // false.
                val act = activity ?: run {
                    finishGeo(geo, false)
                    return true
                }
                // Foreground-доступ дан → на Android 10+ следом фоновый.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    ContextCompat.checkSelfPermission(
                        act,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The request code switches to REQ_GEO_BACKGROUND, so the next reply comes
                    // back to this method and is handled by the branch further down.
                    try {
                        ActivityCompat.requestPermissions(
                            act,
                            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                            REQ_GEO_BACKGROUND,
                        )
                    } catch (e: Exception) {
                        // If the dialog cannot be raised, the chain still ends here, so pendingGeo
                        // is not left set.
                        finishGeo(geo, false)
                    }
                    // The Dart result stays open until the background reply arrives.
                    return true
                }
                // Reached below Android 10, or when background access is already held; both count
                // as full success.
                finishGeo(geo, true)
                return true
            }
            // The background step succeeds whether it was reached by chaining from fine or started
            // directly from brigadeGeoStart.
            if (requestCode == REQ_GEO_BACKGROUND && allGranted) {
                finishGeo(geo, true)
                return true
            }
            // Any denial in either step ends the chain with false.
            finishGeo(geo, false)
            return true
        }
        // All call requests share one code, so the first match is the oldest entry. Example: two
        // ensureCallPermissions calls are queued; the first system reply answers the first Dart
        // call.
        val idx = pendingPermissionResults.indexOfFirst { it.requestCode == requestCode }
        // No queued request has this code, so the reply is left to other listeners.
        if (idx < 0) return false
        val pending = pendingPermissionResults.removeAt(idx)
        // Answers true only when every requested permission was granted; an empty array means the
        // dialog was cancelled and answers false.
        pending.result.success(grant.isNotEmpty() && grant.all { it == PackageManager.PERMISSION_GRANTED })
        return true
    }

    /**
     * Ends a location chain. The field is cleared before replying, so a new brigadeGeoStart from
     * Dart is accepted right away.
     */
    private fun finishGeo(geo: GeoRequest, allowed: Boolean) {
        // Cleared first so a chain cannot be finished twice and later requests are not blocked.
        pendingGeo = null
        if (allowed) {
            val ctx = appContext
            // Without a context the service is not started, but Dart still gets the permission
            // outcome.
            if (ctx != null) {
                // Разрешения есть — сразу стартуем сервис геолокации.
                ContextCompat.startForegroundService(
                    ctx, Intent(ctx, BrigadeGeoService::class.java),
                )
            }
        }
        // This is the reply to the original brigadeGeoStart call, which may come long after that
        // call was made.
        geo.result.success(allowed)
    }

    /**
     * Dispatches by method name. Every branch answers exactly once, either directly or later from
     * a callback, a polling runnable or a permission reply. Unknown names get notImplemented.
     */
    private fun handle(method: String, arguments: Any?, result: MethodChannel.Result) {
        // Detached engine: every method answers null instead of acting.
        val app = appContext ?: run { result.success(null); return }
        @Suppress("UNCHECKED_CAST")
        val args = arguments as? Map<String, Any?>
        when (method) {
            "start" -> {
                // startForegroundService is used so the start is allowed from the background on
                // newer Android versions; the service itself must then enter the foreground state.
                ContextCompat.startForegroundService(app, Intent(app, ConnectionService::class.java))
                result.success(null)
            }
            "stop" -> {
                // Stopping a service that is not running has no effect.
                app.stopService(Intent(app, ConnectionService::class.java))
                result.success(null)
            }
            "ready" -> {
                // Отложенный ответ из уведомления, если он есть.
                val pendingReply = MessAppState.takeReply()
                // The pending reply is sent to Dart over this engine's channel as the replyAction
                // method, with chatId and text.
                val ch = channel
                // If the channel or the reply is missing, nothing is sent.
                if (ch != null && pendingReply != null) {
                    ch.invokeMethod(
                        "replyAction",
                        mapOf("chatId" to pendingReply.chatId, "text" to pendingReply.text),
                    )
                }
                // Queued chat and call actions are flushed only after Dart reports it is ready to
                // receive them.
                ConnectionService.flushPendingChat()
                ConnectionService.flushPendingCallAction()
                result.success(null)
            }
            "setHidePreview" -> {
                // A missing or non-boolean value is stored as false.
                app.getSharedPreferences("mess_notify", Context.MODE_PRIVATE)
                    .edit().putBoolean("hidePreview", args?.get("value") as? Boolean ?: false).apply()
                // The cache is invalidated right after the write, so the next notification uses
                // the new value.
                ConnectionService.invalidatePrefsCache()
                result.success(null)
            }
            "openAppSettings" -> {
                // Карточка приложения в системных настройках.
                try {
                    // FLAG_ACTIVITY_NEW_TASK is required because the application context is not an
                    // Activity; a missing settings screen throws and answers false.
                    app.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:${app.packageName}"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                    // true only means the screen was launched, not that the user changed anything.
                    result.success(true)
                } catch (_: Exception) { result.success(false) }
            }
            "openNotificationSettings" -> {
                // Настройки уведомлений ЭТОГО приложения, а не общий список.
                try {
                    // The package is given through EXTRA_APP_PACKAGE, not as a package: URI.
                    app.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, app.packageName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                    // Same launch rules as openAppSettings.
                    result.success(true)
                } catch (_: Exception) { result.success(false) }
            }
            "openFullScreenIntentSettings" -> {
                // Только API 34+.
                try {
                    // Below API 34 the screen does not exist, so the answer is false without
                    // trying.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        app.startActivity(
                            Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                                .setData(Uri.parse("package:${app.packageName}"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                        // As with the other settings screens, true only means the screen was
                        // launched.
                        result.success(true)
                    } else result.success(false)
                } catch (_: Exception) { result.success(false) }
            }
            "canUseFullScreenIntent" -> {
                // Before API 34 full-screen intents need no separate grant, so the answer is true.
                val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    // Reads the current grant from NotificationManager each time; nothing is
                    // cached.
                    app.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
                else true
                result.success(ok)
            }
            "takePendingProfileUsername" -> {
                // Отложенное значение отдаётся один раз и сбрасывается.
                val u = MessAppState.pendingProfileUsername
                // Cleared right after the read, so the value is handed to Dart only once.
                MessAppState.pendingProfileUsername = null
                // Returns null when nothing was pending.
                result.success(u)
            }
            "takePendingEmojiSetToken" -> {
                // Same read-once pattern as the profile username.
                val t = MessAppState.pendingEmojiSetToken
                // Cleared so the token is not handed out twice.
                MessAppState.pendingEmojiSetToken = null
                result.success(t)
            }
            "takePendingInvite" -> {
                // Same read-once pattern.
                val t = MessAppState.pendingInviteToken
                // Cleared after the read.
                MessAppState.pendingInviteToken = null
                result.success(t)
            }
            "takePendingLoginToken" -> {
                // Same read-once pattern.
                val t = MessAppState.pendingLoginToken
                // Cleared after the read.
                MessAppState.pendingLoginToken = null
                result.success(t)
            }
            "areNotificationsEnabled" -> {
                // Covers the app-wide notification switch only; per-channel settings are not
                // checked.
                result.success(app.getSystemService(NotificationManager::class.java).areNotificationsEnabled())
            }
            "isKeyguardLocked" -> {
                // Asks the main activity held in MessAppState, not this plugin's activity, so it
                // also works from the background engine.
                val ma = MessAppState.mainActivity
                // With no main activity the answer is false.
                result.success(ma?.isKeyguardLocked() ?: false)
            }
            "queryPermissions" -> {
                // Пакетный опрос требуемых разрешений.
                try {
                    // All checks use the application context, so no Activity is needed.
                    val nm = app.getSystemService(NotificationManager::class.java)
                    val mic = ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                    val cam = ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                    // Below API 34 the value is true, matching canUseFullScreenIntent.
                    val fullScreenIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        nm.canUseFullScreenIntent() else true
                    // Same battery check as isIgnoringBatteryOptimizations.
                    val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
                    // Map keys are the names Dart reads: notifications, mic, camera,
                    // fullScreenIntent, battery.
                    result.success(mapOf(
                        "notifications" to nm.areNotificationsEnabled(),
                        "mic" to mic,
                        "camera" to cam,
                        "fullScreenIntent" to fullScreenIntent,
                        "battery" to pm.isIgnoringBatteryOptimizations(app.packageName),
                    ))
                } catch (e: Exception) {
                    // Any failure answers null as a whole; no partial map is sent.
                    Log.e("mess-bridge", "queryPermissions: $e")
                    result.success(null)
                }
            }
            "hasFocusedActivity" -> {
                // Есть ли Activity с фокусом прямо сейчас.
                result.success(activity?.hasWindowFocus() ?: false)
            }
            "setSecureScreen" -> {
                // Защищённые чаты: флаг окна FLAG_SECURE.
                val act = activity
                // Without an Activity there is no window to change, so the answer is false.
                if (act == null) {
                    result.success(false)
                } else {
                    try {
                        // Only an exact true for "on" adds the flag; a missing or non-boolean
                        // value clears it.
                        if (args?.get("on") == true) {
                            act.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        } else {
                            act.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        }
                        result.success(true)
                    } catch (e: Exception) {
                        // Window calls can throw, for example when made off the main thread; the
                        // failure is logged and answered as false.
                        Log.e("mess-bridge", "setSecureScreen: $e")
                        result.success(false)
                    }
                }
            }
            "showMessageCard" -> {
                // Like the other message card methods, this goes through MessAppState.mainActivity
                // rather than the plugin's activity.
                val ma = MessAppState.mainActivity
                // false tells Dart the card was not shown.
                if (ma == null) result.success(false)
                else {
                    ma.showMessageCard(args ?: emptyMap())
                    result.success(true)
                }
            }
            "showMessageCardAvatar" -> {
                // Dart byte data arrives as a ByteArray; any other type is ignored.
                val bytes = args?.get("bytes") as? ByteArray
                // Does nothing when there are no bytes or no main activity; the reply is null
                // either way.
                if (bytes != null) MessAppState.mainActivity?.showMessageCardAvatar(bytes)
                result.success(null)
            }
            "hideMessageCard" -> {
                // Safe to call when no card is shown or there is no main activity.
                MessAppState.mainActivity?.hideMessageCard()
                result.success(null)
            }
            "sdkInt" -> result.success(Build.VERSION.SDK_INT)
            "fcmToken" -> {
                // Последний сохранённый токен; свежий — через `fcmFetchToken`.
                val token = app.getSharedPreferences("mess.fcm", Context.MODE_PRIVATE)
                    .getString(MessFcmService.PREFS_FCM_TOKEN, null)
                // Returns null until some fetch has cached a token.
                result.success(token)
            }
            "fcmFetchToken" -> {
                // Свежий токен из FirebaseMessaging; при ошибке отдаём null.
                try {
                    // The token is fetched asynchronously; the Dart result is answered from one of
                    // the two listeners below, not in this branch.
                    val task = FirebaseMessaging.getInstance().token
                    task.addOnSuccessListener { token ->
                        app.getSharedPreferences("mess.fcm", Context.MODE_PRIVATE)
                            .edit().putString(MessFcmService.PREFS_FCM_TOKEN, token).apply()
                        // The token is cached under the same key fcmToken reads, so later fcmToken
                        // calls return it without a fetch.
                        result.success(token)
                    }.addOnFailureListener { e ->
                        Log.i("mess-bridge", "fcmFetchToken: $e")
                        result.success(null)
                    }
                } catch (e: Exception) {
                    Log.i("mess-bridge", "fcmFetchToken init: $e")
                    // Covers setup errors thrown before any listener is attached, for example when
                    // FirebaseMessaging is unavailable.
                    result.success(null)
                }
            }
            "setScreenShare" -> {
                // Only an exact true turns sharing on; anything else turns it off.
                if (args?.get("on") == true) {
                    // The action and extra ask ConnectionService to switch into screen sharing
                    // mode.
                    val armIntent = Intent(app, ConnectionService::class.java).apply {
                        action = "example.mess.SCREEN_SHARE"
                        putExtra("screen_share", true)
                    }
                    try {
                        // If the start throws, the call is answered false and returns early, so no
                        // polling is scheduled.
                        ContextCompat.startForegroundService(app, armIntent)
                    } catch (e: Exception) {
                        Log.e("mess-bridge", "setScreenShare: $e")
                        result.success(false)
                        return
                    }
                    // Ждём до 3 с, пока сервис подтвердит режим демонстрации экрана.
                    val deadline = System.currentTimeMillis() + 3000
                    // Polling runs on the main looper, which does not block the handler and keeps
                    // the result call on the main thread.
                    val handler = Handler(Looper.getMainLooper())
                    val check = object : Runnable {
                        override fun run() {
                            // The flag is checked first on every tick, so a confirmation that
                            // arrives just before the deadline still answers true.
                            if (ConnectionService.screenShareArmed) {
                                result.success(true)
                            } else if (System.currentTimeMillis() > deadline) {
                                Log.e("mess-bridge", "setScreenShare: сервис не подтвердил тип")
                                result.success(false)
                            } else {
                                // Re-posts itself every 50 ms; once a branch has answered, no new
                                // tick is scheduled, so the result is answered only once.
                                handler.postDelayed(this, 50)
                            }
                        }
                    }
                    // The first check runs on the next main-loop pass, not inline.
                    handler.post(check)
                } else {
                    // Turning off is done directly on the live service and is skipped when no
                    // instance exists; nothing is awaited.
                    ConnectionService.instance?.applyScreenShareIntent(false)
                    result.success(null)
                }
            }
            "videoThumbnail" -> {
                // Кадр из середины видео для превью в чате: уменьшается до 480 px
                // по большей стороне и сжимается в JPEG.
                try {
                    // This method takes a bare string path, not a map.
                    val path = arguments as? String
                    // A null or empty path answers null before any retriever is created.
                    if (path.isNullOrEmpty()) { result.success(null); return }
                    val mmr = MediaMetadataRetriever()
                    try {
                        // Failures here go to the outer catch, after finally has released the
                        // retriever.
                        mmr.setDataSource(path)
                        // Кадр с середины.
                        val durationUs = (mmr.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION,
                        )?.toLongOrNull() ?: 0L) * 1000L
                        // Example: duration "10000" ms becomes 10,000,000 µs, so the frame is
                        // taken near 5,000,000 µs; a missing duration gives frame 0.
                        val frameUs = if (durationUs > 0) durationUs / 2 else 0L
                        // OPTION_CLOSEST_SYNC takes the nearest sync frame, which can be a little
                        // away from the exact middle.
                        val full = mmr.getFrameAtTime(
                            frameUs,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        ) ?: run { result.success(null); return }
                        val maxSide = 480
                        // Example: 1920×1080 gives scale 0.25 and a 480×270 image; 320×240 gives
                        // 1.5, so it is kept as is and never enlarged.
                        val scale = maxSide.toFloat() / maxOf(full.width, full.height)
                        // coerceAtLeast(1) stops a very thin frame from rounding one side down to
                        // 0.
                        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(
                            full,
                            (full.width * scale).toInt().coerceAtLeast(1),
                            (full.height * scale).toInt().coerceAtLeast(1),
                            true,
                        ) else full
                        val out = ByteArrayOutputStream()
                        // JPEG quality 70; the bytes reach Dart as a byte array.
                        scaled.compress(Bitmap.CompressFormat.JPEG, 70, out)
                        result.success(out.toByteArray())
                    } finally {
                        // Runs on every path, including the early null return and exceptions.
                        mmr.release()
                    }
                } catch (e: Exception) {
                    Log.e("mess-bridge", "videoThumbnail: $e")
                    // Any decode or IO failure is answered as null, the same as an empty path.
                    result.success(null)
                }
            }
            "canRequestPackageInstalls" -> {
                // The per-app install grant only exists from Android 8; below that the answer is
                // false.
                val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    app.packageManager.canRequestPackageInstalls() else false
                result.success(ok)
            }
            "openInstallSourceSettings" -> {
                // Системный экран «разрешить установку из этого источника». Ошибки
                // тихо глушим (на устройстве без такого экрана просто не откроется).
                try {
                    // Below Android 8 the screen does not exist, so the answer is false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        app.startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                .setData(Uri.parse("package:${app.packageName}"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                        // true only means the screen was launched.
                        result.success(true)
                    } else result.success(false)
                } catch (_: Exception) { result.success(false) }
            }
            "openDistributorApp" -> {
                // Запустить приложение по имени пакета `package`.
                val pkg = args?.get("package") as? String
                // A missing, non-string or empty "package" value answers false without a lookup.
                if (pkg.isNullOrEmpty()) { result.success(false); return }
                try {
                    // getLaunchIntentForPackage returns null for a package that is not installed
                    // or has no launcher activity.
                    val launch = app.packageManager.getLaunchIntentForPackage(pkg)
                    if (launch == null) { result.success(false); return }
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Launched with NEW_TASK because the caller is the application context.
                    app.startActivity(launch)
                    result.success(true)
                } catch (_: Exception) { result.success(false) }
            }
            "installProviderApk" -> {
                // Отдать APK провайдера в установщик и отчитаться, чем кончилось.
                val outcome = ProviderInstaller.install(app, args?.get("path") as? String)
                result.success(mapOf("status" to outcome.status, "detail" to outcome.detail))
            }
            "isIgnoringBatteryOptimizations" -> {
                // Освобождён ли мессенджер от оптимизации батареи.
                val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
                // Same check as the battery entry in queryPermissions.
                result.success(pm.isIgnoringBatteryOptimizations(app.packageName))
            }
            "requestIgnoreBatteryOptimizations" -> {
                // Сначала запрос исключения для нашего пакета, при неудаче — общий
                // экран оптимизации батареи. true, если хоть один открылся.
                val requestOpened = openSettingsIntent(
                    app,
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${app.packageName}"),
                )
                // || short-circuits, so the general screen is tried only when the per-package
                // request failed to open.
                val opened = requestOpened || openSettingsIntent(
                    app,
                    Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                    null,
                )
                // true if either screen launched.
                result.success(opened)
            }
            "openAutostartSettings" -> {
                // Экран автозапуска OEM. Пробуем ряд известных компонентов; если
                // ни один не открылся — откатываемся на общие настройки приложения.
                // true, если хоть что-то открылось.
                val candidates = listOf(
                    // MIUI (Xiaomi/Redmi/POCO) — экран «Автозапуск».
                    ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity",
                    ),
                    // Huawei/Honor — список стартовых приложений.
                    ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                    ),
                    // ColorOS (OPPO/Realme) — стартовые приложения.
                    ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                    ),
                )
                // Becomes true at the first component that starts; later candidates are not tried.
                var opened = false
                // A component missing on the device throws ActivityNotFoundException, which is
                // caught so the loop moves on to the next candidate.
                for (cmp in candidates) {
                    try {
                        app.startActivity(
                            Intent().setComponent(cmp).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                        opened = true
                        break
                    } catch (_: Exception) {
                        // Этого компонента в прошивке нет — пробуем следующий.
                    }
                }
                // Reached only when none of the candidates started.
                if (!opened) {
                    // Общий путь: карточка приложения в настройках.
                    try {
                        app.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.parse("package:${app.packageName}"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                        opened = true
                    } catch (_: Exception) {}
                }
                // false only when every candidate and the fallback screen failed to launch.
                result.success(opened)
            }
            "pushIncoming" -> {
                // Передать входящий звонок в ConnectionService.
                ConnectionService.pushIncoming(
                    app,
                    (args?.get("callId") as? Number)?.toLong() ?: 0L,
                    (args?.get("chatId") as? Number)?.toLong() ?: -1L,
                    args?.get("isVideo") as? Boolean ?: false,
                    args?.get("peer") as? String ?: "",
                )
                // Answered right away; the call handling itself runs inside ConnectionService.
                result.success(null)
            }
            "pushCallStop" -> {
                // Остановить входящий звонок в ConnectionService.
                ConnectionService.pushCallStop(
                    app,
                    (args?.get("callId") as? Number)?.toLong() ?: -1L,
                )
                // A missing callId is passed as -1.
                result.success(null)
            }
            "notifyMessage" -> {
                // Уведомление о сообщении. Звук и вибрация раздельны; без явных
                // значений они выключены только при silent. Если сервиса нет —
                // показываем напрямую.
                val silent = args?.get("silent") as? Boolean ?: false
                // Example: {silent:true} gives sound and vibrate false; {silent:true, sound:true}
                // gives sound true and vibrate false; {} gives both true.
                val sound = args?.get("sound") as? Boolean ?: !silent
                val vibrate = args?.get("vibrate") as? Boolean ?: !silent
                val chatId = (args?.get("chatId") as? Number)?.toLong() ?: -1L
                // A missing title falls back to "Mess".
                val title = args?.get("title") as? String ?: "Mess"
                val message = args?.get("body") as? String ?: ""
                val sender = args?.get("sender") as? String ?: ""
                val svc = ConnectionService.instance
                // A running service shows the notification itself; otherwise the static helper
                // posts it with the application context.
                if (svc != null) svc.showMessage(chatId, title, sender, message, silent, sound, vibrate)
                else ConnectionService.showMessageDirect(app, chatId, title, sender, message, silent, sound, vibrate)
                result.success(null)
            }
            "cancelMessageNotif" -> {
                // Убрать уведомление чата.
                val chatId = (args?.get("chatId") as? Number)?.toLong() ?: -1L
                // A missing chatId is passed as -1.
                ConnectionService.cancelMessageNotif(app, chatId)
                result.success(null)
            }
            "updateCall" -> {
                // Dart-клиент сообщает состояние звонка. Если сервиса ещё нет:
                // входящий уходит в pushIncoming, остальное запоминается, а на
                // active/outgoing сервис поднимается.
                val callId = (args?.get("callId") as? Number)?.toLong() ?: 0L
                val chatId = (args?.get("chatId") as? Number)?.toLong() ?: 0L
                // A missing phase is treated as "idle".
                val phase = args?.get("phase") as? String ?: "idle"
                val isVideo = args?.get("isVideo") as? Boolean ?: false
                val cameraOn = args?.get("cameraOn") as? Boolean ?: false
                val peer = args?.get("peer") as? String ?: ""
                val svc = ConnectionService.instance
                // A running service takes every phase directly.
                if (svc != null) {
                    svc.updateCallState(callId, phase, isVideo, cameraOn, peer)
                } else if (phase == "incoming") {
                    // With no service, an incoming call goes through the same path as
                    // pushIncoming.
                    ConnectionService.pushIncoming(app, callId, chatId, isVideo, peer)
                } else {
                    // The state is stored first, so a service started below can read it when it
                    // comes up.
                    ConnectionService.rememberCallState(callId, phase, isVideo, cameraOn, peer)
                    // Only active and outgoing calls start the service; other phases are just
                    // remembered.
                    if (phase == "active" || phase == "outgoing") {
                        try {
                            ContextCompat.startForegroundService(
                                app, Intent(app, ConnectionService::class.java),
                            )
                        } catch (e: Exception) {
                            // A failed start is only logged; Dart still gets null.
                            Log.e("mess-bridge", "updateCall start service: $e")
                        }
                    }
                }
                result.success(null)
            }
            "notifyMissedCall" -> {
                // Missing arguments default to chatId -1, an empty caller and a voice call.
                ConnectionService.showMissedCall(
                    app,
                    (args?.get("chatId") as? Number)?.toLong() ?: -1L,
                    args?.get("caller") as? String ?: "",
                    args?.get("isVideo") as? Boolean ?: false,
                )
                result.success(null)
            }
            "notifyReplyDone" -> {
                // Tells ConnectionService the reply for this chat is finished; a missing chatId is
                // passed as -1.
                ConnectionService.notifyReplyDone(
                    app, (args?.get("chatId") as? Number)?.toLong() ?: -1L,
                )
                result.success(null)
            }
            "notifyTest" -> {
                // Пробное уведомление.
                ConnectionService.notifyTest(app)
                result.success(null)
            }
            "setRespectDnd" -> {
                // Same pattern as setHidePreview: write the flag, then invalidate the cache.
                app.getSharedPreferences("mess_notify", Context.MODE_PRIVATE)
                    .edit().putBoolean("respectDnd", args?.get("value") as? Boolean ?: false).apply()
                ConnectionService.invalidatePrefsCache()
                result.success(null)
            }
            "wakeEngineDone" -> {
                // The reply is sent before the engine is destroyed, so the Dart call completes
                // first.
                result.success(null)
                ConnectionService.destroyWakeEngine()
            }
            "replyEngineDone" -> {
                // Same order as wakeEngineDone: reply first, then destroy the reply engine.
                result.success(null)
                ConnectionService.destroyReplyEngine()
            }
            "ensureCallPermissions" -> {
                // Запрос недостающих разрешений звонка: микрофон всегда, камера —
                // только при `camera: true`. Ответ придёт в onPermissionResult.
                val camera = args?.get("camera") == true
                // A missing Activity answers false at once.
                val act = activity
                if (act == null) { result.success(false); return }
                val missing = callPermissionsMissing(act, camera)
                // Nothing is missing, so the call answers true without a dialog.
                if (missing.isEmpty()) { result.success(true); return }
                val pending = PendingPermissions(REQ_CALL_PERMISSIONS, result)
                // Queued before the dialog is requested, so a fast system reply always finds its
                // entry.
                pendingPermissionResults.addLast(pending)
                try {
                    ActivityCompat.requestPermissions(act, missing.toTypedArray(), REQ_CALL_PERMISSIONS)
                } catch (e: Exception) {
                    // If the request throws, the entry is removed so it is not answered a second
                    // time later.
                    pendingPermissionResults.remove(pending)
                    result.success(false)
                }
            }
            "ensureNotificationPermission" -> {
                // Runtime-запрос POST_NOTIFICATIONS (Android 13+).
                val act = activity
                // false covers both "no Activity" and "dialog just shown"; Dart must query again
                // later to learn the outcome.
                result.success(if (act != null) ensureNotificationPermission(act) else false)
            }
            "setProximity" -> {
                val on = args?.get("on") as? Boolean ?: false
                // Turning proximity on or off is handled entirely by ConnectionService.
                ConnectionService.setProximity(on, app)
                result.success(null)
            }
            "brigadeGeoPermissionState" -> {
                // Состояние разрешений геолокации: есть ли fine и background и
                // можно ли спросить ещё раз. Флаг «запрос уже показывался» нужен,
                // чтобы отличить первый запрос от отказа без повторного показа.
                val fine = ContextCompat.checkSelfPermission(
                    app, Manifest.permission.ACCESS_FINE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED
                // Below Android 10 there is no separate background permission, so it counts as
                // granted.
                val background = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                    ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                val prefs = app.getSharedPreferences("mess_geo", Context.MODE_PRIVATE)
                // Read once and shared by both canAskPermission calls below.
                val askedBefore = prefs.getBoolean(PREF_GEO_ASKED, false)
                // Local helper: a held permission cannot be asked for; a never-asked one can;
                // after that, the system rationale flag decides.
                fun canAskPermission(granted: Boolean, permission: String): Boolean {
                    if (granted) return false
                    if (!askedBefore) return true

                    // Without an Activity the rationale cannot be read, so the answer is false.
                    val act = activity ?: return false
                    return try {
                        // Example: asked before and denied once gives rationale true, so the app
                        // can ask again; "don't ask again" gives false.
                        ActivityCompat.shouldShowRequestPermissionRationale(act, permission)
                    } catch (e: Exception) {
                        false
                    }
                }

                // The keys are fine, background, canAskFine and canAskBackground.
                result.success(mapOf(
                    "fine" to fine,
                    "background" to background,
                    "canAskFine" to canAskPermission(fine, Manifest.permission.ACCESS_FINE_LOCATION),
                    "canAskBackground" to (
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                            canAskPermission(background, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        ),
                ))
            }
            "brigadeGeoStart" -> {
                // Если оба гранта уже есть — стартуем сервис сразу, без диалога;
                // иначе запрашиваем недостающее, итог придёт через finishGeo.
                val fine = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                // Same background rule as in brigadeGeoPermissionState.
                val background = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                    ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                val act = activity
                when {
                    // Both grants held: the service starts with no dialog and no chain.
                    fine && background -> {
                        ContextCompat.startForegroundService(app, Intent(app, BrigadeGeoService::class.java))
                        result.success(true)
                    }
                    // A dialog is needed but there is no Activity to show it.
                    act == null -> result.success(false)
                    // Запрос уже идёт — второй параллельно нельзя.
                    pendingGeo != null -> result.success(false)
                    else -> {
                        // The result is stored before the request, so the listener can find it
                        // when the reply arrives.
                        pendingGeo = GeoRequest(result)
                        val perms = mutableListOf<String>()
                        // Missing fine access starts the chain at the fine step, which on Android
                        // 10+ moves on to background by itself; if fine is held, the chain starts
                        // at the background step.
                        val reqCode = if (!fine) {
                            perms += Manifest.permission.ACCESS_FINE_LOCATION
                            // Coarse is asked together with fine, and onPermissionResult requires
                            // all entries granted, so a coarse-only grant counts as denial.
                            perms += Manifest.permission.ACCESS_COARSE_LOCATION
                            REQ_GEO_FINE
                        } else {
                            perms += Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            REQ_GEO_BACKGROUND
                        }
                        try {
                            // Помечаем, что системный диалог уже показывался.
                            app.getSharedPreferences("mess_geo", Context.MODE_PRIVATE)
                                .edit().putBoolean(PREF_GEO_ASKED, true).apply()
                            // The answer comes later, through onPermissionResult and then
                            // finishGeo.
                            ActivityCompat.requestPermissions(act, perms.toTypedArray(), reqCode)
                        } catch (e: Exception) {
                            // The chain is cleared on failure, so later brigadeGeoStart calls are
                            // not refused.
                            pendingGeo = null
                            result.success(false)
                        }
                    }
                }
            }
            "brigadeGeoStop" -> {
                // Stops the location service whatever the permission state; stopping a service
                // that is not running has no effect.
                app.stopService(Intent(app, BrigadeGeoService::class.java))
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Открыть системный экран [action] (с [uri], если задан). Любое исключение
     * (SecurityException, ActivityNotFound) ловится и логируется; возвращает
     * true, если экран открылся.
     */
    private fun openSettingsIntent(context: Context, action: String, uri: Uri?): Boolean {
        // Shared by the battery settings branch; the intent is plain apart from the optional data
        // URI.
        return try {
            val intent = Intent(action).apply { if (uri != null) data = uri }
            // NEW_TASK is needed because the caller passes the application context.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) {
            Log.w("mess-bridge", "requestIgnoreBatteryOptimizations: $action — $e")
            // false lets the caller try its fallback screen.
            false
        }
    }

    /**
     * Запросить POST_NOTIFICATIONS (Android 13+) через runtime-диалог. Возвращает
     * true, если разрешение уже выдано; если диалог поднят — false. На < API 33
     * runtime-грант не нужен — возвращаем true.
     */
    private fun ensureNotificationPermission(act: Activity): Boolean {
        // Before Android 13 no runtime grant exists, so the answer is true without a dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return true
        // Uses REQ_NOTIF_PERMISSION, which onPermissionResult does not handle, so the user's
        // choice is not reported back.
        ActivityCompat.requestPermissions(
            act, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF_PERMISSION,
        )
        // false means the dialog was shown, not that the permission was denied.
        return false
    }

    /**
     * Недостающие разрешения звонка: микрофон всегда, камера — если [withCamera].
     * Возвращает список для диалога (пустой — уже всё есть).
     */
    private fun callPermissionsMissing(act: Activity, withCamera: Boolean): List<String> {
        // The microphone is always needed; the list order sets the order of the dialog request.
        val needed = mutableListOf(Manifest.permission.RECORD_AUDIO)
        if (withCamera) needed += Manifest.permission.CAMERA
        // Example: microphone granted and camera requested but missing returns just the camera; an
        // empty list means ensureCallPermissions answers true.
        return needed.filter {
            ContextCompat.checkSelfPermission(act, it) != PackageManager.PERMISSION_GRANTED
        }
    }
}
