/*
 * Tests the wallet bindings on mainnet single-key descriptors, end to end. One test checks that
 * wpkh and pkh descriptors of one key give its addresses, and that bad descriptors and addresses
 * fail with their own exception types. The other builds a funding transaction with bitcoin-kmp and
 * hands its second output to a wallet as a foreign UTXO. It drains that output to a P2PKH address
 * through a PSBT that is serialized and parsed again, then signed, finalized and extracted. It
 * then checks the outputs, the witness, the fee and the fee rate, and verifies the spend against
 * bitcoin-kmp's script rules.
 */
package org.pelrador

import fr.acinq.bitcoin.PrivateKey
import fr.acinq.bitcoin.Satoshi
import fr.acinq.bitcoin.ScriptFlags
import fr.acinq.bitcoin.Transaction as KTransaction
import fr.acinq.bitcoin.TxIn as KTxIn
import fr.acinq.bitcoin.TxOut as KTxOut
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The wallet library's bindings over its stand-in: keys to addresses, and a PSBT from build to broadcastable tx. */
class WalletBindingsTest {
    // The private key 1: its compressed public key is the curve's generator, whose addresses are well known.
    private val wif = "KwDiBf89QgGbjEhKnhXJuH7LrciVrZi3qYjgd9M7rFU73sVHnoWn"

    /**
     * Each call makes a new mainnet wallet with its own in-memory persister.
     */
    private fun wallet(desc: String) = Wallet.createSingle(Descriptor(desc, NetworkKind.MAIN), Network.BITCOIN, Persister.newInMemory())

    @Test
    fun singleKeyDescriptorsGiveTheKeysAddresses() {
        assertEquals("bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4", wallet("wpkh($wif)").peekAddress(KeychainKind.EXTERNAL, 0u).address.toString())
        assertEquals("1BgGZ9tcN4rm9KBzDn7KprQz87SZ26SAMH", wallet("pkh($wif)").peekAddress(KeychainKind.EXTERNAL, 0u).address.toString())
        // Three rejected forms: the key with its last character replaced, a checksum that does not
        // match, and a wrapped sh() form.
        for (bad in listOf("wpkh(${wif.dropLast(1)}x)", "wpkh($wif)#qqqqqqqq", "sh(wpkh($wif))")) {
            try { Descriptor(bad, NetworkKind.MAIN); fail(bad) } catch (e: DescriptorException) { }
        }
        // The address above with its last character changed, so its bech32 checksum fails.
        try { Address("bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t5", Network.BITCOIN); fail() } catch (e: AddressParseException.Bech32) { }
        // A testnet address, well formed but refused on Network.BITCOIN, gives a different
        // exception type than a bad checksum.
        try { Address("tb1qw508d6qejxtdg4y5r3zarvary0c5xw7kxpjzsx", Network.BITCOIN); fail() } catch (e: AddressParseException.NetworkValidation) { }
    }

    @Test
    fun foreignUtxoDrainsThroughAPsbtRoundTrip() {
        val w = wallet("wpkh($wif)")
        val spk = w.peekAddress(KeychainKind.EXTERNAL, 0u).address.scriptPubkey()
        // A funding transaction from elsewhere paying the key 100,000 sats.
        val funding = KTransaction(2, listOf(KTxIn(fr.acinq.bitcoin.OutPoint(fr.acinq.bitcoin.TxId(ByteArray(32) { 7 }), 0), 0xFFFFFFFFL)),
            listOf(KTxOut(Satoshi(1_000), ByteArray(0) + 0x51), KTxOut(Satoshi(100_000), spk.toBytes())), 0)
        val fundingTx = Transaction(KTransaction.write(funding))
        val out = fundingTx.output()[1]
        // Only the first two fields are set, to the funding transaction and the output it pays;
        // every other field is empty or null.
        val input = Input(fundingTx, out, emptyMap(), null, null, null, emptyMap(), null, null, emptyMap(), emptyMap(),
            emptyMap(), emptyMap(), null, emptyMap(), emptyMap(), emptyMap(), null, null, emptyMap(), emptyMap())
        val dest = Address("1BgGZ9tcN4rm9KBzDn7KprQz87SZ26SAMH", Network.BITCOIN).scriptPubkey()
        // manuallySelectedOnly keeps the wallet's own coins out, so the foreign output is the only
        // input. drainTo sends all of it, less the fee, to dest.
        val unsigned = TxBuilder().feeRate(FeeRate.fromSatPerVb(2u)).manuallySelectedOnly()
            .addForeignUtxo(OutPoint(fundingTx.computeTxid(), 1u), input, 107u).drainTo(dest).finish(w)

        // Exported as base64 and read back (air gap), then signed and finalized.
        val psbt = Psbt(unsigned.serialize())
        // sign changes psbt in place, which is why the same object is finalized next.
        assertTrue(w.sign(psbt, SignOptions(false, null, false, true, true, true, null)))
        val finalized = psbt.finalize()
        assertTrue(finalized.couldFinalize)
        val tx = finalized.psbt.extractTx()
        assertEquals(1, tx.output().size)
        // A P2WPKH spend's witness holds two items: the signature and the public key.
        assertEquals(2, tx.input()[0].witness.size)
        // The fee is the one input less the one output. For example, 110 vbytes at 2 sat/vB would
        // leave 99,780.
        val fee = 100_000L - tx.output()[0].value.toSat().toLong()
        assertEquals(fee, finalized.psbt.fee().toLong())
        assertEquals(2.0, fee.toDouble() / tx.vsize().toLong(), 0.1)
        // The signature holds under the consensus script rules.
        KTransaction.correctlySpends(KTransaction.read(tx.serialize()), listOf(funding), ScriptFlags.STANDARD_SCRIPT_VERIFY_FLAGS)

        // A PSBT another key signed is not ours to finalize.
        val other = wallet("wpkh(${PrivateKey(ByteArray(32) { 2 }).toBase58(0x80.toByte())})")
        // A new PSBT parsed from the unsigned bytes, so it holds none of the first wallet's
        // signature.
        val fresh = Psbt(unsigned.serialize())
        assertFalse(other.sign(fresh, null))
        assertFalse(fresh.finalize().couldFinalize)
        // One string is not base64, and the other is not a PSBT.
        for (bad in listOf("not base64!", "AAAA")) try { Psbt(bad); fail(bad) } catch (e: PsbtParseException) { }
    }
}
