package com.dalvitor.pyblock.data.mesh

import com.dalvitor.pyblock.data.util.PaymentUri

/**
 * UX helpers for the mesh room.
 *
 * Like [MeshM1], everything here is pure. The widget layer only renders what
 * this computes.
 */
object MeshM1Ux {

    /** The short-expiry presets the room offers. */
    val EXPIRY_MINUTES: List<Int> = listOf(5, 15, 30, 60)

    /** Seconds for a chosen preset (clamped to 1..60 minutes). */
    fun expirySec(minutes: Int): Long =
        minutes.coerceIn(1, 60).toLong() * 60L

    enum class RoomState {
        /** Mesh toggled off, or the transport reports it off. */
        OFF,
        NO_PERMISSION,
        BLUETOOTH_OFF,
        UNSUPPORTED,
        /** On, nobody in range yet. */
        SEARCHING,
        /** On with people around. */
        PEOPLE,
        /** A hidden space is open — the whole surface is suppressed. */
        HIDDEN_SPACE,
    }

    enum class Chip { BLE, SAVER, BACKGROUND, BRIDGE }

    /**
     * The transport chips shown on the room. Empty unless the room is
     * searching or has people; BLE always leads.
     */
    fun chips(
        s: RoomState,
        scan: MeshM1.ScanMode,
        backgroundRunning: Boolean,
        bridge: Boolean = false,
    ): List<Chip> {
        // Off, error and hidden states show no chips at all.
        if (s != RoomState.SEARCHING && s != RoomState.PEOPLE) return emptyList()
        val out = ArrayList<Chip>()
        out.add(Chip.BLE)
        if (scan == MeshM1.ScanMode.SAVER) out.add(Chip.SAVER)
        if (backgroundRunning) out.add(Chip.BACKGROUND)
        if (bridge) out.add(Chip.BRIDGE)
        return out
    }

    /**
     * The room's headline state. A hidden space wins, then the toggle, then
     * the transport status, then the peer count.
     */
    fun roomState(
        enabled: Boolean,
        hiddenSpace: Boolean,
        status: Mesh.Status,
        peers: Int,
    ): RoomState = when {
        // Order matters: a hidden space hides everything even when mesh is off, and the toggle
        // outranks whatever status the transport reports.
        hiddenSpace -> RoomState.HIDDEN_SPACE
        !enabled -> RoomState.OFF
        status == Mesh.Status.NO_PERMISSION -> RoomState.NO_PERMISSION
        status == Mesh.Status.BLUETOOTH_OFF -> RoomState.BLUETOOTH_OFF
        status == Mesh.Status.UNSUPPORTED -> RoomState.UNSUPPORTED
        status == Mesh.Status.OFF -> RoomState.OFF
        peers == 0 -> RoomState.SEARCHING
        else -> RoomState.PEOPLE
    }

    /**
     * How the composer renders. Disabled is only for Bluetooth off, where
     * there is something to turn back on.
     */
    enum class Composer { HIDDEN, DISABLED, ACTIVE }

    /**
     * This when is an expression over the enum, so a new RoomState will not compile until it is
     * mapped here.
     */
    fun composer(s: RoomState): Composer = when (s) {
        RoomState.OFF, RoomState.NO_PERMISSION, RoomState.UNSUPPORTED, RoomState.HIDDEN_SPACE ->
            Composer.HIDDEN
        RoomState.BLUETOOTH_OFF -> Composer.DISABLED
        RoomState.SEARCHING, RoomState.PEOPLE -> Composer.ACTIVE
    }

    /** A person as the room lists them. */
    data class Person(
        val peerID: String,
        val direct: Boolean,
        val hops: Int?,
        val rssi: Double?,
    )

    /**
     * The room's three sections: verified contacts, unverified nearby
     * identities, and the conversation list.
     */
    data class Sections(
        val verified: List<Person>,
        val others: List<Person>,
        val conversations: List<String>,
    )

    /**
     * Split the non-blocked nearby identities into verified and unverified,
     * and keep a conversation thread out of the list whenever that peer is
     * present. [order] ranks the unverified peers; unknown ones go last.
     */
    fun sections(
        present: List<Person>,
        verified: Set<String>,
        order: Map<String, Long>,
        threads: Collection<String>,
        blocked: (String) -> Boolean,
    ): Sections {
        val people = present.filter { !blocked(it.peerID) }
        /**
         * Direct peers come first, then stronger RSSI, then fewer hops. A missing RSSI counts as
         * -200 and missing hops as 99, so unknowns sort last. The peerID keeps ties stable.
         */
        val verifiedPeople = people.filter { it.peerID in verified }.sortedWith(
            compareBy({ !it.direct }, { -(it.rssi ?: -200.0) }, { it.hops ?: 99 }, { it.peerID }),
        )
        val others = people.filter { it.peerID !in verified }.sortedWith(
            compareBy({ order[it.peerID] ?: Long.MAX_VALUE }, { it.peerID }),
        )
        val presentIds = people.map { it.peerID }.toSet()
        /**
         * A thread is dropped when its peer is listed above. Blocked threads are dropped as well,
         * even if that peer is not present.
         */
        val conversations = threads
            .filter { it !in presentIds && !blocked(it) }
            .sorted()
        return Sections(verifiedPeople, others, conversations)
    }

    // MARK: - Mentions

    /**
     * Append an @mention of [nick] to the draft, unless the nick is blank or
     * the draft already ends with that mention.
     */
    fun insertMention(draft: String, nick: String): String {
        // The chip is built from the trimmed nick, so " bob " becomes "@bob" and a draft "hi"
        // becomes "hi @bob ", with a trailing space ready for more text.
        val chip = "@" + nick.trim()
        if (nick.isBlank()) return draft
        // Trailing whitespace is ignored here, so "hi @bob " is returned unchanged rather than
        // getting a second "@bob".
        if (draft.trimEnd().endsWith(chip)) return draft
        val sep = when {
            draft.isEmpty() -> ""
            draft.endsWith(" ") -> ""
            else -> " "
        }
        return draft + sep + chip + " "
    }

    /**
     * Whether an incoming room line should light the "you were mentioned"
     * treatment. Our own send is never attributed to us.
     */
    fun mentionsMe(text: String, myNick: String, mine: Boolean): Boolean =
        !mine && MeshM1.mentions(text, myNick)

    // MARK: - Amount parsing (BTC and sats)

    /**
     * Sats from the amount field, read as sats or as a BTC decimal. Anything
     * else (blank, zero, malformed) is 0.
     */
    fun amountSats(text: String, inSats: Boolean): Long {
        // A comma is read as a decimal point, so "0,5" becomes "0.5" before parsing.
        val t = text.trim().replace(',', '.')
        if (t.isEmpty()) return 0L
        return if (inSats) {
            // Zero, negative or non-numeric sats all come out as 0.
            t.toLongOrNull()?.takeIf { it > 0L } ?: 0L
        } else {
            // A bare leading point gets a zero, so ".001" is passed on as "0.001".
            val normalized = if (t.startsWith(".")) "0$t" else t
            PaymentUri.btcToSats(normalized)?.takeIf { it > 0L } ?: 0L
        }
    }

    /**
     * The composer byte counter and its over-limit bit. Null while blank.
     * Counts UTF-8 bytes, not characters.
     */
    fun counter(draft: String, limit: Int): Pair<String, Boolean>? {
        // Surrounding whitespace is not counted. "héllo" is 6 bytes, so with a limit of 5 this
        // gives "6/5" and true.
        val n = draft.trim().toByteArray(Charsets.UTF_8).size
        if (n == 0) return null
        return "$n/$limit" to (n > limit)
    }

    // MARK: - Receipt journey

    enum class StepKind { SIGNED, HANDED, HOPS, PUBLISHED, NODE_SEEN, CONFIRMED }

    /** One inspectable step of the six. [done] renders filled; [count] is the only number shown. */
    data class Step(val kind: StepKind, val done: Boolean, val count: Long? = null)

    /**
     * The six-step journey, built only from the given flags:
     *   - SIGNED is always done.
     *   - HANDED is done when a carrier forwarded it or it was published/broadcast.
     *   - HOPS is done only when [hops] is present.
     *   - PUBLISHED is done when published/broadcast, or when the node saw it and
     *     there was a carrier.
     *   - NODE_SEEN is done when [nodeSeen] or confirmed.
     *   - CONFIRMED is done only for a positive [height], which is also its count.
     */
    fun journey(
        carriers: Int,
        meshBroadcast: Boolean,
        hops: Int?,
        published: Boolean,
        nodeSeen: Boolean,
        height: Long?,
        rejected: Boolean = false,
        receipt: String? = null,
        receiptHeight: Long? = null,
    ): Journey {
        /**
         * A null or zero height leaves the step unconfirmed.
         */
        val confirmed = height != null && height > 0L
        val nodeSaw = nodeSeen || confirmed
        val bridgePublished = published || meshBroadcast
        val steps = listOf(
            Step(StepKind.SIGNED, done = true),
            Step(
                StepKind.HANDED,
                done = carriers > 0 || bridgePublished,
                count = if (carriers > 0) carriers.toLong() else null,
            ),
            Step(StepKind.HOPS, done = hops != null, count = hops?.toLong()),
            Step(StepKind.PUBLISHED, done = bridgePublished || (nodeSaw && carriers > 0)),
            Step(StepKind.NODE_SEEN, done = nodeSaw),
            Step(StepKind.CONFIRMED, done = confirmed, count = if (confirmed) height else null),
        )
        return Journey(
            steps,
            rejected,
            receipt,
            receiptHeight,
        )
    }

    data class Journey(
        val steps: List<Step>,
        val rejected: Boolean,
        val receipt: String?,
        val receiptHeight: Long?,
    )

}
