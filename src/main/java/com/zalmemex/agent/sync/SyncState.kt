/*
 * Snapshot of the last sync attempt: when it ran, whether it succeeded, and its error text.
 */
package com.zalmemex.agent.sync

data class SyncState(
    val attemptedAt: Long,
    val successful: Boolean,
    val error: String?
)
