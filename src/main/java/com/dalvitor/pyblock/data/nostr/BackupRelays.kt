package com.dalvitor.pyblock.data.nostr

import android.content.Context
import android.content.SharedPreferences
import com.dalvitor.pyblock.data.nostr.WrapBackfill.RelayWalk
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Connections to the user's backup relays for gift wraps (kind 1059). Each socket first walks the
 * inbox addressed to our DM key, page by page, from its own caught-up cursor, then stays open for
 * live wraps. Outgoing wraps are sent to the backup relays as well.
 */
object BackupRelays {
    /** Built-in relays used when the user has not saved a list. */
    val DEFAULTS = listOf("wss://nos.lol", "wss://relay.primal.net")

    /** The outbound primary relay. */
    const val DEFAULT_PRIMARY = "wss://relay.example:8443"

    private const val PREFS = "pyblock_relays"

    /**
     * The 25 s pings keep idle sockets alive and let a dead link fail. A read timeout of 0 means
     * none, so a socket with no traffic is never timed out.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(25L, TimeUnit.SECONDS)
        .readTimeout(0L, TimeUnit.MILLISECONDS)
        .build()

    /** wss scheme and a dot in the host. */
    fun isRelayUrl(s: String): Boolean {
        val u = s.trim()
        // An unparsable string, or a URI without a host, is rejected here, not thrown.
        val uri = runCatching { java.net.URI(u) }.getOrNull() ?: return false
        return uri.scheme == "wss" && uri.host.orEmpty().contains('.')
    }

    fun primary(ctx: Context): String = DEFAULT_PRIMARY

    /** Whether the backup route is switched on (Settings). */
    fun enabled(ctx: Context): Boolean =
        runCatching { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("backup_on", false) }.getOrDefault(false)

    fun setEnabled(ctx: Context, v: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("backup_on", v).apply()
    }

    /** User relays, newline-separated; [DEFAULTS] when nothing was saved yet. */
    fun urls(ctx: Context): List<String> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("backup", null)
            ?: return DEFAULTS
        // A saved empty list stays empty and does not fall back to DEFAULTS. Stored lines that no
        // longer pass the check are skipped.
        return raw.split("\n").map { it.trim() }.filter { isRelayUrl(it) }
    }

    /** Stores up to 5 valid relay URLs. */
    fun setUrls(ctx: Context, list: List<String>) {
        // Entries are trimmed and checked before take(5), so invalid ones do not use up the five
        // slots.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("backup", list.map { it.trim() }.filter { isRelayUrl(it) }.take(5).joinToString("\n")).apply()
    }

    /** Per-relay caught-up cursors of the backfill walks. */
    private fun cursor(ctx: Context): SharedPreferences = ctx.getSharedPreferences("pyblock_gw_cursor", 0)

    /** Our own DM key (64 hex) the backfill filter is addressed to. */
    @Volatile private var dmKey = ""

    /** Relay URLs wanted by the last [start]. */
    @Volatile private var want: List<String> = emptyList()

    /** Newest DM time in the local store, seconds; bounds the backfill window. */
    @Volatile private var newestDm = 0L

    /** The primary relay's caught-up instant, seconds. */
    @Volatile private var primaryCaughtUpAt = 0L

    /** Receives every EVENT frame of a backup socket. */
    @Volatile private var onMessage: ((relay: String, text: String, fresh: Boolean) -> Unit)? = null

    /** Stateful pagination walks for backfilling, per socket URL. */
    internal val walks = ConcurrentHashMap<String, RelayWalk>()
    /** The REQ filter per socket URL, reused for the following pages. */
    private val filters = ConcurrentHashMap<String, String>()

    @Volatile private var appCtx: android.content.Context? = null

    /** This relay's stored caught-up instant for our DM key, 0 when unknown. */
    private fun caughtUpAt(ctx: Context, relay: String): Long =
        runCatching { cursor(ctx).getLong(WrapBackfill.cursorKey(dmKey, relay), 0L) }.getOrDefault(0L)

    /**
     * Opens connections to the configured backup relays and closes the ones no longer wanted.
     * [onText] receives every inbound EVENT frame verbatim.
     */
    fun start(
        ctx: android.content.Context,
        myPubkey: String,
        newestDm: Long,
        primaryCaughtUpAt: Long,
        onText: (relay: String, text: String, fresh: Boolean) -> Unit,
    ) {
        onMessage = onText
        if (!enabled(ctx)) { stop(); return }
        appCtx = ctx.applicationContext ?: ctx
        // A walk started for another key must not go on under the new one, so walks are cleared
        // before dmKey changes.
        if (myPubkey != dmKey) walks.clear()
        dmKey = myPubkey
        BackupRelays.newestDm = newestDm
        BackupRelays.primaryCaughtUpAt = primaryCaughtUpAt
        want = urls(ctx)
        for ((url, socket) in sockets) {
            if (url !in want) {
                socket.close(1000, null)
                sockets.remove(url)
                open.remove(url)
                walks.remove(url)
            }
        }
        // Existing sockets are kept as they are, and their walks are not restarted.
        for (u in want) if (sockets[u] == null) connect(u)
    }

    fun stop() {
        for (s in sockets.values) s.close(1000, null)
        sockets.clear()
        open.clear()
        walks.clear()
        want = emptyList()
    }

    /** URLs whose socket is open. */
    private val open = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /** Live connections by URL. */
    private val sockets = java.util.concurrent.ConcurrentHashMap<String, WebSocket>()

    /** Starts the backfill walk on a freshly opened socket: wraps addressed to our DM key since the
     * lower of the primary's and this relay's caught-up instants. Nothing is requested while our
     * key is unknown. */
    internal fun beginWalk(u: String, ws: WebSocket) {
        // Without a 64-char key no REQ is sent, and the open socket gets no backup sub.
        val pub = dmKey.takeIf { it.length == 64 } ?: return
        val caught = appCtx?.let { caughtUpAt(it, u) } ?: 0L
        // The less advanced known cursor wins, and 0 counts as unknown. For example, (1700, 1500)
        // gives 1500 and (1700, 0) gives 1700.
        val since = WrapBackfill.since(newestDm, minOfSet(primaryCaughtUpAt, caught))
        val builder = org.json.JSONObject()
            .put("kinds", org.json.JSONArray().put(1059))
            .put("#p", org.json.JSONArray().put(pub))
            .put("limit", 400)
        // With since at 0 the filter has no lower bound.
        if (since > 0L) builder.put("since", since)
        // Later pages reuse this filter and only add until.
        filters[u] = builder.toString()
        walks[u] = RelayWalk(System.currentTimeMillis() / 1000)
        DmFsDiag.log("cursor gw ${host(u)}: since=$since (newest dm $newestDm, caught up $primaryCaughtUpAt/$caught) limit=400")
        // frameOf accepts only subs starting with "gw-backup", so every page's sub id must keep
        // that prefix.
        ws.send(org.json.JSONArray().put("REQ").put("gw-backup").put(builder).toString())
    }

    /** Smallest positive value of the two, 0 when neither is positive. */
    private fun minOfSet(a: Long, b: Long): Long = listOf(a, b).filter { it > 0L }.minOrNull() ?: 0L

    private fun host(u: String): String = runCatching { URI(u).host }.getOrNull() ?: u

    /** A relay's page ended (EOSE) or was closed ([closed]); the walk decides the next step: close
     * the sub, request the next page, store the caught-up cursor, or give up. */
    internal fun pageEnded(u: String, ws: WebSocket, sub: String, closed: Boolean) {
        val walk = walks[u] ?: return
        // This is read before onEnd so the log shows what the ended page brought.
        val more = walk.pager.count
        for (a in walk.onEnd(sub, closed)) when (a) {
            is RelayWalk.Action.Close -> ws.send(org.json.JSONArray().put("CLOSE").put(a.sub).toString())
            is RelayWalk.Action.Req -> {
                // Without a stored filter, this returns from pageEnded and skips any remaining
                // actions.
                val f = filters[u] ?: return
                // The filter is parsed fresh each time, so until goes into a copy and the stored
                // filter stays unchanged.
                val o = org.json.JSONObject(f)
                DmFsDiag.log("cursor gw ${host(u)}: page $sub brought $more, next page until=${a.until}")
                ws.send(org.json.JSONArray().put("REQ").put(a.sub).put(o.put("until", a.until)).toString())
            }
            is RelayWalk.Action.CaughtUp -> {
                // The two-argument remove drops only this walk, not one a reconnect started since.
                walks.remove(u, walk)
                // The cursor is stored only on CaughtUp, keyed by DM key and relay. A walk that
                // gives up leaves the old cursor.
                appCtx?.let { runCatching { cursor(it).edit().putLong(WrapBackfill.cursorKey(dmKey, u), a.at).apply() } }
                DmFsDiag.log("cursor gw ${host(u)}: caught up after ${walk.pager.pages + 1} page(s) (last brought ${more}), caughtUpAt=${a.at}")
            }
            RelayWalk.Action.GaveUp -> {
                walks.remove(u, walk)
                DmFsDiag.log("cursor gw ${host(u)}: ${if (closed) "page $sub closed by the relay" else "gave up"} after ${walk.pager.pages + 1} page(s) (dropped ${walk.pager.dropped}), not caught up")
            }
        }
    }

    /** Parses EVENT/EOSE/CLOSED frames of our backup subs into (type, sub, created_at); null for
     * anything else, oversized frames and non-wrap events. */
    internal fun frameOf(text: String): Triple<String, String, Long>? {
        // This cheap prefix test rejects other frame types before parsing. It needs the exact form
        // with no space after the bracket.
        if (!text.startsWith("[\"EVENT\"") && !text.startsWith("[\"EOSE\"") && !text.startsWith("[\"CLOSED\"")) {
            return null
        }
        // Frames over 512000 chars are not parsed.
        if (text.length > 512000) return null
        val arr = runCatching { JSONArray(text) }.getOrNull() ?: return null
        val type = arr.optString(0)
        val sub = arr.optString(1)
        if (!sub.startsWith("gw-backup")) return null
        if (type != "EVENT") return Triple(type, sub, 0L)
        val ev = arr.optJSONObject(2) ?: return null
        if (ev.optInt("kind", -1) != 1059) return null
        return Triple(type, sub, ev.optLong("created_at", 0L))
    }

    /** Sends gift wraps to the wanted backup relays and our 10050 list to the open sockets. */
    fun publish(ev: JSONObject, kind: Int) {
        if (kind != 1059 && kind != 10050) return
        if (kind == 1059) {
            // Wraps go to every wanted relay, open or not. 10050 goes only to sockets open right
            // now.
            want.takeIf { it.isNotEmpty() }?.let { WrapSender.send(it, ev.toString(), ev.optString("id")) }
            return
        }
        val frame = JSONArray().put("EVENT").put(ev).toString()
        for (u in open) sockets[u]?.send(frame)
    }

    private fun connect(u: String) {
        val ws = http.newWebSocket(Request.Builder().url(u).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                open.add(u)
                beginWalk(u, webSocket)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = frameOf(text)
                // Every EVENT frame is passed on, even ones frameOf rejects. Those arrive with
                // fresh false.
                if (text.startsWith("[\"EVENT\"")) {
                    // fresh: the wrap belongs to a running backfill walk
                    val fresh = frame != null && frame.first == "EVENT" &&
                        (walks[u]?.onWrap(frame.second, frame.third) ?: false)
                    BackupRelays.onMessage?.invoke(u, text, fresh)
                } else if (frame != null) {
                    pageEnded(u, webSocket, frame.second, frame.first == "CLOSED")
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                drop(u)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                drop(u)
            }
        })
        sockets[u] = ws
    }

    /** Forgets a dead socket and reconnects after 15 s if the relay is still wanted. */
    internal fun drop(u: String) {
        open.remove(u)
        sockets.remove(u)
        walks.remove(u)
        if (u in want) {
            // After the delay it connects only if still wanted and no socket appeared meanwhile,
            // so there is no duplicate connection.
            Thread {
                Thread.sleep(15000L)
                if (u in want && sockets[u] == null) connect(u)
            }.start()
        }
    }

    val connectedCount: Int get() = open.size
}
