package com.dalvitor.pyblock.data.chat

import java.util.concurrent.ConcurrentHashMap

/**
 * One brand's sticker catalog: the coded [StickerID]s plus the scenes it was
 * built from, looked up by id, tier or section.
 */
class StickerCatalog(scenes: List<StickerScene>, val brand: StickerBrand = StickerBrand.BLAKE) {
    /** Every sticker in display order: the coded ids first, then the scenes. */
    val all: List<StickerRef> =
        StickerID.entries.map { StickerRef.Coded(it, brand) } + scenes.map { StickerRef.Scene(it) }

    // by id: a scene could collide with a coded id, the first one (the coded one) wins
    private val index: Map<String, StickerRef> = LinkedHashMap<String, StickerRef>().apply {
        for (ref in all) putIfAbsent(ref.id, ref)
    }

    fun ref(id: String): StickerRef? = index[id]
    fun refs(tier: StickerTier): List<StickerRef> = all.filter { it.tier == tier }
    fun refs(section: String): List<StickerRef> = all.filter { it.section == section }

    /** Row names in display order: the canonical sections first, any other
     *  section present after, sorted. */
    val sections: List<String> = run {
        val known = listOf("basic", "pro", "monthly", "featured", "phrases", "faces", "animals", "tech", "cosmos", "life")
        val present = all.map { it.section }.toSet()
        // Example: sections {"life", "zoo", "basic"} give [basic, life, zoo].
        known.filter { it in present } + (present - known.toSet()).sorted()
    }

    companion object {
        /** This build's own brand. */
        val own: StickerBrand = StickerBrand.SHA

        /** The shared catalog for [own]. */
        val current: StickerCatalog get() = of(own)

        /** Per-brand catalogs built from a loader, shared app-wide. */
        private val shared = ConcurrentHashMap<StickerBrand, StickerCatalog>()

        /** The shared catalog for [brand], built once from its loader's files;
         *  a brand without a loader gets a catalog of the coded ids alone. */
        fun of(brand: StickerBrand): StickerCatalog {
            // Lock-free fast path; the recheck under the lock below makes sure each brand's loader
            // runs at most once even when several threads race.
            shared[brand]?.let { return it }
            synchronized(this) {
                shared[brand]?.let { return it }
                val loader = loaders[brand]
                // A coded-only catalog is kept out of shared, so a loader set later is still used
                // on the next call for that brand.
                if (loader == null) return codedOnly.getOrPut(brand) { StickerCatalog(emptyList(), brand) }
                val built = StickerCatalog(load(loader(), brand = brand), brand)
                shared[brand] = built
                return built
            }
        }

        /** Per-brand loaders, each returning (path, text) pairs for [load]. */
        @Volatile var loaders: Map<StickerBrand, () -> List<Pair<String, String>>> = emptyMap()

        /** Sink for files skipped by [load]. */
        var log: (String) -> Unit = { }

        /** Coded-only catalogs for brands without a loader. */
        private val codedOnly = ConcurrentHashMap<StickerBrand, StickerCatalog>()

        /** Adds the whale-tier scenes parsed from [texts] to the own brand's
         *  catalog as the "monthly" pack, replacing any earlier monthly scenes.
         *  Unparsable texts and taken ids are skipped. Returns how many were added. */
        @Synchronized
        fun addMonthly(texts: List<String>): Int {
            // Calling of(own) can build the own catalog first. Earlier monthly scenes are dropped,
            // so repeated calls replace the pack rather than stack it.
            val kept = of(own).all.filterIsInstance<StickerRef.Scene>().map { it.scene }.filter { it.pack != "monthly" }
            // Holds the coded wire ids and the kept scene ids. add() also rejects a duplicate id
            // within texts, so the first text wins.
            val taken = HashSet(StickerID.entries.map { it.wire } + kept.map { it.id })
            val added = ArrayList<StickerScene>()
            for (text in texts) {
                val scene = runCatching { StickerScene.parse(text, own) }.getOrNull()
                // Only whale-tier scenes qualify; parse failures arrive here as null and are
                // skipped.
                if (scene == null || scene.tier != StickerTier.WHALE || !taken.add(scene.id)) continue
                scene.pack = "monthly"
                scene.section = "monthly"
                added.add(scene)
            }
            set(StickerCatalog(kept + added, own))
            return added.size
        }

        /** Installs [c] as its brand's shared catalog; null drops the own brand's. */
        fun set(c: StickerCatalog?) {
            // Only the own brand can be dropped; the next of(own) rebuilds it from its loader.
            if (c == null) {
                shared.remove(own)
                return
            }
            shared[c.brand] = c
        }

        /**
         * Parse (path, text) pairs into scenes, taking the files in path order.
         * A scene's pack is the first directory after the last `packs` or
         * `*-packs` directory of its path, its section the directory after that
         * ("featured" when there is none). Ids already in [taken] or seen earlier
         * count as duplicates; bad files are skipped and reported through [log].
         * Sorted: category (unknown categories last), then id.
         */
        fun load(
            files: List<Pair<String, String>>,
            taken: Set<String> = StickerID.entries.map { it.wire }.toSet(),
            brand: StickerBrand = StickerBrand.BLAKE,
        ): List<StickerScene> {
            // Copied so the caller's set is untouched and ids seen in earlier files count as
            // duplicates too.
            val taken = HashSet(taken)
            val scenes = mutableListOf<StickerScene>()
            // Sorting by path makes the winner of a duplicate id the file that comes first in path
            // order.
            for ((where, text) in files.sortedBy { it.first }) {
                try {
                    val scene = StickerScene.parse(text, brand)
                    if (!taken.add(scene.id)) throw StickerSceneError("duplicate id ${scene.id}")
                    // The path's directories; the pack path starts after the last packs directory.
                    val comps = where.split('/').dropLast(1)
                    val after = comps.indexOfLast { it == "packs" || it.endsWith("-packs") }
                    val pack = if (after >= 0) comps.drop(after + 1) else emptyList()
                    scene.pack = pack.firstOrNull() ?: ""
                    scene.section = if (pack.size >= 2) pack[1] else "featured"
                    scenes.add(scene)
                } catch (e: Exception) {
                    // Parse errors and duplicates both end here; the file is skipped and loading
                    // goes on.
                    log("STICKER skip $where: ${e.message}")
                }
            }

            // Index in the category registry; unknown categories sink to the end.
            fun cat(scene: StickerScene): Int {
                val i = StickerScene.categories.indexOf(scene.category)
                return if (i < 0) StickerScene.categories.size else i
            }
            return scenes.sortedWith(compareBy({ cat(it) }, { it.id }))
        }

        /**
         * Parse a sticker tag: `[`, the sending brand's mark, `:`, a valid id,
         * an optional `:s` for the still form, `]`. Surrounding whitespace is
         * ignored; longer than 30 characters or any other shape gives null.
         */
        fun parseWire(text: String): StickerWire? {
            val s = text.trim()
            // The length check comes first, so s[2] is in range. The shortest accepted tag is five
            // characters, for example "[m:x]".
            if (s.length > 30 || s.length < 5 || s[0] != '[' || s[2] != ':' || !s.endsWith("]")) return null
            val brand = StickerBrand.of(s[1]) ?: return null
            // The text between the mark's colon and "]". "fire:s" splits into two parts, and
            // parts[0] always exists.
            val parts = s.substring(3, s.length - 1).split(":")
            if (!StickerScene.validID(parts[0])) return null
            return when {
                parts.size == 1 -> StickerWire(brand, parts[0], animated = true)
                parts.size == 2 && parts[1] == "s" -> StickerWire(brand, parts[0], animated = false)
                else -> null
            }
        }

        /** The wire form as [id, animated?]; null when [parseWire] rejects it. */
        fun wire(text: String): Pair<String, Boolean>? =
            parseWire(text)?.let { it.id to it.animated }

        /** Whether [text] is a well-formed sticker tag. */
        fun isWellFormed(text: String): Boolean = parseWire(text) != null
    }
}
