package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// Nothing to release when the effect leaves the composition.
internal fun DisposableEffectScope.nostrChatScreenDisposable(): DisposableEffectResult = onDispose { }
