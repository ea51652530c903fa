/*
 * Unregisters the network callback when its disposable effect ends, but only if registration had
 * succeeded.
 */
package com.dalvitor.pyblock.ui.screens.vanity

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class NetworkUnregisterDisposable(
    private val registered: Boolean,
    private val scope: DisposableEffectScope,
    private val manager: ConnectivityManager?,
    private val cb: NetworkOnlineCallback,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any error from unregistering, so disposal never throws.
        if (registered) runCatching { manager?.unregisterNetworkCallback(cb) }
    }
}
