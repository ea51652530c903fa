/*
 * Wraps either a coded sticker or a scene behind one set of properties, each switching on the
 * subtype to read the matching source. Identity and the wire code both come from the id and brand
 * pair.
 */
package com.dalvitor.pyblock.data.chat

/**
 * A sticker reference — either a coded sticker or a scene, with a uniform
 * surface for id, brand, tier, label, section and wire code.
 */
sealed class StickerRef {
    /**
     * A Coded ref defaults its brand to BLAKE, always reports tier BASIC and section "basic", and
     * is robot-backed only for ROBOT.
     */
    class Coded(val sticker: StickerID, val codedBrand: StickerBrand = StickerBrand.BLAKE) : StickerRef()
    class Scene(val scene: StickerScene) : StickerRef()

    val id: String get() = when (this) {
        is Coded -> sticker.wire
        is Scene -> scene.id
    }
    val brand: StickerBrand get() = when (this) {
        is Coded -> codedBrand
        is Scene -> scene.brand
    }
    val tier: StickerTier get() = when (this) {
        is Coded -> StickerTier.BASIC
        is Scene -> scene.tier
    }
    val label: String get() = when (this) {
        is Coded -> sticker.label(codedBrand)
        is Scene -> scene.label
    }
    val stillTime: Double get() = when (this) {
        is Coded -> sticker.stillTime
        is Scene -> scene.still
    }
    val usesRobot: Boolean get() = when (this) {
        is Coded -> sticker == StickerID.ROBOT
        is Scene -> scene.usesRobot
    }
    /** Section the sticker is grouped under. */
    val section: String get() = when (this) {
        is Coded -> "basic"
        is Scene -> {
            when {
                // Example: pack "pro" gives "pro"; pack "whale" with tier PRO skips this branch
                // and returns scene.section; pack "misc" with tier BASIC gives "featured".
                scene.pack == "pro" ||
                    (scene.pack != "whale" && scene.tier == StickerTier.PRO) -> "pro"
                scene.pack == "whale" || scene.pack == "monthly" -> scene.section
                else -> "featured"
            }
        }
    }
    fun code(animated: Boolean): String = brand.code(id, animated)

    /**
     * Only id and brand count, so a Coded and a Scene sharing both are equal and hash alike.
     */
    override fun equals(other: Any?): Boolean =
        other is StickerRef && other.id == id && other.brand == brand

    override fun hashCode(): Int = 31 * id.hashCode() + brand.hashCode()

    override fun toString(): String = "StickerRef(${brand.rune}:$id)"
}
