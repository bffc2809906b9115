/*
 * Performs one background sync: it fetches the policy from the current config URL, adopts any new
 * URL the policy names, then saves and applies the policy. It updates packages next and records
 * the outcome.
 */
package com.zalmemex.agent.sync

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zalmemex.agent.policy.ConfigRepository
import com.zalmemex.agent.policy.PolicyManager
import com.zalmemex.agent.update.PackageUpdateCoordinator

class ConfigSyncWorker(
    appContext: Context,
    workerParameters: WorkerParameters
) : Worker(appContext, workerParameters) {
    override fun doWork(): Result {
        return try {
            // A fetch or parse failure leaves the stored URL and configuration untouched. A
            // failure after save keeps the new config stored but records the attempt as failed.
            val endpoints = ConfigUrlRepository(applicationContext)
            val config = ConfigClient.fetch(endpoints.current())
            endpoints.updateFromConfig(config.configUrl)
            ConfigRepository(applicationContext).save(config)
            PolicyManager(applicationContext).apply(config)
            PackageUpdateCoordinator(applicationContext).apply(config)
            SyncStateRepository(applicationContext).recordSuccess()
            Log.i(TAG, "Background configuration applied: $config")
            Result.success()
        } catch (error: Exception) {
            SyncStateRepository(applicationContext).recordFailure(error)
            Log.e(TAG, "Background configuration download failed", error)
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "ZalmemexAgent"
    }
}
