package com.dalvitor.pyblock.data.assistant

sealed class AssistantState {
    /** Disabled. */
    object Off : AssistantState()

    /** Model loaded and ready on this device. */
    object Ready : AssistantState()

    /**
     * The user asked for AI but it can't actually run here — surface the reason
     * instead of silently pretending.
     */
    data class Unavailable(val reason: UnavailableReason) : AssistantState()
}
