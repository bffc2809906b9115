/*
 * Robolectric tests of the rules behind config sync. They cover four parts: how ConfigClient.parse
 * turns JSON into DevicePolicyConfig, and which bodies it refuses; which URLs AgentEndpoints
 * allows; how ConfigUrlRepository keeps the config URL; and how SyncStateRepository records
 * failures and successes. Every test builds its own objects from app, so no state carries over
 * between the checks.
 */
package com.zalmemex.agent

import com.zalmemex.agent.policy.ApkSpec
import com.zalmemex.agent.policy.DevicePolicyConfig
import com.zalmemex.agent.sync.AgentEndpoints
import com.zalmemex.agent.sync.ConfigClient
import com.zalmemex.agent.sync.ConfigUrlRepository
import com.zalmemex.agent.sync.SyncStateRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The checks and defaults that config sync rests on. */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    /**
     * The sha value is 64 hex characters, the length of a hex-encoded SHA-256 digest.
     */
    private val sha = "ab".repeat(32)

    @Test
    fun parseFallsBackToDefaultsAndNormalisesValues() {
        assertEquals(DevicePolicyConfig.DEFAULT, ConfigClient.parse("{}"))
        // Blank strings become null and the pin is trimmed. The digest is sent upper-case and
        // colon-separated, as in AB:AB:…, and is expected back as plain lower-case hex.
        val config = ConfigClient.parse(
            """{"kiosk_package": " ", "service_pin": " 0123 ", "config_url": "",
               "agent_apk": {"url": "https://h/a.apk", "sha256": "${sha.uppercase().chunked(2).joinToString(":")}",
                             "version_code": 4, "package": " "}}"""
        )
        assertNull(config.kioskPackage)
        assertEquals("0123", config.servicePin)
        assertNull(config.configUrl)
        assertEquals(ApkSpec("https://h/a.apk", sha, 4, null), config.agentApk)
        // A null pin falls back to the default pin, just as a missing one does.
        assertEquals(DevicePolicyConfig.DEFAULT_SERVICE_PIN, ConfigClient.parse("""{"service_pin": null}""").servicePin)
    }

    @Test
    fun parseRejectsBadPinsUrlsAndApkSpecs() {
        // Each body must throw IllegalStateException: a pin with a letter, a nine-digit pin, a
        // non-https config URL, an APK given as a string, an APK without url, an http APK URL, a
        // short digest, and a missing version_code.
        listOf(
            """{"service_pin": "12a4"}""",
            """{"service_pin": "123456789"}""",
            """{"config_url": "ftp://h/c.json"}""",
            """{"kiosk_apk": "https://h/k.apk"}""",
            """{"kiosk_apk": {"sha256": "$sha", "version_code": 1}}""",
            """{"kiosk_apk": {"url": "http://h/k.apk", "sha256": "$sha", "version_code": 1}}""",
            """{"kiosk_apk": {"url": "https://h/k.apk", "sha256": "abc", "version_code": 1}}""",
            """{"kiosk_apk": {"url": "https://h/k.apk", "sha256": "$sha"}}""",
        ).forEach { body -> assertThrows(body, IllegalStateException::class.java) { ConfigClient.parse(body) } }
    }

    @Test
    fun onlyHttpsUrlsWithAHostAreAllowed() {
        // Surrounding spaces and an upper-case scheme are still accepted.
        assertTrue(AgentEndpoints.isAllowedUrl(" HTTPS://config.example/c.json "))
        // These are refused: plain http, an empty host, no host at all, text that is not a URL,
        // and a space inside the scheme.
        listOf("http://config.example/c.json", "https:///c.json", "https://", "not a url", "ht tps://x")
            .forEach { assertFalse(it, AgentEndpoints.isAllowedUrl(it)) }
    }

    @Test
    fun configUrlIsKeptOnBlankAndRejectedUnlessHttps() {
        val urls = ConfigUrlRepository(app)
        // Before any update, current() returns the built-in CONFIG_URL.
        assertEquals(AgentEndpoints.CONFIG_URL, urls.current())
        urls.updateFromConfig(" https://next.example/c.json ")
        // Blank and null values leave the previously stored trimmed URL in place.
        urls.updateFromConfig("  ")
        urls.updateFromConfig(null)
        assertEquals("https://next.example/c.json", urls.current())
        // An http URL throws, and the stored URL stays unchanged.
        assertThrows(IllegalStateException::class.java) { urls.updateFromConfig("http://next.example/c.json") }
        assertEquals("https://next.example/c.json", urls.current())
    }

    @Test
    fun syncErrorTextIsCutOrNamedAndClearedBySuccess() {
        val state = SyncStateRepository(app)
        // A 300-character message is stored cut to 200 characters.
        state.recordFailure(IllegalStateException("x".repeat(300)))
        assertEquals(200, state.load().error!!.length)
        // EOFException carries no message here, so the error is stored under its class's simple
        // name.
        state.recordFailure(java.io.EOFException())
        assertEquals("EOFException", state.load().error)
        assertFalse(state.load().successful)
        // A success marks the state successful and clears the stored error.
        state.recordSuccess()
        assertTrue(state.load().successful)
        assertNull(state.load().error)
    }
}
