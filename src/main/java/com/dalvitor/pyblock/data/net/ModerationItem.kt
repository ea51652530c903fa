/*
 * Serializable record of one pending moderation action, offering a composite identity key and a
 * short summary string.
 */
package com.dalvitor.pyblock.data.net

import kotlinx.serialization.Serializable

/** One pending moderation action. */
@Serializable
data class ModerationItem(
    val kind: String,
    val target: String,
    val messageId: String? = null,
    val at: Long = 0,
    val tries: Int = 0,
) {
    /**
     * A null messageId yields a trailing empty field, so kind "k", target "t" gives "k|t|".
     */
    val key: String get() = "$kind|$target|${messageId ?: ""}"
    fun short_(): String =
        "$kind ${target.take(8)}${messageId?.let { " msg ${it.removePrefix("mesh:").take(8)}" } ?: ""}"
}
