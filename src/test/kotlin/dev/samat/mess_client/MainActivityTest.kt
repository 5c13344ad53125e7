package dev.samat.mess_client

import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var controller: ActivityController<MainActivity>? = null
    private val activity get() = controller!!.get()
    private val dart: DartExecutor get() = activity.flutterEngine!!.dartExecutor

    private fun launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun call(method: String, args: Any? = null) =
        dart.dartCall(BackgroundBridgePlugin.CHANNEL_NAME, method, args)

    private fun sent(method: String) = dart.sentToDart.filter { it.second.method == method }.map { it.second.arguments }

    private fun newIntent(build: Intent.() -> Unit) {
        controller!!.newIntent(Intent(activity, MainActivity::class.java).apply(build))
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun launchRegistersPluginOnMainEngineAndDestroyUndoesFlags() {
        launch()
        assertTrue(MessAppState.mainEngineActive)
        assertFalse(MessAppState.mainEngineStarting)
        assertSame(activity, MessAppState.mainActivity)
        assertEquals(Build.VERSION.SDK_INT, call("sdkInt").value)
        controller!!.pause().stop().destroy()
        controller = null
        assertFalse(MessAppState.mainEngineActive)
        assertNull(MessAppState.mainActivity)
    }

    @Test
    fun linksAreHandedOutOnce() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("mess://invite/inv1")))
        assertEquals("inv1", call("takePendingInvite").value)
        assertNull(call("takePendingInvite").value)
        mapOf("login" to "takePendingLoginToken", "emoji" to "takePendingEmojiSetToken",
            "profile" to "takePendingProfileUsername").forEach { (kind, method) ->
            newIntent { action = Intent.ACTION_VIEW; data = Uri.parse("mess://$kind/v-$kind") }
            assertEquals("v-$kind", call(method).value)
        }
        newIntent { action = Intent.ACTION_VIEW; data = Uri.parse("mess://invite") }
        assertNull(call("takePendingInvite").value)
    }

    @Test
    fun setSecureScreenTogglesFlagSecure() {
        launch()
        fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        assertEquals(true, call("setSecureScreen", mapOf("on" to true)).value)
        assertTrue(secure())
        assertEquals(true, call("setSecureScreen", mapOf("on" to false)).value)
        assertFalse(secure())
    }

    @Test
    fun messageCardShowsReplacesTakesAvatarAndOpensChatOnTap() {
        launch()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val base = content.childCount
        assertEquals(true, call("showMessageCard", mapOf("chatId" to 7, "title" to "A", "body" to "first")).value)
        call("showMessageCard", mapOf("chatId" to 8, "title" to "B", "body" to "second"))
        assertEquals(base + 1, content.childCount)
        assertTrue(MessAppState.messagePopupShown)
        val card = content.getChildAt(base) as LinearLayout
        assertEquals("second", ((card.getChildAt(1) as ViewGroup).getChildAt(1) as TextView).text.toString())

        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        call("showMessageCardAvatar", mapOf("bytes" to png))
        assertNotNull((card.getChildAt(0) as ImageView).drawable)

        card.performClick()
        assertEquals(base, content.childCount)
        assertFalse(MessAppState.messagePopupShown)
        assertEquals(listOf(mapOf("chatId" to 8L)), sent("openChat"))

        call("showMessageCard", mapOf("chatId" to 9, "title" to "C", "body" to "third"))
        call("hideMessageCard")
        assertEquals(base, content.childCount)
        assertFalse(MessAppState.messagePopupShown)
    }

    @Test
    fun keyguardAndFocusQueries() {
        launch()
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertEquals(true, call("isKeyguardLocked").value)
        assertEquals(false, call("hasFocusedActivity").value)
        controller!!.windowFocusChanged(true)
        assertEquals(true, call("hasFocusedActivity").value)
    }

    @Test
    fun notificationTapsReachDart() {
        launch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("chatId", 42L).putExtra("fullScreenCall", true))
        assertTrue(shadowOf(activity).showWhenLocked)
        assertTrue(sent("openChat").isEmpty())
        call("ready")
        assertEquals(listOf(mapOf("chatId" to 42L)), sent("openChat"))

        newIntent { putExtra("chatId", 43L) }
        assertEquals(mapOf("chatId" to 43L), sent("openChat").last())
        newIntent { putExtra("callAction", "accept").putExtra("callId", 5L) }
        assertEquals(listOf(mapOf("callId" to 5L, "action" to "accept")), sent("callAction"))
    }
}
