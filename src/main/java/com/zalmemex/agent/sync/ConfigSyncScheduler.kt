/*
 * Enqueues ConfigSyncWorker through WorkManager in two ways, both requiring a connected network: a
 * recurring job and a one-off run. Each kind uses its own unique work name, so repeated calls
 * reuse one slot instead of adding requests.
 */
package com.zalmemex.agent.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object ConfigSyncScheduler {
    private const val PERIODIC_WORK_NAME = "periodic-config-sync"
    private const val IMMEDIATE_WORK_NAME = "immediate-config-sync"

    fun schedule(context: Context) {
        // KEEP leaves an already enqueued periodic job and its timing alone, so calling schedule
        // on every compliance pass does not restart the cycle; 15 minutes is the shortest period
        // WorkManager accepts.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ConfigSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInitialDelay(15, TimeUnit.MINUTES)
                .build()
        )
    }

    fun syncNow(context: Context) {
        // REPLACE cancels a pending or running immediate sync and enqueues a fresh one, so the
        // latest call wins.
        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<ConfigSyncWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
        )
    }
}
