/*
 * Suspends until the listener completes the shared deferred, giving a preview or null.
 */
package com.dalvitor.pyblock.data.nostr

import kotlinx.coroutines.CompletableDeferred

internal class FetchProfileAwait(private val done: CompletableDeferred<NostrClient.ProfilePreview?>) {
    suspend operator fun invoke(): NostrClient.ProfilePreview? = done.await()
}
