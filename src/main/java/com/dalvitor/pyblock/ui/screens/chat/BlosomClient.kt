package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.nostr.GiftWrap
import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.store.AppStrings
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Uploads a file to the user's Blossom media server (BUD-02 `PUT /upload`). The request is
 * authorised by [auth] when the user gave one (an `Authorization` value), else by a kind-24242
 * upload event signed with the chat identity (BUD-01).
 */
object BlosomClient {
    private val http = OkHttpClient.Builder().callTimeout(60, TimeUnit.SECONDS).build()

    /** Uploads [bytes] to [server] and returns the blob's URL; throws with the server's reason on failure. */
    suspend fun upload(bytes: ByteArray, server: String, auth: String, mime: String?): String = withContext(Dispatchers.IO) {
        val base = server.trim().trimEnd('/')
        require(base.startsWith("https://")) { "The Blossom address must start with https://" }
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val authorization = auth.trim().ifEmpty { "Nostr " + authEvent(sha) }
        val req = Request.Builder().url("$base/upload")
            .header("Authorization", authorization)
            .put(bytes.toRequestBody(mime?.toMediaTypeOrNull()))
            .build()
        http.newCall(req).execute().use { r ->
            val body = r.body?.string().orEmpty()
            if (!r.isSuccessful) error(r.header("X-Reason") ?: "Upload failed (${r.code})")
            val o = runCatching { JSONObject(body) }.getOrNull() ?: error("Upload failed: no descriptor")
            if (o.optString("sha256").isNotEmpty() && o.optString("sha256") != sha) error("Upload failed: the server changed the file")
            o.optString("url").ifEmpty { error("Upload failed: no address") }
        }
    }

    /** A base64 upload authorisation for the blob [sha], valid for five minutes. */
    private fun authEvent(sha: String): String {
        val ctx = AppStrings.context() ?: error("Not ready")
        val now = System.currentTimeMillis() / 1000
        val ev = Nostr.signWith(Nostr.secretKey(ctx), 24242,
            listOf(listOf("t", "upload"), listOf("x", sha), listOf("expiration", (now + 300).toString())), "Upload", now)
        return Base64.getEncoder().encodeToString(GiftWrap.eventJson(ev).toByteArray(Charsets.UTF_8))
    }
}
