/*
 * Downloads the device policy document and turns its JSON into a DevicePolicyConfig. fetch owns
 * the connection and hands the body to parse. parse reads each plain field by key and falls back
 * to DevicePolicyConfig.DEFAULT when a key is absent. The PIN, URL and APK helpers throw
 * IllegalStateException on malformed values, so one bad field rejects the whole document.
 */
package com.zalmemex.agent.sync

import com.zalmemex.agent.policy.ApkSpec
import com.zalmemex.agent.policy.DevicePolicyConfig
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

object ConfigClient {
    fun fetch(url: String): DevicePolicyConfig {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            // Reading responseCode sends the request; any status but 200, including 204 or an
            // unfollowed redirect, throws before the body is read.
            val statusCode = connection.responseCode
            if (statusCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("Server returned HTTP $statusCode")
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            parse(body)
        } finally {
            connection.disconnect()
        }
    }

    fun parse(body: String): DevicePolicyConfig {
        // Malformed JSON, or a top level that is not an object, makes the JSONObject constructor
        // throw JSONException.
        val json = JSONObject(body)
        val defaults = DevicePolicyConfig.DEFAULT
        return DevicePolicyConfig(
            version = json.optLong("version", defaults.version),
            disallowFactoryReset = json.optBoolean("disallow_factory_reset", defaults.disallowFactoryReset),
            disallowSafeBoot = json.optBoolean("disallow_safe_boot", defaults.disallowSafeBoot),
            disallowAddUser = json.optBoolean("disallow_add_user", defaults.disallowAddUser),
            disableStatusBar = json.optBoolean("disable_status_bar", defaults.disableStatusBar),
            disableKeyguard = json.optBoolean("disable_keyguard", defaults.disableKeyguard),
            kioskEnabled = json.optBoolean("kiosk_enabled", defaults.kioskEnabled),
            kioskPackage = json.optString("kiosk_package", defaults.kioskPackage.orEmpty()).ifBlank { null },
            servicePin = parseServicePin(json, defaults.servicePin),
            hideNavigationBar = json.optBoolean("hide_navigation_bar", defaults.hideNavigationBar),
            configUrl = json.optionalHttpUrl("config_url"),
            agentApk = json.parseApkSpec("agent_apk"),
            kioskApk = json.parseApkSpec("kiosk_apk")
        )
    }

    /**
     * A missing or JSON-null PIN keeps the default; any present value must trim to 4 to 8 digits,
     * so " 1234 " yields "1234" and "12a4" throws.
     */
    private fun parseServicePin(json: JSONObject, default: String): String {
        if (!json.has("service_pin") || json.isNull("service_pin")) return default
        val value = json.optString("service_pin").trim()
        check(SERVICE_PIN_PATTERN.matches(value)) { "service_pin must be 4-8 digits" }
        return value
    }

    /**
     * An empty or whitespace-only string counts as missing, but any other value that is not https
     * with a host aborts the parse.
     */
    private fun JSONObject.optionalHttpUrl(key: String): String? {
        if (!has(key) || isNull(key)) return null
        val value = optString(key).trim()
        if (value.isEmpty()) return null
        check(AgentEndpoints.isAllowedUrl(value)) { "$key must be https" }
        return value
    }

    private fun JSONObject.parseApkSpec(key: String): ApkSpec? {
        if (!has(key) || isNull(key)) return null
        val json = optJSONObject(key) ?: error("$key must be an object")
        val url = json.optString("url").trim()
        // Lower-casing and stripping colons let colon-separated upper-case fingerprints match the
        // 64-character lower-case hex check.
        val sha256 = json.optString("sha256").trim().lowercase(Locale.ROOT).replace(":", "")
        // A missing or non-numeric version_code becomes 0 and fails the positivity check below;
        // package stays optional and becomes null when blank.
        val versionCode = json.optInt("version_code", 0)
        val packageName = json.optString("package").trim().ifBlank { null }
        check(url.isNotEmpty()) { "$key.url is required" }
        check(AgentEndpoints.isAllowedUrl(url)) { "$key.url must be https" }
        check(SHA256_HEX.matches(sha256)) { "$key.sha256 must be a SHA-256 hex digest" }
        check(versionCode > 0) { "$key.version_code must be a positive integer" }

        return ApkSpec(
            url = url,
            sha256 = sha256,
            versionCode = versionCode,
            packageName = packageName
        )
    }

    private val SHA256_HEX = Regex("^[0-9a-f]{64}$")
    private val SERVICE_PIN_PATTERN = Regex("^\\d{4,8}$")
}
