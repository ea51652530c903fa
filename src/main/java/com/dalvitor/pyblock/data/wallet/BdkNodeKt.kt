package com.dalvitor.pyblock.data.wallet

internal const val LOG = "PyBLOCKcbf"

/** Milliseconds used by the stuck-send check. */
internal const val STUCK_CHECK_MS = 5 * 60_000L
