package com.dalvitor.pyblock.data.store

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * A small file in no-backup storage, sealed with AES-256-GCM under an Android Keystore key
 * ([alias]) that never leaves the device. Writes go through `<name>.tmp` and a rename, so a
 * crash leaves the old or the new content, never half of one.
 */
class SealedFile(ctx: Context, private val name: String, private val alias: String) {

    private val file = File(ctx.applicationContext.noBackupFilesDir, name)
    private val tmp = File(file.path + ".tmp")

    /** The plaintext; null when the file is missing or can't be opened (wrong key, tampered). */
    @Synchronized
    fun read(): ByteArray? = runCatching {
        if (!file.exists()) return null
        KeystoreAead.open(KeystoreAead.key(alias), file.readBytes(), name.toByteArray())
    }.getOrNull()

    /** Seals and stores [plain]; false when it could not be written (the old content stays). */
    @Synchronized
    fun write(plain: ByteArray): Boolean = runCatching {
        val blob = KeystoreAead.seal(KeystoreAead.key(alias), plain, name.toByteArray())
        FileOutputStream(tmp).use { it.write(blob); it.fd.sync() }
        tmp.renameTo(file)
    }.getOrDefault(false)

    /** Deletes the file and its key, so nothing sealed under it can be opened again. */
    @Synchronized
    fun wipe() {
        file.delete()
        tmp.delete()
        KeystoreAead.delete(alias)
    }
}

/** AES-256-GCM with keys kept in the Android Keystore. Blob layout: 12-byte IV, then ciphertext and tag. */
internal object KeystoreAead {
    private const val PROVIDER = "AndroidKeyStore"
    private const val IV = 12

    private fun store(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    /** The key under [alias], made on first use. */
    @Synchronized
    fun key(alias: String): SecretKey {
        (store().getKey(alias, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        gen.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return gen.generateKey()
    }

    @Synchronized
    fun delete(alias: String) {
        store().deleteEntry(alias)
    }

    /** The keystore picks the IV itself. */
    fun seal(key: SecretKey, plain: ByteArray, aad: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key)
        c.updateAAD(aad)
        return c.iv + c.doFinal(plain)
    }

    fun open(key: SecretKey, blob: ByteArray, aad: ByteArray): ByteArray {
        require(blob.size > IV + 16)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob, 0, IV))
        c.updateAAD(aad)
        return c.doFinal(blob, IV, blob.size - IV)
    }
}
