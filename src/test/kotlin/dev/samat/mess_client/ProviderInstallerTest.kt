package dev.samat.mess_client

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import dev.samat.mess_client.ProviderInstaller.Outcome
import io.flutter.embedding.engine.FlutterEngine
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

@Suppress("DEPRECATION") // PackageInfo.signatures and ACTION_INSTALL_PACKAGE are what the installer uses
@RunWith(RobolectricTestRunner::class)
class ProviderInstallerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun cacheFile(name: String, text: String = "apk") = File(app.cacheDir, name).apply { writeText(text) }

    private fun install(path: String?) = ProviderInstaller.install(app, path)

    @After fun tearDown() { ConnectionService.backgroundChannel = null }

    @Test
    fun installProviderApkAnswersDartWithTheOutcome() {
        val engine = FlutterEngine(app).apply { plugins.add(BackgroundBridgePlugin()) }
        fun dart(path: String?) =
            engine.dartExecutor.dartCall(BackgroundBridgePlugin.CHANNEL_NAME, "installProviderApk", mapOf("path" to path)).value
        // The build's own resource APK is a real APK, of this app's package.
        assertEquals(mapOf("status" to "badPackage", "detail" to app.packageName), dart(File("target/resources.ap_").absolutePath))
        assertEquals(mapOf("status" to "error", "detail" to "путь не передан"), dart(null))
        assertNull(shadowOf(app).nextStartedActivity)
        engine.destroy()
    }

    @Test
    fun fileAndPackageAreCheckedBeforeTheSignature() {
        assertEquals(Outcome("error", "файл недоступен"), install(File(app.cacheDir, "absent.apk").path))
        assertEquals(Outcome("error", "файл недоступен"), install(cacheFile("empty.apk", "").path))
        assertEquals(Outcome("badPackage", "не распознан как APK"), install(cacheFile("text.apk", "not an archive").path))
    }

    @Test
    fun signingCertificateIsComparedBySha256() {
        val apk = cacheFile("provider.apk")
        fun archive(vararg signatures: Signature) = shadowOf(app.packageManager).setPackageArchiveInfo(
            apk.absolutePath,
            PackageInfo().apply { packageName = ProviderInstaller.EXPECTED_PACKAGE; this.signatures = arrayOf(*signatures) },
        )
        val cert = byteArrayOf(0x30, 0x03, 0x02, 0x01, 0x7f)
        archive(Signature(cert))
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02x".format(it) }
        assertEquals(Outcome("badSignature", fingerprint), install(apk.path))
        archive()
        assertEquals(Outcome("badSignature", "подпись не читается"), install(apk.path))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun startInstallHandsTheApkToTheInstallerThroughFileProvider() {
        assertEquals(Outcome("started"), ProviderInstaller.startInstall(app, cacheFile("provider.apk")))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.action)
        assertEquals("content://${app.packageName}.fileprovider/cache/provider.apk", intent.dataString)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        assertEquals(flags, intent.flags and flags)
        // Outside the provider's paths the file cannot be shared.
        assertEquals("error", ProviderInstaller.startInstall(app, File("/tmp/elsewhere.apk")).status)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
