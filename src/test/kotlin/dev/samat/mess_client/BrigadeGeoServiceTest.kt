/*
 * Robolectric tests of the location feature as Dart sees it over the bridge channel: permission
 * state, start and stop calls with their permission dialogs, and location fixes passed from
 * BrigadeGeoService to Dart. Each test gets a MainActivity that setUp builds and tearDown
 * destroys, and its calls go through that activity's engine. Permission dialogs are answered by
 * replaying the system's result into the activity, so the activity's own permission callback runs
 * as it would on a device.
 */
package dev.samat.mess_client

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrigadeGeoServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own controller
     * and activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    /**
     * The engine is read through a non-null assertion, so this is only usable after setUp has run.
     */
    private val dart get() = activity.flutterEngine!!.dartExecutor

    @Before
    fun setUp() {
        controller.setup()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    /**
     * Sends a call with no arguments as Dart would; its answer may stay pending until a permission
     * dialog is answered.
     */
    private fun call(method: String) = dart.dartCall(BackgroundBridgePlugin.CHANNEL_NAME, method, null)

    // The system's answer to the last permission dialog, delivered as Android does.
    private fun answer(grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        val perms = request.requestedPermissions
        // Granting in the shadow application first makes later permission checks agree with the
        // delivered result; a denial leaves permissions unchanged.
        if (grant) shadowOf(app).grantPermissions(*perms)
        val results = IntArray(perms.size) { if (grant) PERMISSION_GRANTED else PERMISSION_DENIED }
        // Delivers the result under the who-string Android uses for permission requests, with the
        // names and per-permission results in the extras the activity reads.
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results),
        )
    }

    @Test
    fun permissionStateReportsGrants() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Only fine location is granted, so background is reported as not granted and fine as no
        // longer askable while background still is.
        assertEquals(mapOf("fine" to true, "background" to false, "canAskFine" to false, "canAskBackground" to true),
            call("brigadeGeoPermissionState").value)
    }

    @Test
    fun startAsksFineThenBackgroundAndStopEndsIt() {
        // First start: the fine-location dialog is denied, so the call answers false.
        val denied = call("brigadeGeoStart")
        answer(grant = false)
        assertEquals(false, denied.value)

        // This start stays pending across two dialogs, fine location and then background.
        val started = call("brigadeGeoStart")
        // A start made while another start waits on a dialog answers false before that dialog is
        // answered.
        assertEquals(false, call("brigadeGeoStart").value)
        answer(grant = true)
        // After the fine grant alone, the start still waits on the background dialog.
        assertFalse(started.answered)
        answer(grant = true)
        assertEquals(true, started.value)
        // Once both grants are in, a start of BrigadeGeoService has been recorded.
        assertEquals(BrigadeGeoService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        call("brigadeGeoStop")
        assertEquals(BrigadeGeoService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun fixesReachDart() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // The service is created directly, without the start call, with fine location already
        // granted.
        val service = Robolectric.buildService(BrigadeGeoService::class.java).create()
        fun fix(lat: Double) = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                // The expected map reads back these values: accuracy 5f arrives as 5.0 and time as
                // 1000L.
                latitude = lat; longitude = 37.6; accuracy = 5f; time = 1000L; elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            },
        )
        fix(55.7)
        shadowOf(Looper.getMainLooper()).idle()
        // Destroyed: no more updates.
        service.destroy()
        // Advancing the clock 10 s lets any work scheduled around destroy run, so a late update
        // would reach Dart.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
        fix(56.0)
        shadowOf(Looper.getMainLooper()).idle()
        val sent = dart.sentToDart.filter { it.second.method == "brigadeGeoLocation" }.map { it.second.arguments }
        // Only the 55.7 fix is expected; the 56.0 fix made after destroy must not reach Dart.
        assertEquals(listOf(mapOf("lat" to 55.7, "lon" to 37.6, "accuracy" to 5.0, "time" to 1000L)), sent)
    }
}
