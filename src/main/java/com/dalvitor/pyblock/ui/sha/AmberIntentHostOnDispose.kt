/*
 * Lowers AmberBridge.hosts by one when a Compose disposable effect using this result is disposed.
 */
package com.dalvitor.pyblock.ui.sha

import androidx.compose.runtime.DisposableEffectResult
import com.dalvitor.pyblock.data.nostr.AmberBridge

class AmberIntentHostOnDispose : DisposableEffectResult {
    override fun dispose() {
        val hosts = AmberBridge.hosts
        AmberBridge.hosts = hosts - 1
    }
}
