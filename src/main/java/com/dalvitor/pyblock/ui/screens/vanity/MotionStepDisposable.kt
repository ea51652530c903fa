package com.dalvitor.pyblock.ui.screens.vanity

import androidx.compose.runtime.DisposableEffectResult
import com.dalvitor.pyblock.data.crypto.EntropyPool

/** Stops motion sampling when the motion step leaves composition. */
class MotionStepDisposable(private val entropy: EntropyPool) : DisposableEffectResult {
    /**
     * Stops motion sampling when only the motion step leaves, even while the rest of the screen
     * stays.
     */
    override fun dispose() = entropy.stopMotion()
}
