/*
 * Stand-in for the model CDN that assets/assistant_model.json and assets/translation_models.json name
 * (models.appsite.example), which can't be had here, and for the models themselves: the on-device assistant model
 * and the Bergamot translation models are the project's native engines' data and aren't in the tree. It serves files
 * of its own, whose sizes and SHA-256 the two manifests give, so the app's downloads, resumes and hash checks run for
 * real; the files hold no model, and the native engines that would load them aren't in the build either. The
 * assistant file is sent throttled and honours `Range`, so a download can be paused and resumed.
 */
package com.dalvitor.pyblock.stubs

import java.util.Collections
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.util.concurrent.TimeUnit

object ModelCdnStandIn {
    const val HOST = "models.appsite.example"

    /** The assistant "model": 2 MiB of a fixed byte pattern (sha256 in assistant_model.json). */
    private val assistant = ByteArray(2 shl 20) { i -> ((i * 7 + (i ushr 8)) and 0xFF).toByte() }

    /** Translation files by location under base_url: each is its location line, 64 times. */
    private val translate = listOf(
        "enes/model.enes.intgemm.alphas.bin", "enes/lex.50.50.enes.s2t.bin", "enes/vocab.esen.spm",
        "esen/model.esen.intgemm.alphas.bin", "esen/lex.50.50.esen.s2t.bin", "esen/vocab.esen.spm",
    ).associateWith { "$it\n".repeat(64).toByteArray() }

    /** When set, the assistant file is served with one byte changed (a test's corrupt mirror). */
    @Volatile var corrupt = false

    /** The `Range` headers the assistant file was asked with (null for a whole-file request). */
    val ranges: MutableList<String?> = Collections.synchronizedList(mutableListOf())

    /** Registers the host with the shared front and starts it. */
    fun start() {
        StandIns.route(HOST, ::serve)
        StandIns.start()
    }

    private fun serve(req: RecordedRequest): MockResponse {
        val path = req.requestUrl?.encodedPath.orEmpty()
        if (path == "/assistant/assistant-stand-in.bin") return assistantFile(req.getHeader("Range"))
        val file = translate[path.removePrefix("/translate/")] ?: return MockResponse().setResponseCode(404)
        return MockResponse().setBody(Buffer().write(file))
    }

    private fun assistantFile(range: String?): MockResponse {
        ranges += range
        val bytes = if (!corrupt) assistant else assistant.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        val from = range?.let { Regex("""bytes=(\d+)-""").find(it)?.groupValues?.get(1)?.toInt() } ?: 0
        if (from >= bytes.size) return MockResponse().setResponseCode(416)
        val res = MockResponse().setBody(Buffer().write(bytes, from, bytes.size - from))
            .throttleBody(64 * 1024, 40, TimeUnit.MILLISECONDS)
        return if (range == null) res
        else res.setResponseCode(206).setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
    }
}
