/*
 * Shared test state and set-up: getters for the application, its DevicePolicyManager and the
 * agent's admin component. Helpers prepare a device and install a kiosk app with a stored config.
 */
package com.zalmemex.agent

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalmemex.agent.admin.ZalmemexDeviceAdminReceiver
import com.zalmemex.agent.policy.ConfigRepository
import com.zalmemex.agent.policy.DevicePolicyConfig
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val KIOSK = "com.example.kiosk"

/**
 * These are getters, so each use reads the current test's application rather than one kept from an
 * earlier test.
 */
val app: Application get() = RuntimeEnvironment.getApplication()
val dpm: DevicePolicyManager get() = app.getSystemService(DevicePolicyManager::class.java)
val admin: ComponentName get() = ZalmemexDeviceAdminReceiver.componentName(app)

/**
 * The host's part: WorkManager from the manifest's start-up provider, the ANDROID_ID every device
 * has, and device-owner rights.
 */
fun provisionDevice(deviceOwner: Boolean = true) {
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    // A fixed ANDROID_ID, so screens that show the device ID have a value.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1e2b3c4d5e6f70")
    if (deviceOwner) shadowOf(dpm).setDeviceOwner(admin)
}

/** Installs the kiosk app with a launcher activity and stores a config that names it. */
fun installKiosk(versionCode: Int = 1, pin: String = DevicePolicyConfig.DEFAULT_SERVICE_PIN) {
    val packageManager = shadowOf(app.packageManager)
    packageManager.installPackage(PackageInfo().apply {
        packageName = KIOSK
        versionName = "2.0"
        // Read by PackageUpdateCoordinator when it decides whether a kiosk APK is newer;
        // versionName is what the service screen shows.
        longVersionCode = versionCode.toLong()
    })
    val launcher = ComponentName(KIOSK, "$KIOSK.MainActivity")
    packageManager.addActivityIfNotPresent(launcher)
    // The MAIN/LAUNCHER filter lets the kiosk's launch intent resolve.
    packageManager.addIntentFilterForActivity(
        launcher,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    )
    // Version 5 is the baseline that rejected syncs are checked to leave in place.
    ConfigRepository(app).save(
        DevicePolicyConfig.DEFAULT.copy(version = 5, kioskEnabled = true, kioskPackage = KIOSK, servicePin = pin)
    )
}
