package com.dalvitor.pyblock.data.chat

/** The coded stickers: wire id, label, animation period and the phase of the still frame. */
enum class StickerID(
    val wire: String, val label: String, val period: Double,
    /** Where the still frame sits in time, as a fraction of [period]. */
    val stillPhase: Double,
) {
    GLOW("glow", "\u16d2", 2.4, 0.50),
    BLOCK("block", "BLOCK!", 2.6, 0.55),
    GALAGA("galaga", "GALAGA", 1.8, 0.30),
    ROBOT("robot", "ROBOT", 2.0, 0.125),
    COIN("coin", "COIN", 2.0, 0.06),
    ZAP("zap", "ZAP", 2.2, 0.56),
    GM("gm", "GM", 3.0, 0.75),
    HODL("hodl", "HODL", 2.8, 0.80),
    HASH("hash", "HASH", 1.6, 0.30),
    MOON("moon", "MOON", 3.2, 0.45),
    TIWAZ("tiwaz", "\u16cf", 2.0, 0.50),
    /**
     * The still frame sits at 1.2 × 7/24 = 0.35 seconds. For GLOW it is 2.4 × 0.50 = 1.2 seconds.
     */
    FIRE("fire", "FIRE", 1.2, 7.0 / 24.0);

    /** The still frame's moment within the period. */
    val stillTime get() = stillPhase * period

    /** The post form for [brand]. */
    fun code(animated: Boolean, brand: StickerBrand = StickerCatalog.own): String = brand.code(wire, animated)

    /** The label for [brand]: on sha, GLOW and TIWAZ show alternate glyphs. */
    fun label(brand: StickerBrand): String = when {
        brand == StickerBrand.SHA && this == GLOW -> "\u16b9"
        brand == StickerBrand.SHA && this == TIWAZ -> "\u2191"
        else -> label
    }

    companion object {
        /**
         * Lookups rely on each wire being distinct; if two entries shared a wire, the later one
         * would win.
         */
        private val byWire = entries.associateBy { it.wire }

        fun of(wire: String) = byWire[wire]

        /** Resolve a tag to its sticker: through [catalog] when it belongs to the
         *  tag's brand, otherwise through that brand's shared catalog. Null for a
         *  malformed tag or an id the catalog doesn't know. */
        fun parse(text: String, catalog: StickerCatalog? = null): StickerCode? {
            val w = StickerCatalog.parseWire(text) ?: return null
            // A catalog of another brand is ignored. The fallback may build that brand's shared
            // catalog and run its loader.
            val cat = catalog?.takeIf { it.brand == w.brand } ?: StickerCatalog.of(w.brand)
            return cat.ref(w.id)?.let { StickerCode(it, w.animated) }
        }

        /** Any well-formed sticker tag. */
        fun isSticker(text: String) = StickerCatalog.isWellFormed(text)
    }
}
