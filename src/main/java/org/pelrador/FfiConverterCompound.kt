/*
 * Builds converters for maps, nullable values and lists out of element converters, all reading
 * from and writing to a ByteBuffer whose position advances with every get and put. Maps and lists
 * start with a 4-byte Int count followed by their elements in order, and a map writes each key
 * directly before its value; the Optional converters start with a one-byte presence tag. Each
 * allocationSize adds up, field for field, the same pieces its write puts, so a caller can size a
 * buffer first, and each read must consume fields in exactly the order write produced them.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Maps String keys to TapKeyOrigin values. The layout is the entry count, then for each entry the
 * String encoding directly followed by the TapKeyOrigin encoding, with no separators or per-entry
 * lengths.
 */
public object FfiConverterMapStringTypeTapKeyOrigin: FfiConverterRustBuffer<Map<String, TapKeyOrigin>> {
    /**
     * Reads the count and then exactly that many pairs, key before value. Nothing marks where an
     * entry ends, so swapping these two reads would misalign every later field.
     */
    override fun read(buf: ByteBuffer): Map<String, TapKeyOrigin> {
        val len = buf.getInt()
        // buildMap keeps insertion order, so iteration follows wire order. A repeated key
        // overwrites the earlier value, which leaves fewer than len entries even though all len
        // pairs are consumed.
        return buildMap<String, TapKeyOrigin>(len) {
            repeat(len) {
                val k = FfiConverterString.read(buf)
                val v = FfiConverterTypeTapKeyOrigin.read(buf)
                this[k] = v
            }
        }
    }

    /**
     * Adds 4 bytes for the count to the size of every key and every value. An empty map therefore
     * costs exactly 4, which matches write putting only the count.
     */
    override fun allocationSize(value: Map<String, TapKeyOrigin>): ULong {
        val spaceForMapSize = 4UL
        val spaceForChildren = value.map { (k, v) ->
            FfiConverterString.allocationSize(k) +
            FfiConverterTypeTapKeyOrigin.allocationSize(v)
        }.sum()
        return spaceForMapSize + spaceForChildren
    }

    override fun write(value: Map<String, TapKeyOrigin>, buf: ByteBuffer) {
        // The count is the map's entry count, which is exactly how many pairs forEach writes next,
        // so a reader that repeats len times ends on the next field.
        buf.putInt(value.size)
        // The parens on `(k, v)` here ensure we're calling the right method,
        // which is important for compatibility with older android devices.
        // Ref https://blog.danlew.net/2017/03/16/kotlin-puzzler-whose-line-is-it-anyways/
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterTypeTapKeyOrigin.write(v, buf)
        }
    }
}

/**
 * Maps ControlBlock keys to TapScriptEntry values with the same count-then-pairs layout. Whether
 * two decoded entries collapse into one depends on the equals and hashCode of ControlBlock.
 */
public object FfiConverterMapTypeControlBlockTypeTapScriptEntry: FfiConverterRustBuffer<Map<ControlBlock, TapScriptEntry>> {
    override fun read(buf: ByteBuffer): Map<ControlBlock, TapScriptEntry> {
        val len = buf.getInt()
        return buildMap<ControlBlock, TapScriptEntry>(len) {
            repeat(len) {
                val k = FfiConverterTypeControlBlock.read(buf)
                val v = FfiConverterTypeTapScriptEntry.read(buf)
                this[k] = v
            }
        }
    }

    /**
     * Each entry adds the size of its ControlBlock plus the size of its TapScriptEntry, as
     * reported by those converters, so this total is exact only if theirs are.
     */
    override fun allocationSize(value: Map<ControlBlock, TapScriptEntry>): ULong {
        val spaceForMapSize = 4UL
        val spaceForChildren = value.map { (k, v) ->
            FfiConverterTypeControlBlock.allocationSize(k) +
            FfiConverterTypeTapScriptEntry.allocationSize(v)
        }.sum()
        return spaceForMapSize + spaceForChildren
    }

    /**
     * Entries are written in the map's iteration order, and read rebuilds them in that same order.
     */
    override fun write(value: Map<ControlBlock, TapScriptEntry>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // The parens on `(k, v)` here ensure we're calling the right method,
        // which is important for compatibility with older android devices.
        // Ref https://blog.danlew.net/2017/03/16/kotlin-puzzler-whose-line-is-it-anyways/
        value.forEach { (k, v) ->
            FfiConverterTypeControlBlock.write(k, buf)
            FfiConverterTypeTapScriptEntry.write(v, buf)
        }
    }
}

/**
 * Maps DescriptorId keys to UInt values. Each value is encoded by FfiConverterUInt right after its
 * DescriptorId key, so the value's width is whatever that converter writes.
 */
public object FfiConverterMapTypeDescriptorIdUInt: FfiConverterRustBuffer<Map<DescriptorId, UInt>> {
    override fun read(buf: ByteBuffer): Map<DescriptorId, UInt> {
        val len = buf.getInt()
        return buildMap<DescriptorId, UInt>(len) {
            repeat(len) {
                val k = FfiConverterTypeDescriptorId.read(buf)
                val v = FfiConverterUInt.read(buf)
                this[k] = v
            }
        }
    }

    /**
     * With n entries the result is 4 plus the sizes of n keys and n values. No padding or
     * alignment is added between them.
     */
    override fun allocationSize(value: Map<DescriptorId, UInt>): ULong {
        val spaceForMapSize = 4UL
        val spaceForChildren = value.map { (k, v) ->
            FfiConverterTypeDescriptorId.allocationSize(k) +
            FfiConverterUInt.allocationSize(v)
        }.sum()
        return spaceForMapSize + spaceForChildren
    }

    override fun write(value: Map<DescriptorId, UInt>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // The parens on `(k, v)` here ensure we're calling the right method,
        // which is important for compatibility with older android devices.
        // Ref https://blog.danlew.net/2017/03/16/kotlin-puzzler-whose-line-is-it-anyways/
        value.forEach { (k, v) ->
            FfiConverterTypeDescriptorId.write(k, buf)
            FfiConverterUInt.write(v, buf)
        }
    }
}

/**
 * Maps nullable HashableOutPoint keys to Boolean values of one byte each. The layout has no null
 * marker for keys, so each key is written as a plain HashableOutPoint.
 */
public object FfiConverterMapTypeHashableOutPointBoolean: FfiConverterRustBuffer<Map<HashableOutPoint?, Boolean>> {
    override fun read(buf: ByteBuffer): Map<HashableOutPoint?, Boolean> {
        val len = buf.getInt()
        return buildMap<HashableOutPoint?, Boolean>(len) {
            repeat(len) {
                val k = FfiConverterTypeHashableOutPoint.read(buf)
                val v = FfiConverterBoolean.read(buf)
                this[k] = v
            }
        }
    }

    /**
     * The !! throws NullPointerException on a null key, so sizing such a map fails before any
     * buffer is filled. Otherwise each Boolean adds 1, so a two-entry map costs 4 + both key sizes
     * + 2.
     */
    override fun allocationSize(value: Map<HashableOutPoint?, Boolean>): ULong {
        val spaceForMapSize = 4UL
        val spaceForChildren = value.map { (k, v) ->
            FfiConverterTypeHashableOutPoint.allocationSize(k!!) +
            FfiConverterBoolean.allocationSize(v)
        }.sum()
        return spaceForMapSize + spaceForChildren
    }

    /**
     * A null key throws at !! only when forEach reaches it, and by then the count and any earlier
     * entries are already in buf.
     */
    override fun write(value: Map<HashableOutPoint?, Boolean>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // The parens on `(k, v)` here ensure we're calling the right method,
        // which is important for compatibility with older android devices.
        // Ref https://blog.danlew.net/2017/03/16/kotlin-puzzler-whose-line-is-it-anyways/
        value.forEach { (k, v) ->
            FfiConverterTypeHashableOutPoint.write(k!!, buf)
            FfiConverterBoolean.write(v, buf)
        }
    }
}

/**
 * Maps non-null HashableOutPoint keys to TxOut values. Unlike the Boolean-valued map above, it
 * needs no !! when sizing or writing.
 */
public object FfiConverterMapTypeHashableOutPointTypeTxOut: FfiConverterRustBuffer<Map<HashableOutPoint, TxOut>> {
    override fun read(buf: ByteBuffer): Map<HashableOutPoint, TxOut> {
        // If fewer than 4 bytes remain, getInt throws BufferUnderflowException before any entry is
        // read.
        val len = buf.getInt()
        return buildMap<HashableOutPoint, TxOut>(len) {
            repeat(len) {
                val k = FfiConverterTypeHashableOutPoint.read(buf)
                val v = FfiConverterTypeTxOut.read(buf)
                this[k] = v
            }
        }
    }

    override fun allocationSize(value: Map<HashableOutPoint, TxOut>): ULong {
        val spaceForMapSize = 4UL
        val spaceForChildren = value.map { (k, v) ->
            FfiConverterTypeHashableOutPoint.allocationSize(k) +
            FfiConverterTypeTxOut.allocationSize(v)
        }.sum()
        return spaceForMapSize + spaceForChildren
    }

    override fun write(value: Map<HashableOutPoint, TxOut>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // The parens on `(k, v)` here ensure we're calling the right method,
        // which is important for compatibility with older android devices.
        // Ref https://blog.danlew.net/2017/03/16/kotlin-puzzler-whose-line-is-it-anyways/
        value.forEach { (k, v) ->
            FfiConverterTypeHashableOutPoint.write(k, buf)
            FfiConverterTypeTxOut.write(v, buf)
        }
    }
}

/**
 * Maps Key keys to raw byte arrays. FfiConverterByteArray puts a 4-byte length before each value,
 * and that length is what lets read find where a value ends and the next Key starts.
 */
public object FfiConverterMapTypeKeyByteArray: FfiConverterRustBuffer<Map<Key, ByteArray>> {
    override fun read(buf: ByteBuffer): Map<Key, ByteArray> {
        val len = buf.getInt()
        return buildMap<Key, ByteArray>(len) {
            repeat(len) {
                val k = FfiConverterTypeKey.read(buf)
                val v = FfiConverterByteArray.read(buf)
                this[k] = v
            }
        }
    }

    /**
     * Example: one entry whose value is a 3-byte array costs 4 for the count + the Key size + 4
     * for the array length + 3 bytes, which is 11 plus the Key size.
     */
    override fun allocationSize(value: Map<Key, ByteArray>): ULong {
        val spaceForMapSize = 4UL
        val spaceForChildren = value.map { (k, v) ->
            FfiConverterTypeKey.allocationSize(k) +
            FfiConverterByteArray.allocationSize(v)
        }.sum()
        return spaceForMapSize + spaceForChildren
    }

    override fun write(value: Map<Key, ByteArray>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // The parens on `(k, v)` here ensure we're calling the right method,
        // which is important for compatibility with older android devices.
        // Ref https://blog.danlew.net/2017/03/16/kotlin-puzzler-whose-line-is-it-anyways/
        value.forEach { (k, v) ->
            FfiConverterTypeKey.write(k, buf)
            FfiConverterByteArray.write(v, buf)
        }
    }
}

/**
 * Maps ProprietaryKey keys to byte arrays, laid out like the Key map. Only the ProprietaryKey
 * converter decides how many bytes each key takes.
 */
public object FfiConverterMapTypeProprietaryKeyByteArray: FfiConverterRustBuffer<Map<ProprietaryKey, ByteArray>> {
    override fun read(buf: ByteBuffer): Map<ProprietaryKey, ByteArray> {
        val len = buf.getInt()
        return buildMap<ProprietaryKey, ByteArray>(len) {
            repeat(len) {
                val k = FfiConverterTypeProprietaryKey.read(buf)
                val v = FfiConverterByteArray.read(buf)
                this[k] = v
            }
        }
    }

    /**
     * An empty byte-array value still costs its 4-byte length prefix, so the value part of an
     * entry is never zero bytes.
     */
    override fun allocationSize(value: Map<ProprietaryKey, ByteArray>): ULong {
        val spaceForMapSize = 4UL
        val spaceForChildren = value.map { (k, v) ->
            FfiConverterTypeProprietaryKey.allocationSize(k) +
            FfiConverterByteArray.allocationSize(v)
        }.sum()
        return spaceForMapSize + spaceForChildren
    }

    override fun write(value: Map<ProprietaryKey, ByteArray>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // The parens on `(k, v)` here ensure we're calling the right method,
        // which is important for compatibility with older android devices.
        // Ref https://blog.danlew.net/2017/03/16/kotlin-puzzler-whose-line-is-it-anyways/
        value.forEach { (k, v) ->
            FfiConverterTypeProprietaryKey.write(k, buf)
            FfiConverterByteArray.write(v, buf)
        }
    }
}

/**
 * Maps TapScriptSigKey keys to byte arrays. read allocates each value array from its length prefix
 * and then fills it from buf.
 */
public object FfiConverterMapTypeTapScriptSigKeyByteArray: FfiConverterRustBuffer<Map<TapScriptSigKey, ByteArray>> {
    override fun read(buf: ByteBuffer): Map<TapScriptSigKey, ByteArray> {
        val len = buf.getInt()
        // len is also passed as the initial capacity, so the map is sized once from the count
        // instead of growing while entries are added.
        return buildMap<TapScriptSigKey, ByteArray>(len) {
            repeat(len) {
                val k = FfiConverterTypeTapScriptSigKey.read(buf)
                val v = FfiConverterByteArray.read(buf)
                this[k] = v
            }
        }
    }

    override fun allocationSize(value: Map<TapScriptSigKey, ByteArray>): ULong {
        val spaceForMapSize = 4UL
        val spaceForChildren = value.map { (k, v) ->
            FfiConverterTypeTapScriptSigKey.allocationSize(k) +
            FfiConverterByteArray.allocationSize(v)
        }.sum()
        return spaceForMapSize + spaceForChildren
    }

    override fun write(value: Map<TapScriptSigKey, ByteArray>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // The parens on `(k, v)` here ensure we're calling the right method,
        // which is important for compatibility with older android devices.
        // Ref https://blog.danlew.net/2017/03/16/kotlin-puzzler-whose-line-is-it-anyways/
        value.forEach { (k, v) ->
            FfiConverterTypeTapScriptSigKey.write(k, buf)
            FfiConverterByteArray.write(v, buf)
        }
    }
}

/**
 * Maps Txid keys to ULong values, and each ULong is encoded by FfiConverterULong directly after
 * its Txid.
 */
public object FfiConverterMapTypeTxidULong: FfiConverterRustBuffer<Map<Txid, ULong>> {
    override fun read(buf: ByteBuffer): Map<Txid, ULong> {
        val len = buf.getInt()
        return buildMap<Txid, ULong>(len) {
            repeat(len) {
                val k = FfiConverterTypeTxid.read(buf)
                // The Txid is read first and the ULong second. write below uses the same order,
                // and both directions must keep it.
                val v = FfiConverterULong.read(buf)
                this[k] = v
            }
        }
    }

    override fun allocationSize(value: Map<Txid, ULong>): ULong {
        val spaceForMapSize = 4UL
        val spaceForChildren = value.map { (k, v) ->
            FfiConverterTypeTxid.allocationSize(k) +
            FfiConverterULong.allocationSize(v)
        }.sum()
        return spaceForMapSize + spaceForChildren
    }

    override fun write(value: Map<Txid, ULong>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // The parens on `(k, v)` here ensure we're calling the right method,
        // which is important for compatibility with older android devices.
        // Ref https://blog.danlew.net/2017/03/16/kotlin-puzzler-whose-line-is-it-anyways/
        value.forEach { (k, v) ->
            FfiConverterTypeTxid.write(k, buf)
            FfiConverterULong.write(v, buf)
        }
    }
}

/**
 * Maps UShort keys to Double values. Keys compare by numeric value, so two wire entries with the
 * same UShort merge on read and the later Double wins.
 */
public object FfiConverterMapUShortDouble: FfiConverterRustBuffer<Map<UShort, Double>> {
    override fun read(buf: ByteBuffer): Map<UShort, Double> {
        val len = buf.getInt()
        return buildMap<UShort, Double>(len) {
            repeat(len) {
                val k = FfiConverterUShort.read(buf)
                val v = FfiConverterDouble.read(buf)
                this[k] = v
            }
        }
    }

    override fun allocationSize(value: Map<UShort, Double>): ULong {
        val spaceForMapSize = 4UL
        val spaceForChildren = value.map { (k, v) ->
            FfiConverterUShort.allocationSize(k) +
            FfiConverterDouble.allocationSize(v)
        }.sum()
        return spaceForMapSize + spaceForChildren
    }

    /**
     * A map with no entries writes only the count 0 and nothing else.
     */
    override fun write(value: Map<UShort, Double>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // The parens on `(k, v)` here ensure we're calling the right method,
        // which is important for compatibility with older android devices.
        // Ref https://blog.danlew.net/2017/03/16/kotlin-puzzler-whose-line-is-it-anyways/
        value.forEach { (k, v) ->
            FfiConverterUShort.write(k, buf)
            FfiConverterDouble.write(v, buf)
        }
    }
}

/**
 * Encodes a nullable byte array as one tag byte, 0 for null and 1 for present, followed by the
 * length-prefixed array when present. Example: null takes 1 byte, a 3-byte array takes 1 + 4 + 3 =
 * 8, and an empty array takes 5, so null and empty stay distinct.
 */
public object FfiConverterOptionalByteArray: FfiConverterRustBuffer<ByteArray?> {
    override fun read(buf: ByteBuffer): ByteArray? {
        // Only a tag of 0 means null. Any other tag, not just 1, is taken as present and the array
        // is read next.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterByteArray.read(buf)
    }

    override fun allocationSize(value: ByteArray?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterByteArray.allocationSize(value)
        }
    }

    override fun write(value: ByteArray?, buf: ByteBuffer) {
        if (value == null) {
            // The integer literal is put as a single Byte, which matches the 1 byte that
            // allocationSize counts for null.
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterByteArray.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable Long with the same one-byte tag. A present 0L is written as tag 1 followed by
 * the Long, so it never collides with null.
 */
public object FfiConverterOptionalLong: FfiConverterRustBuffer<Long?> {
    override fun read(buf: ByteBuffer): Long? {
        // The tag byte is consumed in both branches, so after a null the buffer is positioned at
        // the next field.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterLong.read(buf)
    }

    override fun allocationSize(value: Long?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterLong.allocationSize(value)
        }
    }

    override fun write(value: Long?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterLong.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable list of byte arrays by nesting the list converter inside the tag. Example:
 * null costs 1 byte, an empty list costs 1 + 4 = 5, and a list holding one 2-byte array costs 1 +
 * 4 + (4 + 2) = 11.
 */
public object FfiConverterOptionalSequenceByteArray: FfiConverterRustBuffer<List<ByteArray>?> {
    override fun read(buf: ByteBuffer): List<ByteArray>? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterSequenceByteArray.read(buf)
    }

    override fun allocationSize(value: List<ByteArray>?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterSequenceByteArray.allocationSize(value)
        }
    }

    override fun write(value: List<ByteArray>?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterSequenceByteArray.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable list of PsbtFinalizeException values, whose elements go through
 * FfiConverterTypePsbtFinalizeError. The tag tells a missing list from an empty one: the empty
 * list costs 5 bytes, null costs 1.
 */
public object FfiConverterOptionalSequenceTypePsbtFinalizeError: FfiConverterRustBuffer<List<PsbtFinalizeException>?> {
    override fun read(buf: ByteBuffer): List<PsbtFinalizeException>? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterSequenceTypePsbtFinalizeError.read(buf)
    }

    override fun allocationSize(value: List<PsbtFinalizeException>?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterSequenceTypePsbtFinalizeError.allocationSize(value)
        }
    }

    override fun write(value: List<PsbtFinalizeException>?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterSequenceTypePsbtFinalizeError.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable String. Null is the single byte 0, while an empty string is tag 1 plus
 * whatever FfiConverterString writes for it, so the two never look alike on the wire.
 */
public object FfiConverterOptionalString: FfiConverterRustBuffer<String?> {
    override fun read(buf: ByteBuffer): String? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterString.read(buf)
    }

    override fun allocationSize(value: String?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterString.allocationSize(value)
        }
    }

    override fun write(value: String?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterString.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable Amount. For a present value, allocationSize returns 1 plus whatever
 * FfiConverterTypeAmount reports for that value.
 */
public object FfiConverterOptionalTypeAmount: FfiConverterRustBuffer<Amount?> {
    override fun read(buf: ByteBuffer): Amount? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeAmount.read(buf)
    }

    override fun allocationSize(value: Amount?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeAmount.allocationSize(value)
        }
    }

    override fun write(value: Amount?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeAmount.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable Block. write puts the tag first and only then hands the same buffer to
 * FfiConverterTypeBlock, so the tag always comes before the Block bytes.
 */
public object FfiConverterOptionalTypeBlock: FfiConverterRustBuffer<Block?> {
    override fun read(buf: ByteBuffer): Block? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeBlock.read(buf)
    }

    override fun allocationSize(value: Block?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeBlock.allocationSize(value)
        }
    }

    override fun write(value: Block?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeBlock.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable BlockHash. read returns early on tag 0 without calling
 * FfiConverterTypeBlockHash, so no further bytes are consumed for a null value.
 */
public object FfiConverterOptionalTypeBlockHash: FfiConverterRustBuffer<BlockHash?> {
    override fun read(buf: ByteBuffer): BlockHash? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeBlockHash.read(buf)
    }

    override fun allocationSize(value: BlockHash?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeBlockHash.allocationSize(value)
        }
    }

    override fun write(value: BlockHash?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeBlockHash.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable CanonicalTx framed by the tag byte. No length field surrounds the
 * CanonicalTx, so read relies on FfiConverterTypeCanonicalTx to consume exactly what its write
 * produced.
 */
public object FfiConverterOptionalTypeCanonicalTx: FfiConverterRustBuffer<CanonicalTx?> {
    override fun read(buf: ByteBuffer): CanonicalTx? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeCanonicalTx.read(buf)
    }

    override fun allocationSize(value: CanonicalTx?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeCanonicalTx.allocationSize(value)
        }
    }

    override fun write(value: CanonicalTx?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeCanonicalTx.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable ChangeSet. The size reported for null is 1 whatever the ChangeSet converter
 * would report, because only the tag is written.
 */
public object FfiConverterOptionalTypeChangeSet: FfiConverterRustBuffer<ChangeSet?> {
    override fun read(buf: ByteBuffer): ChangeSet? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeChangeSet.read(buf)
    }

    override fun allocationSize(value: ChangeSet?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeChangeSet.allocationSize(value)
        }
    }

    override fun write(value: ChangeSet?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeChangeSet.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable ConfirmationBlockTime as tag 0 alone for null, or tag 1 followed by the full
 * ConfirmationBlockTime encoding.
 */
public object FfiConverterOptionalTypeConfirmationBlockTime: FfiConverterRustBuffer<ConfirmationBlockTime?> {
    override fun read(buf: ByteBuffer): ConfirmationBlockTime? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeConfirmationBlockTime.read(buf)
    }

    override fun allocationSize(value: ConfirmationBlockTime?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeConfirmationBlockTime.allocationSize(value)
        }
    }

    override fun write(value: ConfirmationBlockTime?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeConfirmationBlockTime.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable Descriptor. write expects room for allocationSize(value) bytes, because
 * ByteBuffer.put throws BufferOverflowException once the buffer's space runs out.
 */
public object FfiConverterOptionalTypeDescriptor: FfiConverterRustBuffer<Descriptor?> {
    override fun read(buf: ByteBuffer): Descriptor? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeDescriptor.read(buf)
    }

    override fun allocationSize(value: Descriptor?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeDescriptor.allocationSize(value)
        }
    }

    override fun write(value: Descriptor?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeDescriptor.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable FeeRate with a leading presence byte. read compares the tag to 0 after toInt,
 * so a negative tag byte also counts as present.
 */
public object FfiConverterOptionalTypeFeeRate: FfiConverterRustBuffer<FeeRate?> {
    override fun read(buf: ByteBuffer): FeeRate? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeFeeRate.read(buf)
    }

    override fun allocationSize(value: FeeRate?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeFeeRate.allocationSize(value)
        }
    }

    override fun write(value: FeeRate?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeFeeRate.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable HashableOutPoint, the same type the maps above use as a key. Here a null is
 * encodable through the tag byte, which the keys of the Boolean-valued map are not.
 */
public object FfiConverterOptionalTypeHashableOutPoint: FfiConverterRustBuffer<HashableOutPoint?> {
    override fun read(buf: ByteBuffer): HashableOutPoint? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeHashableOutPoint.read(buf)
    }

    override fun allocationSize(value: HashableOutPoint?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeHashableOutPoint.allocationSize(value)
        }
    }

    override fun write(value: HashableOutPoint?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeHashableOutPoint.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable HeaderNotification. A write followed by a read gives back null for null, and
 * otherwise whatever FfiConverterTypeHeaderNotification rebuilds.
 */
public object FfiConverterOptionalTypeHeaderNotification: FfiConverterRustBuffer<HeaderNotification?> {
    override fun read(buf: ByteBuffer): HeaderNotification? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeHeaderNotification.read(buf)
    }

    override fun allocationSize(value: HeaderNotification?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeHeaderNotification.allocationSize(value)
        }
    }

    override fun write(value: HeaderNotification?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeHeaderNotification.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable KeychainAndIndex as tag then payload. allocationSize and write branch on the
 * same null test, which keeps the counted size and the written bytes in step.
 */
public object FfiConverterOptionalTypeKeychainAndIndex: FfiConverterRustBuffer<KeychainAndIndex?> {
    override fun read(buf: ByteBuffer): KeychainAndIndex? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeKeychainAndIndex.read(buf)
    }

    override fun allocationSize(value: KeychainAndIndex?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeKeychainAndIndex.allocationSize(value)
        }
    }

    override fun write(value: KeychainAndIndex?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeKeychainAndIndex.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable LocalOutput. The LocalOutput list converter below uses the same element
 * converter, so a change to that encoding affects both.
 */
public object FfiConverterOptionalTypeLocalOutput: FfiConverterRustBuffer<LocalOutput?> {
    override fun read(buf: ByteBuffer): LocalOutput? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeLocalOutput.read(buf)
    }

    override fun allocationSize(value: LocalOutput?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeLocalOutput.allocationSize(value)
        }
    }

    override fun write(value: LocalOutput?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeLocalOutput.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable LockTime, with the presence byte placed before the FfiConverterTypeLockTime
 * payload.
 */
public object FfiConverterOptionalTypeLockTime: FfiConverterRustBuffer<LockTime?> {
    override fun read(buf: ByteBuffer): LockTime? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeLockTime.read(buf)
    }

    override fun allocationSize(value: LockTime?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeLockTime.allocationSize(value)
        }
    }

    override fun write(value: LockTime?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeLockTime.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable MerkleProof. A nonzero tag commits read to decoding a MerkleProof from the
 * bytes that follow, and it never falls back to null.
 */
public object FfiConverterOptionalTypeMerkleProof: FfiConverterRustBuffer<MerkleProof?> {
    override fun read(buf: ByteBuffer): MerkleProof? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeMerkleProof.read(buf)
    }

    override fun allocationSize(value: MerkleProof?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeMerkleProof.allocationSize(value)
        }
    }

    override fun write(value: MerkleProof?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeMerkleProof.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable Network. The tag byte sits before whatever the Network converter writes, so a
 * present value always costs one byte more than the bare Network encoding.
 */
public object FfiConverterOptionalTypeNetwork: FfiConverterRustBuffer<Network?> {
    override fun read(buf: ByteBuffer): Network? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeNetwork.read(buf)
    }

    override fun allocationSize(value: Network?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeNetwork.allocationSize(value)
        }
    }

    override fun write(value: Network?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeNetwork.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable OutputStatus behind the 0/1 presence byte.
 */
public object FfiConverterOptionalTypeOutputStatus: FfiConverterRustBuffer<OutputStatus?> {
    override fun read(buf: ByteBuffer): OutputStatus? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeOutputStatus.read(buf)
    }

    override fun allocationSize(value: OutputStatus?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeOutputStatus.allocationSize(value)
        }
    }

    override fun write(value: OutputStatus?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeOutputStatus.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable Policy. Nothing is written for a null Policy beyond the single 0 byte, and
 * read returns null after consuming just that byte.
 */
public object FfiConverterOptionalTypePolicy: FfiConverterRustBuffer<Policy?> {
    override fun read(buf: ByteBuffer): Policy? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypePolicy.read(buf)
    }

    override fun allocationSize(value: Policy?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypePolicy.allocationSize(value)
        }
    }

    override fun write(value: Policy?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypePolicy.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable Script. Both write branches begin with a one-byte put, which is why both
 * allocationSize branches begin from 1UL.
 */
public object FfiConverterOptionalTypeScript: FfiConverterRustBuffer<Script?> {
    override fun read(buf: ByteBuffer): Script? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeScript.read(buf)
    }

    override fun allocationSize(value: Script?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeScript.allocationSize(value)
        }
    }

    override fun write(value: Script?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeScript.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable SignOptions. Null and a present value are told apart only by the leading
 * byte.
 */
public object FfiConverterOptionalTypeSignOptions: FfiConverterRustBuffer<SignOptions?> {
    override fun read(buf: ByteBuffer): SignOptions? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeSignOptions.read(buf)
    }

    override fun allocationSize(value: SignOptions?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeSignOptions.allocationSize(value)
        }
    }

    override fun write(value: SignOptions?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeSignOptions.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable TapLeavesOptions. read must start at the offset where write started, because
 * the tag is the first byte consumed.
 */
public object FfiConverterOptionalTypeTapLeavesOptions: FfiConverterRustBuffer<TapLeavesOptions?> {
    override fun read(buf: ByteBuffer): TapLeavesOptions? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeTapLeavesOptions.read(buf)
    }

    override fun allocationSize(value: TapLeavesOptions?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeTapLeavesOptions.allocationSize(value)
        }
    }

    override fun write(value: TapLeavesOptions?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeTapLeavesOptions.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable Transaction. The Transaction list converter below uses the same element
 * converter but has no per-item tag, so its elements cannot be null.
 */
public object FfiConverterOptionalTypeTransaction: FfiConverterRustBuffer<Transaction?> {
    override fun read(buf: ByteBuffer): Transaction? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeTransaction.read(buf)
    }

    override fun allocationSize(value: Transaction?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeTransaction.allocationSize(value)
        }
    }

    override fun write(value: Transaction?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeTransaction.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable Tx as one presence byte followed, when present, by the FfiConverterTypeTx
 * encoding.
 */
public object FfiConverterOptionalTypeTx: FfiConverterRustBuffer<Tx?> {
    override fun read(buf: ByteBuffer): Tx? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeTx.read(buf)
    }

    override fun allocationSize(value: Tx?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeTx.allocationSize(value)
        }
    }

    override fun write(value: Tx?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeTx.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable TxDetails. allocationSize never calls the TxDetails converter for null, so
 * sizing a null costs nothing beyond the tag.
 */
public object FfiConverterOptionalTypeTxDetails: FfiConverterRustBuffer<TxDetails?> {
    override fun read(buf: ByteBuffer): TxDetails? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeTxDetails.read(buf)
    }

    override fun allocationSize(value: TxDetails?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeTxDetails.allocationSize(value)
        }
    }

    override fun write(value: TxDetails?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeTxDetails.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable TxOut, sharing FfiConverterTypeTxOut with the TxOut list and with the values
 * of the HashableOutPoint map.
 */
public object FfiConverterOptionalTypeTxOut: FfiConverterRustBuffer<TxOut?> {
    override fun read(buf: ByteBuffer): TxOut? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeTxOut.read(buf)
    }

    override fun allocationSize(value: TxOut?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeTxOut.allocationSize(value)
        }
    }

    override fun write(value: TxOut?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeTxOut.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable TxStatus. Tag 1 followed by the TxStatus bytes stands for a present value,
 * and a lone 0 stands for null.
 */
public object FfiConverterOptionalTypeTxStatus: FfiConverterRustBuffer<TxStatus?> {
    override fun read(buf: ByteBuffer): TxStatus? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeTxStatus.read(buf)
    }

    override fun allocationSize(value: TxStatus?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeTxStatus.allocationSize(value)
        }
    }

    override fun write(value: TxStatus?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeTxStatus.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable Txid, with the Txid bytes following tag 1. The Txid-keyed map writes its keys
 * without such a tag.
 */
public object FfiConverterOptionalTypeTxid: FfiConverterRustBuffer<Txid?> {
    override fun read(buf: ByteBuffer): Txid? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeTxid.read(buf)
    }

    override fun allocationSize(value: Txid?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeTxid.allocationSize(value)
        }
    }

    override fun write(value: Txid?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeTxid.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable UByte. A present 0u is written as tag 1 followed by the UByte, so it is not
 * mistaken for null even though both contain a zero byte.
 */
public object FfiConverterOptionalUByte: FfiConverterRustBuffer<UByte?> {
    override fun read(buf: ByteBuffer): UByte? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterUByte.read(buf)
    }

    override fun allocationSize(value: UByte?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterUByte.allocationSize(value)
        }
    }

    override fun write(value: UByte?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterUByte.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable UInt. The present case costs 1 plus the size FfiConverterUInt reports.
 */
public object FfiConverterOptionalUInt: FfiConverterRustBuffer<UInt?> {
    override fun read(buf: ByteBuffer): UInt? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterUInt.read(buf)
    }

    override fun allocationSize(value: UInt?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterUInt.allocationSize(value)
        }
    }

    override fun write(value: UInt?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterUInt.write(value, buf)
        }
    }
}

/**
 * Encodes a nullable ULong behind the presence byte. read and write delegate the value itself to
 * FfiConverterULong.
 */
public object FfiConverterOptionalULong: FfiConverterRustBuffer<ULong?> {
    override fun read(buf: ByteBuffer): ULong? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterULong.read(buf)
    }

    override fun allocationSize(value: ULong?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterULong.allocationSize(value)
        }
    }

    override fun write(value: ULong?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterULong.write(value, buf)
        }
    }
}

/**
 * Encodes a list of byte arrays as a 4-byte element count, then each array with its own length
 * prefix. Example: [[1, 2], []] costs 4 + (4 + 2) + (4 + 0) = 14 bytes.
 */
public object FfiConverterSequenceByteArray: FfiConverterRustBuffer<List<ByteArray>> {
    override fun read(buf: ByteBuffer): List<ByteArray> {
        // A negative count makes List throw IllegalArgumentException. A count larger than the data
        // ends in BufferUnderflowException when FfiConverterByteArray runs out of bytes.
        val len = buf.getInt()
        return List<ByteArray>(len) {
            FfiConverterByteArray.read(buf)
        }
    }

    override fun allocationSize(value: List<ByteArray>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterByteArray.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ByteArray>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // Items are written in list order, which is the same order, index 0 first, in which List's
        // initializer rebuilds them on read.
        value.iterator().forEach {
            FfiConverterByteArray.write(it, buf)
        }
    }
}

/**
 * Encodes a list of strings as the count, then each string in FfiConverterString's encoding. An
 * empty list is the 4-byte count 0 alone.
 */
public object FfiConverterSequenceString: FfiConverterRustBuffer<List<String>> {
    override fun read(buf: ByteBuffer): List<String> {
        val len = buf.getInt()
        return List<String>(len) {
            FfiConverterString.read(buf)
        }
    }

    override fun allocationSize(value: List<String>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterString.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterString.write(it, buf)
        }
    }
}

/**
 * Encodes a list of AddressInfo values. Unlike in the maps, equal elements are all kept in order,
 * because a list has no key for them to collide on.
 */
public object FfiConverterSequenceTypeAddressInfo: FfiConverterRustBuffer<List<AddressInfo>> {
    override fun read(buf: ByteBuffer): List<AddressInfo> {
        val len = buf.getInt()
        // List's initializer calls the lambda for indices 0 to len - 1 in turn, so the n-th item
        // read is the n-th item written.
        return List<AddressInfo>(len) {
            FfiConverterTypeAddressInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<AddressInfo>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAddressInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AddressInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeAddressInfo.write(it, buf)
        }
    }
}

/**
 * Encodes a list of Anchor values, count first. allocationSize builds a list of per-item sizes and
 * sums it, because items may differ in encoded size.
 */
public object FfiConverterSequenceTypeAnchor: FfiConverterRustBuffer<List<Anchor>> {
    override fun read(buf: ByteBuffer): List<Anchor> {
        val len = buf.getInt()
        return List<Anchor>(len) {
            FfiConverterTypeAnchor.read(buf)
        }
    }

    override fun allocationSize(value: List<Anchor>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAnchor.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Anchor>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeAnchor.write(it, buf)
        }
    }
}

/**
 * Encodes a list of BlockId values. write puts the count before iterating and then writes one
 * BlockId per element.
 */
public object FfiConverterSequenceTypeBlockId: FfiConverterRustBuffer<List<BlockId>> {
    override fun read(buf: ByteBuffer): List<BlockId> {
        val len = buf.getInt()
        return List<BlockId>(len) {
            FfiConverterTypeBlockId.read(buf)
        }
    }

    override fun allocationSize(value: List<BlockId>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeBlockId.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<BlockId>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeBlockId.write(it, buf)
        }
    }
}

/**
 * Encodes a list of CanonicalTx values and shares FfiConverterTypeCanonicalTx with the nullable
 * converter above. Items here carry no presence tag.
 */
public object FfiConverterSequenceTypeCanonicalTx: FfiConverterRustBuffer<List<CanonicalTx>> {
    override fun read(buf: ByteBuffer): List<CanonicalTx> {
        val len = buf.getInt()
        return List<CanonicalTx>(len) {
            FfiConverterTypeCanonicalTx.read(buf)
        }
    }

    override fun allocationSize(value: List<CanonicalTx>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeCanonicalTx.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<CanonicalTx>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeCanonicalTx.write(it, buf)
        }
    }
}

/**
 * Encodes a list of ChainChange values. Its size is 4 plus the reported size of each ChainChange.
 */
public object FfiConverterSequenceTypeChainChange: FfiConverterRustBuffer<List<ChainChange>> {
    override fun read(buf: ByteBuffer): List<ChainChange> {
        val len = buf.getInt()
        return List<ChainChange>(len) {
            FfiConverterTypeChainChange.read(buf)
        }
    }

    override fun allocationSize(value: List<ChainChange>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeChainChange.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ChainChange>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeChainChange.write(it, buf)
        }
    }
}

/**
 * Encodes a list of Condition values as the count followed by items back to back, with no per-item
 * length, so the end of an item is found only by decoding it.
 */
public object FfiConverterSequenceTypeCondition: FfiConverterRustBuffer<List<Condition>> {
    override fun read(buf: ByteBuffer): List<Condition> {
        val len = buf.getInt()
        return List<Condition>(len) {
            FfiConverterTypeCondition.read(buf)
        }
    }

    override fun allocationSize(value: List<Condition>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeCondition.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Condition>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeCondition.write(it, buf)
        }
    }
}

/**
 * Encodes a list of Conflict values. If reading fails on one item, buf is left partway through the
 * list, because earlier items have already been consumed.
 */
public object FfiConverterSequenceTypeConflict: FfiConverterRustBuffer<List<Conflict>> {
    override fun read(buf: ByteBuffer): List<Conflict> {
        val len = buf.getInt()
        return List<Conflict>(len) {
            FfiConverterTypeConflict.read(buf)
        }
    }

    override fun allocationSize(value: List<Conflict>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeConflict.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Conflict>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeConflict.write(it, buf)
        }
    }
}

/**
 * Encodes a list of Descriptor values, each written by FfiConverterTypeDescriptor, the same
 * converter the nullable Descriptor uses.
 */
public object FfiConverterSequenceTypeDescriptor: FfiConverterRustBuffer<List<Descriptor>> {
    override fun read(buf: ByteBuffer): List<Descriptor> {
        val len = buf.getInt()
        return List<Descriptor>(len) {
            FfiConverterTypeDescriptor.read(buf)
        }
    }

    override fun allocationSize(value: List<Descriptor>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeDescriptor.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Descriptor>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeDescriptor.write(it, buf)
        }
    }
}

/**
 * Encodes a list of EvictedTx values. For a non-negative count, read returns a list whose length
 * equals that count, because List(len) calls the initializer exactly len times.
 */
public object FfiConverterSequenceTypeEvictedTx: FfiConverterRustBuffer<List<EvictedTx>> {
    override fun read(buf: ByteBuffer): List<EvictedTx> {
        val len = buf.getInt()
        return List<EvictedTx>(len) {
            FfiConverterTypeEvictedTx.read(buf)
        }
    }

    override fun allocationSize(value: List<EvictedTx>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeEvictedTx.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<EvictedTx>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeEvictedTx.write(it, buf)
        }
    }
}

/**
 * Encodes a list of Input values in the count-then-items layout.
 */
public object FfiConverterSequenceTypeInput: FfiConverterRustBuffer<List<Input>> {
    override fun read(buf: ByteBuffer): List<Input> {
        val len = buf.getInt()
        return List<Input>(len) {
            FfiConverterTypeInput.read(buf)
        }
    }

    override fun allocationSize(value: List<Input>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeInput.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Input>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeInput.write(it, buf)
        }
    }
}

/**
 * Encodes a list of LocalOutput values. The count is value.size written as a 4-byte Int, and read
 * repeats exactly that many times.
 */
public object FfiConverterSequenceTypeLocalOutput: FfiConverterRustBuffer<List<LocalOutput>> {
    override fun read(buf: ByteBuffer): List<LocalOutput> {
        val len = buf.getInt()
        return List<LocalOutput>(len) {
            FfiConverterTypeLocalOutput.read(buf)
        }
    }

    override fun allocationSize(value: List<LocalOutput>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeLocalOutput.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<LocalOutput>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeLocalOutput.write(it, buf)
        }
    }
}

/**
 * Encodes a list of plain OutPoint values through FfiConverterTypeOutPoint, which is a separate
 * converter from the HashableOutPoint one the maps use.
 */
public object FfiConverterSequenceTypeOutPoint: FfiConverterRustBuffer<List<OutPoint>> {
    override fun read(buf: ByteBuffer): List<OutPoint> {
        val len = buf.getInt()
        return List<OutPoint>(len) {
            FfiConverterTypeOutPoint.read(buf)
        }
    }

    override fun allocationSize(value: List<OutPoint>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeOutPoint.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<OutPoint>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeOutPoint.write(it, buf)
        }
    }
}

/**
 * Encodes a list of PsbtFinalizeException values, each through FfiConverterTypePsbtFinalizeError.
 * FfiConverterOptionalSequenceTypePsbtFinalizeError wraps this converter with a presence tag.
 */
public object FfiConverterSequenceTypePsbtFinalizeError: FfiConverterRustBuffer<List<PsbtFinalizeException>> {
    override fun read(buf: ByteBuffer): List<PsbtFinalizeException> {
        val len = buf.getInt()
        return List<PsbtFinalizeException>(len) {
            FfiConverterTypePsbtFinalizeError.read(buf)
        }
    }

    override fun allocationSize(value: List<PsbtFinalizeException>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypePsbtFinalizeError.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<PsbtFinalizeException>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypePsbtFinalizeError.write(it, buf)
        }
    }
}

/**
 * Encodes a list of ScriptAmount values, with the count written before the first item.
 */
public object FfiConverterSequenceTypeScriptAmount: FfiConverterRustBuffer<List<ScriptAmount>> {
    override fun read(buf: ByteBuffer): List<ScriptAmount> {
        val len = buf.getInt()
        return List<ScriptAmount>(len) {
            FfiConverterTypeScriptAmount.read(buf)
        }
    }

    override fun allocationSize(value: List<ScriptAmount>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeScriptAmount.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ScriptAmount>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeScriptAmount.write(it, buf)
        }
    }
}

/**
 * Encodes a list of Transaction values. It cannot hold null items, unlike the nullable single
 * Transaction above.
 */
public object FfiConverterSequenceTypeTransaction: FfiConverterRustBuffer<List<Transaction>> {
    override fun read(buf: ByteBuffer): List<Transaction> {
        val len = buf.getInt()
        return List<Transaction>(len) {
            FfiConverterTypeTransaction.read(buf)
        }
    }

    override fun allocationSize(value: List<Transaction>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeTransaction.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Transaction>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeTransaction.write(it, buf)
        }
    }
}

/**
 * Encodes a list of Tx values, one FfiConverterTypeTx encoding per element after the count.
 */
public object FfiConverterSequenceTypeTx: FfiConverterRustBuffer<List<Tx>> {
    override fun read(buf: ByteBuffer): List<Tx> {
        val len = buf.getInt()
        return List<Tx>(len) {
            FfiConverterTypeTx.read(buf)
        }
    }

    override fun allocationSize(value: List<Tx>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeTx.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Tx>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeTx.write(it, buf)
        }
    }
}

/**
 * Encodes a list of TxIn values in the count-then-items layout.
 */
public object FfiConverterSequenceTypeTxIn: FfiConverterRustBuffer<List<TxIn>> {
    override fun read(buf: ByteBuffer): List<TxIn> {
        val len = buf.getInt()
        return List<TxIn>(len) {
            FfiConverterTypeTxIn.read(buf)
        }
    }

    override fun allocationSize(value: List<TxIn>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeTxIn.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<TxIn>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeTxIn.write(it, buf)
        }
    }
}

/**
 * Encodes a list of TxOut values. The same element converter also encodes the TxOut map values and
 * the nullable TxOut.
 */
public object FfiConverterSequenceTypeTxOut: FfiConverterRustBuffer<List<TxOut>> {
    override fun read(buf: ByteBuffer): List<TxOut> {
        val len = buf.getInt()
        return List<TxOut>(len) {
            FfiConverterTypeTxOut.read(buf)
        }
    }

    override fun allocationSize(value: List<TxOut>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeTxOut.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<TxOut>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeTxOut.write(it, buf)
        }
    }
}

/**
 * Encodes a list of UnconfirmedTx values. The element count comes first, so read knows how many to
 * decode.
 */
public object FfiConverterSequenceTypeUnconfirmedTx: FfiConverterRustBuffer<List<UnconfirmedTx>> {
    override fun read(buf: ByteBuffer): List<UnconfirmedTx> {
        val len = buf.getInt()
        return List<UnconfirmedTx>(len) {
            FfiConverterTypeUnconfirmedTx.read(buf)
        }
    }

    override fun allocationSize(value: List<UnconfirmedTx>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeUnconfirmedTx.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<UnconfirmedTx>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeUnconfirmedTx.write(it, buf)
        }
    }
}

/**
 * Encodes a list of WalletEvent values, written and read in list order.
 */
public object FfiConverterSequenceTypeWalletEvent: FfiConverterRustBuffer<List<WalletEvent>> {
    override fun read(buf: ByteBuffer): List<WalletEvent> {
        val len = buf.getInt()
        return List<WalletEvent>(len) {
            FfiConverterTypeWalletEvent.read(buf)
        }
    }

    override fun allocationSize(value: List<WalletEvent>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeWalletEvent.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<WalletEvent>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeWalletEvent.write(it, buf)
        }
    }
}

/**
 * Encodes a list of UInt values. The total is 4 plus the size FfiConverterUInt reports for each
 * element.
 */
public object FfiConverterSequenceUInt: FfiConverterRustBuffer<List<UInt>> {
    override fun read(buf: ByteBuffer): List<UInt> {
        val len = buf.getInt()
        return List<UInt>(len) {
            FfiConverterUInt.read(buf)
        }
    }

    override fun allocationSize(value: List<UInt>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterUInt.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<UInt>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterUInt.write(it, buf)
        }
    }
}

/**
 * Encodes a list of ULong values, written and read one by one through FfiConverterULong in list
 * order.
 */
public object FfiConverterSequenceULong: FfiConverterRustBuffer<List<ULong>> {
    override fun read(buf: ByteBuffer): List<ULong> {
        val len = buf.getInt()
        return List<ULong>(len) {
            FfiConverterULong.read(buf)
        }
    }

    override fun allocationSize(value: List<ULong>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterULong.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ULong>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterULong.write(it, buf)
        }
    }
}
