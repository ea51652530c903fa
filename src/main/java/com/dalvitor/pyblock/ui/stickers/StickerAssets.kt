package com.dalvitor.pyblock.ui.stickers

import android.content.Context
import android.content.res.AssetManager

/**
 * Reads every `.json` file under assets/[root]/, recursively, as (asset path, content) pairs.
 * Entries that cannot be listed or read are skipped.
 */
object StickerAssets {
    fun read(ctx: Context, root: String): List<Pair<String, String>> =
        ArrayList<Pair<String, String>>().also { walk(ctx.assets, it, root) }

    private fun walk(am: AssetManager, out: ArrayList<Pair<String, String>>, path: String) {
        // A path that cannot be listed, or lists as null, ends that branch without error.
        val names = runCatching { am.list(path) }.getOrNull() ?: return
        for (name in names) {
            val child = "$path/$name"
            // Any other name is walked as a directory; an entry with no children adds nothing.
            if (name.endsWith(".json")) {
                val json = runCatching {
                    // A file that fails to open or read is left out, and the walk goes on.
                    am.open(child).use { it.readBytes().toString(Charsets.UTF_8) }
                }.getOrNull()
                if (json != null) out += child to json
            } else walk(am, out, child)
        }
    }
}
