/*
 * Wraps SharedPreferences so each value, and by default each key name, is kept on disk as base64
 * AES-GCM ciphertext. open builds one wrapper per store name and flag for the current application,
 * unwrapping the random data key through KeystoreAead and moving any legacy plain entries in once.
 * Codec derives separate subkeys from that data key and does all sealing and opening. Prefs maps
 * each read to its stored name and decrypted value. Its Editor buffers changes until commit or
 * apply seals them into one edit of the underlying store.
 */
package com.dalvitor.pyblock.data.store

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArraySet
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray

/**
 * SharedPreferences whose values are sealed with AES-256-GCM. The data key is random per store,
 * kept wrapped by an Android Keystore key in `<name>_key`, and unwrapped once per process.
 */
object SecurePrefs {

    /**
     * Keyed by name and flag: the same name opened with both flags gives two wrappers over one
     * file that store names differently.
     */
    private val opened = HashMap<Pair<String, Boolean>, SharedPreferences>()
    private var openedFor: Context? = null

    /**
     * The encrypted store [name]. Entries of the plain store [legacy] are moved into it on the
     * first open and then cleared there. With [encryptNonce] the key names are sealed too, under
     * a nonce derived from the name itself, so a name always seals to the same stored name and
     * still reads back for [SharedPreferences.getAll]; without it names are stored as given.
     */
    @Synchronized
    fun open(ctx: Context, name: String, legacy: String, encryptNonce: Boolean = true): SharedPreferences {
        val app = ctx.applicationContext
        // Opened stores belong to one application instance.
        if (app !== openedFor) {
            // A different application context drops every cached wrapper, so each store is rebuilt
            // against the new one.
            opened.clear()
            openedFor = app
        }
        // dataKey and migrate run only when this pair is not cached yet.
        return opened.getOrPut(name to encryptNonce) {
            val prefs = Prefs(
                app.getSharedPreferences(name, Context.MODE_PRIVATE),
                Codec(dataKey(app, name)),
                encryptNonce,
            )
            // After a successful move the legacy store is empty, so later builds find nothing to
            // migrate.
            migrate(app.getSharedPreferences(legacy, Context.MODE_PRIVATE), prefs)
            prefs
        }
    }

    private fun dataKey(app: Context, name: String): ByteArray {
        // The wrapped key sits under "k" in a separate file; the Keystore alias is the store name
        // itself.
        val holder = app.getSharedPreferences(name + "_key", Context.MODE_PRIVATE)
        // The store name is bound in as AAD, so a wrapped key copied into another store's holder
        // fails to open.
        val aad = "pyblock_sp:$name".toByteArray()
        holder.getString("k", null)?.let { wrapped ->
            runCatching {
                // The return leaves dataKey from inside runCatching. A missing alias, bad base64
                // or a tag mismatch falls through to making a new key.
                return KeystoreAead.open(KeystoreAead.key(name), Base64.decode(wrapped, Base64.NO_WRAP), aad)
            }
        }
        // First open, or the wrapping key is gone: a fresh data key (what it sealed is unreadable anyway).
        val dek = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val blob = KeystoreAead.seal(KeystoreAead.key(name), dek, aad)
        // Written with commit so the wrapped key is on disk before any value is sealed under it.
        holder.edit().putString("k", Base64.encodeToString(blob, Base64.NO_WRAP)).commit()
        return dek
    }

    private fun migrate(old: SharedPreferences, into: SharedPreferences) {
        val entries = old.all
        if (entries.isEmpty()) return
        val ed = into.edit()
        for ((k, v) in entries) {
            // The cast trusts that sets in SharedPreferences hold strings; values of any other
            // type are not copied.
            @Suppress("UNCHECKED_CAST")
            when (v) {
                is String -> ed.putString(k, v)
                is Int -> ed.putInt(k, v)
                is Long -> ed.putLong(k, v)
                is Float -> ed.putFloat(k, v)
                is Boolean -> ed.putBoolean(k, v)
                is Set<*> -> ed.putStringSet(k, v as Set<String>)
            }
        }
        // The plain copy goes only once the sealed one is on disk.
        if (ed.commit()) old.edit().clear().commit()
    }

    /** Sealing of values and names under subkeys of one data key. */
    private class Codec(dek: ByteArray) {
        /**
         * Each subkey is HMAC-SHA256(data key, label), 32 bytes, so both cipher keys are AES-256.
         */
        private val valueKey = SecretKeySpec(sub(dek, "value"), "AES")
        private val nameKey = SecretKeySpec(sub(dek, "name"), "AES")
        /**
         * Kept as raw bytes because it is only used as an HMAC key for name nonces.
         */
        private val nameIvKey = sub(dek, "name-iv")
        private val random = SecureRandom()

        private fun sub(k: ByteArray, label: String): ByteArray = hmac(k, label.toByteArray())

        private fun hmac(k: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(k, "HmacSHA256")); doFinal(data) }

        private fun gcm(mode: Int, key: SecretKeySpec, iv: ByteArray, aad: ByteArray?, data: ByteArray): ByteArray =
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(mode, key, GCMParameterSpec(128, iv))
                aad?.let { updateAAD(it) }
                doFinal(data)
            }

        /** Deterministic (SIV-style): the nonce is an HMAC of the name. */
        fun sealName(n: String): String {
            // The nonce is the first 12 bytes of an HMAC of the name, so one name always seals to
            // the same stored string. read and contains depend on this to find an entry.
            val iv = hmac(nameIvKey, n.toByteArray()).copyOf(12)
            return b64(iv + gcm(Cipher.ENCRYPT_MODE, nameKey, iv, null, n.toByteArray()))
        }

        fun openName(s: String): String? = runCatching {
            // The layout is a 12-byte nonce, then ciphertext and a 16-byte tag. Any failure gives
            // null, so getAll leaves that entry out.
            val b = Base64.decode(s, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            String(gcm(Cipher.DECRYPT_MODE, nameKey, b.copyOf(12), null, b.copyOfRange(12, b.size)))
        }.getOrNull()

        /** [stored] (the name as kept on disk) is bound in, so values can't be swapped between names. */
        fun sealValue(stored: String, v: Any): String {
            // A fresh random nonce per write, so the same value under the same name seals
            // differently each time.
            val iv = ByteArray(12).also { random.nextBytes(it) }
            // A one-letter type tag goes before the text: Int 42 becomes "i42", true becomes
            // "btrue", and a set becomes "S" followed by its JSON array.
            val plain = when (v) {
                is String -> "s$v"
                is Int -> "i$v"
                is Long -> "l$v"
                is Float -> "f$v"
                is Boolean -> "b$v"
                is Set<*> -> "S" + JSONArray(v.toList()).toString()
                else -> throw IllegalArgumentException("unsupported ${v.javaClass}")
            }
            return b64(iv + gcm(Cipher.ENCRYPT_MODE, valueKey, iv, stored.toByteArray(), plain.toByteArray()))
        }

        fun openValue(stored: String, sealed: String): Any? = runCatching {
            val b = Base64.decode(sealed, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            // The stored name is the AAD here, so a value moved under another stored name fails
            // the tag check and reads as null.
            val p = String(gcm(Cipher.DECRYPT_MODE, valueKey, b.copyOf(12), stored.toByteArray(), b.copyOfRange(12, b.size)))
            val body = p.substring(1)
            // An unknown tag or unparsable body gives null, so the typed getters fall back to
            // their defaults.
            when (p[0]) {
                's' -> body
                'i' -> body.toInt()
                'l' -> body.toLong()
                'f' -> body.toFloat()
                'b' -> body.toBooleanStrict()
                'S' -> JSONArray(body).let { a -> (0 until a.length()).mapTo(HashSet()) { a.getString(it) } }
                else -> null
            }
        }.getOrNull()

        private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    private class Prefs(
        private val store: SharedPreferences,
        private val codec: Codec,
        private val sealNames: Boolean,
    ) : SharedPreferences {
        private val listeners = CopyOnWriteArraySet<SharedPreferences.OnSharedPreferenceChangeListener>()

        /**
         * Without sealed names, keys are stored exactly as given.
         */
        private fun stored(key: String) = if (sealNames) codec.sealName(key) else key

        private fun read(key: String?): Any? {
            // Every value is kept as a string on disk; a null key or a missing entry reads as
            // null.
            val s = stored(key ?: return null)
            return store.getString(s, null)?.let { codec.openValue(s, it) }
        }

        override fun getAll(): Map<String, *> = buildMap {
            for ((s, v) in store.all) {
                // Only entries whose name and value both open are returned, keyed by their plain
                // names.
                val name = (if (sealNames) codec.openName(s) else s) ?: continue
                (v as? String)?.let { codec.openValue(s, it) }?.let { put(name, it) }
            }
        }

        /**
         * A stored value of another type makes the cast throw ClassCastException.
         */
        override fun getString(key: String?, defValue: String?): String? = read(key) as String? ?: defValue
        @Suppress("UNCHECKED_CAST")
        override fun getStringSet(key: String?, defValues: Set<String>?): Set<String>? =
            read(key) as Set<String>? ?: defValues
        override fun getInt(key: String?, defValue: Int): Int = read(key) as Int? ?: defValue
        override fun getLong(key: String?, defValue: Long): Long = read(key) as Long? ?: defValue
        override fun getFloat(key: String?, defValue: Float): Float = read(key) as Float? ?: defValue
        override fun getBoolean(key: String?, defValue: Boolean): Boolean = read(key) as Boolean? ?: defValue
        /**
         * Checks the stored name without decrypting, so an entry whose value no longer opens still
         * counts as present.
         */
        override fun contains(key: String?): Boolean = key != null && store.contains(stored(key))

        /**
         * Each call starts a fresh, empty change buffer.
         */
        override fun edit(): SharedPreferences.Editor = Editor()

        override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
            listeners.add(l)
        }

        override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
            listeners.remove(l)
        }

        private inner class Editor : SharedPreferences.Editor {
            /**
             * The last put per key wins, and null marks a removal. Insertion order is kept for
             * notifying.
             */
            private val puts = LinkedHashMap<String, Any?>()
            private var clear = false

            private fun put(key: String?, v: Any?): Editor {
                if (key != null) puts[key] = v
                return this
            }
            override fun putString(key: String?, value: String?) = put(key, value)
            /**
             * Copies the set, so later changes to the caller's set are not stored.
             */
            override fun putStringSet(key: String?, values: Set<String>?) = put(key, values?.toSet())
            override fun putInt(key: String?, value: Int) = put(key, value)
            override fun putLong(key: String?, value: Long) = put(key, value)
            override fun putFloat(key: String?, value: Float) = put(key, value)
            override fun putBoolean(key: String?, value: Boolean) = put(key, value)
            override fun remove(key: String?) = put(key, null)
            /**
             * staged applies the clear before the buffered puts, so clear().putInt(k, 1) still
             * keeps k.
             */
            override fun clear(): Editor {
                clear = true
                return this
            }

            /**
             * Every buffered change is sealed under its stored name into one underlying editor, so
             * the changes are written together.
             */
            private fun staged(): SharedPreferences.Editor {
                val ed = store.edit()
                if (clear) ed.clear()
                for ((k, v) in puts) {
                    val s = stored(k)
                    if (v == null) ed.remove(s) else ed.putString(s, codec.sealValue(s, v))
                }
                return ed
            }

            private fun notifyChanged() {
                // Listeners receive the plain key names from the buffer, not the stored names.
                for (k in puts.keys) listeners.forEach { it.onSharedPreferenceChanged(this@Prefs, k) }
            }

            /**
             * Listeners hear about the change only if the synchronous write succeeded.
             */
            override fun commit(): Boolean = staged().commit().also { if (it) notifyChanged() }
            override fun apply() {
                // The write is queued, and listeners are told at once without waiting for it to
                // reach disk.
                staged().apply()
                notifyChanged()
            }
        }
    }
}
