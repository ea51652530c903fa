package com.dalvitor.pyblock.data.perks

import android.content.Context
import com.dalvitor.pyblock.data.chat.StickerCatalog
import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.NostrEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * The Whale monthly sticker pack. [load] applies the disk-cached pack, then
 * fetches a fresh one and caches it back to [file] once it applies. Every
 * source is a kind-30078 nostr event that must be signed by the official key
 * and pass [Nostr.verify] before it reaches [StickerCatalog].
 */
object WhalePack {

    private const val BASE = "https://packs.example:8443"
    const val PATH = "/api/app/stickers/sha_whale_monthly.json"
    const val D_TAG = "pyblock-sha-whale-pack"
    const val KIND = 30078

    /** Pack size cap for the network fetch. */
    private const val MAX_BYTES = 1024 * 1024

    /**
     * callTimeout limits the whole call, including the body read, to 20 seconds.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    private fun file(ctx: Context) = File(ctx.filesDir, "sha_whale_monthly.json")

    /** Apply the cached pack, then refresh it from the network. Never throws —
     *  any error keeps the pack already in the catalog. */
    suspend fun load(ctx: Context) = withContext(Dispatchers.IO) {
        // 1) disk — last fetched pack.
        runCatching { val f = file(ctx); if (f.exists()) apply(f.readText()) }
        // 2) network refresh — the only thing that picks up a freshly published pack.
        val json = runCatching {
            // no-cache makes intermediate caches revalidate, so a stale copy can't hide a newly
            // published pack.
            http.newCall(
                Request.Builder()
                    .url("$BASE$PATH")
                    .header("Cache-Control", "no-cache")
                    .build(),
            ).execute().use { r ->
                val b = r.body
                // contentLength() is -1 when the length is unknown, which passes this check. The
                // bounded read below still enforces MAX_BYTES.
                if (r.isSuccessful && b != null && b.contentLength() <= MAX_BYTES)
                    b.byteStream().readNBytesBounded(MAX_BYTES)?.toString(Charsets.UTF_8)
                else null
            }
        }.getOrNull() ?: return@withContext
        // Never overwrite the disk cache with a pack that failed to apply.
        if (apply(json)) runCatching { file(ctx).writeText(json) }
    }

    /** Reads the whole stream, or null once it grows past [max] bytes. */
    private fun InputStream.readNBytesBounded(max: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        // Stops only after the size exceeds max. A 1,048,576-byte body reads fully and is
        // returned, while 1,048,577 bytes yields null. Each read may overshoot max by up to 16 KB
        // before the check runs.
        do {
            val n = read(buf)
            if (n < 0) return out.toByteArray()
            out.write(buf, 0, n)
        } while (out.size() <= max)
        return null
    }

    /** Adds the pack's scenes to the catalog; false if the pack is rejected. */
    fun apply(text: String): Boolean {
        // A rejected pack returns before addMonthly, so the catalog keeps what it already had.
        val list = scenes(text) ?: return false
        StickerCatalog.addMonthly(list)
        return true
    }

    /** The JSON strings of the `scenes` array in the event's content, or null
     *  when the event or its content doesn't parse or fails [parse]. */
    fun scenes(
        text: String,
        official: String = "13bf9825a10dc73735d2b0c2429c8195877ae012aa4a8de0d426235b8ad02122",
    ): List<String>? {
        val ev = parse(text, official) ?: return null
        val arr =
            runCatching { Json.parseToJsonElement(ev.content).jsonObject["scenes"]?.jsonArray }
                .getOrNull() ?: return null
        // Entries that are not objects are dropped silently, and each kept scene is re-serialised
        // to a JSON string.
        return arr.mapNotNull { (it as? JsonObject)?.toString() }
    }

    /** Parse + bind-verify + signature-verify the pack event, or null. */
    fun parse(
        text: String,
        official: String = "13bf9825a10dc73735d2b0c2429c8195877ae012aa4a8de0d426235b8ad02122",
    ): NostrEvent? {
        val o = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null
        val ev =
            runCatching {
                    // Any missing or non-primitive required field throws inside runCatching and
                    // rejects the event. A tag that is not an array of primitives rejects it too.
                    // Because str reads primitive content, created_at and kind accept either
                    // numbers or numeric strings.
                    NostrEvent(
                        id = o.str("id")!!,
                        pubkey = o.str("pubkey")!!,
                        created_at = o.str("created_at")!!.toLong(),
                        kind = o.str("kind")!!.toInt(),
                        tags =
                            o["tags"]?.jsonArray?.map { t ->
                                t.jsonArray.map { e -> e.jsonPrimitive.content }
                            } ?: emptyList(),
                        content = o.str("content")!!,
                        sig = o.str("sig")!!,
                    )
                }
                .getOrNull() ?: return null
        // The cheap field checks run first, so Nostr.verify only sees events from the official key
        // with the right kind and d tag.
        if (ev.pubkey != official) return null
        if (ev.kind != KIND) return null
        if (ev.tags.none { it.size >= 2 && it[0] == "d" && it[1] == D_TAG }) return null
        // 128 hex characters encode the 64-byte Schnorr signature that nostr uses.
        if (ev.sig.length != 128) return null
        if (!Nostr.verify(ev)) return null
        return ev
    }

    /**
     * Returns null for an absent key, a JSON null, or an array or object value.
     */
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull


}
