/*
 * Keeps kiosk state in the kiosk_state shared preferences: a service mode flag with an optional
 * wall-clock deadline, and a count of rapid HOME presses with the time of the last one. Writes use
 * apply, so they reach disk asynchronously but are seen by later reads in the same process.
 */
package com.zalmemex.agent.kiosk

import android.content.Context

class KioskStateRepository(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun isServiceMode(): Boolean {
        return preferences.getBoolean(SERVICE_MODE, false)
    }

    fun setServiceMode(enabled: Boolean, timeoutMillis: Long = 0L) {
        preferences.edit().apply {
            putBoolean(SERVICE_MODE, enabled)
            // Disabling, or a zero or negative timeout, removes the deadline, so service mode then
            // lasts until turned off.
            if (enabled && timeoutMillis > 0L) {
                putLong(SERVICE_MODE_EXPIRES_AT, System.currentTimeMillis() + timeoutMillis)
            } else {
                remove(SERVICE_MODE_EXPIRES_AT)
            }
        }.apply()
    }

    fun serviceModeRemainingMillis(): Long {
        val expiresAt = preferences.getLong(SERVICE_MODE_EXPIRES_AT, 0L)
        // A missing deadline yields 0, the same as an elapsed one, so isServiceModeExpired checks
        // the key separately.
        if (expiresAt == 0L) return 0L
        return (expiresAt - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    fun isServiceModeExpired(): Boolean {
        return isServiceMode() &&
            preferences.getLong(SERVICE_MODE_EXPIRES_AT, 0L) > 0L &&
            serviceModeRemainingMillis() == 0L
    }

    fun registerHomePress(now: Long, maxGapMs: Long): Int {
        val lastPressAt = preferences.getLong(LAST_HOME_PRESS_AT, 0L)
        val currentCount = preferences.getInt(HOME_PRESS_COUNT, 0)
        // A gap equal to maxGapMs still counts: with 1200, presses 1200 ms apart give 1 then 2,
        // while presses 1201 ms apart give 1 then 1.
        val nextCount = if (now - lastPressAt <= maxGapMs) currentCount + 1 else 1
        preferences.edit()
            .putLong(LAST_HOME_PRESS_AT, now)
            .putInt(HOME_PRESS_COUNT, nextCount)
            .apply()
        return nextCount
    }

    fun resetHomePresses() {
        preferences.edit()
            .remove(LAST_HOME_PRESS_AT)
            .remove(HOME_PRESS_COUNT)
            .apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "kiosk_state"
        const val SERVICE_MODE = "service_mode"
        const val SERVICE_MODE_EXPIRES_AT = "service_mode_expires_at"
        const val LAST_HOME_PRESS_AT = "last_home_press_at"
        const val HOME_PRESS_COUNT = "home_press_count"
    }
}
