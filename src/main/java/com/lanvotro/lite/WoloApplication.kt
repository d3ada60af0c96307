/*
 * Holds app-wide objects, each built lazily on first access, so the database opens only when the
 * scope store or repository first needs it.
 */
package com.lanvotro.lite

import android.app.Application
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalScopeStore
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.sync.SyncScheduler

class WoloApplication : Application() {
    val database: WoloDatabase by lazy { WoloDatabase.get(this) }
    val localScopeStore: LocalScopeStore by lazy { LocalScopeStore(this, database) }
    val repository: LocalSalesRepository by lazy {
        LocalSalesRepository(
            database,
            { localScopeStore.current() },
            { SyncScheduler.kick(this) }
        )
    }
}
