package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.util.Collections
import java.util.HashSet

/**
 * Internet state taken from Android's connectivity service, reported
 * through [onChange] whenever a network appears, is lost or changes
 * its capabilities.
 *
 * Safe-by-default: any check failure reports "online".
 */
class OfflineWatch(ctx: Context, private val onChange: (Boolean) -> Unit) {
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)
    private val online = Collections.synchronizedSet(HashSet<Network>())
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val caps = cm?.getNetworkCapabilities(network)
            // When the service or its capabilities are unavailable, the network is trusted to
            // carry internet.
            if (cm == null || caps == null || caps.carriesInternet()) online += network
            onChange(isOfflineNow())
        }
        // The lost network is passed on so that no check below can still count it as online.
        override fun onLost(network: Network) { online -= network; onChange(isOfflineNow(network)) }
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            if (caps.carriesInternet()) online += network else online -= network
            onChange(isOfflineNow())
        }
    }

    /**
     * Registers for network changes and reports the current state once
     * right away.
     */
    fun start() {
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) // VPN networks match too
            .build()
        // A failed registration is ignored; the state is still reported once below.
        runCatching { cm?.registerNetworkCallback(req, callback) }
        onChange(isOfflineNow())
    }

    fun stop() { runCatching { cm?.unregisterNetworkCallback(callback) } }

    /**
     * True when no network other than [lost] carries internet: neither
     * the active network, nor one tracked by the callback, nor any
     * network the system knows. Safe-by-default: any check failure
     * returns false (online).
     */
    fun isOfflineNow(lost: Network? = null): Boolean {
        val cm = this.cm ?: return false
        return try {
            val active = cm.activeNetwork
            // A network whose capabilities cannot be read counts as online, because only an
            // explicit false from carriesInternet rules it out.
            if (active != null && active != lost &&
                cm.getNetworkCapabilities(active)?.carriesInternet() != false
            ) return false
            if (synchronized(online) { online.any { it != lost } }) return false
            // Last resort: scan every network the system knows, not only the active or tracked
            // ones.
            cm.allNetworks.none { n ->
                n != lost && cm.getNetworkCapabilities(n)?.carriesInternet() == true
            }
        } catch (_: Exception) { false }
    }
}
