package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

/**
 * `DisposableEffect` result for the assistant keep-warm effect: on disposal it removes
 * the lifecycle observer and returns the ref to cold, then resets the resume gate.
 */
internal class KeepWarmDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val kept: Ref.BooleanRef,
    private val resumed: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Remove the observer before going cold, so no later lifecycle callback reaches this
        // effect after disposal.
        owner.lifecycle.removeObserver(observer)
        keepWarm(kept, false)
        // Clearing the gate makes the next effect start out not resumed.
        resumed.value = false
    }
}
