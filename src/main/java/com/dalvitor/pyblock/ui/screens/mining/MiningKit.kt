/*
 * Reusable Compose pieces for the mining screens: rune marks drawn from segment lists, stat,
 * title, key/value and note text blocks, block-list rows, tappable rows and outbound links, and a
 * card estimating the next block. Two composables read shared flows through collectAsState,
 * ShaBlockChime.flash in ShaBlockToast and ShaChainInfo.difficulty in MiningEtaCard, so they
 * recompose whenever those emit. FeedBlockRow adapts a FoundBlock onto MiningBlockRow, and
 * MiningEtaCard is assembled from MiningTitle, MiningStat and MiningNote. Tap handlers always call
 * Haptics.tap before running their action.
 */
package com.dalvitor.pyblock.ui.screens.mining

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.FoundBlock
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.Sfx
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaFit
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.ShaMark
import com.dalvitor.pyblock.ui.sha.shaCard

// Agrupa una lista plana de coordenadas en segmentos [x1, y1, x2, y2].
internal fun seg(vararg v: Int): List<FloatArray> =
    v.toList().chunked(4).map { floatArrayOf(it[0].toFloat(), it[1].toFloat(), it[2].toFloat(), it[3].toFloat()) }

// MiningRuneMark: dibuja los segmentos de la runa. Segmentos crudos en 0-100.
@Composable
fun MiningRuneMark(rune: MiningRune, color: Color, markSize: Dp = 16.dp, modifier: Modifier = Modifier) {
    // The argument count of seg must be a multiple of four, because a shorter last chunk makes
    // it[3] throw; for example seg(0,0,100,100, 50,0,50,100) gives two segments.
    Canvas(modifier.size(markSize)) {
        // Maps the 0-100 grid onto the canvas, so at 16dp on a density-2 screen the width is 32px
        // and s = 0.32.
        val s = size.width / 100f
        // The 13% share beats the 1.4dp floor whenever markSize exceeds about 10.8dp; for 16dp at
        // density 2 that is max(2.8, 4.16) = 4.16px.
        val sw = maxOf(1.4f * density, size.width * 0.13f)   // grueso a tamaño fila
        // Destructuring reads the first four floats of each array, and seg always builds arrays of
        // exactly four.
        rune.segments.forEach { (x1, y1, x2, y2) ->
            drawLine(color, Offset(x1 * s, y1 * s), Offset(x2 * s, y2 * s), strokeWidth = sw, cap = StrokeCap.Round)
        }
    }
}

// Aviso de "bloque nuevo": visible mientras ShaBlockChime.flash no sea nulo.
@Composable
fun ShaBlockToast(modifier: Modifier = Modifier) {
    val flash by ShaBlockChime.flash.collectAsState()
    AnimatedVisibility(
        visible = flash != null, modifier = modifier,
        enter = fadeIn(), exit = fadeOut(),
    ) {
        // During the fade-out flash has already turned null, so the content draws nothing; the
        // guard also gives a non-null value for the fields below.
        val f = flash ?: return@AnimatedVisibility
        Row(
            Modifier.background(Sha.bg, Sha.shape).border(1.dp, Sha.ok, Sha.shape)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            ShaMark(Sha.ok, 14.dp)
            ShaLine(
                stringResource(R.string.shm_mining_new_block, MiningUnits.int(f.height)),
                Sha.mono(10f, FontWeight.ExtraBold), Sha.hero, letterSpacing = 1.sp, fraction = 0.6f,
            )
            // The stratum suffix is omitted when the string is empty, and its colour comes from
            // PyPool keyed by the same text.
            if (f.stratum.isNotEmpty()) Text("· ${f.stratum}", color = PyPool.color(f.stratum), style = Sha.mono(9f), maxLines = 1)
        }
    }
}

/** Valor grande sobre su etiqueta, alineados al inicio o al final según [alignEnd].
 *  [valueSize] fija el tamaño del valor. */
@Composable
fun MiningStat(value: String, label: String, color: Color = Sha.pp, alignEnd: Boolean = false, valueSize: Float = 20f, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start) {
        // The value is fitted by ShaFit with the same start or end alignment as the column, so the
        // value and the label line up on one edge.
        ShaFit(
            value,
            Sha.mono(valueSize, FontWeight.ExtraBold),
            color,
            Modifier,
            0.5f,
            if (alignEnd) TextAlign.End else TextAlign.Start,
        )
        Spacer(Modifier.height(4.dp))
        // The label is upper-cased before display and may wrap to two lines.
        Text(label.uppercase(), color = Sha.ppDim, style = Sha.mono(8f), letterSpacing = 1.5.sp,
            textAlign = if (alignEnd) TextAlign.End else TextAlign.Start, maxLines = 2)
    }
}

/** Tarjeta de métricas en pares: cada elemento de [rows] es una fila con dos slots de igual ancho,
 *  filas separadas 18dp. */
@Composable
fun MiningKpiCard(rows: List<Pair<@Composable (Modifier) -> Unit, @Composable (Modifier) -> Unit>>) {
    Column(
        Modifier.fillMaxWidth().shaCard(),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEach { (l, r) ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Both slots get weight 1f, so they split the width left after the 8dp spacer
                // equally. Each lambda must apply the modifier it receives, or its slot gets no
                // weighted width.
                l(Modifier.weight(1f)); Spacer(Modifier.width(8.dp)); r(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Heading row for a card. The title carries heading semantics and a weight of 1f, so the optional
 * note keeps its own width at the right end.
 */
@Composable
fun MiningTitle(text: String, note: String? = null) {
    // Título marcado como encabezado + nota opcional a 9px en faint, dentro de la misma fila.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        ShaLine(
            text, Sha.mono(11f, FontWeight.ExtraBold), Sha.ppDim,
            Modifier.weight(1f).semantics { heading() }, letterSpacing = 2.5.sp, fraction = 0.6f,
        )
        if (note != null) Text(note, color = Sha.faint, style = Sha.mono(9f), maxLines = 1)
    }
}

@Composable
fun MiningRow(key: String, value: String, color: Color = Sha.fg) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // La clave toma el ancho sobrante; el valor va a su derecha.
        ShaLine(key.uppercase(), Sha.mono(8f), Sha.faint, Modifier.weight(1f), letterSpacing = 1.sp, fraction = 0.6f)
        // The value keeps its natural width, and the weighted key shrinks to whatever space is
        // left.
        Spacer(Modifier.width(8.dp))
        ShaFit(value, Sha.mono(11f, FontWeight.ExtraBold), color)
    }
}

@Composable
fun MiningNote(text: String, color: Color = Sha.faint) {
    Text(text, color = color, style = Sha.mono(8f))
}

// Fila de bloque: altura y línea a la izquierda, valor opcional y fecha a la derecha. `color` = color de la línea.
@Composable
fun MiningBlockRow(height: Int?, line: String, color: Color = Sha.ppDim, sub: String?, timestamp: Double?) {
    // Renders an em dash when height is null; otherwise it shows the height prefixed with #.
    Row(Modifier.fillMaxWidth().shaCard(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(height?.let { "#$it" } ?: "—", color = Sha.pp, style = Sha.mono(13f, FontWeight.ExtraBold))
            Spacer(Modifier.height(3.dp)); ShaLine(line, Sha.mono(9f, FontWeight.ExtraBold), color, letterSpacing = 0.5.sp, fraction = 0.6f)
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            // When sub is null the spacer below still runs, so the date sits 3dp lower than the
            // top of the column.
            if (sub != null) ShaFit(sub, Sha.mono(11f), Sha.fg)
            Spacer(Modifier.height(3.dp))
            // The timestamp goes to MiningUnits.date unchanged, including null.
            Text(MiningUnits.date(timestamp), color = Sha.faint, style = Sha.mono(8f), maxLines = 1)
        }
    }
}

// Fila del feed de CUALQUIER bloque del pool (v. FoundBlock).
@Composable
fun FeedBlockRow(b: FoundBlock) = MiningBlockRow(
    height = b.height,
    line = b.protocolName.uppercase() + (b.relay?.let { " · $it" } ?: ""),
    color = PyPool.color(b.protocolName),
    sub = null,
    timestamp = b.timestamp?.toDouble(),
)

// Aviso para seguir el propio minero, con una acción que abre el minero.
@Composable
fun MiningTrackPrompt(color: Color, openMiner: () -> Unit) {
    // The hint sits above a text-only action that announces itself as a button to accessibility
    // services.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        MiningNote(stringResource(R.string.shm_mining_status_track_hint))
        Text(
            stringResource(R.string.shm_mining_status_open_miner),
            modifier = Modifier.semantics { role = Role.Button }
                .clickableNoRipple { Haptics.tap(); openMiner() },
            color = color, style = Sha.mono(9f, FontWeight.ExtraBold), letterSpacing = 1.sp,
        )
    }
}

// Fila pulsable de borde fino, sin fondo: prefijo opcional, título con nota opcional y `›` a la derecha.
@Composable
fun MiningQuietRow(prefix: String?, title: String, note: String? = null, onClick: () -> Unit) {
    // Border, semantics and the click handler come before the padding, so the whole padded area is
    // both outlined and tappable. A tap runs haptic, sound and then onClick, in that order.
    Row(
        Modifier.fillMaxWidth()
            .border(1.dp, Sha.line, Sha.shape)
            .semantics { role = Role.Button }
            .clickableNoRipple { Haptics.tap(); Sfx.select(); onClick() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (prefix != null) {
            // A fixed 16dp width keeps titles aligned across rows whose prefixes differ in width.
            Text(prefix, color = Sha.pp, style = Sha.mono(12f, FontWeight.ExtraBold), modifier = Modifier.width(16.dp))
            Spacer(Modifier.width(10.dp))
        }
        Column(Modifier.weight(1f)) {
            // letter = 1.2sp: abre los títulos en mayúsculas.
            ShaLine(title.uppercase(), Sha.mono(10f, FontWeight.ExtraBold), Sha.fg, letterSpacing = 1.2.sp, fraction = 0.6f)
            // The note adds a 3dp gap only when present, so rows without notes stay compact.
            if (note != null) { Spacer(Modifier.height(3.dp)); Text(note, color = Sha.faint, style = Sha.mono(8f)) }
        }
        Spacer(Modifier.width(6.dp))
        Text("›", color = Sha.ppDim, style = Sha.mono(13f))
    }
}

// Enlace saliente a la página del pool; abre el navegador externo. Los fallos al abrirlo se ignoran.
@Composable
fun PoolWebLink(page: String, color: Color) {
    // The Context is captured during composition because the click lambda cannot read composition
    // locals.
    val ctx = LocalContext.current
    Row(
        Modifier.fillMaxWidth()
            .border(1.dp, color.copy(alpha = 0.45f), Sha.shape)
            .semantics { role = Role.Button }
            .clickableNoRipple {
                Haptics.tap()
                // Any exception from startActivity, such as no app being able to handle the view
                // intent, is swallowed; the tap then does nothing visible.
                runCatching {
                    // page is appended verbatim as the URL path.
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://pool.example:8443/$page"))
                    )
                }
            }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ShaLine(stringResource(R.string.shm_mining_how_connect),
            Sha.mono(10f, FontWeight.ExtraBold), Sha.fg, Modifier.weight(1f), letterSpacing = 1.5.sp, fraction = 0.6f)
        Text("↗", color = color, style = Sha.mono(12f, FontWeight.ExtraBold))
    }
}

// Tiempo esperado hasta el próximo bloque (v. ShaChainInfo.expectedSeconds) y probabilidad en 24 h.
@Composable
fun MiningEtaCard(hashrate: Double?, lastBlock: Pair<Int, Double?>?, color: Color) {
    // Collecting difficulty here makes the estimate recompute whenever the shared difficulty
    // changes.
    val difficulty by ShaChainInfo.difficulty.collectAsState()
    // hashrate is scaled by 1e12 before the call; a null hashrate passes null.
    val expected = ShaChainInfo.expectedSeconds(hashrate?.times(1e12), difficulty)
    Column(Modifier.fillMaxWidth().shaCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        MiningTitle(stringResource(R.string.shm_mining_next_block))
        // Both values must be present: hashrate is needed again for the notes below, and without
        // both the card shows the no-data text.
        if (expected != null && hashrate != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // MiningStat keeps its 18f value size so the two stats match.
                MiningStat("≈ ${MiningUnits.span(expected)}", stringResource(R.string.shm_mining_eta_label),
                    color, valueSize = 18f, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                // Probabilidad de al menos un bloque en 24 h con intervalos exponenciales.
                MiningStat(MiningUnits.chance(1 - kotlin.math.exp(-86400 / expected)),
                    stringResource(R.string.shm_mining_chance_24h), Sha.fg, alignEnd = true, valueSize = 18f,
                    modifier = Modifier.weight(1f))
            }
            // lastBlock.first is the block height and lastBlock.second the time passed to
            // MiningUnits.date.
            if (lastBlock != null) {
                MiningNote(stringResource(R.string.shm_mining_last_block_at,
                    MiningUnits.int(lastBlock.first), MiningUnits.date(lastBlock.second),
                    MiningUnits.th(hashrate)))
            } else {
                MiningNote(stringResource(R.string.shm_mining_at_hashrate, MiningUnits.th(hashrate)))
            }
            MiningNote(stringResource(R.string.shm_mining_eta_note))
        } else {
            Text(stringResource(R.string.shm_stats_no_data), color = Sha.faint, style = Sha.mono(10f))
        }
    }
}

/**
 * Opens the external page with a view intent from any Context; exceptions are caught and dropped,
 * so the caller gets no signal of failure.
 */
fun openBlakeApp(ctx: Context) {
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://b.pool.example:8443/app.php")))
    }
}
