package com.lanvotro.lite.sync

import android.content.Context
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SyncSchedulerTest {
    private fun uniqueWork(name: String): List<WorkInfo> {
        val wm = WorkManager.getInstance(ApplicationProvider.getApplicationContext<Context>())
        repeat(100) {
            val infos = wm.getWorkInfosForUniqueWork(name).get()
            if (infos.isNotEmpty()) return infos
            Thread.sleep(50)
        }
        return emptyList()
    }

    @Test
    fun ensureScheduledKeepsOnePeriodicJobAndKickReplacesTheQueuedRun() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        startWorkManager()
        SyncScheduler.ensureScheduled(context)
        val periodic = uniqueWork(SyncScheduler.PERIODIC_WORK_NAME).single()
        assertTrue(periodic.tags.contains("wolo-sync"))
        assertTrue(periodic.periodicityInfo!!.repeatIntervalMillis == 15 * 60_000L)
        SyncScheduler.ensureScheduled(context)
        assertEquals(periodic.id, uniqueWork(SyncScheduler.PERIODIC_WORK_NAME).single().id)

        SyncScheduler.kick(context)
        val first = uniqueWork(SyncScheduler.KICK_WORK_NAME).single()
        SyncScheduler.kick(context)
        // REPLACE: the name now holds only the second request; the first is cancelled and pruned.
        val second = uniqueWork(SyncScheduler.KICK_WORK_NAME).single()
        assertTrue(second.id != first.id && second.tags.contains("wolo-sync-kick"))
        assertTrue(WorkManager.getInstance(context).getWorkInfoById(first.id).get()?.state?.isFinished ?: true)
    }
}

/**
 * Starts the app's androidx.startup provider (WorkManager) for this test's Application, as Android does
 * at process start: Robolectric installs no manifest provider, and WorkManager and AppInitializer
 * would otherwise keep the first test's Application for the whole JVM.
 */
fun startWorkManager() {
    ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.lanvotro.lite.app.androidx-startup")
}
