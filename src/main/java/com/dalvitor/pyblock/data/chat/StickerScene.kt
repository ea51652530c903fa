/*
 * Turns JSON sticker text into a StickerScene: validated metadata plus a tree of SLayer objects
 * that carry base property values, colours and animation tracks. parse turns text into a JSON
 * tree, and fromJson checks the scene-level fields. fromJson then hands each entry of "layers" to
 * layer, which recurses into groups and sends every animation key through animate, keys and
 * colorTrack; particles handles particle settings. A single-element budget array is threaded
 * through all layer calls, so the 64-layer limit covers the whole tree, not each group. Every
 * rejection is raised as StickerSceneError, and the message is prefixed with the scene id once the
 * id is known.
 */
package com.dalvitor.pyblock.data.chat

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * A parsed, animated chat sticker: metadata plus an animated layer tree.
 * Built by [parse] or [fromJson].
 */
class StickerScene private constructor(
    val id: String,
    val tier: StickerTier,
    val label: String,
    val fallback: String,
    val category: String,
    val duration: Double,
    val still: Double,
    internal val layers: List<SLayer>,
    val brand: StickerBrand = StickerBrand.BLAKE,
) {
    /** Whether any layer, including those nested in groups, is a robot. */
    val usesRobot: Boolean = hasRobot(layers)

    /** Pack membership, assigned after construction. */
    var pack: String = ""
        /**
         * Stays "" until code in the same module assigns it; the constructor never sets it.
         */
        internal set

    /** Showcase section, assigned after construction. */
    var section: String = "featured"
        /**
         * Defaults to "featured" until reassigned from inside the module.
         */
        internal set

    /** Wrap a time into this scene's loop. */
    fun wrap(t: Double): Double {
        // Kotlin's % keeps the sign of t, so negative times are shifted up by one loop. For
        // duration 2: t=5 gives 1.0, and t=-0.5 gives -0.5, then 1.5. fromJson requires duration
        // above 0.05, so the division never uses zero.
        val d = t % duration
        return if (d < 0) d + duration else d
    }

    /**
     * Holds the static glyph tables and every parsing helper; parse and fromJson are the only
     * public entry points that build scenes.
     */
    companion object {
        /** The known sticker categories. */
        val categories = listOf("runes", "mining", "market", "greet", "react", "space", "arcade", "misc")

        // Glyphs are lists of strokes, four numbers per stroke.
        private fun quads(vararg v: Int): List<DoubleArray> =
            v.toList().chunked(4).map { doubleArrayOf(it[0].toDouble(), it[1].toDouble(), it[2].toDouble(), it[3].toDouble()) }

        /**
         * Every list passed to quads must have a length that is a multiple of four. Otherwise
         * chunked leaves a short last chunk and it[3] throws while the companion initialises. Rune
         * layers look up their strokes here by name.
         */
        val RUNES: Map<String, List<DoubleArray>> = mapOf(
            "fehu" to quads(50, 10, 50, 90, 50, 30, 76, 14, 50, 50, 76, 34),
            "uruz" to quads(30, 10, 30, 90, 30, 10, 70, 36, 70, 36, 70, 90),
            "thurisaz" to quads(40, 10, 40, 90, 40, 30, 70, 50, 70, 50, 40, 70),
            "ansuz" to quads(45, 10, 45, 90, 45, 14, 76, 34, 45, 36, 76, 56),
            "raidho" to quads(35, 10, 35, 90, 35, 10, 66, 30, 66, 30, 35, 50, 35, 50, 70, 90),
            "kenaz" to quads(34, 50, 70, 14, 34, 50, 70, 86),
            "gebo" to quads(26, 16, 74, 84, 74, 16, 26, 84),
            "wunjo" to quads(35, 10, 35, 90, 35, 10, 66, 30, 66, 30, 35, 50),
            "hagalaz" to quads(30, 10, 30, 90, 70, 10, 70, 90, 30, 36, 70, 64),
            "nauthiz" to quads(50, 10, 50, 90, 30, 40, 70, 60),
            "isa" to quads(50, 10, 50, 90),
            "jera" to quads(35, 22, 58, 42, 58, 42, 35, 62, 65, 38, 42, 58, 42, 58, 65, 78),
            "eihwaz" to quads(50, 10, 50, 90, 50, 10, 34, 24, 50, 90, 66, 76),
            "perthro" to quads(35, 10, 35, 90, 35, 10, 60, 26, 60, 26, 45, 50, 45, 50, 60, 74, 60, 74, 35, 90),
            "algiz" to quads(50, 36, 50, 90, 50, 36, 30, 12, 50, 36, 70, 12),
            "sowilo" to quads(66, 10, 36, 40, 36, 40, 66, 60, 66, 60, 36, 90),
            "tiwaz" to quads(50, 10, 50, 90, 50, 10, 30, 28, 50, 10, 70, 28),
            "berkanan" to quads(30, 10, 30, 90, 30, 10, 70, 30, 70, 30, 30, 50, 30, 50, 70, 70, 70, 70, 30, 90),
            "ehwaz" to quads(30, 10, 30, 90, 70, 10, 70, 90, 30, 10, 50, 36, 50, 36, 70, 10),
            "mannaz" to quads(30, 10, 30, 90, 70, 10, 70, 90, 30, 10, 70, 50, 70, 10, 30, 50),
            "laguz" to quads(40, 10, 40, 90, 40, 10, 66, 36),
            "ingwaz" to quads(50, 26, 70, 50, 70, 50, 50, 74, 50, 74, 30, 50, 30, 50, 50, 26),
            "dagaz" to quads(26, 14, 26, 86, 74, 14, 74, 86, 26, 14, 74, 86, 74, 14, 26, 86),
            "othala" to quads(50, 12, 70, 36, 70, 36, 50, 60, 50, 60, 30, 36, 30, 36, 50, 12,
                43, 52, 24, 88, 57, 52, 76, 88),
        )
        /**
         * Consulted only for a rune named "mark", and only when the brand's markRune key is absent
         * from RUNES.
         */
        val MARKS: Map<String, List<DoubleArray>> = mapOf(
            "pmark" to quads(30, 10, 30, 90, 30, 10, 70, 30, 70, 30, 30, 50),
        )

        /**
         * Non-lenient parsing rejects unquoted keys and unquoted string values instead of
         * guessing.
         */
        private val json = Json { isLenient = false }

        /** Strict id grammar: 1–24 chars of a–z, 0–9 and '-'. */
        fun validID(s: String): Boolean =
            s.isNotEmpty() && s.length <= 24 && s.all {
                // Only lowercase ASCII letters, digits and '-' pass, so "hi-2" is accepted while
                // "Hi" or "héllo" fail.
                it in 'a'..'z' || it in '0'..'9' || it == '-'
            }

        /** Parse raw scene text; throws [StickerSceneError] on any malformed or
         *  over-limit input. */
        fun parse(text: String, brand: StickerBrand = StickerBrand.BLAKE): StickerScene {
            // Any parser exception becomes a StickerSceneError that keeps the parser's message.
            val element = try {
                json.parseToJsonElement(text)
            } catch (e: Exception) {
                throw StickerSceneError("bad JSON: ${e.message}")
            }
            return fromJson(element, brand)
        }

        /** Parse an already-parsed JSON root. */
        fun fromJson(j: JsonElement, brand: StickerBrand = StickerBrand.BLAKE): StickerScene {
            // A root array or primitive is rejected before any field is read.
            val o = j as? JsonObject ?: throw StickerSceneError("not an object")
            // The id must be a JSON string; a numeric id such as 7 reads as null and fails as "bad
            // id".
            val id = str(o, "id")?.takeIf { validID(it) } ?: throw StickerSceneError("bad id")
            // tier is required. A missing tier, a non-string tier or any other word throws, so
            // there is no default tier.
            val tier = when (str(o, "tier")) {
                "pro" -> StickerTier.PRO
                "whale" -> StickerTier.WHALE
                else -> throw StickerSceneError("$id: tier must be pro or whale")
            }
            // Defaults chain: with id "wave" and no label or fallback, label becomes "wave" and
            // fallback becomes "[wave]".
            val label = str(o, "label") ?: id
            val fallback = str(o, "fallback") ?: "[$label]"
            // The category is not checked against the categories list, so any string is kept.
            val category = str(o, "category") ?: "misc"
            val duration = num(o, "duration") ?: 2.0
            // The accepted range is (0.05, 30]: 0.05 itself is rejected and 30 is accepted. A
            // missing duration becomes 2.0 before the check.
            if (!(duration > 0.05 && duration <= 30.0)) {
                throw StickerSceneError("$id: bad duration")
            }
            // With duration 2, a still of 5 becomes 2 and a still of -1 becomes 0.
            val still = (num(o, "still") ?: 0.0).coerceIn(0.0, duration)
            // A missing key, a non-array value and an empty array all fail with the same message.
            val program = (o["layers"] as? JsonArray)?.takeIf { it.isNotEmpty() }
                ?: throw StickerSceneError("$id: no layers")
            // Shared layer budget across the whole tree.
            val budget = intArrayOf(64)
            // Top-level layers start at depth 0; group children go one deeper.
            val layers = program.map { layer(it, 0, budget, id, brand) }
            return StickerScene(id, tier, label, fallback, category, duration, still, layers, brand)
        }

        /**
         * Recurses through group children, so a robot nested at any depth sets usesRobot.
         */
        private fun hasRobot(ls: List<SLayer>): Boolean = ls.any { layer ->
            when (val k = layer.kind) {
                is SLayer.Kind.Robot -> true
                is SLayer.Kind.Group -> hasRobot(k.children)
                else -> false
            }
        }

        // JSON value helpers: a number is read only from a JSON number
        // (strings, booleans and null are rejected); a string only from a JSON string.
        private fun prim(e: JsonElement?): JsonPrimitive? = e as? JsonPrimitive

        private fun asNum(e: JsonElement?): Double? {
            // Strings, JSON null and boolean literals are filtered out first. A string "3"
            // therefore gives null rather than 3.0, and true gives null rather than failing later.
            val p = prim(e)?.takeUnless { it.isString || it is JsonNull || it.booleanOrNull != null }
            return p?.doubleOrNull
        }

        private fun asStr(e: JsonElement?): String? = prim(e)?.takeIf { it.isString }?.content

        /**
         * Non-numeric elements are dropped silently, so [1, "a", 2] becomes [1.0, 2.0]. The size
         * checks in callers then see the shortened list.
         */
        private fun asNums(e: JsonElement?): List<Double>? =
            (e as? JsonArray)?.mapNotNull { asNum(it) }

        /**
         * A missing key and a wrongly typed value both give null, so each caller's ?: default
         * covers both cases.
         */
        private fun num(obj: JsonObject, k: String): Double? = asNum(obj[k])
        private fun str(obj: JsonObject, k: String): String? = asStr(obj[k])

        // MARK: - Layers

        private fun layer(j: JsonElement, depth: Int, budget: IntArray, id: String, brand: StickerBrand): SLayer {
            val pal = brand.palette
            // The counter is decremented before the check, so 64 layers pass and the 65th drives
            // it to -1 and throws. Depth 6 is refused, so children can nest at most five groups
            // deep.
            budget[0] -= 1
            if (budget[0] < 0 || depth >= 6) {
                throw StickerSceneError("$id: too many layers")
            }
            // A non-object entry is reported with the same "layer without type" message as a
            // missing type.
            val o = j as? JsonObject ?: throw StickerSceneError("$id: layer without type")
            val type = str(o, "type")
                ?: throw StickerSceneError("$id: layer without type")

            // These are per-type defaults. The branches below overwrite them, and they are applied
            // after the when, through numOr and the colour fallback.
            var fillDef: SColor? = null
            var strokeDef: SColor? = null
            var rDef = 10.0
            var sizeDef = 60.0
            var widthDef = 4.0
            val kind: SLayer.Kind = when (type) {
                "rect" -> {
                    // Rects default to a corner value of 0; every other type keeps 10.
                    rDef = 0.0
                    SLayer.Kind.Rect
                }
                "circle" -> SLayer.Kind.Circle

                "path" -> {
                    val d = str(o, "d")
                    // A missing or non-string d and a null result from SVGPath.parse both end in
                    // "bad path".
                    val p = d?.let { SVGPath.parse(it) }
                        ?: throw StickerSceneError("$id: bad path")
                    SLayer.Kind.Path(p)
                }

                "poly" -> {
                    val raw = o["points"] as? JsonArray
                    // A polygon needs at least two points; a missing or non-array points value
                    // also fails here.
                    if (raw == null || raw.size < 2) {
                        throw StickerSceneError("$id: bad poly")
                    }
                    val b = SPath.Builder()
                    for ((i, pt) in raw.withIndex()) {
                        // Each point is read through asNums, so [10, "x"] shrinks to one number
                        // and fails. Numbers beyond the first two are ignored.
                        val q = asNums(pt)
                        if (q == null || q.size < 2) {
                            throw StickerSceneError("$id: bad poly point")
                        }
                        // The first point starts the path and each later point adds a segment from
                        // the previous one.
                        if (i == 0) b.move(q[0], q[1]) else b.line(q[0], q[1])
                    }
                    // Closed is the default. Only content that reads as the boolean false leaves
                    // the polygon open; a missing or non-boolean value closes it.
                    if (prim(o["closed"])?.booleanOrNull ?: true) {
                        b.close()
                    }
                    SLayer.Kind.Poly(b.build())
                }

                "rune" -> {
                    // A missing rune name means "mark". "mark" resolves to the brand's markRune
                    // and may come from RUNES or MARKS; any other name is looked up in RUNES only.
                    val name = str(o, "rune") ?: "mark"
                    val runeKey = if (name == "mark") brand.markRune else name
                    val strokes = (if (name == "mark") RUNES[runeKey] ?: MARKS[runeKey] else RUNES[runeKey])
                        ?: throw StickerSceneError("$id: unknown rune $name")
                    // Runes default to a stroke in the brand's pp colour.
                    strokeDef = brand.pp
                    // Runes default to a width of 0.15 instead of the general 4.0.
                    widthDef = 0.15
                    // The layer keeps the resolved key, not the name written in the JSON.
                    SLayer.Kind.Rune(runeKey, strokes)
                }

                "particles" -> SLayer.Kind.Particles(particles(o, id, brand))

                "text" -> {
                    // Text is cut to its first 24 characters. A missing, non-string or empty text
                    // throws, since "" fails the check below.
                    val text = str(o, "text")?.let { if (it.length > 24) it.take(24) else it } ?: ""
                    if (text.isEmpty()) throw StickerSceneError("$id: empty text")
                    // This size is read only to normalise spacing; the base SIZE value is set
                    // later from the same key or sizeDef.
                    val size = num(o, "size") ?: 16.0
                    fillDef = brand.hero
                    widthDef = 1.0
                    sizeDef = 16.0
                    // Spacing is divided by the size, with a divisor of at least 1. spacing 4 with
                    // size 16 gives 0.25; with size 0.5 the divisor becomes 1, giving 4.0.
                    val spacing = (num(o, "spacing") ?: 0.0) / maxOf(size, 1.0)
                    // The weight defaults to "heavy", and any other string is passed through
                    // unchecked.
                    SLayer.Kind.Text(text, str(o, "weight") ?: "heavy", spacing)
                }

                "group" -> {
                    // The group itself has already used one unit of budget. Its children use the
                    // same budget at depth+1, and an empty children array is accepted.
                    val raw = o["layers"] as? JsonArray
                        ?: throw StickerSceneError("$id: group without layers")
                    SLayer.Kind.Group(raw.map { layer(it, depth + 1, budget, id, brand) })
                }

                "robot" -> SLayer.Kind.Robot
                else -> throw StickerSceneError("$id: unknown layer type $type")
            }

            fun numOr(obj: JsonObject, key: String, fallback: Double): Double =
                num(obj, key) ?: fallback

            // The base values are stored by SProp ordinal. Every key below falls back to a fixed
            // default or to the per-type default chosen above.
            val layer = SLayer(kind)
            layer.base[SProp.X.ordinal] = numOr(o, "x", 50.0)
            layer.base[SProp.Y.ordinal] = numOr(o, "y", 50.0)
            layer.base[SProp.SCALE.ordinal] = numOr(o, "scale", 1.0)
            layer.base[SProp.SX.ordinal] = numOr(o, "sx", 1.0)
            layer.base[SProp.SY.ordinal] = numOr(o, "sy", 1.0)
            layer.base[SProp.ROT.ordinal] = numOr(o, "rot", 0.0)
            layer.base[SProp.OPACITY.ordinal] = numOr(o, "opacity", 1.0)
            layer.base[SProp.GLOW.ordinal] = numOr(o, "glow", 0.0)
            // trim reads up to two numbers: a missing value gives 0 and 1, [0.2] gives 0.2 and 1,
            // [] gives 0 and 1, and extra numbers are ignored.
            val trim = asNums(o["trim"]) ?: listOf(0.0, 1.0)
            layer.base[SProp.TRIM0.ordinal] = trim.firstOrNull() ?: 0.0
            layer.base[SProp.TRIM1.ordinal] = if (trim.size > 1) trim[1] else 1.0
            layer.base[SProp.R.ordinal] = numOr(o, "r", rDef)
            layer.base[SProp.SIZE.ordinal] = numOr(o, "size", sizeDef)
            layer.base[SProp.WIDTH.ordinal] = numOr(o, "width", widthDef)
            layer.base[SProp.W.ordinal] = numOr(o, "w", 20.0)
            layer.base[SProp.H.ordinal] = numOr(o, "h", 20.0)
            // Colour strings are resolved against the brand palette. A string that SColor.parse
            // cannot resolve leaves the colour null.
            layer.stroke = str(o, "stroke")?.let { SColor.parse(it, pal) }
            layer.fill = str(o, "fill")?.let { SColor.parse(it, pal) }
            // A shape that names no colours still draws: give it its default.
            if (layer.stroke == null && layer.fill == null) {
                // The defaults apply only when neither colour is named or resolved. A rune that
                // names only a fill therefore gets no stroke.
                layer.stroke = strokeDef
                layer.fill = fillDef
            }
            // A missing or unrecognised ease falls back to IN_OUT.
            layer.ease = SEase.of(str(o, "ease")) ?: SEase.IN_OUT
            // Only the exact string "add" turns on additive blending; every other value leaves it
            // off.
            layer.add = str(o, "blend") == "add"
            val cap = str(o, "cap")
            // Values other than "butt" and "square" leave the layer's cap as it was.
            if (cap == "butt") layer.cap = "butt"
            else if (cap == "square") layer.cap = "square"
            val join = str(o, "join")
            // Values other than "miter" and "bevel" leave the layer's join as it was.
            if (join == "miter") layer.join = "miter"
            else if (join == "bevel") layer.join = "bevel"

            // Animation: entries under `anim`, then loose top-level
            // "pulse"/"wiggle"/"repeat" keys that `anim` doesn't already set.
            val anim = (o["anim"] as? JsonObject) ?: JsonObject(emptyMap())
            // Entries are applied in the JSON object's order. Tracks and wiggles are appended, so
            // the top-level extras always come after them.
            for ((k, v) in anim) {
                animate(layer, k, v, id, pal)
            }
            for (k in listOf("pulse", "wiggle", "repeat")) {
                // A JSON null inside anim is a JsonNull, not a Kotlin null, so it still blocks the
                // matching top-level key.
                if (anim[k] == null) {
                    o[k]?.let { animate(layer, k, it, id, pal) }
                }
            }
            return layer
        }

        /**
         * Repeat, wiggle, pulse, stroke and fill are handled and return early. Every other key
         * falls through to the scalar track code at the bottom.
         */
        private fun animate(layer: SLayer, k: String, v: JsonElement, id: String, pal: Map<String, Long>) {
            when (k) {
                "repeat" -> {
                    val r = v as? JsonObject ?: JsonObject(emptyMap())
                    // A non-object repeat value counts as empty. n is truncated and clamped, so
                    // 2.9 gives 2, a missing n gives 1 and 100 gives 40.
                    val n = (num(r, "n") ?: 1.0).toInt().coerceIn(1, 40)
                    layer.rep = SRepeat(n, num(r, "dx") ?: 0.0, num(r, "dy") ?: 0.0, num(r, "delay") ?: 0.0)
                    return
                }

                "wiggle" -> {
                    // Either a single wiggle object or an array of them is accepted. Each one must
                    // name a known prop or the whole scene fails.
                    val specs = (v as? JsonArray)?.toList() ?: listOf(v)
                    for (s0 in specs) {
                        val s = s0 as? JsonObject
                        val prop = s?.let { str(it, "prop") }?.let { SProp.byName[it] }
                        if (s == null || prop == null) {
                            throw StickerSceneError("$id: bad wiggle")
                        }
                        // Wiggles are appended, so two wiggles on the same prop both stay on the
                        // layer.
                        layer.wiggles.add(
                            SWiggle(
                                prop,
                                num(s, "amp") ?: 0.0,
                                num(s, "freq") ?: 1.0,
                                num(s, "phase") ?: 0.0,
                            ),
                        )
                    }
                    return
                }

                "pulse" -> {
                    // Each entry is rewritten as a single-key pulse object and dispatched again.
                    // {"scale": [0.9, 1.1]} becomes a scale Pulse with 1 cycle, because the
                    // rewritten object carries no freq.
                    val specs = v as? JsonObject ?: JsonObject(emptyMap())
                    for ((pk, t) in specs) {
                        // A nested "pulse" key is refused, which stops the rewrite from calling
                        // itself again.
                        if (pk == "pulse") throw StickerSceneError("$id: can't animate $pk")
                        animate(layer, pk, JsonObject(mapOf("pulse" to t)), id, pal)
                    }
                    return
                }

                "stroke", "fill" -> {
                    val track = colorTrack(v, pal)
                        ?: throw StickerSceneError("$id: bad $k animation")
                    // A second stroke or fill animation replaces the earlier track instead of
                    // adding to it.
                    if (k == "stroke") layer.strokeTrack = track else layer.fillTrack = track
                    return
                }
            }
            // Scalars. "trim" animates the end of the trim range (trim1).
            val propName = if (k == "trim") "trim1" else k
            val prop = SProp.byName[propName]
                ?: throw StickerSceneError("$id: can't animate $k")
            val o = v as? JsonObject
            val pulse = asNums(o?.get("pulse"))
            // Only an object whose pulse array keeps exactly two numbers takes this branch. Any
            // other pulse object falls through to keys, which returns null for an object, so the
            // scene fails.
            if (pulse != null && pulse.size == 2) {
                // Pulse frequency is rounded and clamped to at least 1.
                val freq = num(v as JsonObject, "freq")
                // The frequency is rounded by SParticles.roundHalfAway and floored at 1, so a
                // missing, zero or negative freq gives 1 cycle.
                val cycles = maxOf(1.0, SParticles.roundHalfAway(freq ?: 1.0))
                layer.tracks.add(prop to STrack.Pulse(pulse[0], pulse[1], cycles))
                return
            }
            // v must be an array of [time, value] rows with a numeric value.
            val keys = keys(v) { e ->
                asNum(e)
            } ?: throw StickerSceneError("$id: bad keyframes for $k")
            layer.tracks.add(prop to STrack.Keys(keys))
        }

        /**
         * Returns null instead of throwing, so each caller picks its own error message. Rows with
         * more than two elements keep only the first two.
         */
        private fun <V : Any> keys(v: JsonElement, conv: (JsonElement) -> V?): SKeys<V>? {
            val frames = v as? JsonArray ?: return null
            if (frames.isEmpty()) return null
            val rows = ArrayList<Pair<Double, V>>(frames.size)
            for (f in frames) {
                val a = f as? JsonArray ?: return null
                if (a.size < 2) return null
                val t = asNum(a[0]) ?: return null
                val value = conv(a[1]) ?: return null
                rows.add(t to value)
            }
            // Sort by time; equal times keep their original order.
            val sorted = rows.withIndex().sortedWith(compareBy<IndexedValue<Pair<Double, V>>> { it.value.first }.thenBy { it.index })
            return SKeys(DoubleArray(sorted.size) { sorted[it].value.first }, sorted.map { it.value.second })
        }

        private fun colorTrack(v: JsonElement, pal: Map<String, Long>): SColorTrack? {
            val o = v as? JsonObject
            // Shorthand {pulse: [a, b], freq: N} pulses between two colours.
            val pulse = o?.get("pulse") as? JsonArray
            // Both pulse colours must resolve. If either fails, parsing falls to keys, which
            // returns null for an object, and the caller throws.
            if (pulse != null && pulse.size == 2) {
                val a = asStr(pulse[0])?.let { SColor.parse(it, pal) }
                val b = asStr(pulse[1])?.let { SColor.parse(it, pal) }
                if (a != null && b != null) {
                    val freq = num(v as JsonObject, "freq")
                    val cycles = maxOf(1.0, SParticles.roundHalfAway(freq ?: 1.0))
                    return SColorTrack.Pulse(a, b, cycles)
                }
            }
            // The keyframe values must be colour strings; a single unresolvable colour makes the
            // whole track null.
            return keys(v) { e -> asStr(e)?.let { SColor.parse(it, pal) } }?.let { SColorTrack.Keys(it) }
        }

        private fun particles(o: JsonObject, id: String, brand: StickerBrand): SParticles {
            // A missing shape means "dot"; a non-string or unknown shape throws.
            val shape = when (str(o, "shape") ?: "dot") {
                "dot" -> SParticles.Shape.DOT
                "spark" -> SParticles.Shape.SPARK
                "star" -> SParticles.Shape.STAR
                "square" -> SParticles.Shape.SQUARE
                "confetti" -> SParticles.Shape.CONFETTI
                else -> throw StickerSceneError("$id: unknown particle shape")
            }
            // Entries that are not strings or do not resolve are dropped. If nothing remains, the
            // brand's pp colour is used alone.
            val colors = ((o["colors"] as? JsonArray) ?: JsonArray(emptyList()))
                .mapNotNull { e -> asStr(e)?.let { SColor.parse(it, brand.palette) } }
            val area = asNums(o["area"]) ?: listOf(-5.0, -5.0, 10.0, 10.0)
            // After non-numbers are filtered out, the area must hold exactly four numbers; a
            // missing area uses the default box.
            if (area.size != 4) throw StickerSceneError("$id: bad particle area")
            // Partial lists fill in the rest: velocity [5] gives vx 5 and vy 0, size [3] gives a
            // min and max of 3, and size [] gives 2 and 4.
            val velocity = asNums(o["velocity"]) ?: listOf(0.0, -20.0)
            val size = asNums(o["size"]) ?: listOf(2.0, 4.0)
            // count is truncated and clamped to 0..40, so 0 is allowed and 55.7 becomes 40.
            val count = (num(o, "count") ?: 10.0).toInt().coerceIn(0, 40)
            // Only the low 32 bits of the truncated seed survive: 4294967297 gives 1, and -1 stays
            // -1.
            val seed = (num(o, "seed") ?: 1.0).toLong().toUInt().toInt()
            return SParticles(
                count = count,
                seed = seed,
                shape = shape,
                colors = colors.ifEmpty { listOf(brand.pp) },
                ax = area[0],
                ay = area[1],
                aw = area[2],
                ah = area[3],
                vx = velocity.firstOrNull() ?: 0.0,
                vy = if (velocity.size > 1) velocity[1] else 0.0,
                spread = (num(o, "spread") ?: 0.3).coerceIn(0.0, 1.0),
                gravity = num(o, "gravity") ?: 0.0,
                life = num(o, "life") ?: 1.0,
                sizeMin = size.firstOrNull() ?: 2.0,
                sizeMax = if (size.size > 1) size[1] else (size.firstOrNull() ?: 4.0),
            )
        }
    }
}
