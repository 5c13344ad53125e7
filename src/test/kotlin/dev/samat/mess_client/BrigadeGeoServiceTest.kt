package dev.samat.mess_client

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrigadeGeoServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    private fun call(method: String) =
        activity.flutterEngine!!.dartExecutor.dartCall(BackgroundBridgePlugin.CHANNEL_NAME, method, null)

    // The system's answer to the last dialog; Activity.dispatchRequestPermissionsResult first ends
    // the request in progress, or the next dialog would be refused at once.
    private fun answer(code: Int, perms: Array<String>, grant: Int) {
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(code, perms, IntArray(perms.size) { grant })
    }

    private fun startedGeo() = shadowOf(app).nextStartedService?.component?.className == BrigadeGeoService::class.java.name

    @Test
    fun permissionStateReportsGrants() {
        assertEquals(mapOf("fine" to false, "background" to false, "canAskFine" to true, "canAskBackground" to true),
            call("brigadeGeoPermissionState").value)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        assertEquals(mapOf("fine" to true, "background" to false, "canAskFine" to false, "canAskBackground" to true),
            call("brigadeGeoPermissionState").value)
    }

    @Test
    fun startWithBothGrantsStartsServiceAtOnce() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        assertEquals(true, call("brigadeGeoStart").value)
        assertTrue(startedGeo())
    }

    @Test
    fun startGoesThroughFineThenBackgroundDialogs() {
        val fine = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val denied = call("brigadeGeoStart")
        assertEquals(4203, shadowOf(activity).lastRequestedPermission.requestCode)
        answer(4203, fine, PERMISSION_DENIED)
        assertEquals(false, denied.value)

        val started = call("brigadeGeoStart")
        assertEquals(false, call("brigadeGeoStart").value)
        shadowOf(app).grantPermissions(*fine)
        answer(4203, fine, PERMISSION_GRANTED)
        assertFalse(started.answered)
        assertEquals(4204, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        answer(4204, arrayOf(ACCESS_BACKGROUND_LOCATION), PERMISSION_GRANTED)
        assertEquals(true, started.value)
        assertTrue(startedGeo())
    }

    @Test
    fun stopStopsService() {
        call("brigadeGeoStop")
        assertEquals(BrigadeGeoService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun fixReachesDartUntilDestroyed() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(BrigadeGeoService::class.java).create()
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        fun fix(lat: Double, t: Long) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 37.6; accuracy = 5f; time = t
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        lm.simulateLocation(fix(55.7, 1000L))
        shadowOf(Looper.getMainLooper()).idle()
        service.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        lm.simulateLocation(fix(56.0, 90_000L))
        shadowOf(Looper.getMainLooper()).idle()
        val sent = activity.flutterEngine!!.dartExecutor.sentToDart
            .filter { it.second.method == "brigadeGeoLocation" }.map { it.second.arguments }
        assertEquals(listOf(mapOf("lat" to 55.7, "lon" to 37.6, "accuracy" to 5.0, "time" to 1000L)), sent)
    }
}
