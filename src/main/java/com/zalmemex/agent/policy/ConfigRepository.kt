/*
 * Persists a DevicePolicyConfig in a private SharedPreferences file and rebuilds it on demand.
 * load reads each key and falls back to the matching DevicePolicyConfig.DEFAULT value when that
 * key was never written, so a fresh install yields DEFAULT. save writes every stored field through
 * one editor. configUrl, agentApk and kioskApk are not written, so load always returns them as
 * null.
 */
package com.zalmemex.agent.policy

import android.content.Context
import android.content.SharedPreferences

class ConfigRepository(context: Context) {
    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Each missing key falls back on its own. For example, if only version was saved as 5, the
     * result is DEFAULT with version 5. getString is nullable, so servicePin needs the elvis
     * fallback; kioskPackage may stay null.
     */
    fun load(): DevicePolicyConfig = DevicePolicyConfig(
        version = preferences.getLong(VERSION, DevicePolicyConfig.DEFAULT.version),
        disallowFactoryReset = preferences.getBoolean(DISALLOW_FACTORY_RESET, DevicePolicyConfig.DEFAULT.disallowFactoryReset),
        disallowSafeBoot = preferences.getBoolean(DISALLOW_SAFE_BOOT, DevicePolicyConfig.DEFAULT.disallowSafeBoot),
        disallowAddUser = preferences.getBoolean(DISALLOW_ADD_USER, DevicePolicyConfig.DEFAULT.disallowAddUser),
        disableStatusBar = preferences.getBoolean(DISABLE_STATUS_BAR, DevicePolicyConfig.DEFAULT.disableStatusBar),
        disableKeyguard = preferences.getBoolean(DISABLE_KEYGUARD, DevicePolicyConfig.DEFAULT.disableKeyguard),
        kioskEnabled = preferences.getBoolean(KIOSK_ENABLED, DevicePolicyConfig.DEFAULT.kioskEnabled),
        kioskPackage = preferences.getString(KIOSK_PACKAGE, DevicePolicyConfig.DEFAULT.kioskPackage),
        servicePin = preferences.getString(SERVICE_PIN, DevicePolicyConfig.DEFAULT_SERVICE_PIN) ?: DevicePolicyConfig.DEFAULT_SERVICE_PIN,
        hideNavigationBar = preferences.getBoolean(HIDE_NAVIGATION_BAR, DevicePolicyConfig.DEFAULT.hideNavigationBar),
    )

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * load straight after sees the new values. A null kioskPackage goes through putString, which
     * drops the key, so load then falls back to DEFAULT.kioskPackage.
     */
    fun save(config: DevicePolicyConfig) {
        preferences.edit()
            .putLong(VERSION, config.version)
            .putBoolean(DISALLOW_FACTORY_RESET, config.disallowFactoryReset)
            .putBoolean(DISALLOW_SAFE_BOOT, config.disallowSafeBoot)
            .putBoolean(DISALLOW_ADD_USER, config.disallowAddUser)
            .putBoolean(DISABLE_STATUS_BAR, config.disableStatusBar)
            .putBoolean(DISABLE_KEYGUARD, config.disableKeyguard)
            .putBoolean(KIOSK_ENABLED, config.kioskEnabled)
            .putString(KIOSK_PACKAGE, config.kioskPackage)
            .putString(SERVICE_PIN, config.servicePin)
            .putBoolean(HIDE_NAVIGATION_BAR, config.hideNavigationBar)
            .apply()
    }

    /**
     * These strings are the on-disk keys. Renaming one orphans the values already saved under the
     * old name, so load falls back to defaults for them.
     */
    companion object {
        private const val PREFERENCES_NAME = "device_policy_config"
        private const val VERSION = "version"
        private const val DISALLOW_FACTORY_RESET = "disallow_factory_reset"
        private const val DISALLOW_SAFE_BOOT = "disallow_safe_boot"
        private const val DISALLOW_ADD_USER = "disallow_add_user"
        private const val DISABLE_STATUS_BAR = "disable_status_bar"
        private const val DISABLE_KEYGUARD = "disable_keyguard"
        private const val KIOSK_ENABLED = "kiosk_enabled"
        private const val KIOSK_PACKAGE = "kiosk_package"
        private const val SERVICE_PIN = "service_pin"
        private const val HIDE_NAVIGATION_BAR = "hide_navigation_bar"
    }
}
