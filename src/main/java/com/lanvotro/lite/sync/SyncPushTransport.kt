/*
 * Contract for pushing one outbox operation under a runtime config, yielding a SyncPushOutcome.
 */
package com.lanvotro.lite.sync

import com.lanvotro.lite.data.SyncOutboxOperationEntity

interface SyncPushTransport {
    fun push(config: SyncRuntimeConfig, operation: SyncOutboxOperationEntity): SyncPushOutcome
}
