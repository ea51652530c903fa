package com.dalvitor.pyblock.ui.screens.mining

import com.dalvitor.pyblock.data.model.BlocksFeed
import com.dalvitor.pyblock.data.model.FoundBlock
import com.dalvitor.pyblock.data.net.ApiClient
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared, cached "SHA blocks" feed: recent network blocks joined with the
 * pool's own block list. Fetches the recent-blocks feed and the pool's coin
 * stats in parallel and refreshes at most once a minute once loaded.
 */
object ShaBlocksFeed {
    private val _blocks = MutableStateFlow<List<FoundBlock>>(emptyList())
    val blocks: StateFlow<List<FoundBlock>> = _blocks.asStateFlow()

    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    @Volatile
    private var last = 0L

    suspend fun load() {
        // Before the first success every call fetches. After that, calls within 60 seconds of the
        // last attempt return at once.
        if (_loaded.value && System.currentTimeMillis() - last < 60_000) return
        last = System.currentTimeMillis()
        coroutineScope {
            val allDef = async { runCatching { ApiClient.api.recentBlocks() }.getOrNull() }
            val statsDef = async { runCatching { ApiClient.api.waviclesStats() }.getOrNull() }
            // A failed recent-blocks fetch leaves the list as it was, yet loaded still turns true
            // below.
            val all = allDef.await() ?: return@coroutineScope
            // Stats whose ok flag isn't true count as having no pool blocks.
            val stats = statsDef.await()?.takeIf { it.ok == true }
            val sha = BlocksFeed.sha256(all, stats?.blocks.orEmpty())
            _blocks.value = sha
            ShaBlockChime.observe(sha)
        }
        _loaded.value = true
    }

    /**
     * Protocol names match case-insensitively, and the result is sorted newest height first.
     */
    fun of(all: List<FoundBlock>, names: List<String>): List<FoundBlock> =
        all.filter { b -> names.any { it.equals(b.protocolName, true) } }.sortedByDescending { it.height }
}
