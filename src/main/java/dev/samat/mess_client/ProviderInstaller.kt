/*
 * Checks that an APK file at a given path is the expected ntfy package, signed with the expected
 * certificate, and then hands it to the system installer. Each failed check returns an Outcome
 * with a status string and an optional detail.
 */
package dev.samat.mess_client

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest

object ProviderInstaller {
    // SHA-256 signing-сертификата официального ntfy.
    const val EXPECTED_CERT_SHA256 =
        "6e145d7ae685eff75468e5067e03a6c3645453343e4e181dac8b6b17ff67489d"
    const val EXPECTED_PACKAGE = "io.heckel.ntfy"

    data class Outcome(val status: String, val detail: String? = null)

    /**
     * The checks run from cheapest to costliest. The permission check comes last, so
     * "needPermission" is returned only for an APK that has already been verified.
     */
    fun install(ctx: Context, path: String?): Outcome {
        if (path.isNullOrEmpty()) return Outcome("error", "путь не передан")
        /**
         * canRequestPackageInstalls, used below, exists only from API 26.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return Outcome("unsupported", "нужен Android 8+")
        val file = File(path)
        if (!file.exists() || file.length() == 0L) return Outcome("error", "файл недоступен")

        val pm = ctx.packageManager
        // дотошная верификация: только интересующий ntfy и с тем самым сертификатом
        val info = pm.getPackageArchiveInfo(
            file.absolutePath,
            PackageManager.GET_SIGNATURES,
        ) ?: return Outcome("badPackage", "не распознан как APK")
        if (info.packageName != EXPECTED_PACKAGE) {
            return Outcome("badPackage", info.packageName)
        }
        /**
         * Only the first signer is compared.
         */
        val cert = info.signatures?.firstOrNull()?.toCharsString()
            ?: return Outcome("badSignature", "подпись не читается")
        /**
         * toCharsString gives the certificate bytes as hex, so it is parsed back pair by pair:
         * "3082" becomes 0x30, 0x82. Those bytes are then hashed.
         */
        val bytes = cert.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val hex = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        if (!hex.equals(EXPECTED_CERT_SHA256, ignoreCase = true)) {
            return Outcome("badSignature", hex)
        }
        /**
         * Nothing is launched here; the caller must send the user to grant the permission and try
         * again.
         */
        if (!pm.canRequestPackageInstalls()) return Outcome("needPermission")
        return startInstall(ctx, file)
    }

    /**
     * Does no verification of its own. Any exception, such as a file outside the provider's
     * configured paths, becomes an "error" Outcome.
     */
    fun startInstall(ctx: Context, file: File): Outcome = try {
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setData(uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(intent)
        Outcome("started")
    } catch (e: Exception) {
        Outcome("error", e.message)
    }
}
