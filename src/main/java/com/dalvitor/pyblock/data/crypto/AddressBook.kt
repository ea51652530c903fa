package com.dalvitor.pyblock.data.crypto

import android.content.Context
import java.util.UUID

/** Saved plain addresses, each with an optional name. */
object AddressBook {
    private val store = PrefsList("pyblock_address_book", AddressEntry.serializer())

    /** Reads the book into memory (call it off the main thread), so later lookups need no disk read. */
    fun load(ctx: Context) {
        store.read(ctx)
    }

    /** Every saved address, in the order they were added. */
    @Synchronized
    fun all(ctx: Context): List<AddressEntry> = store.read(ctx)

    /** The entry saved for [address] (compared as stored, i.e. normalized), or null. */
    fun entry(ctx: Context, address: String): AddressEntry? = all(ctx).firstOrNull { it.address == address }

    /**
     * Saves [address] under [name], or renames its entry (a blank name keeps the one it had). Null
     * when [address] is not a valid address or the book could not be written.
     */
    @Synchronized
    fun upsert(ctx: Context, name: String, address: String): AddressEntry? {
        if (!AddressCheck.isValid(address)) return null
        return store.upsert(ctx, { it.address == address }, { it.copy(name = name.trim().ifBlank { it.name }) }) {
            AddressEntry(UUID.randomUUID().toString(), name.trim(), address, System.currentTimeMillis())
        }
    }

    /** Removes the entry with [id]; nothing happens when there is none. */
    @Synchronized
    fun remove(ctx: Context, id: String) {
        store.removeIf(ctx) { it.id == id }
    }
}
