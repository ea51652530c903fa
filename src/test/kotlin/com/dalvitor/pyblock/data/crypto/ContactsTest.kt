package com.dalvitor.pyblock.data.crypto

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The address book job: saving, naming, looking up and removing addresses and PayNyms. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val code = "PM8TJS2JxQ5ztXUpBBRnpTbcUXbUHy2T1abfrb3KkAAtMEGNbey4oumH7Hc578WgQJhPjBxteQ5GHHToTYHE3A1w6p7tU6KSoFmWBVbFGjKPisZDbP97"

    @Test fun savesNamesAndRemovesContacts() {
        // Typed in upper case from a QR: stored and found in its normal form.
        val addr = Contacts.upsert(ctx, "anna", "BC1QMY63MJADTW8NHZL69UKDEPWZSYVV4YEX5QLMKD")!!
        assertEquals("bc1qmy63mjadtw8nhzl69ukdepwzsyvv4yex5qlmkd", addr.value)
        val nym = Contacts.upsert(ctx, "", code)!!
        assertEquals(PaynymName.cosmic(code), nym.name)
        // Renaming keeps one entry per value.
        Contacts.upsert(ctx, "Bob", code)
        assertEquals(listOf("anna", "Bob"), Contacts.all(ctx).map { it.name })
        assertEquals("Bob", Contacts.nameFor(ctx, code))
        assertEquals("anna", Contacts.nameFor(ctx, "bc1qmy63mjadtw8nhzl69ukdepwzsyvv4yex5qlmkd"))
        // Not saved: a payment code still gets its cosmic handle, a plain address nothing.
        assertNull(Contacts.nameFor(ctx, "1LoVGDgRs9hTfTNJNuXKSpywcbdvwRXpmK"))
        // Invalid values are refused.
        assertNull(Contacts.upsert(ctx, "x", "1LoVGDgRs9hTfTNJNuXKSpywcbdvwRXpmL"))
        assertNull(Contacts.upsert(ctx, "x", code.dropLast(1) + "8"))
        Contacts.remove(ctx, Contacts.contactFor(ctx, code)!!)
        assertEquals(listOf("anna"), Contacts.all(ctx).map { it.name })
    }
}
