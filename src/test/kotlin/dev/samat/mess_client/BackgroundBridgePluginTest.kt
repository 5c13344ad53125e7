package dev.samat.mess_client

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class BackgroundBridgePluginTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val pkgUri get() = Uri.parse("package:${app.packageName}")
    private var main: ActivityController<MainActivity>? = null
    // A background engine with the plugin and no activity, as the wake engine has.
    private val bg by lazy { FlutterEngine(app).apply { plugins.add(BackgroundBridgePlugin()) } }

    private fun call(method: String, args: Any? = null, on: FlutterEngine = bg) =
        on.dartExecutor.dartCall(BackgroundBridgePlugin.CHANNEL_NAME, method, args)

    private fun launchMain() = Robolectric.buildActivity(MainActivity::class.java).setup().also { main = it }.get()

    private fun installActivity(component: ComponentName, filter: IntentFilter) = shadowOf(app.packageManager).run {
        addActivityIfNotPresent(component)
        addIntentFilterForActivity(component, filter)
    }

    @After fun tearDown() {
        main?.pause()?.stop()?.destroy()
        bg.destroy()
        shadowOf(app).checkActivities(false)
        (11L..14L).forEach { ConnectionService.cancelMessageNotif(app, it) }
        ConnectionService.backgroundChannel = null
        ConnectionService.invalidatePrefsCache()
    }

    @Test
    fun systemScreensOpenForThisApp() {
        fun opened(method: String, args: Any? = null): Intent {
            assertEquals(method, true, call(method, args).value)
            val intent = shadowOf(app).nextStartedActivity
            assertTrue(method, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            assertNull(method, shadowOf(app).nextStartedActivity) // one screen, no further tries
            return intent
        }
        for ((method, action) in listOf(
            "openAppSettings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "openFullScreenIntentSettings" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            "openInstallSourceSettings" to Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            "requestIgnoreBatteryOptimizations" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        )) opened(method).let { assertEquals(action, it.action); assertEquals(pkgUri, it.data) }
        opened("openNotificationSettings").let {
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS to app.packageName, it.action to it.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
        // The first vendor autostart screen, an explicit component of another app.
        assertNotEquals(app.packageName, opened("openAutostartSettings").component!!.packageName)

        val distributor = ComponentName("org.example.distributor", "org.example.distributor.Main")
        installActivity(distributor, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertEquals(distributor, opened("openDistributorApp", mapOf("package" to distributor.packageName)).component)
    }

    @Test
    fun screensThatCannotOpenAnswerFalseOrFallBack() {
        shadowOf(app).checkActivities(true) // as on a device: an intent nothing resolves throws
        for (m in listOf("openAppSettings", "openNotificationSettings", "openFullScreenIntentSettings",
            "openInstallSourceSettings", "requestIgnoreBatteryOptimizations", "openAutostartSettings")) {
            assertEquals(m, false, call(m).value)
        }
        for (args in listOf(mapOf("package" to "org.example.absent"), mapOf("package" to ""), null)) {
            assertEquals(false, call("openDistributorApp", args).value)
        }
        assertNull(shadowOf(app).nextStartedActivity)

        // Only the general screens exist: the per-app request and vendor screens fall back to them.
        installActivity(ComponentName("org.example.settings", "org.example.settings.Battery"),
            IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        installActivity(ComponentName("org.example.settings", "org.example.settings.AppDetails"),
            IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
        assertEquals(true, call("requestIgnoreBatteryOptimizations").value)
        shadowOf(app).nextStartedActivity.let { assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS to null, it.action to it.data) }
        assertEquals(true, call("openAutostartSettings").value)
        shadowOf(app).nextStartedActivity.let { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to pkgUri, it.action to it.data) }
    }

    @Test
    fun stateQueriesReadTheSystem() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val fsi = nm.canUseFullScreenIntent() // API 34+: the system's answer, not the older "true"
        fun permissions(notif: Boolean, mic: Boolean, battery: Boolean) =
            mapOf("notifications" to notif, "mic" to mic, "camera" to false, "fullScreenIntent" to fsi, "battery" to battery)
        assertEquals(Build.VERSION.SDK_INT, call("sdkInt").value)
        assertEquals(fsi, call("canUseFullScreenIntent").value)
        assertEquals(permissions(notif = true, mic = false, battery = false), call("queryPermissions").value)

        shadowOf(nm).setNotificationsEnabled(false)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(listOf(false, true, true),
            listOf("areNotificationsEnabled", "isIgnoringBatteryOptimizations", "canRequestPackageInstalls").map { call(it).value })
        assertEquals(permissions(notif = false, mic = true, battery = true), call("queryPermissions").value)
    }

    private fun video(path: String, durationMs: String?, frameAtUs: Long, width: Int, height: Int) {
        val source = DataSource.toDataSource(path)
        durationMs?.let { ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DURATION, it) }
        ShadowMediaMetadataRetriever.addFrame(source, frameAtUs, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
    }

    /** The thumbnail Dart gets, decoded; null when it got null. */
    private fun thumbnail(arg: Any?): Pair<Int, Int>? {
        val result = call("videoThumbnail", arg)
        assertTrue(result.answered)
        val jpeg = result.value as ByteArray? ?: return null
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2)) // JPEG start of image
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).let { it.width to it.height }
    }

    @Test
    fun videoThumbnailIsTheMiddleFrameScaledTo480() {
        video("/videos/wide.mp4", "10000", 5_000_000L, 1920, 1080)
        assertEquals(480 to 270, thumbnail("/videos/wide.mp4"))
    }

    @Test
    fun videoThumbnailKeepsSmallFramesAndAnswersNullOnBadInput() {
        video("/videos/small.mp4", null, 0L, 320, 240) // no duration: the frame at 0, never enlarged
        assertEquals(320 to 240, thumbnail("/videos/small.mp4"))
        video("/videos/thin.mp4", "2000", 1_000_000L, 1, 4000) // no side scales down to 0
        assertEquals(1 to 480, thumbnail("/videos/thin.mp4"))
        video("/videos/early.mp4", "10000", 0L, 640, 480) // no frame at the middle
        assertNull(thumbnail("/videos/early.mp4"))
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/videos/bad.mp4"), IllegalArgumentException("bad"))
        assertNull(thumbnail("/videos/bad.mp4"))
        for (bad in listOf("", null, mapOf("path" to "/videos/small.mp4"))) assertNull(thumbnail(bad)) // a bare path only
    }

    @Test
    fun callPermissionDialogAnswersOldestFirstAndFalseOnDetach() {
        val activity = launchMain()
        val engine = activity.flutterEngine!!
        val first = call("ensureCallPermissions", mapOf("camera" to true), engine)
        assertArrayEquals(arrayOf(RECORD_AUDIO, CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertFalse(first.answered)
        // While a dialog is up, Android cancels a second request at once (empty result); the
        // cancellation answers the oldest waiting call.
        val second = call("ensureCallPermissions", null, engine)
        assertEquals(false, first.value)
        assertFalse(second.answered)

        main!!.pause().stop().destroy()
        main = null
        assertEquals(false, second.value)
    }

    @Test
    fun permissionsHeldNeedNoDialogAndNoActivityAnswersFalse() {
        val activity = launchMain()
        val engine = activity.flutterEngine!!
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        assertEquals(true, call("ensureCallPermissions", null, engine).value) // no dialog needed
        val camera = call("ensureCallPermissions", mapOf("camera" to true), engine)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), request.requestedPermissions) // only what is missing
        assertFalse(camera.answered)
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        assertEquals(true, camera.value)

        // The notification dialog is raised and answered false at once; a held grant answers true.
        assertEquals(false, call("ensureNotificationPermission", null, engine).value)
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        assertEquals(true, call("ensureNotificationPermission", null, engine).value)

        assertEquals(false, call("ensureCallPermissions").value)
        assertEquals(false, call("ensureNotificationPermission").value)
    }

    @Test
    fun notifyMessageSoundAndVibrationDefaultOnUnlessSilent() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        fun alerts(chatId: Long, flags: Map<String, Boolean>): Pair<Boolean, Boolean> {
            call("notifyMessage", flags + mapOf("chatId" to chatId, "title" to "Chat", "body" to "hi"))
            val posted = nm.activeNotifications.single { it.id == chatId.toInt() }.notification
            val channel = nm.getNotificationChannel(posted.channelId)
            return (channel.sound != null) to channel.shouldVibrate()
        }
        assertEquals(true to true, alerts(11, emptyMap()))
        assertEquals(false to true, alerts(12, mapOf("sound" to false)))
        assertEquals(true to false, alerts(13, mapOf("vibrate" to false)))
        assertEquals(false to false, alerts(14, mapOf("silent" to true)))
    }
}
