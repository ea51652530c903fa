/*
 * Runs a small falling-target game and the screens around it. DefenderGame keeps all play state on
 * a unit field and changes only through step and tap. NodeDefenderScreen chooses between the
 * leaderboard, the intro and the play field from its remembered states. Play feeds the frame
 * clock's elapsed seconds into step, scales canvas taps into field units for tap, and bumps a
 * frame counter so Compose re-reads the plain mutable game. Once the game is over, GameOver can
 * post the score and stores the returned rank on the game object itself.
 */
package com.dalvitor.pyblock.ui.screens.game

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.net.DefenderRepo
import com.dalvitor.pyblock.data.store.DefenderStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.Sfx
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.theme.MarqueeTitle
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import com.dalvitor.pyblock.ui.theme.Starfield
import kotlin.math.hypot
import kotlin.random.Random
import kotlinx.coroutines.launch

/** How fast banks fall (field heights a second) and what each one stopped is worth. */
enum class Difficulty(val speed: Float, val multiplier: Int) { EASY(0.10f, 1), NORMAL(0.16f, 2), HARD(0.24f, 3) }

/**
 * One game of Node Defender on a unit field: banks fall from the top toward the node on the bottom
 * edge; a tap near one stops it. A bank that lands costs a shield; the game ends with none left.
 * Each wave brings more banks, a little faster.
 */
class DefenderGame(val difficulty: Difficulty, private val random: Random = Random.Default) {
    /**
     * x stays between 0.08 and 0.92; y starts at 0 at the top, and a bank counts as landed once y
     * reaches 1.
     */
    class Bank(val x: Float, var y: Float, val speed: Float)

    /**
     * Play's canvas reads this list directly on every frame.
     */
    val banks = mutableListOf<Bank>()
    var score = 0L; private set
    var wave = 1; private set
    var shields = SHIELDS; private set
    /**
     * Derived from shields, so the game can end only through landings.
     */
    val over get() = shields <= 0
    /** The board rank this game's score was posted at, once posted. */
    var rank: Int? = null
    /**
     * Banks still to spawn in this wave; wave 1 starts with 5.
     */
    private var toSpawn = waveSize(1)
    /**
     * Starts at 0, so the first step spawns a bank at once.
     */
    private var spawnIn = 0f

    /**
     * Wave 1 has 5 banks, wave 2 has 7 and wave 3 has 9.
     */
    private fun waveSize(w: Int) = 3 + 2 * w

    /** Moves the game on by [dt] seconds. */
    fun step(dt: Float) {
        if (over) return
        // This keeps falling while nothing is left to spawn, so the first bank of a new wave
        // appears on the next step with no wait.
        spawnIn -= dt
        if (toSpawn > 0 && spawnIn <= 0f) {
            // Speed grows 12% per wave: NORMAL at wave 3 is 0.16 × 1.24 = 0.1984 field heights a
            // second.
            banks += Bank(0.08f + random.nextFloat() * 0.84f, 0f, difficulty.speed * (1f + 0.12f * (wave - 1)))
            // The next gap is 1.12 s in wave 1, 0.4 s in wave 10, and stays at 0.35 s from wave 11
            // on.
            toSpawn--
            spawnIn = (1.2f - 0.08f * wave).coerceAtLeast(0.35f)
        }
        // Landings are taken before the move, so a bank that passes y = 1 during this step stays
        // one more step, where it is still drawn and can still be tapped.
        val landed = banks.filter { it.y >= 1f }
        banks.forEach { it.y += it.speed * dt }
        banks.removeAll(landed)
        // Clamped so that several banks landing on the last shields leave 0, not a negative count.
        shields = (shields - landed.size).coerceAtLeast(0)
        // A wave ends only when every bank has been spawned and each one was tapped or has landed;
        // no new wave starts once the game is over.
        if (!over && toSpawn == 0 && banks.isEmpty()) { wave++; toSpawn = waveSize(wave) }
    }

    /** A tap at ([x], [y]) on the unit field stops the nearest bank within reach; true when one was hit. */
    fun tap(x: Float, y: Float): Boolean {
        if (over) return false
        // The nearest bank wins even when it is out of reach, so a tap never reaches past it to a
        // farther one. Because y is scaled by FIELD × height and x by width, the reach is not a
        // circle on screen.
        val hit = banks.minByOrNull { hypot(it.x - x, it.y - y) }?.takeIf { hypot(it.x - x, it.y - y) <= REACH } ?: return false
        banks.remove(hit)
        // For example, a hit in wave 3 on HARD scores 10 × 3 × 3 = 90.
        score += 10L * wave * difficulty.multiplier
        return true
    }

    companion object {
        const val SHIELDS = 3
        const val REACH = 0.09f
    }
}

/** Node Defender: pick a difficulty and a name, defend the node, then post the score to the board. */
@Composable
fun NodeDefenderScreen() {
    var difficulty by remember { mutableStateOf(Difficulty.NORMAL) }
    var name by remember { mutableStateOf(DefenderStore.playerName) }
    var game by remember { mutableStateOf<DefenderGame?>(null) }
    // Checked before the game, so opening the board mid-game hides Play while the game stays in
    // memory; closing the board resumes the same game.
    var board by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(PyTheme.bg)) {
        Starfield()
        // A local copy so the branches below can smart-cast it to non-null.
        val g = game
        when {
            board -> DefenderLeaderboard(difficulty.name) { board = false }
            g == null -> Intro(difficulty, { difficulty = it }, name, { name = it }, onBoard = { board = true }) {
                // The name is trimmed only when saved; the text field keeps the untrimmed text.
                DefenderStore.setName(name.trim())
                Haptics.tap(); Sfx.select()
                game = DefenderGame(difficulty)
            }
            else -> Play(g, onAgain = { game = null }, onBoard = { board = true })
        }
    }
}

@Composable
private fun Intro(
    difficulty: Difficulty, onDifficulty: (Difficulty) -> Unit,
    name: String, onName: (String) -> Unit,
    onBoard: () -> Unit, onStart: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        MarqueeTitle(stringResource(R.string.game_title))
        Text(stringResource(R.string.game_intro), color = PyTheme.cyan, style = PyType.mono(12f), textAlign = TextAlign.Center)
        Text(stringResource(R.string.game_difficulty_row), color = PyTheme.primaryDim, style = PyType.mono(11f))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Buttons appear in declaration order: EASY, NORMAL, HARD.
            Difficulty.entries.forEach { d ->
                val sel = d == difficulty
                Text(d.name, color = if (sel) PyTheme.bg else PyTheme.primary, style = PyType.mono(12f),
                    modifier = Modifier.background(if (sel) PyTheme.primary else Color.Transparent).border(1.dp, PyTheme.primary)
                        .clickableNoRipple { Haptics.select(); onDifficulty(d) }.padding(horizontal = 12.dp, vertical = 6.dp))
            }
        }
        Text(stringResource(R.string.game_score_multiplier, difficulty.multiplier), color = PyTheme.primaryDim, style = PyType.mono(10f))
        // Typing is cut to 16 characters before the trim applied at start.
        BasicTextField(
            name, { onName(it.take(16)) }, singleLine = true,
            textStyle = PyType.mono(14f).copy(color = PyTheme.fg, textAlign = TextAlign.Center),
            cursorBrush = SolidColor(PyTheme.primary),
            modifier = Modifier.fillMaxWidth().border(1.dp, PyTheme.primaryDim).padding(10.dp),
            decorationBox = { inner ->
                if (name.isEmpty()) Text(stringResource(R.string.game_handle_placeholder), color = PyTheme.faint,
                    style = PyType.mono(14f), textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                inner()
            },
        )
        GameButton(stringResource(R.string.game_start), PyTheme.yellow, onStart)
        GameButton(stringResource(R.string.game_leaderboard), PyTheme.cyan, onBoard)
        Text(stringResource(R.string.game_hint), color = PyTheme.faint, style = PyType.mono(10f), textAlign = TextAlign.Center)
    }
}

@Composable
private fun Play(g: DefenderGame, onAgain: () -> Unit, onBoard: () -> Unit) {
    // The game lives outside Compose's state; each frame bumps this so the field redraws.
    var frame by remember(g) { mutableLongStateOf(0L) }
    // Set only after the frame loop ends, so GameOver appears below the field once shields reach
    // 0.
    var over by remember(g) { mutableStateOf(false) }
    // Keyed on the game, so a new game or a return from the board restarts the loop with last at
    // 0.
    LaunchedEffect(g) {
        var last = 0L
        while (!g.over) {
            // The first frame only records its time. Later frames step by the elapsed seconds,
            // capped at 0.1 s, so a long pause moves banks at most 0.1 s' worth; at 30 fps each
            // step is about 0.033 s.
            withFrameNanos { now ->
                if (last != 0L) g.step(((now - last) / 1e9f).coerceAtMost(0.1f))
                last = now
                frame = now
            }
        }
        // Reached only after the game is over; cancelling the effect skips this.
        Haptics.error()
        over = true
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        // Keyed on the frame, so the HUD follows the game.
        val (score, wave, shields) = remember(frame) { Triple(g.score, g.wave, g.shields) }
        Row {
            Text(stringResource(R.string.game_hud_score, score), color = PyTheme.yellow, style = PyType.mono(13f), modifier = Modifier.weight(1f))
            Text(stringResource(R.string.game_hud_wave, wave), color = PyTheme.cyan, style = PyType.mono(13f), modifier = Modifier.weight(1f))
            Text(stringResource(R.string.game_lives, shields), color = PyTheme.danger, style = PyType.mono(13f))
        }
        Spacer(Modifier.height(8.dp))
        val bank = PyTheme.danger
        val node = PyTheme.primary
        Canvas(
            Modifier.fillMaxWidth().weight(1f).border(1.dp, PyTheme.primaryDim.copy(alpha = 0.4f)).pointerInput(g) {
                // Dividing y by FIELD × height puts the landing line at 88% of the canvas; taps
                // below it give y above 1.
                detectTapGestures { o -> if (g.tap(o.x / size.width, o.y / (size.height * FIELD))) { Haptics.tap(); Sfx.select() } }
            },
        ) {
            // Nothing moves before the first frame; reading it here redraws the field every frame.
            if (frame == 0L) return@Canvas
            // Bank y is scaled the same way as taps, so a drawn bank and a tap on it meet in field
            // units.
            g.banks.forEach { b ->
                DefenderSprite.drawSprite(this, DefenderSprite.BANK, b.x * size.width, b.y * size.height * FIELD, 2.2f, bank, Color.White)
            }
            // The node sits at 95% of the height, below the 88% line where banks land.
            DefenderSprite.drawSprite(this, DefenderSprite.NODE, size.width / 2, size.height * 0.95f, 3f, node, PyTheme.live)
        }
        if (over) GameOver(g, onAgain, onBoard)
    }
}

@Composable
private fun GameOver(g: DefenderGame, onAgain: () -> Unit, onBoard: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded from the game, so a rank already posted still shows after GameOver leaves and
    // re-enters composition.
    var rank by remember(g) { mutableStateOf(g.rank) }
    var sending by remember(g) { mutableStateOf(false) }
    var failed by remember(g) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.game_over_title), color = PyTheme.danger, style = PyType.mono(22f), letterSpacing = 3.sp)
        val waves = stringResource(if (g.wave == 1) R.string.game_wave_singular else R.string.game_wave_plural, g.wave)
        Text(stringResource(R.string.game_over_survived, g.score, waves), color = PyTheme.fg, style = PyType.mono(12f))
        when {
            rank != null -> Text(stringResource(R.string.game_global_rank, rank!!), color = PyTheme.yellow, style = PyType.mono(13f))
            else -> GameButton(stringResource(if (sending) R.string.shm_mining_loading else R.string.game_submit_score), PyTheme.yellow) {
                // While a request is running, further taps do nothing, so one game posts one
                // request at a time.
                if (sending) return@GameButton
                sending = true
                scope.launch {
                    // A null answer shows the failure note and leaves the button in place, so the
                    // player can try again.
                    rank = DefenderRepo.submit(g.difficulty.name, DefenderStore.playerName, DefenderStore.getHandle(), g.score, g.wave)
                    // Kept on the game so the rank outlives this composable's remembered state.
                    g.rank = rank
                    failed = rank == null
                    sending = false
                }
            }
        }
        if (failed) Text(stringResource(R.string.more_connection_failed), color = PyTheme.danger, style = PyType.mono(10f))
        GameButton(stringResource(R.string.game_leaderboard), PyTheme.cyan, onBoard)
        // Clearing the game returns to the intro with the last difficulty and name.
        GameButton(stringResource(R.string.game_continue), PyTheme.primary, onAgain)
    }
}

@Composable
private fun GameButton(text: String, color: Color, onClick: () -> Unit) {
    // The tap haptic fires before each button's own action.
    Text(text, color = color, style = PyType.mono(14f), textAlign = TextAlign.Center, letterSpacing = 2.sp,
        modifier = Modifier.fillMaxWidth().border(1.dp, color).clickableNoRipple { Haptics.tap(); onClick() }.padding(vertical = 10.dp))
}

/** The share of the field's height the banks fall through before they land on the node. */
private const val FIELD = 0.88f
