package com.dalvitor.pyblock.ui.screens.wallet

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the pending backup export request; [finish] clears it once it has
 * been handled, unless a newer request has replaced it meanwhile.
 */
object BackupExport {
    class Request(
        val make: (suggestedName: String) -> File?,
        val onExported: () -> Unit,
    )

    class KeysUnreadable : Exception("keys unreadable")

    private val _request = MutableStateFlow<Request?>(null)
    val request: StateFlow<Request?> = _request

    /**
     * Replaces any pending request; only the latest is kept.
     */
    fun start(make: (suggestedName: String) -> File?, onExported: () -> Unit = {}) {
        _request.value = Request(make, onExported)
    }

    internal fun finish(r: Request) {
        // Identity check: finishing an older request leaves a newer one that started meanwhile in
        // place.
        if (_request.value === r) _request.value = null
    }
}
