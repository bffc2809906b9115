/*
 * Keeps the kiosk app and the agent itself at the versions a device policy config asks for. apply
 * checks each APK spec in turn. update compares the spec's version_code with the installed one;
 * download then streams the file into the cache while hashing it, and install hands it to
 * PackageInstaller in one session. Both updates share one cache file, which is deleted after each
 * attempt whether it succeeded or threw. An exception from the kiosk update propagates, so the
 * agent update is then not attempted.
 */
package com.zalmemex.agent.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.zalmemex.agent.policy.ApkSpec
import com.zalmemex.agent.policy.DevicePolicyConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * Installs agent_apk and kiosk_apk when their version_code is newer than the installed package's.
 * A failed download or a SHA-256 mismatch throws before anything is installed.
 */
class PackageUpdateCoordinator(private val context: Context) {

    fun apply(config: DevicePolicyConfig) {
        // The kiosk app goes first: installing the agent restarts this process.
        config.kioskApk?.let { update(it, it.packageName ?: config.kioskPackage) }
        // A spec with no package_name falls back to this app's own package.
        config.agentApk?.let { update(it, it.packageName ?: context.packageName) }
    }

    private fun update(spec: ApkSpec, packageName: String?) {
        val installedVersion = installedVersionCode(packageName)
        // Equal versions count as current. Installed 2 against spec 2 returns here without a
        // request; installed 2 against spec 3 goes on to download.
        if (installedVersion >= spec.versionCode) {
            Log.i(TAG, "$packageName $installedVersion is up to date")
            return
        }
        // Both packages use this one path, so the updates must not overlap; apply runs them one
        // after another.
        val apk = File(context.cacheDir, "update.apk")
        try {
            download(spec, apk)
            install(packageName, apk)
        } finally {
            apk.delete()
        }
    }

    /**
     * A package that is not installed, or not named, counts as older than any spec.
     */
    private fun installedVersionCode(packageName: String?): Long {
        if (packageName == null) return -1L
        return try {
            PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(packageName, 0))
        } catch (error: PackageManager.NameNotFoundException) {
            -1L
        }
    }

    private fun download(spec: ApkSpec, target: File) {
        val connection = URL(spec.url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            // Reading responseCode performs the request, and any status but 200 throws before the
            // file is created.
            val statusCode = connection.responseCode
            check(statusCode == HttpURLConnection.HTTP_OK) { "APK server returned HTTP $statusCode" }
            val digest = MessageDigest.getInstance("SHA-256")
            // The digest is fed as the bytes are copied, so the file is never read back for
            // hashing.
            DigestInputStream(connection.inputStream, digest).use { input ->
                target.outputStream().use { input.copyTo(it) }
            }
            // This gives lowercase hex, two digits per byte, 64 characters in all. The comparison
            // is exact, so the spec must give the hash in the same form.
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            check(sha256 == spec.sha256) { "APK SHA-256 mismatch: $sha256" }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A device owner installs without asking the user; the result goes to ACTION_INSTALL_STATUS.
     */
    private fun install(packageName: String?, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Ties the session to the expected package when one is known.
        packageName?.let { params.setAppPackageName(it) }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("update.apk", 0, apk.length()).use { output ->
                    input.copyTo(output)
                    session.fsync(output)
                }
            }
            val statusIntent = Intent(ACTION_INSTALL_STATUS).setPackage(context.packageName)
            // Using the session id as request code gives each session its own PendingIntent. It is
            // mutable so the installer can add its status extras.
            val statusReceiver = PendingIntent.getBroadcast(
                context,
                sessionId,
                statusIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            session.commit(statusReceiver.intentSender)
        }
        // commit returns at once; the outcome of the install arrives later as the status
        // broadcast.
        Log.i(TAG, "Install session $sessionId committed for $packageName")
    }

    companion object {
        private const val TAG = "ZalmemexAgent"
        const val ACTION_INSTALL_STATUS = "com.zalmemex.agent.action.INSTALL_STATUS"
    }
}
