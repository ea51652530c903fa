package com.dalvitor.pyblock.data.crypto

import android.content.Context
import java.text.Collator

object Contacts {

    /**
     * At SECONDARY strength case is ignored but accents are not, so "anna" sorts equal to "Anna"
     * but apart from "änna".
     */
    private val collator = Collator.getInstance().apply { strength = Collator.SECONDARY }

    /** Every saved contact (PayNyms + addresses), sorted by name. */
    fun all(ctx: Context): List<Contact> {
        val paynyms = PaynymBook.all(ctx).map {
            Contact(
                id = it.id, name = it.displayName, value = it.code,
                isPaynym = true, named = it.alias.isNotBlank(),
            )
        }
        val addresses = AddressBook.all(ctx).map {
            Contact(
                id = it.id, name = it.displayName, value = it.address,
                isPaynym = false, named = it.name.isNotBlank(),
            )
        }
        // The sort is stable, so on equal names PayNyms stay ahead of addresses.
        return (paynyms + addresses).sortedWith(compareBy(collator) { it.name })
    }

    /** The contact for a raw value, or null if unsaved. */
    fun contactFor(ctx: Context, value: String): Contact? {
        val v = value.trim()
        if (v.isEmpty()) return null
        return if (PaymentCode.looksLikePaymentCode(v)) {
            PaynymBook.contactForCode(ctx, v)?.let {
                Contact(it.id, it.displayName, it.code, true, it.alias.isNotBlank())
            }
        } else {
            // Normalized the same way as in upsert, so a lookup finds the stored form.
            AddressBook.entry(ctx, AddressCheck.normalize(v))?.let {
                Contact(it.id, it.displayName, it.address, false, it.name.isNotBlank())
            }
        }
    }

    /**
     * Resolved symbolic name for a value (address or payment code) —
     * saved name if any, else a deterministic cosmic handle for a
     * payment code, else null (plain address stays shown as-is).
     */
    fun nameFor(ctx: Context, value: String): String? {
        // An unaliased PayNym still returns its placeholder name here, because it is a PayNym.
        // Only a plain address with no user-given name falls through to null.
        contactFor(ctx, value)?.let { if (it.named || it.isPaynym) return it.name }
        val v = value.trim()
        return if (PaymentCode.looksLikePaymentCode(v)) PaynymName.cosmic(v) else null
    }

    /** True if [value] is a valid address or BIP47 payment code. */
    fun isValidValue(value: String): Boolean {
        val v = value.trim()
        // The shape check alone is not enough; the code must also decode.
        return if (PaymentCode.looksLikePaymentCode(v)) PaymentCode.decode(v) != null
        else AddressCheck.isValid(v)
    }

    /**
     * Save or rename a contact by its value. Returns the stored
     * [Contact], or null if it could not be stored.
     */
    fun upsert(ctx: Context, name: String, value: String): Contact? {
        val v = value.trim()
        return if (PaymentCode.looksLikePaymentCode(v)) {
            PaynymBook.upsert(ctx, name, v)?.let {
                Contact(it.id, it.displayName, it.code, true, it.alias.isNotBlank())
            }
        } else {
            AddressBook.upsert(ctx, name, AddressCheck.normalize(v))?.let {
                Contact(it.id, it.displayName, it.address, false, it.name.isNotBlank())
            }
        }
    }

    fun remove(ctx: Context, c: Contact) {
        // The id is only looked up in the book that matches the contact's kind.
        if (c.isPaynym) PaynymBook.remove(ctx, c.id) else AddressBook.remove(ctx, c.id)
    }
}
