package com.dalvitor.pyblock.data.mesh

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

// ===== TLV helpers =====

// Writes a type byte, a one-byte length and the value.
internal fun tlv(out: ByteArrayOutputStream, t: Int, v: ByteArray) {
    // write(Int) keeps only the low byte, so t and the value length must each fit 0..255.
    out.write(t); out.write(v.size); out.write(v)
}

/** UTF-8 (strict), or null if the bytes are not valid UTF-8. Unlike the lenient `String(byte[])`,
 *  ill-formed sequences are not silently turned into U+FFFD. */
internal fun utf8OrNull(b: ByteArray): String? = try {
    // A fresh decoder is built per call because CharsetDecoder is stateful and not thread-safe.
    java.nio.charset.StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(b))
        .toString()
} catch (e: Exception) { null }
