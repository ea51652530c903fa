/*
 * Keeps a Compose online flag current by recomputing it with isOnline, using the held scope and
 * manager, whenever the system reports a network change.
 */
package com.dalvitor.pyblock.ui.screens.vanity

import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/** Re-evaluates connectivity whenever a network appears or disappears. */
class NetworkOnlineCallback internal constructor(
    private val state: MutableState<Boolean>,
    private val scope: DisposableEffectScope,
    private val manager: ConnectivityManager?,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) { state.value = isOnline(scope, manager) }
    /**
     * Recomputes here instead of setting false, as another network may still be connected.
     */
    override fun onLost(network: Network) { state.value = isOnline(scope, manager) }
    /**
     * No lookup is needed here, so the flag goes straight to false.
     */
    override fun onUnavailable() { state.value = false }
}
