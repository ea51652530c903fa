/*
 * Fetches the SV2 workers response and returns null instead of throwing when the request fails.
 */
package com.dalvitor.pyblock.ui.screens.mining

import com.dalvitor.pyblock.data.model.SV2WorkersResponse
import com.dalvitor.pyblock.data.net.ApiClient

private suspend fun loadSv2Workers(): SV2WorkersResponse? =
    runCatching { ApiClient.api.sv2Workers() }.getOrNull()
