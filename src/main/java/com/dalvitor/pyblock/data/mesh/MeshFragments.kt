package com.dalvitor.pyblock.data.mesh

/**
 * True when an inbound mesh frame may be dispatched straight to its type
 * handler instead of going through the fragment assembler.
 *
 * FRAGMENT (type 32) must NEVER take that path: a single fragment's bytes are
 * a slice of a LOGICAL package, so it must not be decoded as if it were whole.
 * Every other type carries a complete package in its payload.
 */
internal fun meshHandledWhole(type: Int): Boolean =
    when (type) {
        // Fragments go to the assembler. Only the reassembled frame is decoded, by its original
        // type.
        32 -> false
        else -> true
    }
