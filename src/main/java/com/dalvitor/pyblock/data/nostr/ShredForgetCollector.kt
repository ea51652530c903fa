/*
 * Calls the client's forgetAfterShred for each true emission; false values are ignored.
 */
package com.dalvitor.pyblock.data.nostr

import kotlinx.coroutines.flow.FlowCollector

internal class ShredForgetCollector(private val client: NostrClient) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) client.forgetAfterShred()
    }
}
