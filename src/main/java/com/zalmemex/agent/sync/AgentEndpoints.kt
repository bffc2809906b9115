/*
 * Holds the built-in config address and the check that config and APK URLs must pass.
 */
package com.zalmemex.agent.sync

import java.net.URI
import java.util.Locale

object AgentEndpoints {
    const val CONFIG_URL = "https://agent-config.example/agent/config.json"

    fun isAllowedUrl(url: String): Boolean = runCatching {
        val uri = URI(url.trim())
        uri.scheme?.lowercase(Locale.ROOT) == "https" && !uri.host.isNullOrBlank()
    }.getOrDefault(false)
}
