/*
 * Checks QR-based contact verification at the data level. A QR text is built from a fingerprint
 * and nickname, parsed back and saved. Label lookup then decides whether a peer under that name is
 * the saved contact or an impostor. Malformed QR texts must parse to null.
 */
package com.dalvitor.pyblock.data.mesh

import com.dalvitor.pyblock.stubs.KeystoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Mesh contact verification by QR at the data level. */
@RunWith(RobolectricTestRunner::class)
class MeshJobsTest {

    /**
     * Bob's fingerprint, 64 hex characters.
     */
    private val bobFp = "ab".repeat(32)

    @Test
    fun aScannedQrSavesTheContactAndAnotherKeyUnderItsNameIsAnImpostor() {
        KeystoreStandIn.install()
        MeshContacts.init(RuntimeEnvironment.getApplication())
        // The fingerprint goes in upper case, but the lookups below use the lower-case form, and
        // the test expects them to match.
        val (fp, nick) = MeshContacts.parseQr(MeshContacts.qrText(bobFp.uppercase(), "Bob Smith"))!!
        MeshContacts.save(fp, nick, "qr")
        val contacts = MeshContacts.contacts.value
        assertEquals("Bob Smith", MeshContacts.contactFor(bobFp, contacts)?.name)
        assertEquals(MeshContacts.Label.Plain, MeshContacts.labelFor("p1", "Bob Smith", emptyMap(), contacts, bobFp))
        // The same nickname with a different 64-hex fingerprint must come back as Impostor, not
        // Plain.
        assertTrue(MeshContacts.labelFor("p2", "Bob Smith", emptyMap(), contacts, "cd".repeat(32)) is MeshContacts.Label.Impostor)
        // Malformed codes are refused whole: a repeated parameter, a short fingerprint, another version.
        val qr = MeshContacts.qrText(bobFp, "Bob")
        assertNull(MeshContacts.parseQr("$qr&fp=$bobFp"))
        // drop(2) removes two hex digits, leaving a 62-character fingerprint.
        assertNull(MeshContacts.parseQr(qr.replace(bobFp, bobFp.drop(2))))
        assertNull(MeshContacts.parseQr(qr.replace("v=1", "v=2")))
    }
}
