package com.dalvitor.pyblock.ui.screens.pro

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide bus — any gated action calls [present] to show the paywall. Dismissing clears it back to null.
 */
object PaywallBus {
    /**
     * Null means no paywall; presenting again replaces the current context.
     */
    private val _ctx = MutableStateFlow<PaywallContext?>(null)
    val ctx = _ctx.asStateFlow()
    fun present(c: PaywallContext) { _ctx.value = c }
    fun dismiss() { _ctx.value = null }
}
