/*
 * Holds a server-confirmed tier and judges whether it still counts as paid. A tier counts only if
 * it is pro or whale and comes before its expiry, or 30 days after confirmation when no expiry
 * exists. afterAnswer folds a server answer into the kept entry, and encode/decode round-trip it
 * as a pipe-joined "v1" string.
 */
package com.dalvitor.pyblock.data.store

import com.dalvitor.pyblock.data.model.Entitlements

/** A confirmed tier, timestamped when the server answered. */
data class CachedTier(
    val tier: String,
    val expiresAt: Long?,
    val skins: List<String>,
    val confirmedAt: Long,
) {
    fun effectiveTier(now: Long): String = if (paidAndValid(now)) tier else "free"

    /** The cached skin ids. */
    fun effectiveSkins(): List<String> = skins

    fun expired(now: Long): Boolean = tier != "free" && !paidAndValid(now)

    private fun paidAndValid(now: Long): Boolean {
        if (tier != "pro" && tier != "whale") return false
        // Rejects a device clock more than 86,400 units earlier than the confirmation time.
        if (now < confirmedAt - CLOCK_SLACK) return false
        // With confirmedAt 1,000,000 and no expiry, valid until 3,592,000.
        return now < (expiresAt ?: (confirmedAt + NO_EXPIRY_GRACE))
    }

    companion object {
        const val CLOCK_SLACK = 24L * 3600L
        const val NO_EXPIRY_GRACE = 30L * 86_400L

        fun afterAnswer(kept: CachedTier?, answer: Entitlements?, now: Long): CachedTier? {
            // A missing or failed answer keeps the previous entry, so an outage never downgrades.
            if (answer == null) return kept
            if (!answer.ok) return kept
            val tier = if (answer.tier == "pro" || answer.tier == "whale") answer.tier else "free"
            // Capping at now keeps a fast server clock from dating confirmation in the future.
            val confirmedAt = if (answer.serverTime > 0) minOf(answer.serverTime, now) else now
            return CachedTier(tier, answer.tierExpiresAt, answer.skins, confirmedAt)
        }

        fun encode(c: CachedTier): String = listOf(
            "v1", c.tier, c.expiresAt?.toString() ?: "", c.confirmedAt.toString(),
            c.skins.joinToString(","),
        ).joinToString("|")

        fun decode(s: String?): CachedTier? {
            if (s == null) return null
            val p = s.split("|")
            if (p.size != 5 || p[0] != "v1") return null
            if (p[1] != "free" && p[1] != "pro" && p[1] != "whale") return null
            val confirmedAt = p[3].toLongOrNull() ?: return null
            val expiresAt = if (p[2].isEmpty()) null else (p[2].toLongOrNull() ?: return null)
            // An empty skin field gives an empty list, because splitting "" yields one empty piece
            // that the filter drops.
            return CachedTier(p[1], expiresAt, p[4].split(",").filter { it.isNotEmpty() }, confirmedAt)
        }
    }
}
