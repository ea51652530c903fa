/*
 * Shows a full-screen leaderboard overlay for one difficulty at a time, fetching its scores from
 * DefenderRepo whenever the selected difficulty changes. The difficulty tabs write local state,
 * which restarts the fetch effect. While a fetch runs a spinner shows, then either an empty
 * message or a scrollable ranked list. Rows whose name matches the stored player name get magenta
 * highlighting, and the back button calls onClose after a haptic tap.
 */
package com.dalvitor.pyblock.ui.screens.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.DefenderScore
import com.dalvitor.pyblock.data.net.DefenderRepo
import com.dalvitor.pyblock.data.store.DefenderStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.theme.MarqueeTitle
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import com.dalvitor.pyblock.ui.theme.Starfield
import com.dalvitor.pyblock.ui.theme.neonText

@Composable
fun DefenderLeaderboard(initialDifficulty: String = "HARD", onClose: () -> Unit) {
    // Remembered without a key, so after the first composition a new initialDifficulty argument
    // does not reset the tab. A value outside the three tab labels selects no tab but is still
    // passed to the fetch.
    var difficulty by remember { mutableStateOf(initialDifficulty) }
    var scores by remember { mutableStateOf<List<DefenderScore>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // A blank stored name turns off the player-row highlight below.
    val playerName = DefenderStore.playerName

    // Keyed on difficulty, so each tab change cancels the running coroutine and starts a new one.
    // Setting loading first hides the previous difficulty's scores until the new list arrives.
    LaunchedEffect(difficulty) { loading = true; scores = DefenderRepo.board(difficulty); loading = false }

    // The translucent black fill dims whatever is drawn behind this overlay.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f))) {
        Starfield()
        Column(
            Modifier.fillMaxSize().padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MarqueeTitle(stringResource(R.string.leaderboard_title), color = PyTheme.cyan)
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The selected tab inverts its colours: filled with the difficulty colour, text in
                // the background colour. Padding comes last in the modifier chain, so the whole
                // padded box is tappable.
                listOf("EASY", "NORMAL", "HARD").forEach { d ->
                    val sel = d == difficulty
                    val col = diffColor(d)
                    Text(d,
                        color = if (sel) PyTheme.bg else col, letterSpacing = 1.sp, style = PyType.mono(12f),
                        modifier = Modifier
                            .background(if (sel) col else Color.Transparent)
                            .border(1.dp, col, RoundedCornerShape(2.dp))
                            .clickableNoRipple { Haptics.select(); difficulty = d }
                            .padding(horizontal = 12.dp, vertical = 6.dp))
                }
            }
            Spacer(Modifier.height(14.dp))

            // Three cases in priority order: spinner while fetching, message for an empty result,
            // otherwise the list.
            if (loading) {
                Spacer(Modifier.height(24.dp)); CircularProgressIndicator(color = PyTheme.primary)
            } else if (scores.isEmpty()) {
                Spacer(Modifier.height(24.dp))
                Text(stringResource(R.string.leaderboard_empty), color = PyTheme.primaryDim, style = PyType.mono(12f))
            } else {
                // weight with fill = false lets the list shrink to its content but never grow past
                // the space left. This keeps the back button on screen under a long list, and the
                // scroll state handles the overflow.
                Column(
                    Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Rank comes from list position, so ordering is whatever board returns. Names
                    // match case-insensitively: a stored "ada" highlights a row named "Ada", and
                    // every duplicate match is highlighted.
                    scores.forEachIndexed { i, s ->
                        val isPlayer = playerName.isNotBlank() && s.name.equals(playerName, ignoreCase = true)
                        Row(
                            Modifier.fillMaxWidth()
                                .padding(vertical = 3.dp)
                                .background(if (isPlayer) PyTheme.magenta.copy(alpha = 0.12f) else Color.Transparent)
                                .border(1.dp, if (isPlayer) PyTheme.magenta.copy(alpha = 0.6f) else PyTheme.primary.copy(alpha = 0.15f), RoundedCornerShape(2.dp))
                                .padding(horizontal = 12.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Index 0 shows "#1", index 1 shows "#2"; the fixed 44dp width keeps
                            // names aligned across one- and two-digit ranks.
                            Text("#${i + 1}", color = rankColor(i), style = PyType.mono(13f),
                                modifier = Modifier.width(44.dp))
                            // Blank names fall back to the anonymous label, but they are still
                            // compared against playerName above.
                            Text(s.name.ifBlank { stringResource(R.string.leaderboard_anon) },
                                color = if (isPlayer) PyTheme.magenta else PyTheme.cyan,
                                style = PyType.mono(13f))
                            // The weighted spacer pushes the score column to the row's right edge.
                            Spacer(Modifier.weight(1f))
                            Column(horizontalAlignment = Alignment.End) {
                                Text("${s.score}", color = PyTheme.yellow,
                                    style = PyType.mono(14f).neonText(PyTheme.yellow))
                                // The wave number is formatted into the leaderboard_wave string
                                // resource.
                                Text(stringResource(R.string.leaderboard_wave, s.wave), color = PyTheme.primaryDim,
                                    style = PyType.mono(9f))
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            // Tapping fires the tap haptic before onClose.
            Text(stringResource(R.string.leaderboard_back), color = PyTheme.primaryDim, style = PyType.mono(14f), textAlign = TextAlign.Center,
                modifier = Modifier.border(1.dp, PyTheme.primaryDim, RoundedCornerShape(4.dp)).clickableNoRipple { Haptics.tap(); onClose() }.padding(horizontal = 28.dp, vertical = 10.dp))
        }
    }
}

/**
 * Any string other than EASY or NORMAL, including HARD or an unknown initialDifficulty, gets the
 * danger colour.
 */
@Composable
private fun diffColor(d: String): Color = when (d) {
    "EASY" -> PyTheme.primary
    "NORMAL" -> PyTheme.yellow
    else -> PyTheme.danger
}

/**
 * Only the first three list positions get distinct colours; every later index falls through to the
 * dim colour.
 */
@Composable
private fun rankColor(i: Int): Color = when (i) {
    0 -> PyTheme.yellow
    1 -> PyTheme.cyan
    2 -> Color(0xFFCD7F32)
    else -> PyTheme.primaryDim
}
