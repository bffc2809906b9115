/*
 * Describes the device policy to enforce: user restrictions, status bar and keyguard switches,
 * kiosk mode and its package, a service PIN, navigation bar hiding, and optional config URL and
 * APK specs. DEFAULT is the baseline that ConfigRepository uses for any missing stored value.
 */
package com.zalmemex.agent.policy

data class DevicePolicyConfig(
    val version: Long,
    val disallowFactoryReset: Boolean,
    val disallowSafeBoot: Boolean,
    val disallowAddUser: Boolean,
    val disableStatusBar: Boolean,
    val disableKeyguard: Boolean,
    val kioskEnabled: Boolean,
    val kioskPackage: String?,
    val servicePin: String = DEFAULT_SERVICE_PIN,
    val hideNavigationBar: Boolean = true,
    val configUrl: String? = null,
    val agentApk: ApkSpec? = null,
    val kioskApk: ApkSpec? = null,
) {
    companion object {
        const val DEFAULT_SERVICE_PIN = "7391"
        /**
         * Only factory reset is disallowed here. servicePin and hideNavigationBar take the
         * constructor defaults, so the navigation bar is hidden by default.
         */
        val DEFAULT = DevicePolicyConfig(
            version = 0,
            disallowFactoryReset = true,
            disallowSafeBoot = false,
            disallowAddUser = false,
            disableStatusBar = false,
            disableKeyguard = false,
            kioskEnabled = false,
            kioskPackage = null,
        )
    }
}
