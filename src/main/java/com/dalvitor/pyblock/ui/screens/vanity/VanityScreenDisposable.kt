package com.dalvitor.pyblock.ui.screens.vanity

import androidx.compose.runtime.DisposableEffectResult
import com.dalvitor.pyblock.data.crypto.EntropyPool
import com.dalvitor.pyblock.data.crypto.VanityGenerator

/**
 * Leaving the screen resets the generator and stops live motion sampling.
 */
class VanityScreenDisposable(
    private val gen: VanityGenerator,
    private val entropy: EntropyPool,
) : DisposableEffectResult {
    /**
     * Also stops motion here, so leaving the screen mid-motion-step still ends sampling.
     */
    override fun dispose() {
        gen.reset()
        entropy.stopMotion()
    }
}
