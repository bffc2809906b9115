/*
 * Runs the config sync worker through WorkManager's test driver against a MockWebServer over
 * HTTPS. The tests check what a good config stores and applies, how bad answers are recorded and
 * retried, and when a kiosk APK is downloaded and installed. Each test starts from the fixture
 * config of version 5, an installed kiosk of version 2 and a config URL on the local server.
 * Responses are queued in the order the worker will request them.
 */
package com.zalmemex.agent

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalmemex.agent.policy.ConfigRepository
import com.zalmemex.agent.sync.ConfigSyncScheduler
import com.zalmemex.agent.sync.ConfigUrlRepository
import com.zalmemex.agent.sync.SyncStateRepository
import com.zalmemex.agent.update.PackageUpdateCoordinator
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 7 and 8: the sync worker as WorkManager runs it, against a local https config server. */
@RunWith(RobolectricTestRunner::class)
class ConfigSyncTest {
    private val server = MockWebServer()
    private val apk = "kiosk apk bytes".toByteArray()
    /**
     * Hashed and hex-encoded the same way PackageUpdateCoordinator checks downloads, so a spec
     * built from it matches the served bytes.
     */
    private val apkSha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val installer get() = app.packageManager.packageInstaller

    @Before
    fun startServer() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        // The worker connects with HttpsURLConnection, so the default socket factory is made to
        // trust the server's self-made localhost certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        server.start()
        provisionDevice()
        // Version 2 makes a spec of 3 newer and a spec of 2 not newer.
        installKiosk(versionCode = 2)
        ConfigUrlRepository(app).updateFromConfig(url("/config.json"))
    }

    @After
    fun stopServer() = server.close()

    private fun url(path: String) = "https://localhost:${server.port}$path"

    private fun serve(body: String, code: Int = 200) = server.enqueue(MockResponse.Builder().code(code).body(body).build())

    private fun config(extra: String = "") =
        """{"version": 7, "kiosk_enabled": true, "kiosk_package": "$KIOSK", "config_url": "${url("/next.json")}"$extra}"""

    private fun kioskApk(versionCode: Int, sha256: String = apkSha256) =
        """, "kiosk_apk": {"url": "${url("/kiosk.apk")}", "sha256": "$sha256", "version_code": $versionCode}"""

    /** Runs the named unique work as WorkManager would once its delay and constraints are met. */
    private fun runWork(name: String): WorkInfo {
        val work = WorkManager.getInstance(app)
        val id = work.getWorkInfosForUniqueWork(name).get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.run {
            // Periodic work also waits on its initial delay, which the driver must mark as met
            // before the work runs.
            if (name.startsWith("periodic")) setInitialDelayMet(id)
            setAllConstraintsMet(id)
        }
        return work.getWorkInfoById(id).get()!!
    }

    @Test
    fun immediateAndPeriodicSyncSaveApplyAndRecordTheConfig() {
        serve(config())
        ConfigSyncScheduler.syncNow(app)
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("immediate-config-sync").state)
        assertEquals(7L, ConfigRepository(app).load().version)
        assertEquals(url("/next.json"), ConfigUrlRepository(app).current())
        assertTrue(SyncStateRepository(app).load().successful)
        assertArrayEquals(arrayOf(app.packageName, KIOSK), dpm.getLockTaskPackages(admin))

        serve(config().replace("7", "8"))
        ConfigSyncScheduler.schedule(app)
        // After a successful run, periodic work goes back to ENQUEUED rather than SUCCEEDED.
        assertEquals(WorkInfo.State.ENQUEUED, runWork("periodic-config-sync").state)
        // Discards the immediate sync's request to /config.json. The next request is then the
        // periodic run's, which follows the config_url saved from the first answer.
        server.takeRequest()
        assertEquals("/next.json", server.takeRequest().url.encodedPath)
        assertEquals(8L, ConfigRepository(app).load().version)
    }

    @Test
    fun badAnswerSavesNothingRecordsTheErrorAndRetries() {
        for ((body, code, error) in listOf(
            Triple("busy", 500, "Server returned HTTP 500"),
            Triple(config(""", "service_pin": "123""""), 200, "service_pin must be 4-8 digits"),
            Triple(config().replace("https://localhost", "http://localhost"), 200, "config_url must be https"),
        )) {
            serve(body, code)
            ConfigSyncScheduler.syncNow(app)
            val info = runWork("immediate-config-sync")
            assertEquals(WorkInfo.State.ENQUEUED, info.state)
            // An ENQUEUED state after one attempt means the worker asked for a retry. The count is
            // 1 on every pass, so each syncNow starts a new work rather than continuing the
            // retrying one.
            assertEquals(1, info.runAttemptCount)
            // Version 5 is the fixture's config, left untouched by the rejected answer.
            assertEquals(5L, ConfigRepository(app).load().version)
            assertEquals(error, SyncStateRepository(app).load().error)
        }
        // None of the rejected answers moved the config URL to /next.json.
        assertEquals(url("/config.json"), ConfigUrlRepository(app).current())
    }

    @Test
    fun newerKioskApkIsDownloadedVerifiedAndInstalled() {
        serve(config(kioskApk(versionCode = 3)))
        // Queued second, because the worker fetches the config first and then the APK.
        server.enqueue(MockResponse.Builder().body(Buffer().write(apk)).build())
        ConfigSyncScheduler.syncNow(app)
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("immediate-config-sync").state)
        assertEquals(KIOSK, installer.allSessions.single().appPackageName)
        assertEquals(PackageUpdateCoordinator.ACTION_INSTALL_STATUS, shadowOf(app).broadcastIntents.last().action)
    }

    @Test
    fun mismatchedOrNotNewerApkInstallsNothing() {
        // A sha256 that differs from the served bytes' digest makes the download fail its check.
        serve(config(kioskApk(versionCode = 3, sha256 = "0".repeat(64))))
        server.enqueue(MockResponse.Builder().body(Buffer().write(apk)).build())
        ConfigSyncScheduler.syncNow(app)
        assertEquals(WorkInfo.State.ENQUEUED, runWork("immediate-config-sync").state)
        assertTrue(SyncStateRepository(app).load().error!!.startsWith("APK SHA-256 mismatch"))
        assertTrue(installer.allSessions.isEmpty())

        serve(config(kioskApk(versionCode = 2)))
        ConfigSyncScheduler.syncNow(app)
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("immediate-config-sync").state)
        // There are three requests: the first config, its APK and the second config. A
        // version_code equal to the installed one downloads nothing.
        assertEquals(3, server.requestCount)
        assertTrue(installer.allSessions.isEmpty())
    }
}
