/*
 * Pairs each delivery state of an outgoing message with a short string code, and back.
 */
package com.dalvitor.pyblock.data.nostr

/** Delivery of an outgoing message. */
enum class Delivery(val code: String) {
    PENDING("p"),
    OK("ok"),
    FAILED("f"),
    MESH("m");

    companion object {
        /**
         * Returns null for a null or unknown code.
         */
        fun of(code: String?) = entries.firstOrNull { it.code == code }
    }
}
