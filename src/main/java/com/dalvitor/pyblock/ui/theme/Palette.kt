package com.dalvitor.pyblock.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/* The active runtime palette. Defaults to uv so any consumer without a
   provider still gets a palette. */
val LocalPalette = staticCompositionLocalOf { PyPalettes.byId("uv") }
