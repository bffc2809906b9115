/*
 * Applies a device-owner policy profile described by a DevicePolicyConfig through
 * DevicePolicyManager. Once apply confirms device-owner status, it always applies the safety
 * restrictions, runtime hardening and package hiding, then branches on the service-mode flag read
 * from KioskStateRepository. In service mode, lock task is torn down and HomeInterceptorActivity
 * stays the persistent HOME handler. Otherwise the config decides status bar, keyguard, navigation
 * and kiosk lock task. Each platform call is wrapped in runCatching and only logged on failure, so
 * one rejected setting does not stop the rest.
 */
package com.zalmemex.agent.policy

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager
import android.util.Log
import com.zalmemex.agent.admin.ZalmemexDeviceAdminReceiver
import com.zalmemex.agent.kiosk.HomeInterceptorActivity
import com.zalmemex.agent.kiosk.KioskStateRepository

class PolicyManager(private val context: Context) {

    private val devicePolicyManager = context.getSystemService(DevicePolicyManager::class.java)
    /**
     * Passed as the admin argument to every DevicePolicyManager call in this class.
     */
    private val admin = ZalmemexDeviceAdminReceiver.componentName(context)

    /**
     * Does nothing and only logs a warning when the app is not device owner, because the policy
     * calls below need that role.
     */
    fun apply(config: DevicePolicyConfig) {
        if (!devicePolicyManager.isDeviceOwnerApp(context.packageName)) {
            Log.w(TAG, "Application is not Device Owner")
            return
        }
        // Read once per call, so switching service mode takes effect only on the next apply.
        val serviceMode = KioskStateRepository(context).isServiceMode()
        applySafetyRestrictions(config)
        applyRuntimeHardening(serviceMode)
        applyHiddenPackages(config)

        // Service mode keeps every restriction from the two calls above but unlocks the UI, with
        // the status bar enabled, keyguard disabled and navigation visible.
        if (serviceMode) {
            setStatusBarDisabled(false)
            setKeyguardDisabled(true)
            setStickyNavigationHidden(false)
            // disableKiosk clears the agent's persistent preferred activities, so
            // configureAgentAsHome must run after it or the HOME mapping would be removed again.
            disableKiosk()
            configureAgentAsHome()
            Log.i(TAG, "Service mode: kiosk unlocked, safety restrictions kept")
            return
        }

        setStatusBarDisabled(config.disableStatusBar)
        setKeyguardDisabled(config.disableKeyguard)
        // Navigation is hidden only when the kiosk is also enabled; hideNavigationBar=true with
        // kioskEnabled=false passes false and clears policy_control.
        setStickyNavigationHidden(config.hideNavigationBar && config.kioskEnabled)
        configureKiosk(config)
        Log.i(TAG, "Configuration version ${config.version} applied")
    }

    /**
     * The three config-driven restrictions are set both ways on each call, while account changes
     * and unknown-source installs are always disallowed.
     */
    private fun applySafetyRestrictions(config: DevicePolicyConfig) {
        setRestriction(UserManager.DISALLOW_FACTORY_RESET, config.disallowFactoryReset)
        setRestriction(UserManager.DISALLOW_SAFE_BOOT, config.disallowSafeBoot)
        setRestriction(UserManager.DISALLOW_ADD_USER, config.disallowAddUser)
        setRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS, true)
        // From Q on, the device-wide variant is used; older releases get the deprecated per-user
        // restriction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY, true)
        } else {
            @Suppress("DEPRECATION")
            setRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, true)
        }
        // Uninstall blocking is only ever set to true here, for the agent and for the kiosk
        // package when one is configured.
        setUninstallBlocked(context.packageName, true)
        config.kioskPackage?.let { setUninstallBlocked(it, true) }
    }

    /**
     * The location, Bluetooth, physical media and USB transfer restrictions follow !serviceMode,
     * so they are cleared in service mode and reapplied on the next normal apply. Camera and
     * screen capture are disabled in both modes.
     */
    private fun applyRuntimeHardening(serviceMode: Boolean) {
        setRestriction(UserManager.DISALLOW_SHARE_LOCATION, false)
        setRestriction(UserManager.DISALLOW_CONFIG_TETHERING, true)
        setRestriction(UserManager.DISALLOW_OUTGOING_BEAM, true)
        setRestriction(UserManager.DISALLOW_CONFIG_LOCATION, !serviceMode)
        setRestriction(UserManager.DISALLOW_CONFIG_BLUETOOTH, !serviceMode)
        setRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, !serviceMode)
        setRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER, !serviceMode)
        setCameraDisabled(true)
        setScreenCaptureDisabled(true)
        // These DevicePolicyManager setters exist from R on; on older releases location and
        // automatic time are left as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { devicePolicyManager.setLocationEnabled(admin, true) }
                .onSuccess { Log.i(TAG, "location_enabled = true") }
                .onFailure { Log.e(TAG, "Failed to enable location", it) }
            runCatching { devicePolicyManager.setAutoTimeEnabled(admin, true) }
                .onSuccess { Log.i(TAG, "auto_time_enabled = true") }
                .onFailure { Log.e(TAG, "Failed to enable auto time", it) }
            runCatching { devicePolicyManager.setAutoTimeZoneEnabled(admin, true) }
                .onSuccess { Log.i(TAG, "auto_time_zone_enabled = true") }
                .onFailure { Log.e(TAG, "Failed to enable auto timezone", it) }
        }
    }

    private fun setCameraDisabled(disabled: Boolean) {
        runCatching { devicePolicyManager.setCameraDisabled(admin, disabled) }
            .onSuccess { Log.i(TAG, "camera_disabled = $disabled") }
            .onFailure { Log.e(TAG, "Failed to set camera_disabled = $disabled", it) }
    }

    private fun setScreenCaptureDisabled(disabled: Boolean) {
        runCatching { devicePolicyManager.setScreenCaptureDisabled(admin, disabled) }
            .onSuccess { Log.i(TAG, "screen_capture_disabled = $disabled") }
            .onFailure { Log.e(TAG, "Failed to set screen_capture_disabled = $disabled", it) }
    }

    /** Hides the listed preinstalled packages; the agent, settings, GMS and the kiosk package stay visible. */
    private fun applyHiddenPackages(config: DevicePolicyConfig) {
        // setOfNotNull drops a null kioskPackage, so the set then holds only the three fixed
        // packages.
        val required = setOfNotNull(
            context.packageName,
            SETTINGS_PACKAGE,
            GMS_PACKAGE,
            config.kioskPackage
        )
        // A listed package that is also required stays visible. If kioskPackage were
        // "com.android.dialer", it would be unhidden here.
        HIDDEN_PACKAGES.forEach { pkg -> setApplicationHidden(pkg, hidden = pkg !in required) }
        // Required packages are unhidden and re-enabled even when they are not in HIDDEN_PACKAGES,
        // such as settings and GMS.
        required.forEach { setApplicationHidden(it, hidden = false) }
    }

    /**
     * Hiding a package also stops its background processes and disables it for the user; unhiding
     * resets its enabled state to default.
     */
    private fun setApplicationHidden(packageName: String, hidden: Boolean) {
        runCatching { devicePolicyManager.setApplicationHidden(admin, packageName, hidden) }
            .onSuccess { applied ->
                Log.i(TAG, "hidden $packageName = $hidden, applied = $applied")
                // This branch runs whenever the call does not throw, even if applied is false (for
                // example, when the package is absent). The follow-up calls then fail softly
                // through their own runCatching.
                if (hidden) {
                    context.getSystemService(ActivityManager::class.java)
                        .killBackgroundProcesses(packageName)
                    setEnabledForUser(packageName, enabled = false)
                } else {
                    setEnabledForUser(packageName, enabled = true)
                }
            }
            .onFailure { Log.e(TAG, "Failed to hide $packageName = $hidden", it) }
    }

    /**
     * COMPONENT_ENABLED_STATE_DEFAULT restores the manifest's own enabled state rather than
     * forcing it on.
     */
    private fun setEnabledForUser(packageName: String, enabled: Boolean) {
        val state = if (enabled) {
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
        }
        runCatching {
            // Flags 0 omits DONT_KILL_APP, so the platform may kill the app when its state
            // changes.
            context.packageManager.setApplicationEnabledSetting(packageName, state, 0)
        }.onFailure { Log.w(TAG, "Cannot change enabled state of $packageName", it) }
    }

    /**
     * Sets the restriction to an exact state on each call: true adds it and false clears it,
     * whatever an earlier apply did.
     */
    private fun setRestriction(restriction: String, disallow: Boolean) {
        runCatching {
            if (disallow) {
                devicePolicyManager.addUserRestriction(admin, restriction)
            } else {
                devicePolicyManager.clearUserRestriction(admin, restriction)
            }
        }.onSuccess { Log.i(TAG, "$restriction = $disallow") }
            .onFailure { Log.e(TAG, "Failed to set $restriction = $disallow", it) }
    }

    private fun setStatusBarDisabled(disabled: Boolean) {
        runCatching { devicePolicyManager.setStatusBarDisabled(admin, disabled) }
            .onSuccess { Log.i(TAG, "status_bar_disabled = $disabled") }
            .onFailure { Log.e(TAG, "Failed to set status_bar_disabled = $disabled", it) }
    }

    private fun setStickyNavigationHidden(hidden: Boolean) {
        // "immersive.navigation=*" requests immersive navigation for all packages; an empty string
        // clears the setting.
        val value = if (hidden) "immersive.navigation=*" else ""
        runCatching {
            devicePolicyManager.setGlobalSetting(admin, "policy_control", value)
        }.onSuccess { Log.i(TAG, "policy_control = '$value'") }
            .onFailure { Log.e(TAG, "Failed to set policy_control = '$value'", it) }
    }

    private fun setUninstallBlocked(packageName: String, blocked: Boolean) {
        runCatching {
            devicePolicyManager.setUninstallBlocked(admin, packageName, blocked)
        }.onSuccess { Log.i(TAG, "uninstall_blocked $packageName = $blocked") }
            .onFailure { Log.e(TAG, "Failed to set uninstall_blocked $packageName = $blocked", it) }
    }

    private fun setKeyguardDisabled(disabled: Boolean) {
        // The platform returns false when it refuses to disable the keyguard, which is logged as
        // applied = false.
        runCatching { devicePolicyManager.setKeyguardDisabled(admin, disabled) }
            .onSuccess { applied -> Log.i(TAG, "keyguard_disabled = $disabled, applied = $applied") }
            .onFailure { Log.e(TAG, "Failed to set keyguard_disabled = $disabled", it) }
    }

    private fun configureKiosk(config: DevicePolicyConfig) {
        val kioskPackage = config.kioskPackage
        // A disabled kiosk or a missing package falls back to full teardown rather than leaving an
        // earlier lock-task setup in place.
        if (!config.kioskEnabled || kioskPackage == null) {
            disableKiosk()
            return
        }

        // The launch intent is fetched only to check that the package has a launcher activity; it
        // is not started here.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(kioskPackage)
        if (launchIntent == null) {
            Log.e(TAG, "Kiosk package is not launchable: $kioskPackage")
            disableKiosk()
            return
        }

        // All steps share one runCatching, so if setLockTaskPackages throws, the features and HOME
        // mapping are skipped.
        runCatching {
            // The agent is allowed in lock task alongside the kiosk package so
            // HomeInterceptorActivity can run while locked.
            devicePolicyManager.setLockTaskPackages(
                admin,
                arrayOf(context.packageName, kioskPackage)
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Enables only the Home button in lock task; the status bar info, notifications,
                // overview and other features stay off.
                devicePolicyManager.setLockTaskFeatures(
                    admin,
                    DevicePolicyManager.LOCK_TASK_FEATURE_HOME
                )
            }
            val homeIntentFilter = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            configureAgentAsHome(homeIntentFilter)
        }.onSuccess { Log.i(TAG, "Kiosk configured for $kioskPackage") }
            .onFailure { Log.e(TAG, "Failed to configure kiosk for $kioskPackage", it) }
    }

    /**
     * Reverses configureKiosk and the service-mode HOME mapping: it clears the agent's preferred
     * activities, turns off lock-task features, then empties the allowed packages.
     */
    private fun disableKiosk() {
        runCatching {
            devicePolicyManager.clearPackagePersistentPreferredActivities(
                admin,
                context.packageName
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                devicePolicyManager.setLockTaskFeatures(
                    admin,
                    DevicePolicyManager.LOCK_TASK_FEATURE_NONE
                )
            }
            devicePolicyManager.setLockTaskPackages(admin, emptyArray())
            // Clears immersive navigation as well, matching setStickyNavigationHidden(false).
            devicePolicyManager.setGlobalSetting(admin, "policy_control", "")
        }.onSuccess { Log.i(TAG, "Kiosk configuration disabled") }
            .onFailure { Log.e(TAG, "Failed to disable kiosk configuration", it) }
    }

    /**
     * The default filter matches the one built in configureKiosk, so both paths register the same
     * ACTION_MAIN plus HOME/DEFAULT mapping.
     */
    private fun configureAgentAsHome(
        homeFilter: IntentFilter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
    ) {
        runCatching {
            // A persistent preferred activity makes HomeInterceptorActivity handle HOME without
            // showing a chooser.
            devicePolicyManager.addPersistentPreferredActivity(
                admin,
                homeFilter,
                ComponentName(context, HomeInterceptorActivity::class.java)
            )
        }.onSuccess { Log.i(TAG, "Agent configured as HOME") }
            .onFailure { Log.e(TAG, "Failed to configure agent as HOME", it) }
    }

    companion object {
        private const val TAG = "ZalmemexAgent"
        private const val GMS_PACKAGE = "com.google.android.gms"
        private const val SETTINGS_PACKAGE = "com.android.settings"
        /**
         * Packages hidden and disabled on each apply unless they also appear in the required set
         * in applyHiddenPackages.
         */
        private val HIDDEN_PACKAGES = listOf(
            "com.android.launcher3",
            "com.android.deskclock",
            "com.android.dialer",
            "com.android.documentsui",
            "com.android.fmradio",
            "com.android.gallery3d",
            "com.android.mms",
            "com.android.music",
            "com.android.soundrecorder",
            "com.android.vending",
            "com.afwsamples.testdpc",
            "com.google.android.apps.nbu.files",
            "com.google.android.apps.photos",
            "com.google.android.calendar",
            "com.google.android.contacts",
            "com.google.android.gm",
            "com.huawei.appmarket",
            "com.mediatek.camera",
            "com.yandex.browser",
            "ru.vk.store",
            "com.huawei.hwid",
            // Factory / engineer mode
            "com.teksun.factorytest",
            "com.mediatek.engineermode",
            // MediaTek FaceID
            "com.aiworks.faceidservice",
            // Диагностика производительности
            "com.android.traceur",
            // Печать
            "com.android.printspooler",
            "com.android.devicelockcontroller",
            "com.android.healthconnect.controller",
            "com.mediatek.location.mtkgeofence"
        )
    }
}
