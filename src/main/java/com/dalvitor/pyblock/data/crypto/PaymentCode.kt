package com.dalvitor.pyblock.data.crypto

import android.content.Context
import com.dalvitor.pyblock.data.store.SecurePrefs
import fr.acinq.secp256k1.Secp256k1
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * BIP47 reusable payment codes (version 1): this device's PayNym identity (the account
 * m/47'/0'/0'), the codes of others, their notification addresses, the blinded code a notification
 * transaction carries, and the per-peer P2PKH addresses both sides derive from the shared secret.
 */
object PaymentCode {
    private val secp: Secp256k1 by lazy { Secp256k1.get() }
    private const val CODE_VERSION: Byte = 0x47
    private val XPRV_VERSION = byteArrayOf(0x04, 0x88.toByte(), 0xAD.toByte(), 0xE4.toByte())
    private const val HARDENED = 0x80000000.toInt()

    /** A decoded payment code: the account's compressed public key and its chain code. */
    class Code internal constructor(val pub: ByteArray, val chainCode: ByteArray)

    /**
     * The secret behind a payment code: the BIP47 account key m/47'/0'/0' with its chain code.
     * [header] is the BIP32 serialization's depth, parent fingerprint and child number.
     */
    class Identity internal constructor(
        internal val key: ByteArray,
        internal val chainCode: ByteArray,
        internal val header: ByteArray,
    )

    /** What [restoreIdentity] did. */
    enum class RestoreOutcome {
        /** The identity was written and is now this device's. */
        RESTORED,
        /** The same identity was already stored. */
        UNCHANGED,
        /** The identity store could not be read or written (the vault is locked). */
        DECRYPT_FAILED,
    }

    // ── Codes ──

    /** Shape check only: a version-1 code is 116 Base58 characters starting "PM". */
    fun looksLikePaymentCode(s: String): Boolean {
        val t = s.trim()
        return t.length == 116 && t.startsWith("PM") && VanityCrypto.base58Decode(t) != null
    }

    /** The key and chain code of a version-1 payment code, or null when it does not decode. */
    fun decode(code: String): Code? {
        val p = VanityCrypto.base58CheckDecode(code.trim()) ?: return null
        if (p.size != 81 || p[0] != CODE_VERSION || p[1] != 1.toByte()) return null
        val pub = p.copyOfRange(3, 36)
        if (pub[0] != 2.toByte() && pub[0] != 3.toByte()) return null
        if (runCatching { secp.pubkeyParse(pub) }.isFailure) return null
        return Code(pub, p.copyOfRange(36, 68))
    }

    /** True when [s] is a payment code that decodes. */
    fun isCode(s: String): Boolean = looksLikePaymentCode(s) && decode(s) != null

    /** The payment code of [identity]. */
    fun encode(identity: Identity): String {
        val p = ByteArray(81)
        p[0] = CODE_VERSION; p[1] = 1
        secp.pubKeyCompress(secp.pubkeyCreate(identity.key)).copyInto(p, 3)
        identity.chainCode.copyInto(p, 36)
        return VanityCrypto.base58CheckEncode(p)
    }

    /** The P2PKH notification address of [code] (its child key 0), or null when it does not decode. */
    fun notificationAddress(code: String): String? =
        decode(code)?.let { VanityCrypto.p2pkhAddress(secp.pubKeyCompress(childPub(it.pub, it.chainCode, 0).first)) }

    // ── Per-peer state (plain preferences: codes and counters, no secrets) ──

    private const val PEERS = "pyblock_paynym_peers"
    private val deferredScan = AtomicBoolean(false)

    /** True once a notification transaction to [peer] has been sent from this identity. */
    fun hasNotified(ctx: Context, peer: String): Boolean = peers(ctx).getBoolean("n:" + peer.trim(), false)

    /** Records that [peer] has been notified, so later payments go straight to its addresses. */
    fun markNotified(ctx: Context, peer: String) {
        peers(ctx).edit().putBoolean("n:" + peer.trim(), true).apply()
    }

    /** Records a payment to [peer]'s address [index], so the next payment uses index + 1. */
    fun didSendWallet(ctx: Context, peer: String, index: Int) {
        val p = peers(ctx)
        val key = "i:" + peer.trim()
        if (index + 1 > p.getInt(key, 0)) p.edit().putInt(key, index + 1).apply()
    }

    /**
     * True, once, when a PayNym scan was deferred because [receiveAddress] could not read the
     * identity: the caller runs the scan now.
     */
    fun takeDeferredScan(): Boolean = deferredScan.getAndSet(false)

    private fun peers(ctx: Context) = ctx.applicationContext.getSharedPreferences(PEERS, Context.MODE_PRIVATE)

    // ── This device's identity (its xprv, sealed in SecurePrefs) ──

    private const val ID_STORE = "pyblock_paynym_id_enc"
    private const val ID_LEGACY = "pyblock_paynym_id"
    private const val ID_KEY = "xprv"
    @Volatile private var held: Identity? = null
    @Volatile private var cachedCode: String? = null

    /**
     * This device's payment code; the identity is made from a fresh random seed on first use.
     * Empty when the identity store cannot be read.
     */
    fun myCode(ctx: Context): String =
        cachedCode ?: identity(ctx)?.let { encode(it) }?.also { cachedCode = it }.orEmpty()

    /** True when this device's identity is stored and readable. */
    fun identityExists(ctx: Context): Boolean = stored(ctx) != null

    /** The identity key to back up (the account xprv), or null when it cannot be read. */
    fun myIdentityKey(ctx: Context): String? = stored(ctx)?.let { identityKeyOf(it) }

    /**
     * Makes [identity] this device's. A different identity starts with no notified peers and fresh
     * address counters, since those belonged to the old code.
     */
    suspend fun restoreIdentity(ctx: Context, identity: Identity): RestoreOutcome =
        withContext(Dispatchers.IO) { restore(ctx, identity) }

    /** [restoreIdentity] for a caller already off the main thread: true when it is stored. */
    fun importIdentity(ctx: Context, identity: Identity): Boolean =
        restore(ctx, identity) != RestoreOutcome.DECRYPT_FAILED

    /**
     * The next address to pay [peer] at and its index (from the counter [didSendWallet] moves on),
     * or null when the code does not decode or this device's identity cannot be read.
     */
    fun nextWalletSendAddress(ctx: Context, peer: String): Pair<String, Int>? {
        if (decode(peer) == null) return null
        val me = identity(ctx) ?: return null
        val first = peers(ctx).getInt("i:" + peer.trim(), 0)
        // An index whose shared secret is no valid scalar is skipped (a chance of about 2^-128).
        for (i in first until first + 4) sendAddress(me, peer, i)?.let { return it to i }
        return null
    }

    /**
     * The 80-byte OP_RETURN payload of a notification transaction from this device to [peer]
     * ([blindedPayload] with this device's identity); null when the code or the identity cannot be read.
     */
    fun notificationPayload(ctx: Context, peer: String, inputKey: ByteArray, outpoint: ByteArray): ByteArray? =
        identity(ctx)?.let { blindedPayload(it, peer, inputKey, outpoint) }

    /**
     * Address and compressed WIF of the [index]th payment [sender] makes to this device, for the
     * PayNym receive scan. Null when the code does not decode, or when the identity cannot be read:
     * then the scan is deferred until [takeDeferredScan].
     */
    fun receiveAddress(ctx: Context, sender: String, index: Int): Pair<String, String>? {
        val me = identity(ctx) ?: run { deferredScan.set(true); return null }
        val key = receiveKey(me, sender, index) ?: return null
        return VanityCrypto.p2pkhAddress(VanityCrypto.compressedPubkey(key)!!) to VanityCrypto.wifCompressed(key)
    }

    /** Keeps the identity in memory until [release], so a send in flight can finish its derivations. */
    fun hold(ctx: Context) {
        held = stored(ctx)
    }

    /** Drops the identity [hold] kept. */
    fun release() {
        held = null
    }

    private fun idPrefs(ctx: Context) = SecurePrefs.open(ctx, ID_STORE, ID_LEGACY)

    // While the wallet vault is set and locked the identity can't be read, like the wallets' keys.
    private fun stored(ctx: Context): Identity? =
        held ?: if (com.dalvitor.pyblock.data.wallet.WalletVault.lockedNow(ctx)) null
        else runCatching { idPrefs(ctx).getString(ID_KEY, null)?.let { parseIdentityKey(it) } }.getOrNull()

    @Synchronized
    private fun identity(ctx: Context): Identity? {
        stored(ctx)?.let { return it }
        // Stored but unreadable: never overwrite it with a new identity.
        if (runCatching { idPrefs(ctx).contains(ID_KEY) }.getOrDefault(true)) return null
        val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val id = fromSeed(seed)
        seed.fill(0)
        return id.takeIf { runCatching { idPrefs(ctx).edit().putString(ID_KEY, identityKeyOf(id)).commit() }.getOrDefault(false) }
    }

    @Synchronized
    private fun restore(ctx: Context, identity: Identity): RestoreOutcome {
        val code = encode(identity)
        if (stored(ctx)?.let { encode(it) } == code) return RestoreOutcome.UNCHANGED
        val ok = runCatching { idPrefs(ctx).edit().putString(ID_KEY, identityKeyOf(identity)).commit() }.getOrDefault(false)
        if (!ok) return RestoreOutcome.DECRYPT_FAILED
        peers(ctx).edit().clear().apply()
        cachedCode = code
        held = null
        return RestoreOutcome.RESTORED
    }

    // ── Identity keys ──

    /** The identity of a BIP32 [seed] (derivation m/47'/0'/0'). */
    internal fun fromSeed(seed: ByteArray): Identity {
        val m = hmacSha512("Bitcoin seed".toByteArray(), seed)
        var key = m.copyOfRange(0, 32); var chain = m.copyOfRange(32, 64)
        var parentPub = ByteArray(0)
        for (i in intArrayOf(47 or HARDENED, HARDENED, HARDENED)) {
            parentPub = secp.pubKeyCompress(secp.pubkeyCreate(key))
            childPriv(key, chain, i).let { key = it.first; chain = it.second }
        }
        val header = ByteBuffer.allocate(9).put(3).put(VanityCrypto.hash160(parentPub), 0, 4).putInt(HARDENED).array()
        return Identity(key, chain, header)
    }

    /** The identity key (the account's BIP32 xprv) of [identity], as backed up and restored. */
    internal fun identityKeyOf(identity: Identity): String =
        VanityCrypto.base58CheckEncode(XPRV_VERSION + identity.header + identity.chainCode + byteArrayOf(0) + identity.key)

    /**
     * Parses a backed-up identity key: a mainnet xprv at depth 3, child 0' (the BIP47 account).
     * Null for anything else. Nothing is stored.
     */
    fun parseIdentityKey(input: String): Identity? {
        val p = VanityCrypto.base58CheckDecode(input.trim()) ?: return null
        if (p.size != 78 || !p.copyOfRange(0, 4).contentEquals(XPRV_VERSION)) return null
        val header = p.copyOfRange(4, 13)
        if (header[0] != 3.toByte() || ByteBuffer.wrap(header, 5, 4).int != HARDENED || p[45] != 0.toByte()) return null
        val key = p.copyOfRange(46, 78)
        if (!secp.secKeyVerify(key)) return null
        return Identity(key, p.copyOfRange(13, 45), header)
    }

    // ── Per-peer derivation (BIP47 §"Sending" / "Receiving") ──

    /**
     * The [index]th address [me] pays [peer] at: B' = B_i + sha256(x(a0·B_i))·G, P2PKH of the
     * compressed key. Null when the code does not decode or the shared secret is not a valid scalar
     * (the sender then moves on to the next index).
     */
    internal fun sendAddress(me: Identity, peer: String, index: Int): String? {
        val code = decode(peer) ?: return null
        val a = childPriv(me.key, me.chainCode, 0).first
        val b = childPub(code.pub, code.chainCode, index).first
        val s = sharedSecret(a, b) ?: return null
        return VanityCrypto.p2pkhAddress(secp.pubKeyCompress(secp.pubKeyTweakAdd(b, s)))
    }

    /**
     * The private key of the [index]th address [sender] pays [me] at: b_i + sha256(x(b_i·A0)).
     * Null when the code does not decode or the secret is not a valid scalar.
     */
    internal fun receiveKey(me: Identity, sender: String, index: Int): ByteArray? {
        val code = decode(sender) ?: return null
        val b = childPriv(me.key, me.chainCode, index).first
        val a = childPub(code.pub, code.chainCode, 0).first
        val s = sharedSecret(b, a) ?: return null
        return secp.privKeyTweakAdd(b, s)
    }

    /**
     * The 80-byte payload of a notification transaction from [me] to [peer]: my code with key and
     * chain code masked by HMAC-SHA512(outpoint, x(inputKey·B0)), where [inputKey] is the private
     * key of the transaction's designated input and [outpoint] that input's 36-byte outpoint.
     */
    internal fun blindedPayload(me: Identity, peer: String, inputKey: ByteArray, outpoint: ByteArray): ByteArray? {
        val code = decode(peer) ?: return null
        val b0 = childPub(code.pub, code.chainCode, 0).first
        val x = secp.pubKeyTweakMul(b0, inputKey).copyOfRange(1, 33)
        val mask = hmacSha512(outpoint, x)
        val payload = VanityCrypto.base58CheckDecode(encode(me))!!.copyOfRange(1, 81)
        for (i in 0 until 64) payload[3 + i] = (payload[3 + i].toInt() xor mask[i].toInt()).toByte()
        return payload
    }

    /** sha256(x(k·P)), or null when it is not a valid secret key. */
    private fun sharedSecret(k: ByteArray, p: ByteArray): ByteArray? {
        val s = VanityCrypto.sha256(secp.pubKeyTweakMul(p, k).copyOfRange(1, 33))
        return s.takeIf { secp.secKeyVerify(it) }
    }

    // ── BIP32 ──

    private fun childPriv(key: ByteArray, chain: ByteArray, index: Int): Pair<ByteArray, ByteArray> {
        val data = if (index and HARDENED != 0) byteArrayOf(0) + key
            else secp.pubKeyCompress(secp.pubkeyCreate(key))
        val i = hmacSha512(chain, data + ByteBuffer.allocate(4).putInt(index).array())
        return secp.privKeyTweakAdd(key, i.copyOfRange(0, 32)) to i.copyOfRange(32, 64)
    }

    /** Non-hardened public child: (uncompressed key, chain code). */
    private fun childPub(pub: ByteArray, chain: ByteArray, index: Int): Pair<ByteArray, ByteArray> {
        val compressed = secp.pubKeyCompress(secp.pubkeyParse(pub))
        val i = hmacSha512(chain, compressed + ByteBuffer.allocate(4).putInt(index).array())
        return secp.pubKeyTweakAdd(secp.pubkeyParse(compressed), i.copyOfRange(0, 32)) to i.copyOfRange(32, 64)
    }

    private fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA512").apply { init(SecretKeySpec(key, "HmacSHA512")) }.doFinal(data)
}
