/*
 * Reacts to the device admin being enabled and to profile provisioning finishing by loading the
 * stored config, applying it through PolicyManager, scheduling periodic config sync and requesting
 * an immediate sync. The companion builds the ComponentName that other code passes as the admin
 * argument to DevicePolicyManager calls.
 */
package com.zalmemex.agent.admin

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import com.zalmemex.agent.policy.ConfigRepository
import com.zalmemex.agent.policy.PolicyManager
import com.zalmemex.agent.sync.ConfigSyncScheduler

class ZalmemexDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
        Log.i(TAG, "Device admin enabled")
        // The locally stored config is applied before any sync is scheduled or requested, and both
        // callbacks run the same steps in the same order.
        val config = ConfigRepository(context).load()
        PolicyManager(context).apply(config)
        ConfigSyncScheduler.schedule(context)
        ConfigSyncScheduler.syncNow(context)
    }

    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        Log.i(TAG, "Provisioning complete")
        val config = ConfigRepository(context).load()
        PolicyManager(context).apply(config)
        ConfigSyncScheduler.schedule(context)
        ConfigSyncScheduler.syncNow(context)
    }

    companion object {
        const val TAG = "ZalmemexAgent"

        fun componentName(context: Context): ComponentName {
            return ComponentName(context, ZalmemexDeviceAdminReceiver::class.java)
        }
    }
}
