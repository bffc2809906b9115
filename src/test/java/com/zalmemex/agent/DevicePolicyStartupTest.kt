/*
 * Checks what PolicyManager applies from the stored config with and without device-owner rights
 * and in service mode. It also checks that the device-admin receiver, the boot receiver and the
 * provisioning activities apply the config and enqueue both syncs, and that the boot receiver and
 * the compliance activity open the agent. Every test first provisions the device and installs the
 * kiosk with a stored config of version 5.
 */
package com.zalmemex.agent

import android.app.Activity
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.UserManager
import androidx.work.WorkManager
import com.zalmemex.agent.admin.ZalmemexDeviceAdminReceiver
import com.zalmemex.agent.boot.BootReceiver
import com.zalmemex.agent.kiosk.HomeInterceptorActivity
import com.zalmemex.agent.kiosk.KioskStateRepository
import com.zalmemex.agent.policy.ConfigRepository
import com.zalmemex.agent.policy.PolicyManager
import com.zalmemex.agent.provision.GetProvisioningModeActivity
import com.zalmemex.agent.provision.PolicyComplianceActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 9 to 12: policy application, the receivers and the provisioning activities. */
@RunWith(RobolectricTestRunner::class)
class DevicePolicyStartupTest {
    private val users get() = app.getSystemService(UserManager::class.java)

    /**
     * Applies whatever config installKiosk saved.
     */
    private fun applyStoredConfig() = PolicyManager(app).apply(ConfigRepository(app).load())

    /**
     * Collects the persistent preferred activities this package has set, which is how the agent is
     * made the home app.
     */
    private fun homes(): List<ComponentName> = mutableListOf<ComponentName>().also {
        shadowOf(app.packageManager).getPersistentPreferredActivities(mutableListOf<IntentFilter>(), it, app.packageName)
    }

    /** What a start-up sequence leaves: the stored config applied and both syncs enqueued. */
    private fun assertAppliedAndSyncEnqueued() {
        // The stored config leaves the camera disabled, so a disabled camera shows that the config
        // was applied.
        assertTrue(dpm.getCameraDisabled(admin))
        assertArrayEquals(arrayOf(app.packageName, KIOSK), dpm.getLockTaskPackages(admin))
        val work = WorkManager.getInstance(app)
        assertEquals(1, work.getWorkInfosForUniqueWork("periodic-config-sync").get().size)
        assertEquals(1, work.getWorkInfosForUniqueWork("immediate-config-sync").get().size)
    }

    @Test
    fun nothingIsAppliedWithoutDeviceOwnerRights() {
        // deviceOwner = false skips setDeviceOwner, so the app is set up but has no owner rights.
        provisionDevice(deviceOwner = false)
        installKiosk()
        applyStoredConfig()
        // Without device-owner rights, no restriction and no home activity are set.
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(homes().isEmpty())
    }

    @Test
    fun kioskPolicyLocksTaskHidesPackagesAndMakesAgentHome() {
        provisionDevice()
        installKiosk()
        // Robolectric reports a package that is not installed as hidden, so the launcher is installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.launcher3" })
        applyStoredConfig()
        listOf(UserManager.DISALLOW_FACTORY_RESET, UserManager.DISALLOW_MODIFY_ACCOUNTS, UserManager.DISALLOW_CONFIG_BLUETOOTH)
            .forEach { assertTrue(it, users.hasUserRestriction(it)) }
        // Safe boot stays allowed even in kiosk mode.
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT))
        // The stock launcher is hidden, while the kiosk app stays visible and cannot be
        // uninstalled.
        assertTrue(dpm.isApplicationHidden(admin, "com.android.launcher3"))
        assertFalse(dpm.isApplicationHidden(admin, KIOSK))
        assertTrue(dpm.isUninstallBlocked(admin, KIOSK))
        assertTrue(dpm.getCameraDisabled(admin))
        assertArrayEquals(arrayOf(app.packageName, KIOSK), dpm.getLockTaskPackages(admin))
        // Only the HOME feature is left enabled during lock task.
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_HOME, dpm.getLockTaskFeatures(admin))
        assertEquals(listOf(ComponentName(app, HomeInterceptorActivity::class.java)), homes())

        KioskStateRepository(app).setServiceMode(enabled = true)
        applyStoredConfig()
        // Service mode clears the lock-task list and lifts the Bluetooth restriction. It keeps the
        // accounts restriction and the interceptor as home.
        assertArrayEquals(arrayOf<String>(), dpm.getLockTaskPackages(admin))
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_BLUETOOTH))
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS))
        assertEquals(listOf(ComponentName(app, HomeInterceptorActivity::class.java)), homes())
    }

    @Test
    fun deviceAdminEnabledAndProvisioningCompleteApplyAndSync() {
        for (action in listOf(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED, DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)) {
            provisionDevice()
            installKiosk()
            // The camera is re-enabled first, so finding it disabled again shows that the receiver
            // applied the config.
            dpm.setCameraDisabled(admin, false)
            ZalmemexDeviceAdminReceiver().onReceive(app, Intent(action))
            assertAppliedAndSyncEnqueued()
        }
    }

    @Test
    fun bootClearsExpiredServiceModeAppliesSyncsAndOpensAgent() {
        provisionDevice()
        installKiosk()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        // Locked boot starts nothing and applies nothing, so the camera is still enabled.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(dpm.getCameraDisabled(admin))

        val state = KioskStateRepository(app)
        state.setServiceMode(enabled = true, timeoutMillis = 1)
        // Outlasts the 1 ms timeout, so service mode has expired when the next boot arrives.
        Thread.sleep(5)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertFalse(state.isServiceMode())
        assertAppliedAndSyncEnqueued()
        // A normal boot opens the agent's main activity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun provisioningAnswersFullyManagedOrCancelsAndComplianceOpensAgent() {
        provisionDevice()
        installKiosk()
        val fullyManaged = DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE
        // An allowed list that contains fully managed, or no list at all, is answered with fully
        // managed. A list with only managed profile is cancelled.
        for ((allowed, result) in listOf(
            arrayListOf(fullyManaged) to Activity.RESULT_OK,
            null to Activity.RESULT_OK,
            arrayListOf(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE) to Activity.RESULT_CANCELED,
        )) {
            val intent = Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
                .putIntegerArrayListExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES, allowed)
            val activity = shadowOf(Robolectric.buildActivity(GetProvisioningModeActivity::class.java, intent).setup().get())
            assertEquals(result, activity.resultCode)
            if (result == Activity.RESULT_OK) {
                // The chosen mode is fully managed in each accepted case.
                assertEquals(fullyManaged, activity.resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
            }
        }

        val compliance = Robolectric.buildActivity(
            PolicyComplianceActivity::class.java,
            Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
        ).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(compliance).resultCode)
        // The compliance step finishes itself with RESULT_OK after applying policy and opening the
        // agent.
        assertTrue(compliance.isFinishing)
        assertAppliedAndSyncEnqueued()
        assertEquals(MainActivity::class.java.name, shadowOf(compliance).nextStartedActivity.component?.className)
    }
}
