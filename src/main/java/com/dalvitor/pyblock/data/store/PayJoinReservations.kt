package com.dalvitor.pyblock.data.store

/**
 * Coins (UTXO keys) an open PayJoin session has put forward. They stay out of other sends until
 * the session lets them go.
 */
object PayJoinReservations {
    private val bySession = HashMap<String, Set<String>>()

    /** Every reserved coin key, across sessions. */
    val allReserved: Set<String>
        @Synchronized get() = bySession.values.flatten().toSet()

    /** Holds [keys] for [session], replacing what it held before. */
    @Synchronized
    fun reserve(session: String, keys: Collection<String>) {
        bySession[session] = keys.toSet()
    }

    /** Lets go of everything [session] held. */
    @Synchronized
    fun release(session: String) {
        bySession.remove(session)
    }
}
