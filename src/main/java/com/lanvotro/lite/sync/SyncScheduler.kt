/*
 * Schedules WoloSyncWorker through WorkManager: a periodic job every 15 minutes and an on-demand
 * one-time kick, both requiring a connected network. Unique work names keep at most one of each
 * enqueued.
 */
package com.lanvotro.lite.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SyncScheduler {
    const val PERIODIC_WORK_NAME = "wolo-sync-periodic"
    const val KICK_WORK_NAME = "wolo-sync-kick"
    private val networkConstraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun ensureScheduled(context: Context) {
        val request = PeriodicWorkRequestBuilder<WoloSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(networkConstraints)
            .addTag("wolo-sync")
            .build()
        // KEEP leaves an existing periodic schedule in place, so calling this at every start does
        // not reset its timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    fun kick(context: Context) {
        val request = OneTimeWorkRequestBuilder<WoloSyncWorker>()
            .setConstraints(networkConstraints)
            .addTag("wolo-sync-kick")
            .build()
        // REPLACE cancels an unfinished kick and enqueues the new one, so repeated kicks collapse
        // into a single run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            KICK_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }
}
