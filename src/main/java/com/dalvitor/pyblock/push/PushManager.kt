package com.dalvitor.pyblock.push

import android.content.Context
import org.unifiedpush.android.connector.UnifiedPush

/**
 * Registers the device with the user's UnifiedPush distributor (if one is installed).
 *
 * The actual endpoint is delivered asynchronously by [UnifiedPushReceiver.onNewEndpoint]
 * once the distributor app has processed the registration request.
 *
 * [register] is intentionally best-effort: no UnifiedPush distributor installed, or
 * registration failing for any other reason, never throws out of this call.
 */
object PushManager {
    /**
     * Never throws, so callers can invoke this on every start without handling a missing
     * distributor.
     */
    fun register(ctx: Context) {
        // Best-effort: any failure from the UnifiedPush library is swallowed.
        runCatching {
            val dists = UnifiedPush.getDistributors(ctx)
            if (dists.isEmpty()) return // no distributor installed -> no push.
            // Picks the first distributor only when none is acknowledged yet, so an earlier saved
            // choice is kept.
            if (UnifiedPush.getAckDistributor(ctx) == null) {
                UnifiedPush.saveDistributor(ctx, dists.first())
            }
            UnifiedPush.register(ctx)
            // The endpoint itself is delivered asynchronously to
            // UnifiedPushReceiver.onNewEndpoint once the distributor app has
            // processed the registration.
        }
    }
}
