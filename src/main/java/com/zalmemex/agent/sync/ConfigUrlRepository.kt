/*
 * Keeps the config URL the worker fetches, using the built-in default until a fetched config names
 * another.
 */
package com.zalmemex.agent.sync

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class ConfigUrlRepository(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * A key that was never set, or a stored value that is blank after trimming, falls back to the
     * default.
     */
    fun current(): String =
        preferences.getString(CONFIG_URL, null)?.trim()?.takeIf { it.isNotEmpty() }
            ?: AgentEndpoints.CONFIG_URL

    /**
     * A null or blank URL keeps the current one, so a config that omits config_url cannot clear an
     * earlier override; an equal URL skips the write.
     */
    fun updateFromConfig(url: String?) {
        val trimmed = url?.trim().orEmpty()
        if (trimmed.isEmpty()) return
        check(AgentEndpoints.isAllowedUrl(trimmed)) { "config_url must be https" }
        val previous = current()
        if (trimmed == previous) return
        preferences.edit().putString(CONFIG_URL, trimmed).apply()
        Log.i(TAG, "Config URL updated to $trimmed")
    }

    companion object {
        private const val TAG = "ZalmemexAgent"
        private const val PREFERENCES_NAME = "agent_endpoints"
        private const val CONFIG_URL = "config_url"
    }
}
