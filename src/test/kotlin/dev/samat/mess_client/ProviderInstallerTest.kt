/*
 * Checks the order in which ProviderInstaller.install refuses an APK: no path, then an unreadable
 * file, then a file that is not a package, then a package signed with a certificate other than the
 * expected one. It then checks the intent that startInstall launches. Robolectric's package
 * manager is primed with archive info for the file so that the signature check is reached.
 */
package dev.samat.mess_client

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import dev.samat.mess_client.ProviderInstaller.Outcome
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

// installProviderApk from Dart: see BackgroundBridgePluginTest.
@Suppress("DEPRECATION") // PackageInfo.signatures, ACTION_INSTALL_PACKAGE
@RunWith(RobolectricTestRunner::class)
class ProviderInstallerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun theApkIsCheckedThenHandedToTheInstallerThroughFileProvider() {
        assertEquals(Outcome("error", "путь не передан"), ProviderInstaller.install(app, null))
        val apk = File(app.cacheDir, "provider.apk")
        assertEquals(Outcome("error", "файл недоступен"), ProviderInstaller.install(app, apk.path))
        apk.writeText("not an archive")
        assertEquals(Outcome("badPackage", "не распознан как APK"), ProviderInstaller.install(app, apk.path))
        val cert = byteArrayOf(0x30, 0x03, 0x02, 0x01, 0x7f)
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.absolutePath,
            PackageInfo().apply { packageName = ProviderInstaller.EXPECTED_PACKAGE; signatures = arrayOf(Signature(cert)) })
        // The expected fingerprint is the SHA-256 of the raw certificate bytes, written as two
        // lowercase hex digits per byte with no separator.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02x".format(it) }
        assertEquals(Outcome("badSignature", fingerprint), ProviderInstaller.install(app, apk.path))

        // The expected certificate cannot be made here, so the hand-over is started directly.
        assertEquals(Outcome("started"), ProviderInstaller.startInstall(app, apk))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.action)
        assertEquals("content://${app.packageName}.fileprovider/cache/provider.apk", intent.dataString)
        // Without this read grant, the installer could not open the content URI that the app hands
        // it.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
