package com.dalvitor.pyblock.ui.screens.mining

import com.dalvitor.pyblock.data.model.FoundBlock
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.Sfx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The block event surfaced: a new block tip seen in the feed fires a stageClear() haptic and
 *  sting, plus a brief screen flash naming the block. */
object ShaBlockChime {
    data class Flash(val height: Int, val stratum: String)

    private val _flash = MutableStateFlow<Flash?>(null)
    val flash: StateFlow<Flash?> = _flash.asStateFlow()
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Zero means no feed has been seen yet, so the first feed only records its tip.
     */
    @Volatile private var known = 0
    @Volatile private var lastFeed = 0L

    /** Reconcile a freshly loaded feed: a genuinely new (higher) tip is a block event. The first
     *  feed only records the tip; later changes chime, so steady watching stays silent. */
    fun observe(blocks: List<FoundBlock>) {
        // Stamped before the empty check, so an empty feed still holds off poll for 50s.
        lastFeed = System.currentTimeMillis()
        val tip = blocks.maxByOrNull { it.height } ?: return
        val previous = known
        // maxOf keeps a lower tip in a later feed from pulling known down, so a recovered tip
        // doesn't chime twice.
        known = maxOf(known, tip.height)
        if (previous > 0 && tip.height > previous) {
            Haptics.stageClear()
            Sfx.stageClear()
            val f = Flash(tip.height, tip.protocolName.uppercase())
            _flash.value = f
            scope.launch {
                delay(6_000)
                // Clears only its own flash, so a newer block within the 6s stays visible.
                if (_flash.value == f) _flash.value = null
            }
        }
    }

    /** Refresh the feed at most ~every 50s; observe decides whether anything is new. */
    suspend fun poll() {
        if (System.currentTimeMillis() - lastFeed < 50_000) return
        ShaBlocksFeed.load()
    }
}
