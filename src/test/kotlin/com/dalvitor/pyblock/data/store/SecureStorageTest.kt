/*
 * Checks SealedFile and SecurePrefs under Robolectric, with KeystoreStandIn installed before each
 * test. The sealed-file test writes a secret and reads it back through a new instance, then checks
 * that the bytes under noBackupFilesDir don't hold the plaintext. It also checks that a renamed
 * copy and a one-byte change both read as null, and that wipe deletes the file. The prefs test
 * covers moving a legacy prefs file in, hidden names and values in the backing prefs, removal, and
 * a mode in which names stay plain.
 */
package com.dalvitor.pyblock.data.store

import android.content.Context
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Sealed files and secure prefs: what goes in comes back, and nothing readable lands on disk. */
@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
    private lateinit var ctx: Context

    @Before
    fun setUp() {
        // Installed before the first SealedFile or SecurePrefs is made, as both seal their data
        // under keystore keys.
        KeystoreStandIn.install()
        ctx = RuntimeEnvironment.getApplication()
    }

    @Test
    fun sealedFileRoundTripTamperAndWipe() {
        // The first argument is the file name under noBackupFilesDir; the second is the key alias.
        val f = SealedFile(ctx, "t.v1", "t_alias")
        // A file that does not exist yet reads as null.
        assertNull(f.read())
        val secret = "verified contacts".toByteArray()
        assertTrue(f.write(secret))
        // A new instance with the same name and alias reads the secret back, so the data comes
        // from disk and not from f's memory.
        assertArrayEquals(secret, SealedFile(ctx, "t.v1", "t_alias").read())
        val disk = File(ctx.noBackupFilesDir, "t.v1")
        // ISO_8859_1 turns each byte into one character, so any bytes can be searched as text.
        assertFalse(String(disk.readBytes(), Charsets.ISO_8859_1).contains("verified"))
        // Flipping one byte, or opening it as another file, fails the tag.
        val bytes = disk.readBytes()
        // The copy is taken before the byte flip below, so u.v1 holds valid sealed bytes under
        // another name.
        disk.copyTo(File(ctx.noBackupFilesDir, "u.v1"))
        assertNull(SealedFile(ctx, "u.v1", "t_alias").read())
        // Flips the lowest bit of the last byte.
        bytes[bytes.size - 1] = (bytes.last().toInt() xor 1).toByte()
        disk.writeBytes(bytes)
        assertNull(f.read())
        // Writing again over a damaged file works, and wipe then has a valid file to delete.
        assertTrue(f.write(secret))
        f.wipe()
        assertFalse(disk.exists())
        assertNull(f.read())
    }

    @Test
    fun securePrefsRoundTripSealedAndMigrated() {
        // commit() writes at once, so the legacy entries are there when open runs.
        ctx.getSharedPreferences("sp_legacy", Context.MODE_PRIVATE).edit()
            .putString("peer_old", "7:100").putLong("n", 42L).commit()
        // Opens sp_enc as the sealed store and moves in what sp_legacy holds.
        val p = SecurePrefs.open(ctx, "sp_enc", "sp_legacy")
        p.edit().putString("s:peerkey", "session-json").putLong("due", 5L).putBoolean("on", true)
            .putStringSet("ids", setOf("a", "b")).commit()
        assertEquals("session-json", p.getString("s:peerkey", null))
        assertEquals(setOf("a", "b"), p.getStringSet("ids", null))
        // Moved from the legacy store, types kept, legacy emptied.
        assertEquals(mapOf("peer_old" to "7:100", "n" to 42L, "s:peerkey" to "session-json", "due" to 5L,
            "on" to true, "ids" to setOf("a", "b")), p.all)
        assertTrue(ctx.getSharedPreferences("sp_legacy", Context.MODE_PRIVATE).all.isEmpty())
        // On disk neither names nor values show.
        val raw = ctx.getSharedPreferences("sp_enc", Context.MODE_PRIVATE).all
        // Six raw entries: the two moved from the legacy store plus the four written above, one
        // entry per name.
        assertEquals(6, raw.size)
        assertFalse(raw.toString().contains("peer") || raw.toString().contains("session"))
        p.edit().remove("due").commit()
        assertFalse(p.contains("due"))
        // Once removed, the name gives the caller's default back.
        assertEquals(-1L, p.getLong("due", -1L))

        // Without sealed names the name stays as given; the value is still sealed.
        val q = SecurePrefs.open(ctx, "sp_plainnames", "sp_none", encryptNonce = false)
        q.edit().putString("read_up_to", "{\"a\":1}").commit()
        val rawQ = ctx.getSharedPreferences("sp_plainnames", Context.MODE_PRIVATE).all
        assertEquals(setOf("read_up_to"), rawQ.keys)
        // The single stored value does not show the plaintext JSON.
        assertFalse(rawQ.values.single().toString().contains("\"a\""))
        assertEquals("{\"a\":1}", q.getString("read_up_to", null))
        q.edit().clear().commit()
        assertTrue(q.all.isEmpty())
    }
}
