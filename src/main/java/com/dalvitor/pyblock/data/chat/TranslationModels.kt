package com.dalvitor.pyblock.data.chat

import android.content.Context
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Catalogue of translation directions bundled in assets, and the on-device store of downloaded
 * direction models. Every downloaded file is checked against the registry's size and SHA-256, and
 * only a direction whose files all pass gets the [DONE] seal.
 */
object TranslationModels {

    /** Seal file written once every file of a direction has been verified. */
    private const val DONE = ".verified"

    /** Pivot language for two-step routes. */
    const val PIVOT = "en"

    @Serializable
    data class FileSpec(val type: String, val name: String, val size: Long, val sha256: String, val location: String)

    @Serializable
    data class Direction(val version: String, val files: List<FileSpec>)

    @Serializable
    data class Registry(
        val source: String = "",
        @SerialName("base_url") val baseUrl: String,
        val directions: Map<String, Direction>,
    )

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Concurrent first calls may each parse the asset, and the last write wins.
     */
    @Volatile
    private var cached: Registry? = null

    fun parse(text: String): Registry = json.decodeFromString(Registry.serializer(), text)

    /** The registry bundled in assets. */
    fun registry(ctx: Context): Registry = cached ?: ctx.assets.open("translation_models.json")
        .use { parse(it.readBytes().decodeToString()) }.also { cached = it }

    /** Reduce a BCP-47-ish language tag to its lower-case language part. */
    fun lang(code: String): String = code.substringBefore('-').substringBefore('_').lowercase(Locale.ROOT)

    /**
     * The direct direction if the models cover it, otherwise a pivot chain through [PIVOT].
     * Returns the direction keys to walk in order, or `null` when the pair is unsupported or
     * degenerate (same language after reduction).
     */
    fun route(reg: Registry, src: String, dst: String): List<String>? {
        // Example: "pt-BR" and "zh_Hant" reduce to "pt" and "zh".
        val s = lang(src)
        val d = lang(dst)
        if (s == d) return null
        if ("$s-$d" in reg.directions) return listOf("$s-$d")
        // Example: "de" to "fr" with no direct model gives ["de-en", "en-fr"] when both legs
        // exist.
        if (s != PIVOT && d != PIVOT && "$s-$PIVOT" in reg.directions && "$PIVOT-$d" in reg.directions) {
            return listOf("$s-$PIVOT", "$PIVOT-$d")
        }
        return null
    }

    /** Bytes still to download for [keys], skipping directions already [installed]. */
    fun missingBytes(reg: Registry, keys: List<String>, installed: (String) -> Boolean): Long =
        keys.filterNot(installed).sumOf { reg.directions[it]?.files?.sumOf { f -> f.size } ?: 0L }

    fun root(ctx: Context): File = File(ctx.noBackupFilesDir, "translate")

    private fun dir(ctx: Context, key: String): File = File(root(ctx), key)

    /** [key] is in the registry, its directory carries the seal and every file has the expected size. */
    fun installed(ctx: Context, key: String): Boolean {
        val spec = registry(ctx).directions[key] ?: return false
        val d = dir(ctx, key)
        // Only sizes are rechecked here; the hash was checked once, at download.
        return File(d, DONE).exists() && spec.files.all { File(d, it.name).length() == it.size }
    }

    /**
     * Includes `.part` files and seal files, not just verified models.
     */
    fun totalBytes(ctx: Context): Long = root(ctx).walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /** Unload the engines and delete every direction directory. */
    fun deleteAll(ctx: Context) {
        // Engines are unloaded before the model files they were loaded from are deleted.
        Bergamot.unloadAll()
        root(ctx).deleteRecursively()
    }

    sealed class Outcome {
        object Done : Outcome()
        object Failed : Outcome()
    }

    // Downloads do not resume: each missing direction is fetched into a freshly emptied directory,
    // and a failed check or rename wipes that directory; installed directions are never touched.
    suspend fun download(
        ctx: Context,
        keys: List<String>,
        progress: (downloaded: Long, total: Long) -> Unit,
    ): Outcome = withContext(Dispatchers.IO) {
        val reg = registry(ctx)
        val missing = keys.filterNot { installed(ctx, it) }
        if (missing.isEmpty()) return@withContext Outcome.Done
        // Redirects are not followed, so a 3xx reply is not successful and the download fails.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
        // The lambda is always false because `missing` already excludes installed directions;
        // `total` is the sum of their registry sizes.
        val total = missingBytes(reg, missing) { false }
        var done = 0L
        try {
            for (key in missing) {
                // Directions finished earlier in the loop keep their seals when this fails.
                val spec = reg.directions[key] ?: return@withContext Outcome.Failed
                val d = dir(ctx, key).apply {
                    // Emptying first drops leftovers from an earlier failed or cancelled attempt,
                    // including a stale seal.
                    deleteRecursively()
                    mkdirs()
                }
                for (f in spec.files) {
                    // Bytes land under a `.part` name and take the real name only after
                    // verification. `installed` looks only at real names, so an unverified file
                    // never counts.
                    val tmp = File(d, "${f.name}.part")
                    val req = Request.Builder().url(reg.baseUrl + f.location).get().build()
                    val ok = client.newCall(req).execute().use { resp ->
                        val body = resp.body
                        if (!resp.isSuccessful || body == null) {
                            false
                        } else {
                            tmp.outputStream().use { out ->
                                copyVerified(
                                    CountingStream(body.byteStream()) { n ->
                                        done += n
                                        // This runs on the IO dispatcher once per read, not on the
                                        // caller's thread.
                                        progress(done, total)
                                    },
                                    out,
                                    f.size,
                                    f.sha256,
                                )
                            }
                        }
                    }
                    if (!ok) {
                        d.deleteRecursively()
                        return@withContext Outcome.Failed
                    }
                    if (!tmp.renameTo(File(d, f.name))) {
                        d.deleteRecursively()
                        return@withContext Outcome.Failed
                    }
                }
                // The seal records the direction's version.
                File(d, DONE).writeText(spec.version)
            }
            Outcome.Done
        } catch (ce: CancellationException) {
            // Cancellation must keep propagating.
            throw ce
        } catch (e: Exception) {
            // The current direction's directory is left unsealed rather than wiped, so `installed`
            // rejects it and the next download empties it.
            Outcome.Failed
        }
    }

    /** Copies [input] to [out] while hashing; true only when both the size and the SHA-256 match. */
    fun copyVerified(input: InputStream, out: OutputStream, size: Long, sha256: String): Boolean {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        var copied = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            copied += n
            // Stop as soon as the stream runs past the expected size.
            if (copied > size) return false
            md.update(buf, 0, n)
            out.write(buf, 0, n)
        }
        // The digest is rendered as lower-case two-digit hex, so the registry hash is lower-cased
        // before comparing. A short stream fails on the size check even when nothing overflowed.
        return copied == size && md.digest().joinToString("") { "%02x".format(it) } == sha256.lowercase(Locale.ROOT)
    }

    /** Wraps the network stream so download progress updates as bytes are consumed. */
    private class CountingStream(private val inner: InputStream, private val onRead: (Int) -> Unit) : InputStream() {
        override fun read(): Int = inner.read().also { if (it >= 0) onRead(1) }
        /**
         * Only positive counts are reported, so end-of-stream adds nothing to progress.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int = inner.read(b, off, len).also { if (it > 0) onRead(it) }
        override fun close() = inner.close()
    }

    /**
     * The Marian config for [key]: the model, the vocabs (a shared vocab is listed twice, otherwise
     * the source and target vocabs) and the shortlist lexicon, or `null` when a needed file is
     * missing from the registry. The gemm precision follows the model file name.
     */
    fun config(ctx: Context, key: String): String? {
        val spec = registry(ctx).directions[key] ?: return null
        val d = dir(ctx, key)
        fun path(type: String) = spec.files.firstOrNull { it.type == type }?.let { File(d, it.name).absolutePath }
        val model = path("model") ?: return null
        val lex = path("lex") ?: return null
        // A lone srcvocab or trgvocab gives a list of size one, so the config is null.
        val vocabs = (path("vocab")?.let { listOf(it, it) } ?: listOfNotNull(path("srcvocab"), path("trgvocab")))
            .takeIf { it.size == 2 } ?: return null
        // Only a model name ending in "intgemm8.bin" gets "int8shiftAll".
        val prec = if (model.endsWith("intgemm8.bin")) "int8shiftAll" else "int8shiftAlphaAll"
        return buildString {
            append("models:\n  - ").append(model).append("\nvocabs:\n")
            vocabs.forEach { append("  - ").append(it).append('\n') }
            append("shortlist:\n  - ").append(lex).append("\n  - false\n")
            append("beam-size: 1\nnormalize: 1.0\nword-penalty: 0\nmax-length-break: 128\n")
            append("mini-batch-words: 1024\nworkspace: 128\nmax-length-factor: 2.0\n")
            append("skip-cost: true\ncpu-threads: 0\nquiet: true\nquiet-translation: true\n")
            append("gemm-precision: ").append(prec).append('\n')
            append("alignment: soft\n")
        }
    }
}
