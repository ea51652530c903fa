package com.dalvitor.pyblock.data.net

import com.dalvitor.pyblock.data.nostr.ChatMedia
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Chat media on the app's backend: uploads of room pictures, GIFs and voice notes and of sealed
 * (end-to-end encrypted) DM blobs, each answered with the URL it can be fetched back from on one
 * of [ChatMedia.allowedHosts]; fetches of those URLs; and the link-preview call.
 */
object ChatMediaRepo {
    const val UPLOAD_PATH = "/api/app/media_upload.php"

    /** Largest body read back from a media URL. */
    const val MAX_FETCH = 16 * 1024 * 1024

    /** How a GIF upload ended. */
    sealed class GifUpload {
        data class Ok(val url: String) : GifUpload()
        /** The server takes no such GIF (415). */
        data object Unsupported : GifUpload()
        data object Failed : GifUpload()
    }

    @Serializable
    private data class Uploaded(val ok: Boolean = false, val url: String? = null)

    /** A room picture (JPEG); its URL, or null. */
    suspend fun uploadImage(jpeg: ByteArray): String? = upload("image", "image/jpeg", jpeg).second

    /** A room GIF. */
    suspend fun uploadGif(gif: ByteArray): GifUpload {
        val (code, url) = upload("gif", "image/gif", gif)
        return when {
            url != null -> GifUpload.Ok(url)
            code == 415 -> GifUpload.Unsupported
            else -> GifUpload.Failed
        }
    }

    /** A room voice note (AAC); its URL, or null. */
    suspend fun uploadVoice(aac: ByteArray): String? = upload("voice", "audio/aac", aac).second

    /** A sealed DM blob (picture or voice); its URL, or null. */
    suspend fun uploadEncrypted(blob: ByteArray): String? = upload("sealed", "application/octet-stream", blob).second

    /** A room picture's bytes, or null when [allowed] refuses the URL or the fetch fails. */
    suspend fun fetchImage(url: String, allowed: (String) -> Boolean = ::isMediaUrl): ByteArray? =
        if (allowed(url)) fetch(url) else null

    /** A sealed blob's bytes (still sealed), or null. */
    suspend fun fetchEncrypted(url: String): ByteArray? = if (isMediaUrl(url)) fetch(url) else null

    /** A voice note's bytes (sealed for DMs), or null. */
    suspend fun fetchVoice(url: String): ByteArray? = if (isMediaUrl(url)) fetch(url) else null

    /** POSTs the JSON [body] to [path] on the backend: (status, body), or null when unreachable. */
    suspend fun linkPreviewCall(path: String, body: ByteArray): Pair<Int, String?>? = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(ApiClient.url(path))
            .post(body.toRequestBody("application/json".toMediaType())).build()
        try {
            ApiClient.http.newCall(req).execute().use { r -> r.code to r.body?.string() }
        } catch (e: IOException) {
            null
        }
    }

    /** An https URL on one of the media hosts. */
    fun isMediaUrl(url: String): Boolean {
        val u = runCatching { URI(url) }.getOrNull() ?: return false
        return u.scheme == "https" && u.host?.lowercase(Locale.ROOT) in ChatMedia.allowedHosts
    }

    /** (status, url); the url only on an ok answer naming a media URL, status -1 when unreachable. */
    private suspend fun upload(kind: String, type: String, bytes: ByteArray): Pair<Int, String?> =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(ApiClient.url(UPLOAD_PATH) + "?kind=$kind")
                .post(bytes.toRequestBody(type.toMediaType())).build()
            try {
                ApiClient.http.newCall(req).execute().use { r ->
                    val body = r.body?.string()
                    val url = if (r.isSuccessful && body != null) {
                        runCatching { ApiClient.json.decodeFromString(Uploaded.serializer(), body) }.getOrNull()
                            ?.takeIf { it.ok }?.url?.takeIf { isMediaUrl(it) }
                    } else null
                    r.code to url
                }
            } catch (e: IOException) {
                -1 to null
            }
        }

    private suspend fun fetch(url: String): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            ApiClient.http.newCall(Request.Builder().url(url).get().build()).execute().use { r ->
                if (!r.isSuccessful) return@use null
                val body = r.body ?: return@use null
                if (body.contentLength() > MAX_FETCH) return@use null
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                body.byteStream().use { s ->
                    while (true) {
                        val n = s.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        if (out.size() > MAX_FETCH) return@use null
                    }
                }
                out.toByteArray()
            }
        }.getOrNull()
    }
}
