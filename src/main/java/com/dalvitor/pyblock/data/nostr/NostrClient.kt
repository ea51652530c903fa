package com.dalvitor.pyblock.data.nostr

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.perks.Perks
import com.dalvitor.pyblock.data.store.AppStrings
import com.dalvitor.pyblock.push.DmPushService
import com.dalvitor.pyblock.data.util.Bech32
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * The chat's connection to nostr, scoped to the activity (RootScaffold creates it with
 * `viewModel()`, connects it on ON_START and disconnects it on ON_STOP).
 *
 * One socket to the primary relay ([BackupRelays.primary]) carries the community rooms (kind 42,
 * with their edits 1010, reactions 7 and deletions 5), profiles (kind 0), gift-wrapped DMs (1059)
 * addressed to our DM key, forward-secrecy prekeys and key releases (30078) and the moderation
 * status (30000); [BackupRelays] carries wraps to and from the user's backup relays. Every inbound
 * frame is handled in order on [ingest], and every event passes [EventGate] first: a forged id or a
 * bad signature is dropped. The UI reads one [NostrUiState] snapshot from [state].
 */
class NostrClient(app: Application) : AndroidViewModel(app) {

    /** A profile looked up for a preview: its display name and https picture. */
    data class ProfilePreview(val name: String?, val picture: String?)

    /** What a relay operator saw of the last DM on a thread ([lastWire]). */
    data class Wire(val sealed: Boolean, val from: String, val to: String, val shownAt: Long, val content: String)

    /** A DM that would not open, waiting for its resend ask ([CouldNotOpenRetry]). */
    data class DeferredAsk(val rumorId: String, val at: Long, val peer: String, val senderDm: String, val via: String?)

    internal val ctx: Context = app.applicationContext

    internal val _state = MutableStateFlow(NostrUiState())
    val state: StateFlow<NostrUiState> = _state.asStateFlow()

    private val _fsTick = MutableStateFlow(0)

    /** Bumped whenever forward-secrecy state may have changed. */
    val fsTick: StateFlow<Int> = _fsTick.asStateFlow()

    private val _lastWire = MutableStateFlow<Map<String, Wire>>(emptyMap())

    /** Per peer, the last wrap seen on the wire for that thread. */
    val lastWire: StateFlow<Map<String, Wire>> = _lastWire.asStateFlow()

    /** Sockets ping every 25 s; no read timeout, so a quiet socket stays open. */
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(25L, TimeUnit.SECONDS)
        .readTimeout(0L, TimeUnit.MILLISECONDS)
        .build()

    /** Every inbound frame is handled here, one at a time, in arrival order. */
    internal val ingest: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "nostr-ingest").apply { isDaemon = true }
    }

    /** Ids of the events already handled. */
    internal val seen: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Our DM wraps not yet accepted by a relay. */
    internal val unsent = UnsentWraps()

    /** Self-addressed backup copies, sent later. */
    private val copies = PendingCopies()

    /** Undecryptable DMs by ask slot ([DmFsReset.askSlot]). */
    internal val deferredAsk = ConcurrentHashMap<String, List<DeferredAsk>>()

    /** NIP-05 names profiles claim, by pubkey. */
    internal val handleClaims = ConcurrentHashMap<String, String>()

    @Volatile internal var wantsConnection = false
    @Volatile internal var reconnectJob: Job? = null

    /** The identity's public key (the signer's under AMBER). */
    val myPubkey: String

    /** The key DMs are addressed to and sealed with. */
    val myDmPubkey: String

    private val gate = EventGate()
    private val profileGate = ProfileGate()
    private val edits = ChatEdits()
    private val ledger = DeletionLedger()
    private val bindings = PaynymBindings()
    private val asks = AskLimiter()
    private val rng = SecureRandom()

    /** Room events as they came (before edits), by id. */
    private val originals = ConcurrentHashMap<String, NostrEvent>()

    /** Reaction events by id: author, target, emoji. */
    private val reactionEvents = ConcurrentHashMap<String, Triple<String, String, String>>()

    /** Our signed room events by id, for a retry. */
    private val ownEvents = ConcurrentHashMap<String, NostrEvent>()

    @Volatile private var moderation: ModerationList? = null
    @Volatile private var myProfile: String? = null
    @Volatile private var pendingPrekeyId: String? = null

    private val lock = Any()
    private var socket: WebSocket? = null
    private var socketOpen = false
    private var failures = 0
    private val outbox = ArrayList<String>()
    private var subSeq = 0
    private val earlierSubs = ConcurrentHashMap<String, Int>()
    private val profileWanted = ConcurrentHashMap.newKeySet<String>()
    private val profileAsked = ConcurrentHashMap.newKeySet<String>()
    private var walk = WrapBackfill.Pager()
    private var walkStartedAt = 0L
    private var archiveJob: Job? = null
    private val bridgeHook = NostrBridgeHook(this)

    init {
        runCatching { Nostr.prewarm(ctx) }
        myPubkey = runCatching { Nostr.pubkeyHex(ctx) }.getOrDefault("")
        myDmPubkey = runCatching { Nostr.xOnlyHex(Nostr.secretKey(ctx)) }.getOrDefault("")
        val now = now()
        val archived = runCatching { DmFsLogMigration.merge(ctx, DMArchive.load(ctx), now) }.getOrDefault(emptyMap())
        val restored = DmDelivery.restored(archived)
        val blocked = runCatching {
            moderationPrefs().getStringSet("blocked", emptySet())?.toSet()
        }.getOrNull() ?: emptySet()
        _state.value = NostrUiState(
            conversations = restored.mapValues { Ephemeral.withTimerLines(it.value) },
            profiles = runCatching { ChatNames.all(ctx) }.getOrDefault(emptyMap()),
            myReadUpTo = DmReadStore.load(ctx),
            blockedUsers = blocked,
        )
        for (list in restored.values) for (m in list) {
            m.text.takeIf { !m.mine }?.let { noteHello(m.peer, it) }
        }
        runCatching { bindings.decode(ctx.getSharedPreferences(PAYNYM_PREFS, Context.MODE_PRIVATE).getString("b", null) ?: "") }
        PaynymDm.attach(
            send = { to, text -> sendDM(to, text) },
            peerForCode = { code -> PaynymPay.peerForCode(code, bindings.all()) },
        )
        PayJoinCoordinator.attach(ctx) { to, text -> sendControl(to, text) }
        runCatching { EphemeralSweep.schedule(ctx) }
        // The mesh reaches the chat only through this hook.
        Mesh.chatHook = bridgeHook
        runCatching { DmFs.maintain(ctx, now) }
        viewModelScope.launch(Dispatchers.IO) { ChatShred.done.collect(ShredForgetCollector(this@NostrClient)) }
        viewModelScope.launch(Dispatchers.IO) {
            _state.map { it.connected }.distinctUntilChanged().collect(DeferredScanCollector(this@NostrClient))
        }
    }

    internal fun now(): Long = System.currentTimeMillis() / 1000

    // ── connection ──────────────────────────────────────────────────────────────

    /** Opens the relay connection and keeps it up until [disconnect]. */
    fun connect() {
        // Called on ON_START: the app is in front, so chat pushes stay silent.
        DmPushService.appVisible = true
        if (ChatShred.isDone() || myDmPubkey.isEmpty()) return
        wantsConnection = true
        openSockets()
        BackupRelays.start(ctx, myDmPubkey, newestDm(), caughtUpAt()) { relay, text, fresh ->
            ingest.execute { runCatching { handle(text, false, relay, fresh) } }
        }
    }

    /** Closes every socket; nothing reconnects until [connect]. */
    fun disconnect() {
        DmPushService.appVisible = false
        wantsConnection = false
        reconnectJob?.cancel()
        reconnectJob = null
        val ws = synchronized(lock) { socket.also { socket = null; socketOpen = false } }
        ws?.close(1000, null)
        BackupRelays.stop()
        _state.update { it.copy(connected = false) }
    }

    /** Opens the primary socket unless one is open or opening. */
    internal fun openSockets() {
        if (!wantsConnection || ChatShred.isDone()) return
        synchronized(lock) {
            if (socket != null) return
            socket = http.newWebSocket(Request.Builder().url(BackupRelays.primary(ctx)).build(), Listener())
        }
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val queued = synchronized(lock) {
                if (socket !== webSocket) return
                socketOpen = true
                failures = 0
                outbox.toList().also { outbox.clear() }
            }
            _state.update { it.copy(connected = true) }
            subscribe(webSocket)
            queued.forEach { webSocket.send(it) }
            viewModelScope.launch(Dispatchers.IO) {
                runCatching { ExpireOldOnOpen(this@NostrClient)() }
                refreshPowTarget(BackupRelays.primary(ctx).replaceFirst("wss://", "https://"))
                publishPrekey()
                DmFs.pendingDeletions(ctx).forEach { publish(it) }
                Nostr.amberAttestation(ctx)?.let { publish(it) }
                retryUnsent()
                fetchModeration()
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            ingest.execute { runCatching { handle(text, false, BackupRelays.primary(ctx), false) } }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            dropped(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
    }

    private fun dropped(ws: WebSocket) {
        val tries = synchronized(lock) {
            if (socket !== ws) return
            socket = null
            socketOpen = false
            ++failures
        }
        _state.update { it.copy(connected = false) }
        if (wantsConnection && reconnectJob == null) {
            // 2 s, 4 s, … up to a minute between tries.
            val wait = minOf(60_000L, 1000L shl tries.coerceAtMost(6))
            reconnectJob = viewModelScope.launch(Dispatchers.IO) { scheduleReconnect(wait) }
        }
    }

    /** Sends [frame] now, or once the socket opens. */
    private fun send(frame: String) {
        val sent = synchronized(lock) {
            val ws = socket
            if (socketOpen && ws != null) ws.send(frame) else { outbox.add(frame); false }
        }
        if (!sent) openSockets()
    }

    private fun publish(ev: NostrEvent) = send("[\"EVENT\",${GiftWrap.eventJson(ev)}]")

    private fun req(ws: WebSocket, sub: String, vararg filters: JSONObject) {
        val a = JSONArray().put("REQ").put(sub)
        filters.forEach { a.put(it) }
        ws.send(a.toString())
    }

    private fun req(sub: String, vararg filters: JSONObject) {
        val a = JSONArray().put("REQ").put(sub)
        filters.forEach { a.put(it) }
        send(a.toString())
    }

    private fun close(sub: String) = send(JSONArray().put("CLOSE").put(sub).toString())

    private fun filter(kinds: List<Int>) = JSONObject().put("kinds", JSONArray(kinds))

    private fun rooms() = JSONArray().put(Nostr.channelId).put(Nostr.whaleChannelId)

    /** The subscriptions of a fresh socket. */
    private fun subscribe(ws: WebSocket) {
        val now = now()
        req(ws, "room", filter(listOf(42, ChatEditRules.KIND, 7)).put("#e", rooms()).put("limit", ROOM_PAGE),
            filter(listOf(5)).put("#k", JSONArray(listOf("42", "1010", "7"))).put("limit", 500))
        // The inbox walk: wraps to our DM key, paged back from the newest DM we hold.
        walk = WrapBackfill.Pager()
        walkStartedAt = now
        val since = WrapBackfill.since(newestDm(), caughtUpAt())
        val inbox = filter(listOf(GiftWrap.KIND_WRAP)).put("#p", JSONArray().put(myDmPubkey)).put("limit", WrapBackfill.LIMIT)
        if (since > 0L) inbox.put("since", since)
        req(ws, "pyblock-gw", inbox)
        req(ws, "fs-live", *DmFs.liveFilters(now).map { f ->
            filter(listOf(f.kind)).put(f.tag, JSONArray().put(f.value)).put("since", f.since).put("limit", f.limit)
        }.toTypedArray(), filter(listOf(DmFs.KIND)).put("#d", JSONArray().put(DmFs.D_TAG))
            .put("authors", JSONArray().put(myDmPubkey)).put("limit", 1))
        if (DmFs.enabled(ctx) && DmFs.directoryDue(ctx, now)) {
            req(ws, "fs-dir", filter(listOf(DmFs.KIND)).put("#d", JSONArray().put(DmFs.D_TAG))
                .put("since", DmFs.directorySince(ctx, now)).put("limit", 2000))
        }
        profileAsked.clear()
        wantProfiles(listOf(myPubkey) + _state.value.conversations.keys)
    }

    // ── inbound ─────────────────────────────────────────────────────────────────

    /**
     * One relay frame. [bridged] marks a wrap that came over the mesh bridge; [walk] one that a
     * backup relay's backfill walk brought.
     */
    internal fun handle(text: String, bridged: Boolean, relay: String, walk: Boolean) {
        if (ChatShred.isDone()) return
        val a = runCatching { JSONArray(text) }.getOrNull() ?: return
        val sub = a.optString(1)
        when (a.optString(0)) {
            "EVENT" -> onEvent(sub, a.optJSONObject(2)?.toString() ?: return, bridged, relay, walk)
            "EOSE" -> onEose(sub)
            "CLOSED" -> onEose(sub)
            "OK" -> onOk(sub, a.optBoolean(2), a.optString(3))
        }
    }

    private fun onEvent(sub: String, json: String, bridged: Boolean, relay: String, walked: Boolean) {
        val ev = GiftWrap.parseEvent(json) ?: return
        val walkPage = sub == "pyblock-gw" || sub.startsWith("pyblock-gw-p")
        if (walkPage) walk.note(ev.created_at)
        earlierSubs.computeIfPresent(sub) { _, n -> n + 1 }
        if (ev.id in seen) return
        // Forged ids and bad signatures stop here.
        if (!gate.accept(ev, now())) return
        if (seen.size > MAX_SEEN) seen.clear()
        seen.add(ev.id)
        when (ev.kind) {
            42 -> onRoomMessage(ev)
            ChatEditRules.KIND -> onEdit(ev)
            7 -> onReaction(ev)
            5 -> onDeletion(ev)
            0 -> onProfile(ev)
            GiftWrap.KIND_WRAP -> onWrap(ev, relay, walked || (walkPage && sub != "pyblock-gw"), bridged)
            DmFs.KIND -> onAppData(ev)
            ModerationList.KIND -> onModeration(ev)
        }
    }

    private fun onEose(sub: String) {
        when {
            sub == "pyblock-gw" || sub.startsWith("pyblock-gw-p") -> {
                when (val step = walk.next()) {
                    is WrapBackfill.Step.More -> {
                        if (sub != "pyblock-gw") close(sub)
                        req(walk.sub, filter(listOf(GiftWrap.KIND_WRAP)).put("#p", JSONArray().put(myDmPubkey))
                            .put("until", step.until).put("limit", WrapBackfill.LIMIT))
                    }
                    WrapBackfill.Step.CaughtUp -> {
                        if (sub != "pyblock-gw") close(sub)
                        runCatching {
                            ctx.getSharedPreferences(CURSOR_PREFS, Context.MODE_PRIVATE).edit()
                                .putLong(WrapBackfill.cursorKey(myDmPubkey, BackupRelays.primary(ctx)), walkStartedAt).apply()
                        }
                    }
                    WrapBackfill.Step.GaveUp -> if (sub != "pyblock-gw") close(sub)
                }
            }
            earlierSubs.containsKey(sub) -> {
                val got = earlierSubs.remove(sub) ?: 0
                close(sub)
                _state.update { it.copy(loadingEarlier = false, reachedStart = it.reachedStart || got == 0) }
            }
            sub == "fs-dir" -> { DmFs.directoryRead(ctx, now()); close(sub) }
            sub.startsWith("profiles-") || sub.startsWith("keys-") -> close(sub)
        }
    }

    private fun onOk(id: String, accepted: Boolean, message: String) {
        val ok = accepted || message.startsWith("duplicate")
        if (ok) copies.ack(id)
        if (id == pendingPrekeyId) {
            pendingPrekeyId = null
            val st = DmFs.publishState(ctx)
            val next = if (ok) DmFs.Publisher.onOk(st, id, now()) else DmFs.Publisher.onRejected(st, now())
            DmFs.savePublishState(ctx, next)
            if (!ok) viewModelScope.launch(Dispatchers.IO) { prekeyAnswered(next) }
        }
        if (ok && DmFs.pendingDeletions(ctx).any { it.id == id }) DmFs.deletionDone(ctx, id)
        val rumor = unsent.rumorOf(id)
        if (rumor != null) {
            if (ok) {
                unsent.remove(id)
                setDelivery(rumor, Delivery.OK, SendStatus.SENT)
            } else {
                unsent.release(id)
                setDelivery(rumor, Delivery.FAILED, SendStatus.FAILED)
            }
            return
        }
        if (ownEvents.containsKey(id)) {
            _state.update {
                it.copy(sendStatus = it.sendStatus + (id to if (ok) SendStatus.SENT else SendStatus.FAILED),
                    lastRejection = if (ok) it.lastRejection else message.ifEmpty { it.lastRejection })
            }
        }
    }

    // ── rooms ───────────────────────────────────────────────────────────────────

    /** The room an event belongs to: its root `e` tag, when that is one of ours. */
    private fun roomOf(ev: NostrEvent): String? {
        val e = ev.tags.filter { it.size >= 2 && it[0] == "e" }
        val root = e.firstOrNull { it.size >= 4 && it[3] == "root" } ?: e.firstOrNull() ?: return null
        return root[1].takeIf { it == Nostr.channelId || it == Nostr.whaleChannelId }
    }

    private fun onRoomMessage(ev: NostrEvent) {
        val room = roomOf(ev) ?: return
        if (ledger.isDeleted(ev.id, ev.pubkey)) return
        originals[ev.id] = ev
        if (moderation?.hides(ev) == true) {
            _state.update { it.copy(moderatedIds = it.moderatedIds + (room to (it.moderatedIds[room].orEmpty() + ev.id))) }
            return
        }
        wantProfiles(listOf(ev.pubkey))
        show(ev, room)
    }

    /** Puts [original] (with its settled edit, if any) into its room's list. */
    private fun show(original: NostrEvent, room: String) {
        val edit = edits.resolve(original, ModeratedEditRef(this))
        val shown = if (edit != null) original.copy(content = edit.content) else original
        _state.update { s ->
            val edited = if (edit != null) s.edited + original.id else s.edited - original.id
            if (room == Nostr.whaleChannelId) s.copy(whaleMessages = insert(s.whaleMessages, shown), edited = edited)
            else s.copy(messages = insert(s.messages, shown), edited = edited)
        }
    }

    private fun insert(list: List<NostrEvent>, ev: NostrEvent): List<NostrEvent> =
        (list.filter { it.id != ev.id } + ev).sortedWith(compareBy({ it.created_at }, { it.id })).takeLast(ROOM_MAX)

    private fun onEdit(ev: NostrEvent) {
        if (roomOf(ev) == null || ledger.isDeleted(ev.id, ev.pubkey)) return
        if (moderation?.hides(ev) == true) return
        val target = edits.note(ev) ?: return
        val original = originals[target] ?: return
        if (moderation?.hides(original) != true) show(original, roomOf(original) ?: return)
    }

    /** Whether moderation hides this edit (passed to [ChatEdits.resolve] to skip it). */
    fun moderatedEdit(edit: ChatEdit): Boolean = moderation?.hidesEdit(edit) == true

    private fun onReaction(ev: NostrEvent) {
        val target = ev.tags.lastOrNull { it.size >= 2 && it[0] == "e" }?.get(1) ?: return
        val emoji = ev.content.ifEmpty { "+" }
        if (!ConversationRules.reactionOk(emoji) || ledger.isDeleted(ev.id, ev.pubkey)) return
        if (moderation?.hides(ev) == true) return
        reactionEvents[ev.id] = Triple(ev.pubkey, target, emoji)
        addReaction(target, emoji, ev.pubkey)
    }

    private fun addReaction(target: String, emoji: String, who: String) = _state.update { s ->
        val per = s.reactions[target].orEmpty()
        s.copy(reactions = s.reactions + (target to (per + (emoji to (per[emoji].orEmpty() + who)))))
    }

    private fun onDeletion(ev: NostrEvent) {
        if (DmFs.isPrekeyDeletion(ev)) {
            if (DmFs.notePrekeyDeleted(ctx, ev, now())) bumpFs()
            return
        }
        val erased = ledger.onDeletion(ev.pubkey, DeletionLedger.targets(ev)) { id ->
            originals[id]?.pubkey ?: reactionEvents[id]?.first
        }
        if (erased.isNotEmpty()) erase(erased)
    }

    private fun erase(ids: Set<String>) {
        val gone = ids.mapNotNull { reactionEvents.remove(it) }
        ids.forEach { originals.remove(it) }
        _state.update { s ->
            var r = s.reactions - ids
            for ((who, target, emoji) in gone) {
                val per = r[target].orEmpty()
                val left = per[emoji].orEmpty() - who
                val nextPer = if (left.isEmpty()) per - emoji else per + (emoji to left)
                r = if (nextPer.isEmpty()) r - target else r + (target to nextPer)
            }
            s.copy(messages = s.messages.filter { it.id !in ids }, whaleMessages = s.whaleMessages.filter { it.id !in ids },
                reactions = r, edited = s.edited - ids)
        }
    }

    /** Posts [text] to the community room, or to the lounge when [toLounge], as a reply to [reply]. */
    fun post(text: String, reply: NostrEvent?, toLounge: Boolean) {
        val room = if (toLounge) Nostr.whaleChannelId else Nostr.channelId
        val tags = mutableListOf(listOf("e", room, BackupRelays.primary(ctx), "root"))
        if (reply != null) {
            tags += listOf("e", reply.id, BackupRelays.primary(ctx), "reply")
            tags += listOf("p", reply.pubkey)
        }
        publishRoom(42, text, tags)
    }

    /** Replaces the text of our room message [original] with [text] (a kind-1010 edit). */
    fun edit(original: NostrEvent, text: String) {
        val room = roomOf(original) ?: return
        publishRoom(ChatEditRules.KIND, text, ChatEditRules.roomTags(room, original.id))
    }

    /** Signs (with proof of work where the room asks for it), shows and publishes a room event. */
    private fun publishRoom(kind: Int, content: String, tags: List<List<String>>) {
        viewModelScope.launch(Dispatchers.IO) {
            val at = now()
            val work = NostrPow.applies(kind, tags, setOf(Nostr.channelId, Nostr.whaleChannelId))
            if (work) _state.update { it.copy(powWorking = true) }
            val mined = if (work) NostrPow.mine(myPubkey, at, kind, tags, content) else tags
            if (work) _state.update { it.copy(powWorking = false) }
            val ev = runCatching { Nostr.signPublic(ctx, kind, content, mined ?: return@launch, at, true) }.getOrNull()
            if (ev == null) {
                _state.update { it.copy(lastRejection = AppStrings.get(R.string.cid_amber_not_signed)) }
                return@launch
            }
            ownEvents[ev.id] = ev
            _state.update { it.copy(sendStatus = it.sendStatus + (ev.id to SendStatus.SENDING)) }
            ingest.execute { if (seen.add(ev.id)) { if (kind == 42) onRoomMessage(ev) else onEdit(ev) } }
            publish(ev)
        }
    }

    /** Deletes our room message [m] (a NIP-09 request) and drops it here at once. */
    fun retract(m: NostrEvent) {
        if (m.pubkey != myPubkey) return
        signAndPublish(5, "", listOf(listOf("e", m.id), listOf("k", m.kind.toString())), true)
    }

    /**
     * A reaction. Two call forms share this: (room event id, its author, emoji) and (DM peer,
     * message id, emoji); a first argument naming a DM thread that holds the message means the
     * second.
     */
    fun react(first: String, second: String, emoji: String) {
        val conv = _state.value.conversations[first]
        if (conv != null && conv.any { it.id == second }) reactDm(first, second, emoji)
        else message(first)?.let { react(it, emoji) }
    }

    /** Reacts to a room message. */
    fun react(m: NostrEvent, emoji: String) {
        val room = roomOf(m) ?: return
        signAndPublish(7, emoji, listOf(listOf("e", room, "", "root"), listOf("e", m.id), listOf("p", m.pubkey),
            listOf("k", m.kind.toString())), true)
    }

    /** Signs a public event as the identity, applies it here and publishes it. */
    private fun signAndPublish(kind: Int, content: String, tags: List<List<String>>, interactive: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            signIdentity(kind, content, tags, interactive) { ev ->
                ownEvents[ev.id] = ev
                ingest.execute { if (seen.add(ev.id)) dispatchOwn(ev) }
                publish(ev)
            }
        }
    }

    private fun dispatchOwn(ev: NostrEvent) = when (ev.kind) {
        7 -> onReaction(ev)
        5 -> onDeletion(ev)
        0 -> onProfile(ev)
        else -> Unit
    }

    /** Pages one step back through both rooms. */
    fun loadEarlier() {
        val s = _state.value
        if (s.loadingEarlier || s.reachedStart) return
        val oldest = (s.messages + s.whaleMessages).minOfOrNull { it.created_at } ?: return
        val sub = "earlier-" + synchronized(lock) { ++subSeq }
        earlierSubs[sub] = 0
        _state.update { it.copy(loadingEarlier = true) }
        req(sub, filter(listOf(42)).put("#e", rooms()).put("until", oldest - 1).put("limit", ROOM_PAGE))
    }

    /** Sends the room event [id] again (to [relay] when given), or resends the DM [id]. */
    fun retry(id: String, relay: String? = null) {
        ownEvents[id]?.let { ev ->
            _state.update { it.copy(sendStatus = it.sendStatus + (id to SendStatus.SENDING)) }
            if (relay != null && relay != BackupRelays.primary(ctx)) {
                viewModelScope.launch(Dispatchers.IO) { WrapSender.once(relay, GiftWrap.eventJson(ev), id) }
            }
            publish(ev)
            return
        }
        val e = unsent.takeFor(id, now()) ?: return
        setDelivery(id, Delivery.PENDING, SendStatus.RESENT)
        send("[\"EVENT\",${e.event}]")
    }

    /** The room message [id], if loaded. */
    fun message(id: String): NostrEvent? =
        _state.value.messages.firstOrNull { it.id == id } ?: _state.value.whaleMessages.firstOrNull { it.id == id }

    /** The id a room message replies to (its `reply` `e` tag), if any. */
    fun replyParentId(m: NostrEvent): String? =
        m.tags.firstOrNull { it.size >= 4 && it[0] == "e" && it[3] == "reply" }?.get(1)

    /** Whether [m] is ours and still inside the edit window. */
    fun canEdit(m: NostrEvent): Boolean =
        m.pubkey == myPubkey && m.kind == 42 && ChatEditRules.editable(m.created_at, now()) &&
            ChatEditRules.plain(originals[m.id]?.content ?: m.content)

    // ── moderation ──────────────────────────────────────────────────────────────

    private fun moderationPrefs() = ctx.getSharedPreferences("pyblock_moderation", Context.MODE_PRIVATE)

    /** Blocks (or unblocks) [pubkey]; the list is also what push notifications skip. */
    fun blockUser(pubkey: String, block: Boolean = true) {
        val next = _state.updateAndGetBlocked(pubkey, block)
        moderationPrefs().edit().putStringSet("blocked", next).apply()
        if (block) com.dalvitor.pyblock.data.net.ModerationOutbox.submit("block", pubkey, null)
    }

    private fun MutableStateFlow<NostrUiState>.updateAndGetBlocked(pubkey: String, block: Boolean): Set<String> {
        var out = emptySet<String>()
        update { s -> s.copy(blockedUsers = if (block) s.blockedUsers + pubkey else s.blockedUsers - pubkey).also { out = it.blockedUsers } }
        return out
    }

    /** Reports the room message [id] by [pubkey] to the moderators. */
    fun reportMessage(id: String, pubkey: String) {
        _state.update { it.copy(reportedIds = it.reportedIds + id) }
        com.dalvitor.pyblock.data.net.ModerationOutbox.submit("report", pubkey, id)
    }

    /** Blocks a DM sender the scam shield flagged, reporting it when [report]. */
    fun reportScam(peer: String, report: Boolean) {
        blockUser(peer, true)
        if (report) com.dalvitor.pyblock.data.net.ModerationOutbox.submit("scam", peer, null)
    }

    /** The shield's context for a DM from [peer] at [at]: the first words of an unknown sender, or a DM. */
    fun scamContext(peer: String, at: Long): com.dalvitor.pyblock.data.assistant.ScamShield.Ctx {
        val list = _state.value.conversations[peer].orEmpty()
        val first = list.none { it.mine } && list.filter { !it.mine }.minOfOrNull { it.createdAt } == at
        return if (first) com.dalvitor.pyblock.data.assistant.ScamShield.Ctx.DM_FIRST
        else com.dalvitor.pyblock.data.assistant.ScamShield.Ctx.DM
    }

    private fun fetchModeration() {
        val official = ReleaseAnnouncement.OFFICIAL_PUBKEY.takeIf { it.length == 64 } ?: return
        ModerationFetch.fetch(http, listOf(BackupRelays.primary(ctx)), official) { ev ->
            ingest.execute { onModeration(ev) }
        }
    }

    private fun onModeration(ev: NostrEvent) {
        val l = ModerationList.parse(ev, ReleaseAnnouncement.OFFICIAL_PUBKEY, now(), Nostr::verify) ?: return
        if (!ModerationList.newer(l, moderation)) return
        moderation = l
        _state.update { s ->
            val (hidR, keepR) = ModerationList.partition(s.messages, l)
            val (hidW, keepW) = ModerationList.partition(s.whaleMessages, l)
            s.copy(messages = keepR, whaleMessages = keepW, reactions = ModerationList.purgeReactions(s.reactions, l),
                moderatedIds = s.moderatedIds +
                    (Nostr.channelId to (s.moderatedIds[Nostr.channelId].orEmpty() + hidR.map { it.id })) +
                    (Nostr.whaleChannelId to (s.moderatedIds[Nostr.whaleChannelId].orEmpty() + hidW.map { it.id })))
        }
    }

    // ── profiles ────────────────────────────────────────────────────────────────

    private fun wantProfiles(keys: Collection<String>) {
        val fresh = keys.filter { it.length == 64 && profileAsked.add(it) }
        if (fresh.isEmpty()) return
        fresh.chunked(100).forEach { chunk ->
            val n = synchronized(lock) { ++subSeq }
            req("profiles-$n", filter(listOf(0)).put("authors", JSONArray(chunk)))
            req("keys-$n", filter(listOf(DmKeyAttestation.KIND)).put("#d", JSONArray().put(DmKeyAttestation.D_TAG))
                .put("authors", JSONArray(chunk)))
        }
    }

    private fun onProfile(ev: NostrEvent) {
        if (!profileGate.accept(ev)) return
        val pk = ev.pubkey
        if (pk == myPubkey) myProfile = ev.content
        val name = NameRules.fromProfile(ev.content)
        if (name != null) ChatNames.remember(ctx, pk, name)
        val pay = ChainTags.profileRead(ev.content)
        val o = runCatching { JSONObject(ev.content) }.getOrNull()
        val color = o?.optString("color")?.takeIf { it.isNotEmpty() }
        val handle = o?.optString("nip05")?.let { Perks.ourHandleName(it) }
        _state.update { s ->
            s.copy(
                profiles = if (name != null) s.profiles + (pk to name) else s.profiles - pk,
                peerAddresses = pay.address?.let { s.peerAddresses + (pk to it) } ?: (s.peerAddresses - pk),
                peerPaynyms = pay.scanPaycode?.let { s.peerPaynyms + (pk to it) } ?: (s.peerPaynyms - pk),
                peerPayPaynyms = pay.paycode?.let { s.peerPayPaynyms + (pk to it) } ?: (s.peerPayPaynyms - pk),
                peerPayStates = s.peerPayStates + (pk to pay.state),
                peerColors = color?.let { s.peerColors + (pk to it) } ?: (s.peerColors - pk),
            )
        }
        if (handle == null) {
            handleClaims.remove(pk)
            _state.update { it.copy(verifiedHandles = it.verifiedHandles - pk) }
        } else if (handleClaims.put(pk, handle) != handle) {
            viewModelScope.launch(Dispatchers.IO) { noteHandleClaim(handle, pk) }
        }
    }

    /** Looks up [pubkey]'s profile on the primary relay; null when there is none or no answer. */
    suspend fun fetchProfile(pubkey: String): ProfilePreview? {
        val done = kotlinx.coroutines.CompletableDeferred<ProfilePreview?>()
        val ws = http.newWebSocket(Request.Builder().url(BackupRelays.primary(ctx)).build(),
            FetchProfileSocketListener(pubkey, done))
        return try {
            kotlinx.coroutines.withTimeoutOrNull(PROFILE_WAIT_MS) { FetchProfileAwait(done)() }
        } finally {
            ws.close(1000, null)
        }
    }

    /** The profile stored with the key [secret] would bring in. */
    suspend fun previewProfile(secret: ByteArray): ProfilePreview? = fetchProfile(Nostr.pubkeyOf(secret))

    /** Display name of [pubkey]: its profile name, else a short npub. */
    fun name(pubkey: String): String = _state.value.profiles[pubkey] ?: NameRules.shortNpub(pubkey)

    /** The flair colour name [pubkey]'s profile carries. */
    fun colorFor(pubkey: String): String? = _state.value.peerColors[pubkey]

    /** The verified @handle of [pubkey]. */
    fun handleFor(pubkey: String): String? = _state.value.verifiedHandles[pubkey]

    /** The PayNym code [pubkey] shows: from its profile, else from its hello. */
    fun paynymFor(pubkey: String): String? = _state.value.peerPaynyms[pubkey] ?: bindings.codeOf(pubkey)

    /** The tier badge shown next to [pubkey]: only our own. */
    fun tierFor(pubkey: String): String? =
        TierRules.shown(pubkey == myPubkey, com.dalvitor.pyblock.data.store.EntitlementsStore.tierTag)

    /** Whether [pubkey] is someone we wrote to or saved as a contact. */
    fun isContact(pubkey: String): Boolean = ConversationRules.isKnown(pubkey, _state.value.conversations[pubkey]) { pk ->
        _state.value.peerPayPaynyms[pk]?.let { com.dalvitor.pyblock.data.crypto.Contacts.contactFor(ctx, it) != null } == true
    }

    /** Our NIP-05 handle on the app's handle host. */
    fun myHandle(): String? = ctx.getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE).getString("handle", null)

    /** Sets (or clears) our handle and republishes the profile with it. */
    fun setMyHandle(h: String?) {
        ctx.getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE).edit().apply {
            if (h == null) remove("handle") else putString("handle", h)
        }.apply()
        _state.update { it.copy(verifiedHandles = if (h == null) it.verifiedHandles - myPubkey else it.verifiedHandles + (myPubkey to h)) }
        republishProfile()
    }

    /** Edits our profile metadata (kind 0) with [change] and publishes it. */
    fun updateMyMetadata(change: (MutableMap<String, Any>) -> Unit) {
        val m = currentMetadata()
        change(m)
        publishProfile(m, force = true)
    }

    /** Publishes our profile again: name, handle and payment fields from this app. */
    fun republishProfile() = publishProfile(currentMetadata(), force = false)

    private fun currentMetadata(): MutableMap<String, Any> {
        val o = runCatching { JSONObject(myProfile ?: "{}") }.getOrDefault(JSONObject())
        val m = LinkedHashMap<String, Any>()
        for (k in o.keys()) m[k] = o.get(k)
        Nostr.displayName(ctx)?.let { m["name"] = it; m["display_name"] = it }
        myHandle()?.let { m["nip05"] = Perks.nip05(it) }
        runCatching { com.dalvitor.pyblock.data.crypto.PaymentCode.myCode(ctx) }.getOrNull()?.let { code ->
            ChainTags.profileWrite(ChainTags.OWN, null, code).forEach { (k, v) -> m[k] = v }
        }
        return m
    }

    private fun publishProfile(m: Map<String, Any>, force: Boolean) {
        val src = Nostr.identity.value?.source ?: Nostr.IdentitySource.APP
        // A profile stored with an imported or signer key is only overwritten when the user asked.
        if (!force && myProfile != null && src != Nostr.IdentitySource.APP && !Nostr.profileOverwrite(ctx)) return
        val content = JSONObject(m).toString()
        val p = ctx.getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE)
        val now = now()
        if (!force && !PublishGate.shouldPublish(content, p.getString("digest", null), p.getLong("at", 0L), now)) return
        myProfile = content
        viewModelScope.launch(Dispatchers.IO) {
            signIdentity(0, content, emptyList(), true) { ev ->
                p.edit().putString("digest", PublishGate.digest(content)).putLong("at", now).apply()
                ingest.execute { if (seen.add(ev.id)) onProfile(ev) }
                publish(ev)
            }
        }
    }

    /** Puts the NIP-19 `nevent` of [id] on the clipboard. */
    fun copyNevent(id: String) = clip(Bech32.encode("nevent", byteArrayOf(0, 32) + hexBytes(id)))

    /** Puts the `npub` of [pubkey] on the clipboard. */
    fun copy(pubkey: String) = clip(Nostr.npub(pubkey))

    private fun clip(text: String) {
        runCatching {
            ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("nostr", text))
        }
    }

    /** Shows [text] as the chat's rejection line (null clears it). */
    fun setRejection(text: String?) = _state.update { it.copy(lastRejection = text) }

    // ── DMs ─────────────────────────────────────────────────────────────────────

    /**
     * Sends [text] to [to] as a NIP-17 gift wrap (sealed forward-secret when a ratchet with the
     * peer is up), replying to [replyTo]; the message shows at once and is archived.
     */
    fun sendDM(to: String, text: String, replyTo: String? = null) {
        if (to.length != 64 || text.isEmpty()) return
        val now = now()
        val ttl = runCatching { Ephemeral.ttl(ctx, to) }.getOrDefault(0L)
        val exp = if (ttl > 0L && Ephemeral.parse(text) == null) now + ttl else null
        val w = wrapDm(to, text, now, now, replyTo, exp, 14) ?: return
        val m = DMMessage(w.rumor.id, to, true, text, now, exp, writtenAt = now, replyTo = replyTo, delivery = Delivery.PENDING)
        Ephemeral.parse(text)?.let { Ephemeral.apply(ctx, to, it, now) }
        putMessages(to, listOf(m))
        _state.update { it.copy(sendStatus = it.sendStatus + (m.id to SendStatus.SENDING)) }
        sendWrapped(to, w)
    }

    /** Sends a control line (acks, resets, PayJoin parts) that shows in no thread. */
    internal fun sendControl(to: String, text: String, rumorTags: List<List<String>> = emptyList()) {
        val now = now()
        val peerDm = runCatching { DmKeyDirectory.dmKeyFor(ctx, to, now) }.getOrDefault(to)
        val w = GiftWrap.wrap(text, peerDm, Nostr.secretKey(ctx), now, listOf(listOf("t", "ack")), rumorTags) ?: return
        unsent.parkSending(w.toThem.id, w.rumor.id, GiftWrap.eventJson(w.toThem), now)
        publish(w.toThem)
    }

    private fun reactDm(peer: String, id: String, emoji: String) {
        val now = now()
        val w = wrapDm(peer, emoji, now, now, null, null, 7, listOf(listOf("e", id))) ?: return
        addReaction(id, emoji, myPubkey)
        sendWrapped(peer, w)
    }

    private fun wrapDm(
        to: String, text: String, now: Long, at: Long, replyTo: String?, exp: Long?, kind: Int,
        extra: List<List<String>> = emptyList(),
    ): GiftWrap.Wrapped? {
        val peerDm = runCatching { DmKeyDirectory.dmKeyFor(ctx, to, now) }.getOrDefault(to)
        // Forward secrecy only for chat text: the ratchet seals the content and adds its header tags.
        val sealed = if (kind == 14) DmFs.seal(ctx, peerDm, text, now) else null
        val rumorTags = extra + DmReply.rumorTags(replyTo, exp, sealed?.second ?: emptyList())
        val wrapTags = exp?.let { listOf(listOf("expiration", Ephemeral.wrapExpiration(it, rng.nextInt(3600)).toString())) }
            ?: emptyList()
        val w = GiftWrap.wrap(sealed?.first ?: text, peerDm, Nostr.secretKey(ctx), now, wrapTags, rumorTags, kind, at)
            ?: return null
        if (sealed != null) {
            DmFs.noteSent(ctx, peerDm, w.rumor.id, at, now)
            if (DmFs.takeRekeyed(ctx, peerDm)) bumpFs()
        }
        return w
    }

    /** Puts a delivery on the wire: to the peer now, our copy now, the backup copy later. */
    private fun sendWrapped(peer: String, w: GiftWrap.Wrapped) {
        val now = now()
        val them = GiftWrap.eventJson(w.toThem)
        unsent.parkSending(w.toThem.id, w.rumor.id, them, now)
        publish(w.toThem)
        BackupRelays.publish(JSONObject(them), GiftWrap.KIND_WRAP)
        publish(w.toMe)
        copies.add(PendingCopies.Entry(GiftWrap.eventJson(w.toMeBackup), true, System.currentTimeMillis() + COPY_DELAY_MS))
        copies.nextDue()?.let { next -> viewModelScope.launch(Dispatchers.IO) { scheduleCopies(next / 1000) } }
        _lastWire.update { it + (peer to Wire(true, w.toThem.pubkey, w.toThem.tags.first()[1], w.toThem.created_at, w.toThem.content)) }
    }

    /** Sends the self-copies whose time has come. */
    internal fun flushSelfCopies() {
        val nowMs = System.currentTimeMillis()
        for (e in copies.takeDue(nowMs)) {
            send("[\"EVENT\",${e.event}]")
            copies.sent(e, nowMs + COPY_RETRY_MS)
        }
        copies.nextDue()?.let { next -> viewModelScope.launch(Dispatchers.IO) { scheduleCopies(next / 1000) } }
    }

    private fun retryUnsent() {
        for (e in unsent.takeDue(now()) { true }) send("[\"EVENT\",${e.event}]")
    }

    internal fun setDelivery(rumorId: String, d: Delivery, status: SendStatus) {
        _state.update { s ->
            val convs = DmDelivery.withDelivery(s.conversations, rumorId, d) ?: s.conversations
            s.copy(conversations = convs, sendStatus = s.sendStatus + (rumorId to status))
        }
        saveLater()
    }

    private fun onWrap(ev: NostrEvent, relay: String, walked: Boolean, bridged: Boolean) {
        if (ev.tags.none { it.size >= 2 && it[0] == "p" && it[1] == myDmPubkey }) return
        val secrets = runCatching { Nostr.allSecretKeys(ctx) }.getOrDefault(emptyList())
        val rumor = secrets.firstNotNullOfOrNull { GiftWrap.unwrap(ev, it, GiftWrap.CHAT_KINDS + 7) } ?: return
        val now = now()
        if (rumor.pubkey == myDmPubkey) return onOwnCopy(rumor)
        val peer = runCatching { DmKeyDirectory.identityFor(ctx, rumor.pubkey, now) }.getOrDefault(rumor.pubkey)
        if (peer in _state.value.blockedUsers) return
        _lastWire.update { it + (peer to Wire(true, ev.pubkey, myDmPubkey, ev.created_at, ev.content)) }
        val text = if (DmFs.isRatchet(rumor.tags)) {
            DmFs.open(ctx, rumor.id, rumor.pubkey, rumor.tags, rumor.content, now, rumor.createdAt, rumor.kind,
                if (walked) "chat-page" else if (bridged) "mesh" else "chat", ev.id).also { bumpFs() }
                ?: return couldNotOpen(peer, rumor, relay)
        } else rumor.content
        when (rumor.kind) {
            7 -> rumor.tags.lastOrNull { it.size >= 2 && it[0] == "e" }?.let { addReaction(it[1], text, peer) }
            ChatEditRules.KIND -> editDm(peer, rumor, text)
            else -> onDmText(peer, rumor, text, now, walked)
        }
    }

    /** Our own sent copy (from another session or a backfill): restores the message if missing. */
    private fun onOwnCopy(rumor: GiftWrap.Rumor) {
        val to = rumor.recipient ?: return
        val peer = runCatching { DmKeyDirectory.identityFor(ctx, to) }.getOrDefault(to)
        if (_state.value.conversations[peer]?.any { it.id == rumor.id } == true) return
        // A ratchet message can only be read by its recipient; our plaintext lives in the archive.
        if (DmFs.isRatchet(rumor.tags) || rumor.kind != 14 || ChatControl.isControl(rumor.content)) return
        putMessages(peer, listOf(DMMessage(rumor.id, peer, true, rumor.content, rumor.createdAt,
            Ephemeral.expirationOf(rumor.tags), writtenAt = rumor.createdAt,
            replyTo = DmReply.parent(rumor.tags, rumor.kind, rumor.id), delivery = Delivery.OK)))
    }

    private fun onDmText(peer: String, rumor: GiftWrap.Rumor, text: String, now: Long, walked: Boolean) {
        if (ChatControl.isControl(text)) return onControl(peer, rumor, text, now)
        noteHello(peer, text)
        Ephemeral.parse(text)?.let { Ephemeral.apply(ctx, peer, it, rumor.createdAt) }
        val at = if (walked) rumor.createdAt else ConversationRules.clampLive(rumor.createdAt, now)
        val m = DMMessage(rumor.id, peer, false, text, at, Ephemeral.expirationOf(rumor.tags), writtenAt = rumor.createdAt,
            replyTo = DmReply.parent(rumor.tags, rumor.kind, rumor.id))
        if (Ephemeral.expired(m.expiresAt, now)) return
        putMessages(peer, listOf(m))
        DmFs.settle(ctx, listOf(rumor.id))
        wantProfiles(listOf(peer))
    }

    private fun editDm(peer: String, rumor: GiftWrap.Rumor, text: String) {
        val target = ChatEditRules.target(rumor.tags) ?: return
        _state.update { s ->
            val list = s.conversations[peer] ?: return@update s
            val i = list.indexOfFirst { it.id == target && !it.mine }
            if (i < 0 || !ChatEditRules.valid(peer, list[i].rawAt, peer, rumor.createdAt, text) ||
                (list[i].editedAt ?: 0L) > rumor.createdAt) return@update s
            s.copy(conversations = s.conversations + (peer to list.toMutableList().also {
                it[i] = list[i].copy(text = text, editedAt = rumor.createdAt) }))
        }
        saveLater()
    }

    private fun onControl(peer: String, rumor: GiftWrap.Rumor, text: String, now: Long) {
        val t = text.trim()
        DmFsAck.ids(t)?.let { acked ->
            val mine = _state.value.conversations[peer].orEmpty().filter { it.mine && it.id in acked }
            val upTo = mine.maxOfOrNull { it.createdAt } ?: return
            _state.update { it.copy(readUpTo = it.readUpTo + (peer to maxOf(upTo, it.readUpTo[peer] ?: 0L))) }
            return
        }
        if (DmFsReset.isReset(t)) return onReset(peer, rumor, now)
        if (PayJoin.looksLikePayJoin(t)) return PayJoinCoordinator.onMessage(peer, t, rumor.createdAt, now)
        if (t.startsWith(DmKeyAttestation.DM_PREFIX)) {
            DmKeyAttestation.fromDM(t)?.let { ev -> DmKeyAttestation.verify(ev, now)?.let { DmKeyDirectory.note(ctx, it) } }
            return
        }
        if (t.startsWith(DmFs.PREFIX)) {
            runCatching { GiftWrap.parseEvent(URLDecoder.decode(t.removePrefix(DmFs.PREFIX), "UTF-8")) }.getOrNull()
                ?.let { if (DmFs.notePrekey(ctx, it, now) != null) bumpFs() }
            return
        }
        if (t.startsWith("pyblock:hello?")) noteHello(peer, t)
    }

    /** A hello or paid receipt from [peer] tells its payment code. */
    private fun noteHello(peer: String, text: String) {
        val code = ChainTags.helloAccept(ChainTags.parseHello(text)) ?: PaynymPay.receiptSender(text) ?: return
        if (bindings.codeOf(peer) == code || !bindings.bind(peer, code)) return
        runCatching {
            ctx.getSharedPreferences(PAYNYM_PREFS, Context.MODE_PRIVATE).edit().putString("b", bindings.encode()).apply()
        }
    }

    /** The peer could not open our messages: resend what it missed on a fresh session. */
    private fun onReset(peer: String, rumor: GiftWrap.Rumor, now: Long) {
        val prekey = DmFsReset.prekeyFrom(rumor.tags, rumor.pubkey, now)
        val r = DmFs.onReset(ctx, rumor.pubkey, DmFsReset.failedId(rumor.tags), now, rumor.createdAt, prekey) ?: return
        bumpFs()
        val list = _state.value.conversations[peer].orEmpty()
        for ((id, at) in r.resend) {
            val m = list.firstOrNull { it.id == id && it.mine } ?: continue
            val w = wrapDm(peer, m.text, now, at, m.replyTo, m.expiresAt, 14) ?: continue
            setDelivery(id, Delivery.PENDING, SendStatus.RESENT)
            sendWrapped(peer, w)
            unsent.remove(w.toThem.id)
            unsent.parkSending(w.toThem.id, id, GiftWrap.eventJson(w.toThem), now)
        }
    }

    /** A ratchet message that would not open: ask the sender to resend, once it has settled. */
    private fun couldNotOpen(peer: String, rumor: GiftWrap.Rumor, relay: String) {
        val now = now()
        if (!DmFsReset.worthAsking(rumor.createdAt, now)) return
        val slot = DmFsReset.askSlot(peer, rumor.pubkey.takeIf { it != peer })
        val item = DeferredAsk(rumor.id, rumor.createdAt, peer, rumor.pubkey, relay)
        val before = deferredAsk[slot]
        deferredAsk.merge(slot, listOf(item)) { a, b -> (a + b).distinctBy { it.rumorId } }
        if (before == null) {
            val asked = ctx.getSharedPreferences(ASK_PREFS, Context.MODE_PRIVATE).getLong(slot, 0L).takeIf { it > 0L }
            viewModelScope.launch(Dispatchers.IO) { CouldNotOpenRetry(asked, now, this@NostrClient, slot, peer, rumor.pubkey)() }
        }
    }

    /** Timestamps of what [peer] sent us. */
    internal fun receivedTimes(peer: String): List<Long> = DmFsReset.receivedTimes(_state.value.conversations[peer].orEmpty())

    /** Asks [senderDm] to resend the rumor [rumorId] it sent us on a new session. */
    internal fun askResend(peer: String, senderDm: String, rumorId: String, via: String?) {
        val now = now()
        if (!asks.allow(peer, now)) return
        ctx.getSharedPreferences(ASK_PREFS, Context.MODE_PRIVATE).edit()
            .putLong(DmFsReset.askSlot(peer, senderDm.takeIf { it != peer }), now).apply()
        val prekey = DmFs.prekeyForReset(ctx, now)
        val w = GiftWrap.wrap(DmFsReset.CONTENT, senderDm, Nostr.secretKey(ctx), now, listOf(listOf("t", "ack")),
            DmFsReset.tags(rumorId, prekey)) ?: return
        DmFsDiag.log("ask ${DmFsDiag.p8(senderDm)} to resend ${DmFsDiag.p8(rumorId)} (heard via $via)")
        publish(w.toThem)
    }

    /** Publishes our signed prekey when it changed or a day passed since the relay took it. */
    internal fun publishPrekey() {
        if (!DmFs.enabled(ctx) || DmFs.standingDown(ctx, now())) return
        val ev = DmFs.currentPrekey(ctx, now()) ?: return
        if (!DmFs.Publisher.shouldPublish(DmFs.publishState(ctx), ev.id, now())) return
        pendingPrekeyId = ev.id
        publish(ev)
    }

    private fun onAppData(ev: NostrEvent) {
        val d = ev.tags.firstOrNull { it.size >= 2 && it[0] == "d" }?.get(1)
        val now = now()
        when (d) {
            DmFs.D_TAG -> {
                val changed = if (ev.pubkey == myDmPubkey) {
                    DmFs.noteOwnPrekeyServed(ctx, ev, now) || DmFs.adoptOwnPrekey(ctx, ev, now)
                } else DmFs.notePrekey(ctx, ev, now) != null
                if (changed) bumpFs()
            }
            DmKeyAttestation.D_TAG -> DmKeyAttestation.verify(ev, now)?.let { DmKeyDirectory.note(ctx, it) }
        }
    }

    private fun bumpFs() = _fsTick.update { it + 1 }

    /** Whether DMs with [peer] go on a forward-secret ratchet. */
    fun forwardSecrecyWith(peer: String): Boolean =
        DmFs.activeWith(ctx, runCatching { DmKeyDirectory.dmKeyFor(ctx, peer) }.getOrDefault(peer))

    /** Whether forward secrecy is paused because our key serves a prekey from another device. */
    fun forwardSecrecyStandingDown(): Boolean = DmFs.standingDown(ctx)

    /** Whether DMs with [peer] travel sealed (gift-wrapped); every DM this app sends is. */
    fun sealedDMs(peer: String): Boolean = peer.isNotEmpty()

    /** The text of the DM [id], looked up off the main thread. */
    fun dmContent(id: String): Deferred<String?> = viewModelScope.async(Dispatchers.Default) {
        _state.value.conversations.values.firstNotNullOfOrNull { l -> l.firstOrNull { it.id == id }?.text }
    }

    /** Marks [peer]'s thread read up to its newest message and tells the peer which ones. */
    fun markRead(peer: String) {
        val list = _state.value.conversations[peer].orEmpty()
        val upTo = list.filter { !it.mine }.maxOfOrNull { it.createdAt } ?: return
        val before = _state.value.myReadUpTo[peer] ?: 0L
        if (upTo <= before) return
        _state.update { it.copy(myReadUpTo = it.myReadUpTo + (peer to upTo)) }
        DmReadStore.save(ctx, _state.value.myReadUpTo)
        val now = now()
        val ids = list.filter { !it.mine && it.createdAt > before && DmFsAck.wanted(it.text, it.rawAt, now) }.map { it.id }
        DmFsAck.text(ids)?.let { sendControl(peer, it) }
    }

    /** Adds messages to [peer]'s thread (by id, newest edit wins), keeping the order and timers. */
    private fun putMessages(peer: String, add: List<DMMessage>) {
        _state.update { s ->
            val old = s.conversations[peer].orEmpty()
            val merged = (old.filter { o -> add.none { it.id == o.id } } + add).sortedWith(DMMessage.ORDER)
            val convs = ConversationRules.capUnknown(s.conversations + (peer to Ephemeral.withTimerLines(merged)),
                { k, v -> ConversationRules.isKnown(k, v) { false } })
            s.copy(conversations = convs)
        }
        saveLater()
    }

    private fun newestDm(): Long = _state.value.conversations.values.maxOfOrNull { l -> l.maxOfOrNull { it.createdAt } ?: 0L } ?: 0L

    private fun caughtUpAt(): Long = runCatching {
        ctx.getSharedPreferences(CURSOR_PREFS, Context.MODE_PRIVATE)
            .getLong(WrapBackfill.cursorKey(myDmPubkey, BackupRelays.primary(ctx)), 0L)
    }.getOrDefault(0L)

    /** Saves the threads shortly after the last change. */
    private fun saveLater() {
        archiveJob?.cancel()
        archiveJob = viewModelScope.launch(Dispatchers.IO) {
            delay(SAVE_DELAY_MS)
            saveNow()
        }
    }

    private fun saveNow() {
        if (ChatShred.isDone()) return
        saveSnapshot(ConversationRules.capArchive(_state.value.conversations))
    }

    /** After the chat shred: drop everything held in memory and stop. */
    internal fun forgetAfterShred() {
        disconnect()
        archiveJob?.cancel()
        unsent.clear()
        deferredAsk.clear()
        seen.clear()
        GiftWrap.forgetSeals()
        _state.value = NostrUiState()
        _lastWire.value = emptyMap()
    }

    /** Binds the payment codes that hellos and receipts in the threads carry. */
    internal fun runDeferredPaynymScan() {
        for ((peer, list) in _state.value.conversations) for (m in list) if (!m.mine) noteHello(peer, m.text)
    }

    override fun onCleared() {
        if (Mesh.chatHook === bridgeHook) Mesh.chatHook = null
        disconnect()
        saveNow()
        ingest.shutdown()
        super.onCleared()
    }

    private companion object {
        const val ROOM_PAGE = 200
        const val ROOM_MAX = 2000
        const val MAX_SEEN = 50_000
        const val PROFILE_WAIT_MS = 15_000L
        const val COPY_DELAY_MS = 90_000L
        const val COPY_RETRY_MS = 120_000L
        const val SAVE_DELAY_MS = 500L
        const val CURSOR_PREFS = "pyblock_gw_cursor"
        const val PAYNYM_PREFS = "pyblock_dm_gift"
        const val ASK_PREFS = "pyblock_dmfs_resent"
        const val PROFILE_PREFS = "pyblock_chat_names"
    }
}

/** Our handle, as a property (see [NostrClient.myHandle]). */
var NostrClient.myHandle: String?
    get() = myHandle()
    set(value) = setMyHandle(value)
