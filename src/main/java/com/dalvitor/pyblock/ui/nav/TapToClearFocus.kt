/*
 * Any tap inside the modified area clears the current focus, for example from a text field.
 */
package com.dalvitor.pyblock.ui.nav

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.tapToClearFocus(focusManager: FocusManager) {
	detectTapGestures(onTap = {
		focusManager.clearFocus()
	})
}
