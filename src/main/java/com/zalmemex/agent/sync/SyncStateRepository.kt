/*
 * Persists the outcome of the latest sync attempt in private preferences and reads it back as a
 * SyncState. Each record call writes the time, the flag and the error in one edit, so they
 * describe the same attempt.
 */
package com.zalmemex.agent.sync

import android.content.Context
import android.content.SharedPreferences

class SyncStateRepository(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    fun recordSuccess() {
        // Removing the stored error keeps a success from carrying the previous failure's message.
        preferences.edit()
            .putBoolean(LAST_SYNC_SUCCESSFUL, true)
            .putLong(LAST_SYNC_AT, System.currentTimeMillis())
            .remove(LAST_SYNC_ERROR)
            .apply()
    }

    fun recordFailure(error: Throwable) {
        preferences.edit()
            .putBoolean(LAST_SYNC_SUCCESSFUL, false)
            .putLong(LAST_SYNC_AT, System.currentTimeMillis())
            .putString(
                LAST_SYNC_ERROR,
                error.message?.take(MAX_ERROR_LENGTH) ?: error::class.java.simpleName
            )
            .apply()
    }

    /**
     * Before any attempt is recorded, load returns attemptedAt 0, successful false and a null
     * error.
     */
    fun load(): SyncState = SyncState(
        attemptedAt = preferences.getLong(LAST_SYNC_AT, 0L),
        successful = preferences.getBoolean(LAST_SYNC_SUCCESSFUL, false),
        error = preferences.getString(LAST_SYNC_ERROR, null)
    )

    companion object {
        private const val PREFERENCES_NAME = "sync_state"
        private const val LAST_SYNC_AT = "last_sync_at"
        private const val LAST_SYNC_SUCCESSFUL = "last_sync_successful"
        private const val LAST_SYNC_ERROR = "last_sync_error"
        private const val MAX_ERROR_LENGTH = 200
    }
}
