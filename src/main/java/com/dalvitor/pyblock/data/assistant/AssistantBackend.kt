package com.dalvitor.pyblock.data.assistant

/**
 * Seam the assistant is built against: [LocalAssistant] drives whatever backend
 * is active through this.
 *
 * [sendNote] and [scamVerdict] return nullable results; null means there is no
 * usable reply.
 */
interface AssistantBackend {
    /**
     * The answer depends on the app language, so callers pass it on every check.
     */
    suspend fun availability(appLanguage: String): AssistantState

    /**
     * Instructions and prompt arrive already built; a backend only runs them and returns null when
     * it has no usable reply.
     */
    suspend fun sendNote(
        request: SendNoteRequest,
        instructions: String,
        prompt: String,
    ): SendNote?

    suspend fun scamVerdict(
        request: ScamRequest,
        instructions: String,
        prompt: String,
    ): ScamVerdict?

    fun prewarm(features: Set<AssistantFeature>, appLanguage: String)

    /** Keep the model loaded or let it go. A no-op by default. */
    fun keepLoaded(on: Boolean) {}

    /**
     * Resolve once the model can answer.
     *
     * @return whether the model is ready; always true by default.
     */
    suspend fun awaitLoaded(appLanguage: String): Boolean = true

    /** Timing of the last call, or null when the backend records none. */
    fun lastTiming(): Timing? = null
}
