package com.dalvitor.pyblock.data.chat

/** Animatable scalar property, looked up by its lowercase name via [byName]. */
enum class SProp {
    X, Y, SCALE, SX, SY, ROT, OPACITY, GLOW,
    TRIM0, TRIM1, R,
    SIZE, WIDTH, W, H;

    companion object {
        val COUNT: Int = entries.size
        /**
         * Keys are lowercase, so "trim0" finds TRIM0 but "TRIM0" finds nothing.
         */
        val byName: Map<String, SProp> = entries.associateBy {
            it.name.lowercase()
        }
    }
}
