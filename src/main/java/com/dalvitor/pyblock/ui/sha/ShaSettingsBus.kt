package com.dalvitor.pyblock.ui.sha

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** visibility of the settings panel, kept outside the screen so it can be opened and closed
 *  from anywhere
 */
object ShaSettingsBus {
    private val _open = MutableStateFlow(false)
    /**
     * Read-only view, so only show() and close() can change it; it starts closed.
     */
    val open: StateFlow<Boolean> = _open
    
    fun show() {
        _open.value = true
    }
    
    fun close() {
        _open.value = false
    }
}
