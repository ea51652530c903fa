package com.dalvitor.pyblock.push

/**
 * Pure push-safety rules — no Android dependency. Decides what to do with a DM push and
 * strips control/bidi characters from peer-supplied strings.
 */
object PushSafety {

    /** SECURITY: what the receiver should do with a queued message. Order of checks matters:
     *  unverified → ignore (forged); future-timestamped → ignore; own message → advance
     *  cursor only (no alert); pre-anchor → ignore; undecryptable → ignore; blocked peer →
     *  advance only (silent); else notify. */
    enum class DmAction { IGNORE, ADVANCE_ONLY, NOTIFY }

    /**
     * Order of checks is significant. Own messages get ADVANCE_ONLY even when older than the
     * anchor. Future bound: with nowSec=1000, createdAt up to 1900 passes and 1901 is ignored.
     */
    fun dmAction(
        author: String,
        me: String,
        createdAt: Long,
        nowSec: Long,
        since: Long,
        verified: Boolean,
        decrypted: Boolean,
        blocked: Boolean,
    ): DmAction = when {
        // (a) signature/author never verified → never notify or advance.
        !verified -> DmAction.IGNORE
        // (b) timestamped further in the future than the allowed skew → ignore.
        createdAt > nowSec + FUTURE_SLACK_SEC -> DmAction.IGNORE
        // (c) our own outbound echo → advance only, never alert.
        author == me -> DmAction.ADVANCE_ONLY
        // (d) older than the anchor → ignore.
        createdAt <= since - 1 -> DmAction.IGNORE
        // (e) couldn't decrypt → ignore.
        !decrypted -> DmAction.IGNORE
        // (f) blocked peer → advance only, so UNBLOCKING won't replay their queued backlog.
        blocked -> DmAction.ADVANCE_ONLY
        else -> DmAction.NOTIFY
    }

    /** Allowed future clock-skew (seconds) before a timestamp is treated as forged/hostile. */
    const val FUTURE_SLACK_SEC: Long = 15 * 60

    /** SECURITY: notification hygiene — strip control + bidi/directional override characters
     *  (RLO U+202E spoofing, LRM/RLM/ALM, bidi isolates) from peer-supplied strings, collapse
     *  whitespace, and cap length. */
    fun clean(s: String?, max: Int = 32): String? {
        if (s == null) return null
        val filtered = buildString {
            for (c in s) {
                val code = c.code
                when {
                    // Control characters become spaces, which the later collapse merges. For
                    // example, "a\n\tb" becomes "a b".
                    c.isISOControl() -> append(' ')
                    code in 0x202A..0x202E -> {}   // directional embeddings/overrides (LRE…RLO)
                    code in 0x2066..0x2069 -> {}   // isolates
                    code == 0x200E || code == 0x200F || code == 0x061C -> {} // LRM RLM ALM
                    else -> append(c)
                }
            }
        }.replace(Regex("\\s+"), " ").trim()
        // Input that is only whitespace or stripped characters yields null, never an empty string.
        if (filtered.isEmpty()) return null
        // The result never exceeds max. With max=32, a 40-char name becomes 31 chars plus "…".
        // Requires max >= 1, since take() throws on a negative count.
        return if (filtered.length > max) filtered.take(max - 1) + "…" else filtered
    }

    /** SECURITY: `height` is peer-supplied — accept ONLY a run of 1–9 digit characters.
     *  Returns the trimmed digit string or null to drop the field. */
    fun height(s: String?): String? {
        val t = s?.trim() ?: return null
        // Nine digits at most, so the value fits in an Int (999,999,999 is the largest).
        return t.takeIf { it.length in 1..9 && it.all { c -> c.isDigit() } }
    }

    /** SECURITY: accept only a short identifier-shaped order id (ASCII letters/digits, '-'
     *  and '_'); anything else (control/bidi chars, overlong input) → null. */
    fun orderId(s: String?): String? {
        val t = s?.trim() ?: return null
        if (t.length !in 1..64) return null
        // && binds tighter than ||, so the ASCII bound applies to letters and digits. '-' and '_'
        // are ASCII already.
        return if (t.all { it.isLetterOrDigit() && it.code < 0x80 || it == '-' || it == '_' }) t else null
    }
}
