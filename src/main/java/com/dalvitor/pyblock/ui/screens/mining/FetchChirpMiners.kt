package com.dalvitor.pyblock.ui.screens.mining

import com.dalvitor.pyblock.data.model.ChirpMiner
import com.dalvitor.pyblock.data.net.ApiClient

// Returns null when the request fails.
suspend fun fetchChirpMiners(): List<ChirpMiner>? {
    // Any thrown error, including cancellation, is caught and becomes null.
    return runCatching {
        ApiClient.api.chirpMiners()
    }.getOrNull()
}
