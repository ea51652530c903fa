/*
 * Checks AddressCheck against mainnet Bitcoin addresses in the legacy, script-hash, segwit v0 and
 * taproot forms. It also checks how AddressCheck normalizes pasted or grouped input, and the
 * localized message problem returns for each kind of malformed address.
 */
package com.dalvitor.pyblock.data.crypto

import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.store.AppStrings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Recipient checks: valid mainnet forms pass, each malformed kind gets its own message. */
@RunWith(RobolectricTestRunner::class)
class AddressCheckTest {
    /**
     * Reads a string resource from the application context, which is the text problem is expected
     * to return.
     */
    private fun msg(id: Int) = ApplicationProvider.getApplicationContext<android.content.Context>().getString(id)

    @Test fun validFormsAndNormalizing() {
        for (a in listOf("1LoVGDgRs9hTfTNJNuXKSpywcbdvwRXpmK", "3D9iyFHi1Zs9KoyynUfrL82rGhJfYTfSG4",
            "bc1qmy63mjadtw8nhzl69ukdepwzsyvv4yex5qlmkd",
            "bc1p0xlxvlhemja6c4dqv22uapctqupfhlxm9h8z3k2e72q4k9hcz7vqzk5jj0")) {
            assertTrue(a, AddressCheck.isValid(a))
            assertNull(AddressCheck.problem(a))
        }
        // A QR's upper-case bech32 and the grouped display form both come back to the address.
        assertEquals("bc1qmy63mjadtw8nhzl69ukdepwzsyvv4yex5qlmkd",
            AddressCheck.normalize(" BC1QMY63MJADTW8NHZL69UKDEPWZSYVV4YEX5QLMKD "))
        assertEquals("1LoVGDgRs9hTfTNJNuXKSpywcbdvwRXpmK",
            AddressCheck.normalize(AddressCheck.grouped("1LoVGDgRs9hTfTNJNuXKSpywcbdvwRXpmK")))
    }

    @Test fun malformedAddressesAreExplained() {
        // AppStrings is initialized with the application context before problem is asked for any
        // message.
        AppStrings.init(ApplicationProvider.getApplicationContext())
        // Each case changes one thing: a last character that breaks the checksum, upper and lower
        // case mixed in one bech32 string, a testnet prefix, a truncated length, or no known form
        // at all.
        val cases = mapOf(
            "1LoVGDgRs9hTfTNJNuXKSpywcbdvwRXpmL" to R.string.addr_problem_checksum,
            "bc1qmy63mjadtw8nhzl69ukdepwzsyvv4yex5qlmke" to R.string.addr_problem_checksum,
            "bc1QMY63mjadtw8nhzl69ukdepwzsyvv4yex5qlmkd" to R.string.addr_problem_mixed_case,
            "tb1qw508d6qejxtdg4y5r3zarvary0c5xw7kxpjzsx" to R.string.addr_problem_testnet,
            "1LoVGDgRs9" to R.string.addr_problem_length,
            "hello" to R.string.addr_problem_unknown,
        )
        for ((a, id) in cases) {
            assertFalse(a, AddressCheck.isValid(a))
            assertEquals(a, msg(id), AddressCheck.problem(a))
        }
        // Empty input yields no message at all rather than one of the error texts.
        assertNull(AddressCheck.problem(""))
    }
}
