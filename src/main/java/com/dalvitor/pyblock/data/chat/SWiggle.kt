package com.dalvitor.pyblock.data.chat

/** Wiggle applied to [prop] with amplitude [amp], frequency [freq] and [phase]. */
class SWiggle(val prop: SProp, val amp: Double, val freq: Double, val phase: Double)
