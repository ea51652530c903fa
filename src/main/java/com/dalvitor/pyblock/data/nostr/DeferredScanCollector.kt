/*
 * Runs the deferred paynym scan on each true emission, only when PaymentCode hands over a pending
 * scan.
 */
package com.dalvitor.pyblock.data.nostr

import com.dalvitor.pyblock.data.crypto.PaymentCode

import kotlinx.coroutines.flow.FlowCollector

internal class DeferredScanCollector(private val client: NostrClient) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && PaymentCode.takeDeferredScan()) client.runDeferredPaynymScan()
    }
}
