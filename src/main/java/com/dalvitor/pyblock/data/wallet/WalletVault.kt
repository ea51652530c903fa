package com.dalvitor.pyblock.data.wallet

import android.content.Context
import com.dalvitor.pyblock.data.store.SecurePrefs
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The optional vault password over the wallets' keys. Once enabled, every stored key is sealed under a key derived
 * from the password (PBKDF2-HMAC-SHA256), held in memory only while unlocked; locked, no key can be read or added.
 */
object WalletVault {
    private const val PREFS = "wallet_vault"
    private const val ITERATIONS = 120_000
    private val _enabled = MutableStateFlow(false)
    private val _unlocked = MutableStateFlow(false)

    /** Whether a vault password is set. */
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /** Whether the vault key is in memory. */
    val unlocked: StateFlow<Boolean> = _unlocked.asStateFlow()

    @Volatile private var key: ByteArray? = null
    @Volatile private var inited = false

    private fun prefs(ctx: Context) = SecurePrefs.open(ctx, PREFS, "${PREFS}_plain")

    /** Reads whether a password is set; call once at start. */
    fun init(ctx: Context) {
        _enabled.value = prefs(ctx).contains("salt")
        inited = true
    }

    fun isUnlocked(): Boolean = key != null

    /** Whether a vault password is set and the vault is locked (reads the setting on first use). */
    internal fun lockedNow(ctx: Context): Boolean {
        if (!inited) init(ctx)
        return _enabled.value && key == null
    }

    /**
     * Sets [password] and seals every stored key under it; the vault is then unlocked. False when a password is
     * already set and the vault is locked, or the password is empty.
     */
    @Synchronized
    fun enable(ctx: Context, password: String): Boolean {
        if (password.isEmpty() || (_enabled.value && key == null)) return false
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val k = derive(password, salt)
        val check = seal(k, "vault".toByteArray())
        WalletStore.resealKeys(ctx, key, k)
        prefs(ctx).edit().putString("salt", hex(salt)).putString("check", hex(check)).commit()
        key = k
        _enabled.value = true
        _unlocked.value = true
        return true
    }

    /** Unlocks with [password]; false for a wrong one (the vault stays locked). */
    @Synchronized
    fun unlock(ctx: Context, password: String): Boolean {
        val k = keyFor(ctx, password) ?: return false
        key = k
        _unlocked.value = true
        return true
    }

    /** Whether [password] is the vault password, without unlocking. */
    fun verify(ctx: Context, password: String): Boolean = keyFor(ctx, password) != null

    /** Forgets the vault key. */
    @Synchronized
    fun lock() {
        key?.fill(0)
        key = null
        _unlocked.value = false
    }

    private fun keyFor(ctx: Context, password: String): ByteArray? {
        val p = prefs(ctx)
        val salt = p.getString("salt", null)?.let(::unhex) ?: return null
        val check = p.getString("check", null)?.let(::unhex) ?: return null
        val k = derive(password, salt)
        return k.takeIf { runCatching { open(k, check) }.getOrNull()?.contentEquals("vault".toByteArray()) == true }
    }

    /** [plain] sealed under the vault key, or as it is when no vault is set; null while locked. */
    internal fun sealKey(plain: String): String? {
        if (!_enabled.value) return plain
        val k = synchronized(this) { key?.copyOf() } ?: return null
        return "v1:" + hex(seal(k, plain.toByteArray()))
    }

    /** A stored key opened with the vault key; null while locked. */
    internal fun openKey(stored: String): String? {
        if (!stored.startsWith("v1:")) return stored
        val k = key ?: return null
        return runCatching { String(open(k, unhex(stored.removePrefix("v1:")))) }.getOrNull()
    }

    internal fun openWith(k: ByteArray?, stored: String): String? =
        if (!stored.startsWith("v1:")) stored else k?.let { runCatching { String(open(it, unhex(stored.removePrefix("v1:")))) }.getOrNull() }

    internal fun sealWith(k: ByteArray, plain: String) = "v1:" + hex(seal(k, plain.toByteArray()))

    private fun derive(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).encoded

    private fun seal(k: ByteArray, plain: ByteArray): ByteArray {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(k, "AES"), GCMParameterSpec(128, iv)) }
        return iv + c.doFinal(plain)
    }

    private fun open(k: ByteArray, blob: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(k, "AES"), GCMParameterSpec(128, blob, 0, 12)) }
        return c.doFinal(blob, 12, blob.size - 12)
    }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun unhex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
