/*
 * Acts only on ACTION_BOOT_COMPLETED: it turns off a service mode whose deadline has passed,
 * reapplies the stored config, schedules and triggers config sync, then brings MainActivity to the
 * front.
 */
package com.zalmemex.agent.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.zalmemex.agent.MainActivity
import com.zalmemex.agent.kiosk.KioskStateRepository
import com.zalmemex.agent.policy.ConfigRepository
import com.zalmemex.agent.policy.PolicyManager
import com.zalmemex.agent.sync.ConfigSyncScheduler

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        Log.i(TAG, "Boot completed, applying policies")
        // Expired service mode is cleared before policies are applied, so a timed service session
        // ends at reboot; a service mode with no deadline is left on.
        KioskStateRepository(context).also { state ->
            if (state.isServiceModeExpired()) state.setServiceMode(false)
        }
        val config = ConfigRepository(context).load()
        PolicyManager(context).apply(config)
        ConfigSyncScheduler.schedule(context)
        ConfigSyncScheduler.syncNow(context)
        // NEW_TASK is needed because a receiver's context has no activity task to start into.
        val launchIntent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launchIntent)
    }

    companion object {
        private const val TAG = "ZalmemexAgent"
    }
}
