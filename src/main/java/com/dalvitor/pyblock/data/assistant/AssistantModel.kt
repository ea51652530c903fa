/*
 * Loads the model manifest from the app's assets, validates it, and maps it to files in an
 * assistant directory under no-backup storage. The download goes to a .part file; verify checks a
 * file's size and hash, and markVerified writes a marker holding the manifest's sha256. installed
 * trusts that marker rather than rehashing, so markVerified should only follow a successful
 * verify. delete unloads the engine before removing the whole directory.
 */
package com.dalvitor.pyblock.data.assistant

import android.app.ActivityManager
import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.Json
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale

/** On-device model lifecycle: manifest parsing, storage layout, integrity check. */
object AssistantModel {
    // ignoreUnknownKeys: manifests may carry keys this build does not know.
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    data class Manifest(
        val format: Int = 1,
        val id: String,
        val version: String,
        val file: String,
        val size: Long,
        val sha256: String,
        val urls: List<String>,
        val license: String,
        @SerialName("min_ram_mb") val minRamMb: Long,
        val languages: List<String> = listOf("en", "es", "it", "zh"),
        @SerialName("context_tokens") val contextTokens: Int = 2048,
        val threads: Int = 4,
        @SerialName("assistant_prefix") val assistantPrefix: String = "",
    )

    // Strict allow-lists for manifest values.
    private val SHA = Regex("[0-9a-f]{64}")
    private val FILE = Regex("[A-Za-z0-9._-]{1,96}")

    /**
     * Malformed JSON or any value outside the allow-lists makes the whole manifest null, with no
     * clamping; for example threads = 12, or one non-https URL, rejects it.
     */
    fun parse(text: String): Manifest? = runCatching {
        json.decodeFromString<Manifest>(text)
    }.getOrNull()?.takeIf { m ->
        m.format == 1 && m.size > 0 && m.sha256.matches(SHA) && m.file.matches(FILE) &&
            !m.file.startsWith(".") && m.urls.isNotEmpty() && m.urls.all { it.startsWith("https://") } &&
            m.minRamMb > 0 && m.contextTokens in 512..32768 && m.threads in 1..8 &&
            m.languages.isNotEmpty()
    }

    @Volatile private var cached: Manifest? = null

    /**
     * Only a successful parse is cached, so a missing or invalid asset returns null and is read
     * again on the next call.
     */
    fun manifest(ctx: Context): Manifest? = cached ?: runCatching {
        ctx.assets.open("assistant_model.json").use { parse(it.readBytes().decodeToString()) }
    }.getOrNull()?.also { cached = it }

    fun dir(ctx: Context): File = File(ctx.noBackupFilesDir, "assistant")
    fun file(ctx: Context, m: Manifest): File = File(dir(ctx), m.file)
    fun partFile(ctx: Context, m: Manifest): File = File(dir(ctx), m.file + ".part")
    private fun marker(ctx: Context, m: Manifest): File = File(dir(ctx), m.file + ".verified")

    fun installed(ctx: Context, m: Manifest): Boolean {
        val f = file(ctx, m)
        // A manifest with a new sha256 no longer matches an old marker's text, so the model counts
        // as not installed even if the size still matches.
        return f.isFile && f.length() == m.size && marker(ctx, m).isFile &&
            runCatching { marker(ctx, m).readText().trim() }.getOrNull() == m.sha256
    }

    fun markVerified(ctx: Context, m: Manifest) {
        marker(ctx, m).writeText(m.sha256)
    }

    /**
     * Sums only the directory's top-level files, including .part and marker files; it is 0 when
     * the directory does not exist.
     */
    fun bytesOnPhone(ctx: Context): Long =
        dir(ctx).listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    /** Removes all model bytes and unloads the engine. */
    fun delete(ctx: Context) {
        DeviceAssistantBackend.unloadNow()
        dir(ctx).deleteRecursively()
    }

    /** Streaming SHA-256 hex for files of any size. */
    fun sha256(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(256 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters, the same form the SHA
        // allow-list accepts.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Verifies size + sha256 of a downloaded part/installed file. */
    fun verify(f: File, size: Long, sha256: String): Boolean {
        if (!f.isFile || f.length() != size) return false
        // The size check runs first, so a file of the wrong length is rejected without being read;
        // the expected hash is lowercased before comparison.
        return FileInputStream(f).use { sha256(it) } == sha256.lowercase(Locale.ROOT)
    }

    fun totalRamMb(ctx: Context): Long = runCatching {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // Integer division from bytes to MiB, e.g. 6442450944 bytes gives 6144. On failure the
        // result is 0, so ramOk is false, because parse requires minRamMb > 0.
        mi.totalMem / (1024 * 1024)
    }.getOrDefault(0L)

    /**
     * Declared minimum over TOTAL device RAM in MiB.
     * Available RAM is not measured.
     */
    fun ramOk(ctx: Context, m: Manifest): Boolean = totalRamMb(ctx) >= m.minRamMb
}
