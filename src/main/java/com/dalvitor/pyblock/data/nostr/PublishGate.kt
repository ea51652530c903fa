package com.dalvitor.pyblock.data.nostr

import java.security.MessageDigest

/**
 * Publish gate: publish when the content changed (by SHA-256 digest) OR more than
 * a day has passed since the last publish.
 */
object PublishGate {
    const val DAY = 86_400L   // seconds

    fun digest(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * A null lastDigest always publishes. Age must strictly exceed DAY: with lastAt 0 and now
     * 86400, unchanged content is skipped.
     */
    fun shouldPublish(content: String, lastDigest: String?, lastAt: Long, now: Long): Boolean =
        lastDigest != digest(content) || (now - lastAt) > DAY
}
