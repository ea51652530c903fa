package com.dalvitor.pyblock.data.mesh

import java.io.ByteArrayOutputStream

/**
 * The decrypted payload of a MESSAGE packet as TLV: tag 0 = message ID,
 * tag 1 = UTF-8 content. A field longer than one TLV (255 B) doesn't fit:
 * [encode] returns null.
 */
class MeshPrivateMessage(val messageID: String, val content: String) {

    fun encode(): ByteArray? {
        val id = messageID.toByteArray()
        val body = content.toByteArray()
        // Each length is one unsigned byte, so 255 bytes is the most a field can carry.
        if (id.size > 0xFF || body.size > 0xFF) return null
        val out = ByteArrayOutputStream()
        tlv(out, 0, id); tlv(out, 1, body)
        return out.toByteArray()
    }

    companion object {
        const val MAX_CONTENT_BYTES = 0xFF

        fun decode(data: ByteArray): MeshPrivateMessage? {
            var off = 0
            var id: String? = null
            var content: String? = null
            // A lone trailing byte fails this check and is ignored rather than rejected.
            while (off + 2 <= data.size) {
                val type = data[off].toInt() and 0xFF; off += 1
                val len = data[off].toInt() and 0xFF; off += 1
                if (off + len > data.size) return null
                val value = data.copyOfRange(off, off + len); off += len
                when (type) {
                    0 -> id = utf8OrNull(value)
                    1 -> content = utf8OrNull(value)
                    else -> return null // unknown tag → reject
                }
            }
            // Both tags are required, so empty input yields null; a repeated tag keeps its last
            // value.
            return MeshPrivateMessage(id ?: return null, content ?: return null)
        }
    }
}
