package com.dalvitor.pyblock.data.crypto

import android.content.Context
import java.util.UUID

/** The saved PayNyms: payment codes the user keeps, with an optional alias each. */
object PaynymBook {
    private val store = PrefsList("pyblock_paynym_book", PaynymContact.serializer())

    /** Every saved PayNym, in the order they were added. */
    @Synchronized
    fun all(ctx: Context): List<PaynymContact> = store.read(ctx)

    /** The saved contact for [code], or null. */
    fun contactForCode(ctx: Context, code: String): PaynymContact? {
        val c = code.trim()
        return all(ctx).firstOrNull { it.code == c }
    }

    /**
     * Saves [code] under [alias], or renames the contact that has it (a blank alias keeps the name
     * it had). Null when [code] is not a valid payment code or the book could not be written.
     */
    @Synchronized
    fun upsert(ctx: Context, alias: String, code: String): PaynymContact? {
        val c = code.trim()
        if (!PaymentCode.isCode(c)) return null
        return store.upsert(ctx, { it.code == c }, { it.copy(alias = alias.trim().ifBlank { it.alias }) }) {
            PaynymContact(UUID.randomUUID().toString(), alias.trim(), c, System.currentTimeMillis())
        }
    }

    /** Removes the contact with [id]; nothing happens when there is none. */
    @Synchronized
    fun remove(ctx: Context, id: String) {
        store.removeIf(ctx) { it.id == id }
    }
}
