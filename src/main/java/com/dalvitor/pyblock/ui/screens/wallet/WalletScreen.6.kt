package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.VanityCrypto
import com.dalvitor.pyblock.data.wallet.CbfCheckpoints
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.data.wallet.WalletVault
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clearClipboardAfterSecretPaste
import java.util.UUID

// Pasting and importing a WIF private key, and creating a new random wallet.
// Members used here but declared elsewhere in the file:
//   private fun readWifInput(state: MutableState<String>): String
//   private fun setWifInput(state: MutableState<String>, s: String)
//   private fun setErrorText(state: MutableState<String>, s: String)
//   private fun setAddressText(state: MutableState<String>, s: String)
private fun pasteClipboardWif(
    clipboard: ClipboardManager,
    context: Context,
    wifInput: MutableState<String>,
) {
    // A clipboard with no text leaves the input unchanged. The clipboard is only cleared after a
    // value was actually pasted.
    clipboard.getText()?.text?.let {
        setWifInput(wifInput, it.trim())
        clearClipboardAfterSecretPaste(context)
    }
}

private fun confirmWifImport(
    ctx: Context,
    wifInput: MutableState<String>,
    address: MutableState<String>,
    error: MutableState<String>,
) {
    Haptics.thock()
    // The input is trimmed again in importFromWif, so surrounding whitespace never reaches the
    // decoder or the store.
    val addr = importFromWif(ctx, readWifInput(wifInput))
    if (addr != null) {
        Haptics.success()
        setAddressText(address, addr)
    } else {
        Haptics.error()
        setErrorText(error, ctx.getString(R.string.wallet_import_invalid))
    }
}

private fun importFromWif(
    ctx: Context,
    wif: String,
): String? {
    val decoded = VanityCrypto.decodeWif(wif.trim()) ?: return null
    val (key, compressed) = decoded
    // The compression flag decoded from the WIF picks the public key form, and the address depends
    // on that form.
    val pub = if (compressed) VanityCrypto.compressedPubkey(key) else VanityCrypto.uncompressedPubkey(key)
    val addr = pub?.let { VanityCrypto.p2pkhAddress(it) } ?: return null
    val wallet =
        VanityWallet(
            id = UUID.randomUUID().toString(),
            label = "imported",
            address = addr,
            compressed = compressed,
            birthday = CbfCheckpoints.EARLIEST,
        )
    // Whenever the store rejects the wallet, no address is returned, so the caller reports the
    // import as invalid.
    if (!WalletStore.add(ctx, wallet, wif.trim())) return null
    return addr
}

fun createRandomWallet(
    ctx: Context,
    wallets: List<VanityWallet>,
): String? {
    // Declared outside the try so the finally covers every exit,
    // including the early returns below.
    var seed: ByteArray? = null
    return try {
        // Nothing can be stored while the vault is enabled but locked.
        if (WalletVault.enabled.value && !WalletVault.isUnlocked()) {
            return null
        }
        // Up to four draws to find a key that yields a valid public key.
        for (attempt in 0 until 4) {
            val candidate = VanityCrypto.hardenedRandom32(ByteArray(0))
            if (VanityCrypto.compressedPubkey(candidate) != null) {
                seed = candidate
                break
            }
        }
        // If all four draws failed, seed stays null and no wallet is created.
        val key = seed ?: return null
        val pub = VanityCrypto.compressedPubkey(key) ?: return null
        // key is the same array as seed, so the finally block wipes it too.
        val addr = VanityCrypto.p2pkhAddress(pub)
        val wif = VanityCrypto.wifCompressed(key)
        // Round-trip invariant: the WIF we store must decode back to the same
        // compressed key behind the address we display.
        val dec = VanityCrypto.decodeWif(wif) ?: return null
        if (!dec.first.contentEquals(key) || !dec.second) return null
        // Public key hex checked against the WIF and the address; stored next
        // to the address.
        val checkPubHex = VanityCrypto.validatedPubkeyHex(wif, addr) ?: return null
        // The label takes the lowest number from wallets.size + 1 upward that no existing "address
        // N" label uses. For example, with labels "address 1" and "address 3" and two wallets, it
        // tries 3, finds it taken, and picks "address 4".
        val wallet =
            VanityWallet(
                id = UUID.randomUUID().toString(),
                label = "address ${(wallets.map { w -> Regex("^address (\\d+)$").find(w.label)?.groupValues?.get(1)?.toIntOrNull() }.filterNotNull().toSet().let { used -> generateSequence(wallets.size + 1) { it + 1 }.first { it !in used } })}",
                address = addr,
                compressed = true,
                birthday = CbfCheckpoints.EARLIEST,
                loaderPubkeyHex = checkPubHex,
            )
        if (!WalletStore.add(ctx, wallet, wif)) return null
        // Read the stored WIF back and roll back if it does not match.
        if (WalletStore.wif(ctx, wallet.id) != wif) {
            WalletStore.remove(ctx, wallet.id) // don't leave an unspendable orphan behind
            return null
        }
        addr
    } finally {
        // Wipe the raw key bytes on every exit.
        seed?.fill(0)
    }
}
