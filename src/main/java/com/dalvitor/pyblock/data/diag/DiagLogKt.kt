@file:JvmName("DiagLogKt")

package com.dalvitor.pyblock.data.diag

/** The mesh link log, in its own ring. */
val meshDiag = DiagLog()

/** The tor log, in its own ring. */
val TorDiag = DiagLog()

/** Moderation breadcrumbs, in their own, smaller ring. */
val moderationDiag = DiagLog(120)

/** The moderation section of the diagnostics export; empty when there is nothing to show. */
fun moderationSection(waiting: Int): String {
    val lines = moderationDiag.lines()
    // Waiting reports alone still print the header, and lines with none waiting show "0 waiting".
    if (lines.isEmpty() && waiting == 0) return ""
    return "moderation reports: $waiting waiting\n" +
        lines.joinToString("") { "$it\n" }
}
