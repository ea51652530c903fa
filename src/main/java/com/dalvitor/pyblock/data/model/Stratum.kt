package com.dalvitor.pyblock.data.model

import com.dalvitor.pyblock.data.store.PoolDirectory

/**
 * Federation pool directory.
 *
 * The endpoint data (host/port/fees) is looked up through [PoolDirectory]. This file
 * keeps the contract the UI consumes: the [Stratum.Pool] enum surface and the
 * `stratum+tcp://` / `stratum2+tcp://` builders.
 */
object Stratum {

    /** `stratum+tcp://host:port` for the given endpoint. */
    fun hostPortURL(e: PoolEndpoint): String = "stratum+tcp://" + e.host + ":" + e.port

    /**
     * The federation surface the wallet renders. Each case maps to exactly one
     * directory endpoint via [Stratum.Pool.key] / [Stratum.Pool.minerKind].
     * `displayName` is a fixed pool brand label, not translatable.
     */
    enum class Pool(
        val displayName: String,
        val key: String,
        val minerKind: String,
    ) {
        /**
         * Each key/minerKind pair must match a directory row. An unmatched pair leaves endpoint
         * and every derived field null.
         */
        WAVICLES("WAVICLES", "wavicles", "asic"),
        DATUM("DATUM", "datum", "asic"),
        SV2("SV2", "sv2", "sv2"),
        CHIRP("CHIRP", "chirp", "sv2"),
        CAROUSEL("CAROUSEL", "carousel", "asic");

        // ---- Directory-derived surface ----

        /** DATUM is the only "legacy" endpoint; everything else returns null. */
        val state: String? get() = if (this == DATUM) "legacy" else null

        /** The directory endpoint this maps to. */
        val endpoint: PoolEndpoint? get() = PoolDirectory.find(key, minerKind)

        /** Wavicles' DATUM gateway — the `datum` row in the `wavicles` cohort. */
        val datumGateway: PoolEndpoint? get() = if (this == WAVICLES) PoolDirectory.find(key, "datum") else null

        // ---- Computed presentation fields ----

        val port: Int? get() = endpoint?.port
        /** The endpoint's host, or null when the directory has none. */
        val host: String? get() = endpoint?.host
        /**
         * A missing endpoint or port renders as ":—", so this label is never null.
         */
        val portLabel: String get() = ":" + (port?.toString() ?: "—")

        /** Pool fee in basis points: `feeBps` if set, otherwise the sum of the split. */
        val feeBps: Int? get() {
            val e = endpoint ?: return null
            // An explicit feeBps wins over the split even when both are present.
            e.feeBps?.let { return it }
            val s = e.split ?: return null
            val sup = s.supplierBps
            val pool = s.poolBps
            // A split counts only when both halves are published. For example, supplierBps 50 and
            // poolBps 100 give 150, and a missing half gives null.
            return if (sup != null && pool != null) sup + pool else null
        }

        /**
         * Fee column text. Prefers the endpoint's `feeBps`; otherwise the split reads
         * `sup+pool`. Null when unpublished.
         */
        val feeDisplay: String? get() {
            val e = endpoint ?: return null
            e.feeBps?.let { return PoolDirectory.pct(it) }
            val s = e.split ?: return null
            val sup = s.supplierBps
            val pool = s.poolBps
            // Unlike feeBps, the split is shown as two percentages joined by "+" rather than
            // summed.
            return if (sup != null && pool != null) PoolDirectory.pct(sup) + "+" + PoolDirectory.pct(pool) else null
        }

        /** `stratum+tcp://host:port` for the endpoint, or null when there is none. */
        val hostPortURL: String? get() = endpoint?.let { Stratum.hostPortURL(it) }

        /**
         * `authority_pubkey` as shipped by the directory, for SV2 pools only.
         * Null when absent or blank.
         */
        val authorityPubkey: String? get() =
            if (needsSV2) endpoint?.authorityPubkey?.takeIf { it.isNotBlank() } else null

        /**
         * The pool URL to display / copy: `stratum+tcp://` for classic ASIC,
         * `stratum2+tcp://host:port/<authority_pubkey>` for SV2 when the pubkey is
         * shipped, or null when it isn't.
         */
        val url: String? get() {
            val e = endpoint ?: return null
            if (!needsSV2) return Stratum.hostPortURL(e)
            // An SV2 pool without a shipped pubkey yields null here rather than a stratum+tcp URL.
            val pub = authorityPubkey ?: return null
            return "stratum2+tcp://${e.host}:${e.port}/$pub"
        }

        /**
         * Only SV2 and CHIRP have minerKind "sv2", so only they take the stratum2 URL and pubkey
         * path.
         */
        val needsSV2: Boolean get() = (minerKind == "sv2")
    }
}
