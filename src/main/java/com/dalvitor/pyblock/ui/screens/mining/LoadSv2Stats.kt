/*
 * Fetches SV2 stats from the API and turns any thrown exception into null.
 */
package com.dalvitor.pyblock.ui.screens.mining

import com.dalvitor.pyblock.data.model.SV2Stats
import com.dalvitor.pyblock.data.net.ApiClient

private suspend fun loadSv2Stats(): SV2Stats? =
    runCatching { ApiClient.api.sv2Stats() }.getOrNull()
