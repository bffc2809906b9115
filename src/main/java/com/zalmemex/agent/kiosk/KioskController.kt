/*
 * Starts and leaves kiosk mode for an activity, using the device admin component. start checks the
 * config, the Android version and the lock task allow list, then launches the kiosk app with lock
 * task enabled through ActivityOptions. exit stops lock task, clears the agent's preferred HOME
 * and lock task policies, and can then open a system launcher after a delay.
 */
package com.zalmemex.agent.kiosk

import android.app.Activity
import android.app.ActivityOptions
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalmemex.agent.admin.ZalmemexDeviceAdminReceiver
import com.zalmemex.agent.policy.DevicePolicyConfig

class KioskController(private val activity: Activity) {
    private val devicePolicyManager: DevicePolicyManager =
        activity.getSystemService(DevicePolicyManager::class.java)
    private val admin: ComponentName = ZalmemexDeviceAdminReceiver.componentName(activity)

    /**
     * Returns true only when the kiosk app was launched; each failed check logs its reason and
     * returns false without changing device state.
     */
    fun start(config: DevicePolicyConfig): Boolean {
        val targetPackage = config.kioskPackage
        if (!config.kioskEnabled || targetPackage == null) {
            Log.w(TAG, "Kiosk is not enabled in configuration")
            return false
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.e(TAG, "Launching another app in lock task requires Android 9+")
            return false
        }

        // Lock task can only be entered by packages the device owner has allowed, so an unlisted
        // package is refused here before anything is launched.
        if (!devicePolicyManager.isLockTaskPermitted(targetPackage)) {
            Log.e(TAG, "Package is not permitted for lock task: $targetPackage")
            return false
        }

        // getLaunchIntentForPackage gives null when the package is not installed or has no
        // launcher entry. NEW_TASK makes the kiosk app start in its own task, which is the task
        // lock task pins.
        val launchIntent = activity.packageManager.getLaunchIntentForPackage(targetPackage)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        if (launchIntent == null) {
            Log.e(TAG, "Kiosk package is not launchable: $targetPackage")
            return false
        }

        // setLockTaskEnabled on ActivityOptions exists only from API 28, which is why older
        // versions were rejected above.
        val options = ActivityOptions.makeBasic()
            .setLockTaskEnabled(true)

        activity.startActivity(launchIntent, options.toBundle())
        activity.overridePendingTransition(0, 0)
        Log.i(TAG, "Kiosk started for $targetPackage")
        return true
    }

    fun exit(openSystemHome: Boolean = false) {
        // Any failure here is swallowed so the policy cleanup below still runs.
        runCatching {
            activity.stopLockTask()
        }

        // These calls stop at the first exception; the error is logged and no HOME is opened.
        // policy_control is not among the global settings a device owner may write, so its
        // refusal is caught on its own.
        val result = runCatching {
            // Remove the agent as the persistent preferred HOME and lift lock task restrictions.
            devicePolicyManager.clearPackagePersistentPreferredActivities(admin, activity.packageName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Turns every lock task feature off; the call exists only from API 28.
                devicePolicyManager.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
            }
            // An empty array empties the lock task allow list, so no package can enter lock task
            // until policies are applied again.
            devicePolicyManager.setLockTaskPackages(admin, arrayOf())
            devicePolicyManager.setStatusBarDisabled(admin, false)
            runCatching { devicePolicyManager.setGlobalSetting(admin, "policy_control", "") }
        }

        // HOME is opened only when every cleanup call succeeded and the caller asked for it.
        result.onSuccess {
            Log.i(TAG, "Kiosk exited")
            if (openSystemHome) {
                // Open the system HOME after a short delay.
                Handler(Looper.getMainLooper()).postDelayed({
                    openSystemHome()
                }, SYSTEM_HOME_DELAY_MS)
            }
        }.onFailure { error ->
            Log.e(TAG, "Failed to exit kiosk", error)
        }
    }

    /**
     * Resolves every HOME activity, drops this app and Settings, keeps system or updated system
     * apps, and picks the highest resolve priority. If none is left, the intent goes out without a
     * component, which the log reports as the HOME chooser.
     */
    private fun openSystemHome() {
        val homeIntent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val homeActivities = activity.packageManager.queryIntentActivities(homeIntent, 0)
        val systemHome = homeActivities
            .filter { resolveInfo ->
                val appInfo = resolveInfo.activityInfo.applicationInfo
                // Settings is left out since it can register a HOME activity of its own that is
                // not a launcher.
                resolveInfo.activityInfo.packageName != activity.packageName &&
                    resolveInfo.activityInfo.packageName != SETTINGS_PACKAGE &&
                    (appInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
            }
            .maxByOrNull { resolveInfo -> resolveInfo.priority }

        if (systemHome != null) {
            homeIntent.setClassName(
                systemHome.activityInfo.packageName,
                systemHome.activityInfo.name
            )
            Log.i(TAG, "Opening system HOME: ${homeIntent.component}")
        } else {
            Log.w(TAG, "System HOME activity was not found; opening HOME chooser")
        }

        activity.startActivity(homeIntent)
        activity.overridePendingTransition(0, 0)
    }

    private companion object {
        const val TAG = "ZalmemexAgent"
        const val SETTINGS_PACKAGE = "com.android.settings"
        const val SYSTEM_HOME_DELAY_MS = 300L
    }
}
