package com.dalvitor.pyblock.data.wallet

/**
 * Turns a wallet-time failure into text that is safe to put in front of a
 * user, redacting key material on the way out.
 */
object UserErrors {

    /**
     * Error-message redaction: replaces descriptor bodies, extended private
     * keys and WIF-shaped strings. Raw txids and addresses are preserved.
     */
    fun redact(s: String): String {
        var out = s
        // Descriptor templates first, replaced whole.
        out = out.replace(Regex("""(pkh|wpkh|sh|wsh|tr)\([^)]*\)"""), "$1(…)")
        // Extended private keys. Public xpub/ypub/zpub/tpub encodings stay.
        out = out.replace(Regex("""\b[xyztuv]prv[1-9A-HJ-NP-Za-km-z]{100,}\b"""), "[redacted]")
        // WIF after the key-material patterns (their interiors are base58).
        out = out.replace(Regex("""\b[5KLc9][1-9A-HJ-NP-Za-km-z]{50,51}\b"""), "[redacted]")
        return out
    }

    /**
     * Known library prefixes: a message-style error whose top frame lies in one
     * of these is never shown verbatim.
     */
    private val libraryPrefixes = listOf(
        "org.pelrador", "uniffi", "com.sun.jna",
        "java.", "javax.", "kotlin.", "kotlinx.", "okhttp3.", "okio.",
        "retrofit2.", "android.", "androidx.", "com.google.", "fr.acinq.",
        "org.json",
    )

    /**
     * The failure's own user-facing message, redacted, or null when it must
     * not be shown verbatim.
     */
    fun ownMessage(e: Throwable): String? {
        // Broadcast rejections are shown whatever their class or frame, still redacted.
        if (e is PublicBroadcast.RejectedException) return e.message?.let(::redact)
        // Outermost frame only.
        val frame = e.stackTrace.firstOrNull()?.className ?: return null
        // Subclasses count too, such as NumberFormatException.
        val messageStyle = e is IllegalStateException || e is IllegalArgumentException
        if (!messageStyle) return null
        if (libraryPrefixes.any { frame.startsWith(it) }) return null
        // A blank message gives null, the same as a hidden one.
        return e.message?.takeIf { it.isNotBlank() }?.let(::redact)
    }

    /** What a report may say without its detail: the exception class only. */
    fun className(e: Throwable) = e.javaClass.simpleName.ifBlank { "Exception" }
}
