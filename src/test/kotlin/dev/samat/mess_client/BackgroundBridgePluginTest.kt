package dev.samat.mess_client

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackgroundBridgePluginTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private val pkgUri get() = Uri.parse("package:${app.packageName}")
    private var main: ActivityController<MainActivity>? = null
    private val bg by lazy { FlutterEngine(app).apply { plugins.add(BackgroundBridgePlugin()) } }

    private fun call(method: String, args: Any? = null, on: FlutterEngine = bg) =
        on.dartExecutor.dartCall(BackgroundBridgePlugin.CHANNEL_NAME, method, args)

    /** The one screen that [method] opened. */
    private fun opened(method: String, args: Any? = null): Intent {
        assertEquals(method, true, call(method, args).value)
        return shadowOf(app).nextStartedActivity.also { assertNull(method, shadowOf(app).nextStartedActivity) }
    }

    @After fun tearDown() {
        main?.pause()?.stop()?.destroy()
        bg.destroy()
        (11L..14L).forEach { ConnectionService.cancelMessageNotif(app, it) }
    }

    @Test
    fun systemScreensOpenForThisApp() {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to pkgUri, opened("openAppSettings").let { it.action to it.data })
        assertEquals(app.packageName, opened("openNotificationSettings").getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertNotEquals(app.packageName, opened("openAutostartSettings").component!!.packageName)
    }

    @Test
    fun screensOfOtherAppsOpenOnlyWhenInstalledElseFallBack() {
        shadowOf(app).checkActivities(true) // as on a device, unresolved intents throw
        // Only another app's launcher and the general settings screens exist.
        val other = ComponentName("org.example.other", "org.example.other.Main")
        shadowOf(app.packageManager).run {
            addActivityIfNotPresent(other)
            addIntentFilterForActivity(other, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            addIntentFilterForActivity(other,
                IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
            addIntentFilterForActivity(other,
                IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
        }
        assertEquals(other, opened("openDistributorApp", mapOf("package" to other.packageName)).component)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened("requestIgnoreBatteryOptimizations").action)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to pkgUri, opened("openAutostartSettings").let { it.action to it.data })
    }

    @Test
    fun stateQueriesReadTheSystem() {
        shadowOf(nm).setNotificationsEnabled(false)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(listOf(false, true, true),
            listOf("areNotificationsEnabled", "isIgnoringBatteryOptimizations", "canRequestPackageInstalls").map { call(it).value })
        val fsi = nm.canUseFullScreenIntent()
        assertEquals(fsi, call("canUseFullScreenIntent").value)
        assertEquals(mapOf("notifications" to false, "mic" to true, "camera" to false, "fullScreenIntent" to fsi, "battery" to true),
            call("queryPermissions").value)
    }

    private fun thumbnail(durationMs: String?, frameAtUs: Long, width: Int, height: Int): Pair<Int, Int> {
        val path = "/videos/$width-$height.mp4"
        val source = DataSource.toDataSource(path)
        durationMs?.let { ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DURATION, it) }
        ShadowMediaMetadataRetriever.addFrame(source, frameAtUs, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
        val jpeg = call("videoThumbnail", path).value as ByteArray
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2)) // JPEG start of image
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).let { it.width to it.height }
    }

    @Test
    fun videoThumbnailIsTheMiddleFrameAtMost480PxAndNullOnBadInput() {
        assertEquals(480 to 270, thumbnail("10000", 5_000_000L, 1920, 1080))
        assertEquals(320 to 240, thumbnail(null, 0L, 320, 240)) // no duration: the frame at 0, never enlarged
        assertEquals(1 to 480, thumbnail("2000", 1_000_000L, 1, 4000)) // no side scales down to 0
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/videos/bad.mp4"), IllegalArgumentException("bad"))
        for (bad in listOf("/videos/bad.mp4", mapOf("path" to "/videos/320-240.mp4"))) { // a bare path only
            call("videoThumbnail", bad).let { assertTrue(it.answered); assertNull(it.value) }
        }
    }

    @Test
    fun installProviderApkAnswersWithTheOutcome() {
        // The build's own resource APK is a real APK, of this app's package.
        assertEquals(mapOf("status" to "badPackage", "detail" to app.packageName),
            call("installProviderApk", mapOf("path" to File("target/resources.ap_").absolutePath)).value)
    }

    @Test
    fun permissionDialogsAskWhatIsMissingAndAnswerOldestFirst() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { main = it }.get()
        val engine = activity.flutterEngine!!
        val camera = mapOf("camera" to true)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        assertEquals(true, call("ensureCallPermissions", null, engine).value)
        val first = call("ensureCallPermissions", camera, engine)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), request.requestedPermissions)
        // Android cancels a request made while a dialog is up; that answers the oldest call.
        val second = call("ensureCallPermissions", camera, engine)
        assertEquals(false, first.value)
        val answer = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(CAMERA))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PERMISSION_GRANTED))
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
        assertEquals(true, second.value)

        val third = call("ensureCallPermissions", camera, engine)
        assertEquals(false, call("ensureNotificationPermission", null, engine).value)
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        main!!.pause().stop().destroy()
        main = null
        assertEquals(false, third.value)
        assertEquals(false, call("ensureCallPermissions").value) // no activity
    }

    @Test
    fun notifyMessageSoundAndVibrationDefaultOnUnlessSilent() {
        fun alerts(chatId: Long, flags: Map<String, Boolean>): Pair<Boolean, Boolean> {
            call("notifyMessage", flags + mapOf("chatId" to chatId, "title" to "Chat", "body" to "hi"))
            val channel = nm.getNotificationChannel(nm.activeNotifications.single { it.id == chatId.toInt() }.notification.channelId)
            return (channel.sound != null) to channel.shouldVibrate()
        }
        assertEquals(true to true, alerts(11, emptyMap()))
        assertEquals(false to true, alerts(12, mapOf("sound" to false)))
        assertEquals(true to false, alerts(13, mapOf("vibrate" to false)))
        assertEquals(false to false, alerts(14, mapOf("silent" to true)))
    }
}
