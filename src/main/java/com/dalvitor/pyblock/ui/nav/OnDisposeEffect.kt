/*
 * When a DisposableEffect leaves composition, this removes the stored observer from the stored
 * owner's lifecycle, so it gets no further lifecycle events.
 */
package com.dalvitor.pyblock.ui.nav

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class OnDisposeEffect : DisposableEffectResult {
	public override fun dispose() {
		// The owner and observer passed in here must be the pair that was registered.
		lifecycleOwner.lifecycle.removeObserver(observer)
	}

	private val lifecycleOwner: LifecycleOwner

	private val observer: LifecycleEventObserver

	internal constructor(
		lifecycleOwner: LifecycleOwner,
		observer: LifecycleEventObserver,
	) : super() {
		this.lifecycleOwner = lifecycleOwner
		this.observer = observer
	}
}
