package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.dalvitor.pyblock.ui.sha.Sha
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The chat screens' type and time formats. Times are nostr `created_at` epoch seconds. */
object ChatStyle {
    private val HHMM = DateTimeFormatter.ofPattern("HH:mm")

    /** Chat text: the console's mono ramp, so chat scales with the rest of the app. */
    fun mono(size: Float, weight: FontWeight = FontWeight.Normal): TextStyle = Sha.mono(size, weight)

    /** "14:05" in the device's time zone. */
    fun timeOnly(epochSeconds: Long): String = local(epochSeconds).format(HHMM)

    /** Whether two times fall on the same local calendar day. */
    fun sameDay(a: Long, b: Long): Boolean = local(a).toLocalDate() == local(b).toLocalDate()

    private fun local(epochSeconds: Long) = Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault())
}
