package com.dalvitor.pyblock.data.wallet

import android.content.Context
import com.dalvitor.pyblock.data.crypto.VanityCrypto
import com.dalvitor.pyblock.data.store.SecurePrefs
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The wallets on this phone and their keys: the list as JSON and each WIF on its own entry of an encrypted store,
 * the WIF sealed again under the vault key when a vault password is set ([WalletVault]).
 */
object WalletStore {
    private const val PREFS = "wallet_store"
    private val json = Json { ignoreUnknownKeys = true }
    private val _wallets = MutableStateFlow<List<VanityWallet>>(emptyList())
    @Volatile private var app: Context? = null

    /** The wallets, in the order they were added. */
    val wallets: StateFlow<List<VanityWallet>> = _wallets.asStateFlow()

    private fun prefs(ctx: Context) = SecurePrefs.open(ctx, PREFS, "${PREFS}_plain")

    /** Loads the list once per process. */
    @Synchronized
    fun ensureLoaded(ctx: Context) {
        if (app != null) return
        app = ctx.applicationContext
        WalletVault.init(ctx)
        reload()
    }

    /** Reads the list again from the store. */
    @Synchronized
    fun reload() {
        val ctx = app ?: return
        _wallets.value = prefs(ctx).getString("wallets", null)
            ?.let { runCatching { json.decodeFromString(ListSerializer(VanityWallet.serializer()), it) }.getOrNull() }
            ?: emptyList()
    }

    private fun save(ctx: Context, list: List<VanityWallet>) {
        prefs(ctx).edit().putString("wallets", json.encodeToString(ListSerializer(VanityWallet.serializer()), list)).commit()
        _wallets.value = list
    }

    /**
     * Adds [w] with its key [wif]. Refused (false) when the key does not decode, does not give [w]'s address in
     * [w]'s key form, the address or id is already held, or the vault is set and locked.
     */
    @Synchronized
    fun add(ctx: Context, w: VanityWallet, wif: String): Boolean {
        ensureLoaded(ctx)
        val (key, compressed) = VanityCrypto.decodeWif(wif) ?: return false
        val pub = (if (compressed) VanityCrypto.compressedPubkey(key) else VanityCrypto.uncompressedPubkey(key)) ?: return false
        if (compressed != w.compressed || VanityCrypto.p2pkhAddress(pub) != w.address) return false
        if (_wallets.value.any { it.id == w.id || it.address == w.address }) return false
        val sealed = WalletVault.sealKey(wif) ?: return false
        if (!prefs(ctx).edit().putString("wif:${w.id}", sealed).commit()) return false
        save(ctx, _wallets.value + w)
        return true
    }

    /** Imports the key [wif] as a new wallet labelled [label]; null when it can't be added. */
    fun addImported(ctx: Context, wif: String, label: String): VanityWallet? {
        val (key, compressed) = VanityCrypto.decodeWif(wif.trim()) ?: return null
        val pub = (if (compressed) VanityCrypto.compressedPubkey(key) else VanityCrypto.uncompressedPubkey(key)) ?: return null
        val w = VanityWallet(UUID.randomUUID().toString(), label, VanityCrypto.p2pkhAddress(pub), compressed)
        return w.takeIf { add(ctx, it, wif.trim()) }
    }

    /** The key of wallet [id]; null when there is none or the vault is locked. */
    fun wif(ctx: Context, id: String): String? {
        ensureLoaded(ctx)
        return prefs(ctx).getString("wif:$id", null)?.let(WalletVault::openKey)
    }

    /** The wallet whose key is [wif] (the same private key in either encoding). */
    fun findByWif(ctx: Context, wif: String): VanityWallet? {
        ensureLoaded(ctx)
        val key = VanityCrypto.decodeWif(wif.trim())?.first ?: return null
        return _wallets.value.firstOrNull { w -> wif(ctx, w.id)?.let { VanityCrypto.decodeWif(it)?.first }?.contentEquals(key) == true }
    }

    /** The wallet holding [address]. */
    fun findByAddress(ctx: Context, address: String): VanityWallet? {
        ensureLoaded(ctx)
        return _wallets.value.firstOrNull { it.address == address.trim() }
    }

    /** Removes wallet [id] and its key. */
    @Synchronized
    fun remove(ctx: Context, id: String) {
        ensureLoaded(ctx)
        prefs(ctx).edit().remove("wif:$id").commit()
        save(ctx, _wallets.value.filterNot { it.id == id })
        WalletSyncManager.forget(id)
    }

    /** Records the chain tip wallet [id]'s node reached. */
    @Synchronized
    internal fun updateTip(ctx: Context, id: String, tip: Int) {
        val list = _wallets.value
        if (list.none { it.id == id && it.cachedTip < tip }) return
        save(ctx, list.map { if (it.id == id) it.copy(cachedTip = tip) else it })
    }

    /** Seals every stored key again: opened with [old] (null: stored plain), sealed with [new]. */
    @Synchronized
    internal fun resealKeys(ctx: Context, old: ByteArray?, new: ByteArray) {
        val p = prefs(ctx)
        val e = p.edit()
        for (w in _wallets.value) {
            val plain = p.getString("wif:${w.id}", null)?.let { WalletVault.openWith(old, it) } ?: continue
            e.putString("wif:${w.id}", WalletVault.sealWith(new, plain))
        }
        e.commit()
    }
}
