/*
 * Stand-in for the app's own backend, which can't be had here: the pool API, membership
 * (entitlements, linked devices, lessons, perks, purchases), chat media, push registration,
 * moderation reports and the leaderboard on api.appsite.example (ApiClient's base URL), the media
 * host appsite.example, orders-host.example (device registration and orders), pooldir.example
 * (pool directory), releases.example (release manifest), packs.example (whale sticker pack) and
 * the NIP-05 hosts perkhost.example / me.perkhost.example. It answers from the data it holds and
 * changes: registered devices and their groups, link codes, uploads, claimed handles, reports. A
 * wallet's unconfirmed transactions and a transaction's block it takes from ChainStandIn.
 * Signed calls are checked like the real server (device id, timestamp, single-use nonce,
 * HMAC-SHA256). Its entitlement answer is the unpaid free tier and no purchase ever confirms; a
 * test may set [tier] to a paid one.
 */
package com.dalvitor.pyblock.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer

/**
 * Routes each of its hosts through the StandIns front, with every host wrapped so that while
 * online is false the connection is dropped once the request is read. The maps and lists here are
 * public, so tests seed them and read them back directly. Paths in SIGNED are checked by signed
 * first, and only then does member run with the calling Device, whose group field is the only
 * record of linking.
 */
object BackendStandIn {
    const val API_HOST = "api.appsite.example"
    const val MEDIA_HOST = "appsite.example"

    /** A registered install: its signing secret and the group (anchor device id) it belongs to. */
    class Device(val id: Int, val secret: String, @Volatile var group: Int)

    private class LinkCode(val group: Int, val expiresAt: Long)

    private val random = SecureRandom()
    private var nextDevice = 1
    val devices = ConcurrentHashMap<Int, Device>()
    private val linkCodes = ConcurrentHashMap<String, LinkCode>()
    private val usedNonces = ConcurrentHashMap.newKeySet<String>()
    /** Uploaded media by id: (content type, bytes). */
    val media = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    /** Claimed @handles: name → hex pubkey. */
    val handles = ConcurrentHashMap<String, String>()
    /** Moderation reports received: (device id, report JSON). */
    val reports = java.util.Collections.synchronizedList(mutableListOf<Pair<Int, JsonObject>>())
    /** Rig Watch alerts armed by each account group. */
    val rigTargets = ConcurrentHashMap<Int, MutableList<JsonObject>>()
    private var nextTarget = 1
    /** Push registrations: device id → endpoint. */
    val pushEndpoints = ConcurrentHashMap<Int, String>()
    /** Open invoices: id → product id. They stay pending: nothing here can pay one. */
    private val invoices = ConcurrentHashMap<String, String>()

    /** The tier every device is told it has. Free; only a test may set a paid one. */
    @Volatile var tier: String = "free"

    /** Orders by device id and by payout address (JSON objects in the API's shape). */
    val ordersByDevice = ConcurrentHashMap<Int, MutableList<JsonObject>>()
    val ordersByAddress = ConcurrentHashMap<String, MutableList<JsonObject>>()

    /** Pool API documents the server publishes, by path (e.g. "/api/app/wavicles_stats.php"). */
    val pool = ConcurrentHashMap<String, JsonElement>()
    /** Per-address pool data: path → address → document. */
    val byAddress = ConcurrentHashMap<String, ConcurrentHashMap<String, JsonElement>>()
    /** Leaderboards by difficulty. */
    val boards = ConcurrentHashMap<String, MutableList<JsonObject>>()
    /** Premium lessons by id. */
    val lessons = ConcurrentHashMap<Int, String>()
    /** Plans on sale. */
    val products = mutableListOf<JsonObject>()
    /** Pages whose preview the server can make: url → (title, image url). */
    val pages = ConcurrentHashMap<String, Pair<String, String?>>()
    /** Pool directory entries. */
    val directory = mutableListOf<JsonObject>()
    /** Published releases (the general releases list). */
    val releases = mutableListOf<JsonObject>()
    /** The signed whale sticker pack event, when one is published. */
    @Volatile var whalePack: String? = null

    private val json = Json { ignoreUnknownKeys = true }

    /** False while the backend is unreachable: every connection is dropped unanswered. */
    @Volatile var online: Boolean = true

    private fun route(host: String, handler: (RecordedRequest) -> MockResponse) = StandIns.route(host) { r ->
        if (online) handler(r) else MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
    }

    /** Registers every host with the front and starts it. */
    @Synchronized
    fun start() {
        route(API_HOST, ::api)
        route(MEDIA_HOST, ::mediaHost)
        route("orders-host.example", ::orders)
        route("pooldir.example") { r ->
            if (r.path?.substringBefore('?') != "/api/app/sha256_pools.php") notFound()
            else ok(buildJsonObject {
                put("ok", true); put("chain", "sha256"); put("pools", JsonArray(synchronized(directory) { directory.toList() }))
            })
        }
        route("releases.example", ::releasesHost)
        route("packs.example") { r ->
            val pack = whalePack
            if (r.path?.substringBefore('?') == "/api/app/stickers/sha_whale_monthly.json" && pack != null)
                MockResponse().setBody(pack).setHeader("Content-Type", "application/json")
            else notFound()
        }
        route("perkhost.example", ::nip05)
        route("me.perkhost.example", ::nip05)
        StandIns.start()
    }

    // ── The API host ─────────────────────────────────────────────────────────────────────────────

    private fun api(r: RecordedRequest): MockResponse {
        val path = r.path?.substringBefore('?') ?: return notFound()
        val body = r.body.readByteArray()
        return when (path) {
            "/api/app/media_upload.php" -> upload(r, body)
            "/api/app/link_preview.php" -> linkPreview(body)
            "/api/app/defender_board.php" -> {
                if (r.method == "POST") return postScore(body)
                val d = query(r, "difficulty") ?: return error(400, "difficulty")
                val list = boards[d].orEmpty().sortedByDescending { it["score"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0 }
                ok(buildJsonObject { put("ok", true); put("scores", JsonArray(list)) })
            }
            in SIGNED -> signed(r, body) { dev -> member(path, r, body, dev) }
            else -> poolApi(path, r)
        }
    }

    /** Takes a finished game: each handle keeps its best score per difficulty; answers its rank. */
    private fun postScore(body: ByteArray): MockResponse {
        val o = runCatching { json.parseToJsonElement(String(body)).jsonObject }.getOrNull() ?: return error(400, "invalid")
        fun str(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
        val d = str("difficulty")?.takeIf { it in setOf("EASY", "NORMAL", "HARD") } ?: return error(400, "difficulty")
        val handle = str("handle")?.takeIf { it.isNotBlank() } ?: return error(400, "handle")
        val score = str("score")?.toLongOrNull()?.takeIf { it >= 0 } ?: return error(400, "score")
        fun scoreOf(e: JsonObject) = e["score"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0
        val board = boards.getOrPut(d) { java.util.Collections.synchronizedList(mutableListOf()) }
        synchronized(board) {
            val old = board.firstOrNull { it["handle"]?.jsonPrimitive?.contentOrNull == handle }
            if (old == null || scoreOf(old) < score) {
                board.remove(old)
                board += buildJsonObject {
                    put("name", str("name").orEmpty()); put("handle", handle); put("score", score)
                    put("wave", str("wave")?.toIntOrNull() ?: 0)
                }
            }
            return ok(buildJsonObject { put("ok", true); put("rank", 1 + board.count { scoreOf(it) > score }) })
        }
    }

    private val SIGNED = setOf(
        "/api/app/entitlements.php", "/api/app/account_status.php", "/api/app/link_start.php",
        "/api/app/link_claim.php", "/api/app/unlink_device.php", "/api/app/lesson.php", "/api/app/handle.php",
        "/api/app/moderation_report.php", "/api/app/products.php", "/api/app/login_lnurl.php",
        "/api/app/login_status.php", "/api/app/purchase.php", "/api/app/purchase_status.php",
        "/api/app/push_register.php", "/api/app/rig_watch.php",
    )

    @Synchronized
    private fun register(): MockResponse {
        val id = nextDevice++
        val secret = hex(ByteArray(32).also { random.nextBytes(it) })
        devices[id] = Device(id, secret, id)
        return ok(buildJsonObject { put("ok", true); put("device_id", id); put("secret", secret) })
    }

    private fun rank(t: String) = when (t) { "whale" -> 2; "pro" -> 1; else -> 0 }

    private fun member(path: String, r: RecordedRequest, body: ByteArray, dev: Device): MockResponse {
        val now = System.currentTimeMillis() / 1000
        val input = runCatching { json.parseToJsonElement(String(body)).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
        fun str(k: String) = (input[k] as? JsonPrimitive)?.contentOrNull
        return when (path) {
            "/api/app/entitlements.php" -> ok(buildJsonObject {
                put("ok", true); put("tier", tier); put("skins", JsonArray(emptyList())); put("server_time", now)
            })
            "/api/app/account_status.php" -> ok(groupStatus(dev))
            "/api/app/link_start.php" -> {
                // Six characters: the app takes exactly six and shows them as "ABC-DEF".
                val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
                linkCodes[code] = LinkCode(dev.group, now + 600)
                ok(buildJsonObject { put("ok", true); put("code", code); put("expires_in", 600) })
            }
            "/api/app/link_claim.php" -> {
                val code = str("code")?.trim()?.uppercase() ?: return error(400, "invalid")
                val lc = linkCodes.remove(code)
                if (lc == null || lc.expiresAt < now) return error(404, "expired")
                if (lc.group == dev.group) return error(409, "same_group")
                dev.group = lc.group
                ok(buildJsonObject { put("ok", true); put("devices", devices.values.count { it.group == lc.group }) })
            }
            "/api/app/unlink_device.php" -> {
                val target = (input["device_id"] as? JsonPrimitive)?.intOrNull?.let { devices[it] } ?: dev
                if (target.group != dev.group) return error(404, "not_in_group")
                if (target.id == target.group) return error(409, "owner")
                target.group = target.id
                ok(buildJsonObject { put("ok", true) })
            }
            "/api/app/lesson.php" -> {
                val body2 = query(r, "id")?.toIntOrNull()?.let { lessons[it] } ?: return error(404, "unknown")
                if (rank(tier) < 2) return error(403, "tier")
                ok(buildJsonObject { put("ok", true); put("body", body2) })
            }
            "/api/app/handle.php" -> handle(r, input)
            "/api/app/rig_watch.php" -> rigWatch(r, input, dev)
            "/api/app/moderation_report.php" -> {
                if (str("kind").isNullOrEmpty() || str("target").isNullOrEmpty()) return error(422, "invalid")
                reports += dev.id to input
                ok(buildJsonObject { put("ok", true) })
            }
            "/api/app/products.php" -> ok(buildJsonObject { put("ok", true); put("products", JsonArray(synchronized(products) { products.toList() })) })
            "/api/app/login_lnurl.php" -> {
                val k1 = hex(ByteArray(32).also { random.nextBytes(it) })
                ok(buildJsonObject { put("ok", true); put("k1", k1); put("lnurl", "lnurl-auth:$API_HOST:$k1") })
            }
            // No wallet here signs a login.
            "/api/app/login_status.php" -> ok(buildJsonObject { put("ok", true); put("logged_in", false) })
            "/api/app/purchase.php" -> {
                val product = str("product_id") ?: return error(400, "product")
                val p = synchronized(products) { products.firstOrNull { it["id"]?.jsonPrimitive?.contentOrNull == product } }
                    ?: return error(404, "product")
                val id = hex(ByteArray(8).also { random.nextBytes(it) })
                invoices[id] = product
                val amount = p["amount_sats"]?.jsonPrimitive?.intOrNull ?: 0
                ok(buildJsonObject { put("ok", true); put("id", id); put("invoice", "lnbc${amount}n1standin$id"); put("amount", amount) })
            }
            "/api/app/purchase_status.php" -> {
                if (query(r, "id")?.let { invoices[it] } == null) return error(404, "unknown")
                ok(buildJsonObject { put("ok", true); put("status", "pending") })
            }
            "/api/app/push_register.php" -> {
                val endpoint = str("endpoint") ?: return error(400, "endpoint")
                pushEndpoints[dev.id] = endpoint
                val auth = input["auth"] as? JsonObject
                val pubkey = str("pubkey")
                // Lounge access is linked only to a key that signed the request for this URL.
                val linked = pubkey?.takeIf { auth != null && (auth["pubkey"] as? JsonPrimitive)?.contentOrNull == it &&
                    (auth["kind"] as? JsonPrimitive)?.intOrNull == 27235 }
                ok(buildJsonObject { put("ok", true); put("linked_pubkey", linked?.let { JsonPrimitive(it) } ?: JsonNull) })
            }
            else -> notFound()
        }
    }

    /** Rig Watch: GET lists the group's alerts; POST arms (`btc_address` required) or disarms (`id`). */
    @Synchronized
    private fun rigWatch(r: RecordedRequest, input: JsonObject, dev: Device): MockResponse {
        val list = rigTargets.getOrPut(dev.group) { mutableListOf() }
        if (r.method == "GET") return ok(buildJsonObject { put("ok", true); put("enabled", true); put("targets", JsonArray(list.toList())) })
        fun str(k: String) = (input[k] as? JsonPrimitive)?.contentOrNull
        return when (str("action")) {
            "arm" -> {
                val address = str("btc_address")?.takeIf { it.isNotBlank() } ?: return error(422, "invalid")
                val t = buildJsonObject {
                    put("id", nextTarget++); put("btc_address", address); put("worker_name", str("worker_name"))
                    put("kind", str("kind") ?: "offline"); put("chain", str("chain"))
                }
                list += t
                ok(buildJsonObject { put("ok", true); put("target", t) })
            }
            "disarm" -> {
                val id = (input["id"] as? JsonPrimitive)?.intOrNull
                if (!list.removeIf { (it["id"] as? JsonPrimitive)?.intOrNull == id }) return error(404, "unknown")
                ok(buildJsonObject { put("ok", true) })
            }
            else -> error(400, "action")
        }
    }

    private fun groupStatus(dev: Device) = buildJsonObject {
        val group = devices.values.filter { it.group == dev.group }.sortedBy { it.id }
        put("ok", true)
        put("account", "device:${dev.group}")
        put("linked", group.size > 1)
        put("devices", buildJsonArray {
            group.forEach { d -> add(buildJsonObject { put("id", d.id); put("platform", "android"); put("this_device", d.id == dev.id) }) }
        })
    }

    private fun handle(r: RecordedRequest, input: JsonObject): MockResponse {
        if (r.method == "GET") {
            val pub = query(r, "pubkey") ?: return error(400, "invalid")
            val name = handles.entries.firstOrNull { it.value == pub }?.key
            return ok(buildJsonObject { put("ok", true); put("name", name?.let { JsonPrimitive(it) } ?: JsonNull) })
        }
        val action = (input["action"] as? JsonPrimitive)?.contentOrNull
        val name = (input["name"] as? JsonPrimitive)?.contentOrNull?.lowercase() ?: return error(400, "invalid")
        val pub = (input["pubkey"] as? JsonPrimitive)?.contentOrNull ?: return error(400, "invalid")
        return when (action) {
            "claim" -> {
                if (rank(tier) < 1) return error(403, "tier")
                if (name.length < 4 && rank(tier) < 2) return error(403, "tier")
                if (!name.all { it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' } || name.length > 20) return error(422, "invalid")
                synchronized(handles) {
                    val owner = handles[name]
                    if (owner != null && owner != pub) return error(409, "taken")
                    handles.entries.removeIf { it.value == pub }
                    handles[name] = pub
                }
                ok(buildJsonObject { put("ok", true) })
            }
            "release" -> {
                if (handles[name] != pub) return error(404, "invalid")
                handles.remove(name)
                ok(buildJsonObject { put("ok", true) })
            }
            else -> error(400, "invalid")
        }
    }

    /** Checks a signed request like the server: known device, fresh time, unused nonce, right HMAC. */
    private fun signed(r: RecordedRequest, body: ByteArray, then: (Device) -> MockResponse): MockResponse {
        val dev = r.getHeader("X-PyBLOCK-Device-Id")?.toIntOrNull()?.let { devices[it] } ?: return error(403, "device")
        val ts = r.getHeader("X-PyBLOCK-Timestamp")?.toLongOrNull() ?: return error(403, "time")
        val nonce = r.getHeader("X-PyBLOCK-Nonce") ?: return error(403, "nonce")
        val sig = r.getHeader("X-PyBLOCK-Signature") ?: return error(403, "signature")
        if (kotlin.math.abs(System.currentTimeMillis() / 1000 - ts) > 300) return error(403, "time")
        val text = listOf(r.method.orEmpty(), r.path.orEmpty(), ts.toString(), nonce, hex(sha256(body))).joinToString("\n")
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(dev.secret.toByteArray(), "HmacSHA256")) }
        if (!MessageDigest.isEqual(hex(mac.doFinal(text.toByteArray())).toByteArray(), sig.lowercase().toByteArray()))
            return error(403, "signature")
        if (!usedNonces.add("${dev.id}:$nonce")) return error(403, "replay")
        return then(dev)
    }

    private fun orders(r: RecordedRequest): MockResponse {
        if (r.path?.substringBefore('?') == "/api/app/device_register.php") return register()
        if (r.path?.substringBefore('?') != "/api/app/orders_by_device.php") return notFound()
        return signed(r, r.body.readByteArray()) { dev ->
            val list = ordersByDevice[dev.id].orEmpty().toList()
            ok(buildJsonObject { put("ok", true); put("orders", JsonArray(list)); put("count", list.size) })
        }
    }

    // ── Media ────────────────────────────────────────────────────────────────────────────────────

    private const val MAX_UPLOAD = 10 * 1024 * 1024

    private fun upload(r: RecordedRequest, body: ByteArray): MockResponse {
        val kind = query(r, "kind") ?: return error(400, "kind")
        if (body.isEmpty()) return error(400, "empty")
        if (body.size > MAX_UPLOAD) return error(413, "too_large")
        if (kind == "gif" && !(body.size >= 6 && String(body, 0, 4, Charsets.ISO_8859_1) == "GIF8")) return error(415, "unsupported")
        if (kind !in setOf("image", "gif", "voice", "sealed")) return error(400, "kind")
        val id = hex(ByteArray(12).also { random.nextBytes(it) })
        media[id] = (r.getHeader("Content-Type") ?: "application/octet-stream") to body
        return ok(buildJsonObject { put("ok", true); put("url", "https://$MEDIA_HOST/chat/$id") })
    }

    private fun mediaHost(r: RecordedRequest): MockResponse {
        val id = r.path?.substringBefore('?')?.removePrefix("/chat/") ?: return notFound()
        val (type, bytes) = media[id] ?: return notFound()
        return MockResponse().setBody(Buffer().write(bytes)).setHeader("Content-Type", type)
    }

    private fun linkPreview(body: ByteArray): MockResponse {
        val url = runCatching { json.parseToJsonElement(String(body)).jsonObject["url"]?.jsonPrimitive?.contentOrNull }.getOrNull()
            ?: return error(400, "url")
        val (title, image) = pages[url] ?: return error(422, "unreachable")
        return ok(buildJsonObject { put("title", title); put("image_url", image?.let { JsonPrimitive(it) } ?: JsonNull) })
    }

    // ── Pool API, releases, NIP-05 ───────────────────────────────────────────────────────────────

    private fun poolApi(path: String, r: RecordedRequest): MockResponse {
        val address = query(r, "address") ?: query(r, "txid")
        // The wallet's unconfirmed transactions and a transaction's block come from the Bitcoin network.
        val doc = when {
            path == "/api/app/wallet_mempool.php" -> ChainStandIn.mempoolJson(address.orEmpty())
            path == "/api/app/cb_detail.php" && address != null -> ChainStandIn.blockDetailJson(address)
            else -> (if (address != null) byAddress[path]?.get(address) else pool[path])?.toString()
        }
        return doc?.let { MockResponse().setBody(it).setHeader("Content-Type", "application/json") } ?: notFound()
    }

    private fun releasesHost(r: RecordedRequest): MockResponse {
        val all = synchronized(releases) { releases.toList() }
        return when (r.path?.substringBefore('?')) {
            "/api/releases.php" -> ok(buildJsonObject { put("ok", true); put("releases", JsonArray(all)) })
            "/api/app/android_version.php" -> {
                val newest = all.filter { it["platform"]?.jsonPrimitive?.contentOrNull == "android" }
                    .maxByOrNull { it["version_code"]?.jsonPrimitive?.intOrNull ?: 0 }
                    ?: return ok(buildJsonObject { put("ok", true); put("available", false) })
                ok(buildJsonObject {
                    put("ok", true); put("available", true)
                    put("latest_version_code", newest["version_code"] ?: JsonPrimitive(0))
                    put("latest_version_name", newest["version_name"] ?: JsonPrimitive(""))
                    put("min_supported_version_code", newest["min_supported_version_code"] ?: JsonPrimitive(0))
                    put("apk_url", newest["url"] ?: JsonPrimitive(""))
                    put("apk_url_fallback", newest["url_fallback"] ?: JsonPrimitive(""))
                    put("sha256", newest["sha256"] ?: JsonPrimitive(""))
                    put("signing_cert_sha256", newest["signing_cert_sha256"] ?: JsonPrimitive(""))
                    put("changelog", newest["changelog"] ?: JsonPrimitive(""))
                })
            }
            else -> notFound()
        }
    }

    private fun nip05(r: RecordedRequest): MockResponse {
        if (r.path?.substringBefore('?') != "/.well-known/nostr.json") return notFound()
        val name = query(r, "name")?.lowercase()
        val pub = name?.let { handles[it] }
        return ok(buildJsonObject { put("names", buildJsonObject { if (pub != null) put(name, pub) }) })
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────────────────────

    private fun query(r: RecordedRequest, k: String): String? =
        runCatching { ("https://x" + r.path).toHttpUrl().queryParameter(k) }.getOrNull()

    private fun ok(o: JsonObject) = MockResponse().setBody(o.toString()).setHeader("Content-Type", "application/json")

    private fun error(code: Int, e: String) = MockResponse().setResponseCode(code)
        .setBody(buildJsonObject { put("ok", false); put("error", e) }.toString())
        .setHeader("Content-Type", "application/json")

    private fun notFound() = MockResponse().setResponseCode(404)

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}
