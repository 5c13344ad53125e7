/*
 * Robolectric tests of MainActivity's side of the bridge: the main-engine-active flag, deep links
 * held for Dart, the secure-screen flag, the in-app message card, keyguard and focus queries, and
 * notification intents forwarded to Dart. Each test launches the activity itself and can deliver
 * later intents through newIntent, and tearDown disposes of whatever controller is left. Calls go
 * to the activity's engine over the bridge channel, and what the activity sends back is read from
 * its executor's record of sent calls.
 */
package dev.samat.mess_client

import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Nullable so a test can destroy the activity itself and leave nothing for tearDown.
     */
    private var controller: ActivityController<MainActivity>? = null
    private val activity get() = controller!!.get()
    private val dart get() = activity.flutterEngine!!.dartExecutor

    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun newIntent(build: Intent.() -> Unit) {
        controller!!.newIntent(Intent(activity, MainActivity::class.java).apply(build))
    }

    /**
     * A call made as Dart would, on the current activity's engine.
     */
    private fun call(method: String, args: Any? = null) = dart.dartCall(BackgroundBridgePlugin.CHANNEL_NAME, method, args)

    /**
     * Arguments of each call sent to Dart with the given method, in order.
     */
    private fun sent(method: String) = dart.sentToDart.filter { it.second.method == method }.map { it.second.arguments }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun launchMarksMainEngineActiveAndDestroyClearsIt() {
        launch()
        assertTrue(MessAppState.mainEngineActive)
        // Cleared after destroying, so tearDown does not destroy the activity a second time.
        controller!!.pause().stop().destroy()
        controller = null
        assertFalse(MessAppState.mainEngineActive)
    }

    @Test
    fun linksAreHandedOutOnce() {
        launch()
        // Each link kind has its own take method; the path value is handed out on the first take
        // and null on the second.
        mapOf("invite" to "takePendingInvite", "login" to "takePendingLoginToken",
            "emoji" to "takePendingEmojiSetToken", "profile" to "takePendingProfileUsername").forEach { (kind, method) ->
            newIntent { data = Uri.parse("mess://$kind/v-$kind") }
            assertEquals("v-$kind", call(method).value)
            assertNull(call(method).value)
        }
        newIntent { data = Uri.parse("mess://invite/inv1") }
        // A link without a value leaves the earlier invite, inv1, in place.
        newIntent { data = Uri.parse("mess://invite") }
        assertEquals("inv1", call("takePendingInvite").value)
    }

    @Test
    fun setSecureScreenTogglesFlagSecure() {
        launch()
        // Infix and binds tighter than !=, so this is (flags and FLAG_SECURE) != 0.
        fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        call("setSecureScreen", mapOf("on" to true))
        assertTrue(secure())
        call("setSecureScreen", mapOf("on" to false))
        assertFalse(secure())
    }

    @Test
    fun secondMessageCardReplacesFirstTakesAvatarAndOpensChatOnTap() {
        launch()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val base = content.childCount
        call("showMessageCard", mapOf("chatId" to 7))
        call("showMessageCard", mapOf("chatId" to 8))
        // Only one card sits above the base child count, because the second card replaces the
        // first.
        assertEquals(base + 1, content.childCount)
        val card = content.getChildAt(base) as ViewGroup

        // A 4x4 PNG encoded here to serve as avatar bytes.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        call("showMessageCardAvatar", mapOf("bytes" to png))
        // The avatar goes into the card's first child, an ImageView.
        assertNotNull((card.getChildAt(0) as ImageView).drawable)

        card.performClick()
        // Tapping opens the chat of the card shown last, 8, sent as a Long.
        assertEquals(listOf(mapOf("chatId" to 8L)), sent("openChat"))

        call("showMessageCard", mapOf("chatId" to 9))
        call("hideMessageCard")
        // Hiding removes the card, leaving the base child count.
        assertEquals(base, content.childCount)
    }

    @Test
    fun keyguardAndFocusQueries() {
        launch()
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertEquals(true, call("isKeyguardLocked").value)
        // Focus is false until the controller reports window focus.
        assertEquals(false, call("hasFocusedActivity").value)
        controller!!.windowFocusChanged(true)
        assertEquals(true, call("hasFocusedActivity").value)
    }

    @Test
    fun notificationTapsReachDart() {
        launch()
        // fullScreenCall, sent before ready, turns on show-when-locked.
        newIntent { putExtra("fullScreenCall", true) }
        assertTrue(shadowOf(activity).showWhenLocked)
        call("ready")
        newIntent { putExtra("chatId", 43L) }
        // After ready, a chat or call intent reaches Dart when it arrives.
        assertEquals(listOf(mapOf("chatId" to 43L)), sent("openChat"))
        newIntent { putExtra("callAction", "accept").putExtra("callId", 5L) }
        assertEquals(listOf(mapOf("callId" to 5L, "action" to "accept")), sent("callAction"))
    }
}
