package com.dalvitor.pyblock.data.net

/** Persistent storage for the queue's serialized form. */
interface ModerationStore {
    /**
     * Null means nothing stored, and the queue starts empty.
     */
    fun read(): String?
    fun write(text: String)
}
