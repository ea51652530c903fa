package com.dalvitor.pyblock.data.wallet

/**
 * A capability token proving a spend was explicitly authorized for a
 * specific [Purpose].
 *
 * Single-use and short-lived ([TTL_MS]): a retried broadcast must obtain
 * a new token.
 */
object SpendAuthorization {

    /** What was authorized; bound to the token so it cannot migrate. */
    enum class Purpose { ONCHAIN, PAYJOIN }

    /** Lifetime of a token: 2 minutes. */
    const val TTL_MS = 120_000L

    /**
     * The internal constructor limits minting to this module, and consume also checks identity, so
     * a look-alike Token with a live id is still refused.
     */
    class Token internal constructor(
        val id: Long,
        val purpose: Purpose,
        val issuedAtMs: Long,
    ) {
        override fun toString() = "SpendAuthorization.Token($purpose)"
    }

    class Denied(val purpose: Purpose) :
        Exception("Not authorized: confirm this payment first")

    private val lock = Any()
    private var nextId = 1L
    private val live = HashMap<Long, Token>()

    /** Mints a new single-use token for [purpose]. */
    internal fun issue(purpose: Purpose, nowMs: Long = System.currentTimeMillis()): Token =
        synchronized(lock) {
            // Opportunistic sweep so abandoned tokens cannot accumulate.
            live.values.removeAll { nowMs - it.issuedAtMs > TTL_MS || nowMs < it.issuedAtMs }
            Token(nextId++, purpose, nowMs).also { live[it.id] = it }
        }

    /**
     * True exactly once, and only when [token] was minted for [purpose]
     * within [TTL_MS]. Consumes unconditionally even on failure: a token
     * that did not match must never work later.
     */
    fun consume(token: Token?, purpose: Purpose, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (token == null) return false
        // Removing under the lock lets a token succeed at most once across threads, and removal
        // precedes every check, so a mismatch burns it too.
        val registered = synchronized(lock) { live.remove(token.id) } ?: return false
        if (registered !== token) return false
        if (registered.purpose != purpose) return false
        // Bounds are inclusive: issued at 1_000, it is valid through now = 121_000 and refused at
        // 121_001.
        val age = nowMs - registered.issuedAtMs
        // A negative age means the clock stepped backwards: fail closed.
        return age in 0..TTL_MS
    }

    /** Guard for primitives: throws [Denied] unless [consume] succeeds. */
    fun require(token: Token?, purpose: Purpose, nowMs: Long = System.currentTimeMillis()) {
        if (!consume(token, purpose, nowMs)) throw Denied(purpose)
    }
}
