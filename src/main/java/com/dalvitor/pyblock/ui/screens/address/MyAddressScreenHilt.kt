/*
 * Renders the tracked-address page from the view model's state as one scrolling column: the app
 * header, a back button, a hairline, the address section, the miner section and a key note. State
 * fields flow down into AddressSection and MinerSection. Their callbacks flow back either to view
 * model methods (toggleDone, selectAddress, add, remove, refreshMiner) or to the navigation
 * lambdas the caller passes in. Copy actions write the raw address string to the system clipboard,
 * and the hosted-page action opens a browser with an ACTION_VIEW intent. PinnedRow and AddForm are
 * private building blocks, and AddForm keeps its own typed text in local state.
 */
package com.dalvitor.pyblock.ui.screens.address
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import androidx.hilt.navigation.compose.hiltViewModel
import com.dalvitor.pyblock.BuildConfig
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.TrackedAddress
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaLine

/**
 * The view model defaults to hiltViewModel(), so a caller only has to supply onBack. The other
 * navigation lambdas default to empty blocks, so any one left unset makes its action do nothing
 * when it fires.
 */
@Composable
fun MyAddressScreen(
    vm: MyAddressViewModel = hiltViewModel(),
    onBack: () -> Unit,
    onOpenProfiles: () -> Unit = {},
    onOpenCoinWeekly: () -> Unit = {},
    onOpenWeeklyReport: () -> Unit = {},
    onOpenPplns: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
) {
    // Every emission of the view model state recomposes the whole screen from s.
    val s by vm.state.collectAsState()
    val clipboard = LocalClipboardManager.current
    // The context is read here during composition because a CompositionLocal cannot be read inside
    // a click lambda. onHosted needs it to start the browser activity.
    val context = LocalContext.current

    // Both the Scaffold and the scrolling column use Sha.bg, so content drawn inside the insets
    // matches the page.
    Scaffold(containerColor = Sha.bg) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .background(Sha.bg)
                .verticalScroll(rememberScrollState()),
        ) {
            // The header status line shows the build's version name.
            AppHeader(
                context = HeaderContext.MyAddresses,
                status = stringResource(R.string.shmt_settings_app_version_row, BuildConfig.VERSION_NAME),
                onCategory = { cat -> goToCategory(cat, onOpenPplns, onOpenCoinWeekly, onOpenWeeklyReport, onOpenProfiles, onOpenSettings) },
            )
            // Stacked padding gives 20dp on each side and 18dp below the back button.
            Box(Modifier.padding(horizontal = 20.dp).padding(bottom = 18.dp)) {
                BackButton(onBack)
            }

            Hairline()

            // The paddings stack, so the bottom inset is 14dp + 24dp = 38dp while the top stays at
            // 14dp.
            Column(Modifier.padding(horizontal = 20.dp, vertical = 14.dp).padding(bottom = 24.dp)) {
                // onAddClick goes to toggleDone, while the actual insert goes through onAdd to
                // vm.add. A chip tap plays a haptic before it selects the address. A pinned remove
                // goes straight to vm.remove with no haptic, unlike the miner section's remove.
                AddressSection(
                    list = s.addresses,
                    address = s.address,
                    isDone = s.isDone,
                    label = s.label,
                    onAddClick = vm::toggleDone,
                    onChipClick = { addr ->
                        Haptics.tap()
                        vm.selectAddress(addr)
                    },
                    onPinnedCopy = { raw ->
                        Haptics.tap()
                        clipboard.setText(AnnotatedString(raw))
                    },
                    onPinnedRemove = vm::remove,
                    onAdd = vm::add,
                )
                Spacer(Modifier.height(20.dp))
                // The miner section gets the whole state plus a derived hasAddress flag, which is
                // true only when an address is selected. Haptics differ by action: tap for
                // navigation, success for copy and the hosted page, warning for remove. onOpen
                // ignores its address and only opens profiles. onCopy copies its second argument.
                MinerSection(
                    s = s,
                    hasAddress = s.address != null,
                    onRefresh = vm::refreshMiner,
                    onTimeOff = {
                        Haptics.tap()
                        onOpenSettings()
                    },
                    onOpen = { addr ->
                        Haptics.tap()
                        onOpenProfiles()
                    },
                    onHosted = { addr ->
                        Haptics.success()
                        context.startActivity(Intent(android.content.Intent.ACTION_VIEW, MyAddressRemoteState.Ok(Unit).data.hostedPageUrl(addr.address).toUri()))
                    },
                    onWorker = { },
                    onCopy = { _, a ->
                        Haptics.success()
                        clipboard.setText(AnnotatedString(a))
                    },
                    onRemove = { addr ->
                        Haptics.warning()
                        vm.remove(addr.address)
                    },
                )
                Spacer(Modifier.height(20.dp))
                // The note spans the full width because the caller's modifier is applied outside
                // its border and padding.
                SumaryNote(Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Shows one tracked address as a card row with the title on the left and copy and remove actions
 * on the right. Both actions pass the raw address string, never the displayed title.
 */
@Composable
private fun PinnedRow(
    address: TrackedAddress,
    label: String,
    onCopy: (address: String) -> Unit,
    onRemove: (address: String) -> Unit,
) {
    Row(
        Modifier
            .shaCard()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title comes from the screen's label state, not from address.label. When it is empty,
        // the first 10 characters of the address are shown, or the whole address if it is shorter.
        val title = label.ifEmpty { address.address.take(10) }
        // The weight lets the title take all width that the copy and remove group leaves over, so
        // the actions keep their natural size at the right edge.
        Text(
            title,
            Modifier.weight(1f, fill = true),
            Sha.pp,
            style = Sha.mono(10f, FontWeight.ExtraBold),
        )
        Spacer(Modifier.width(10.dp))
        // The copy, separator and remove texts are grouped in their own row so they stay together
        // as one block.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Padding comes after clickableNoRipple, so the 8dp above and below falls inside the
            // clickable area and enlarges the touch target beyond the glyph height.
            Text(
                stringResource(R.string.shmt_mtool_btn_copy),
                Modifier
                    .clickableNoRipple { onCopy(address.address) }
                    .padding(vertical = 8.dp),
                Sha.ppDim,
                style = Sha.mono(9f, FontWeight.ExtraBold),
                letterSpacing = 1.sp,
            )
            // This is a dimmed separator between copy and remove, with no click handling.
            Text("·", Modifier, Sha.ppDim.copy(alpha = 0.5f), style = Sha.mono(9f))
            // Remove is drawn in pink and gets the same enlarged touch target as copy.
            Text(
                stringResource(R.string.shmt_mtool_btn_remove),
                Modifier
                    .clickableNoRipple { onRemove(address.address) }
                    .padding(vertical = 8.dp),
                Sha.pink,
                style = Sha.mono(9f, FontWeight.ExtraBold),
                letterSpacing = 1.sp,
            )
        }
    }
}

/**
 * A card with an address field, a label field and a save button. onAdd receives the address first
 * and the label second.
 */
@Composable
private fun AddForm(isFirst: Boolean, onAdd: (address: String, label: String) -> Unit) {
    // Keyed on isFirst, so the typed address and label are dropped whenever the form switches
    // between its first-use and add-more roles.
    var addr by remember(isFirst) { mutableStateOf("") }
    var label by remember(isFirst) { mutableStateOf("") }
    // Whitespace-only input keeps Save disabled, but onAdd receives the raw text of both fields,
    // untrimmed.
    val canAdd = addr.trim().isNotEmpty()
    // The address field uses the 12f input style and the label field the 10f one. Each hint reuses
    // its field's style in the faint colour, so the hint sits where the typed text will appear.
    val font = Sha.inputStyle(12f)
    val fs = Sha.inputStyle(10f)

    Column(
        Modifier
            .fillMaxWidth()
            .shaCard()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each edit replaces addr, which recomputes canAdd and the hint's visibility on the next
        // composition.
        BasicTextField(
            addr,
            { addr = it },
            Modifier
                .fillMaxWidth()
                .shaCard(border = Sha.line2)
                .padding(10.dp),
            textStyle = font,
            cursorBrush = SolidColor(Sha.pp),
            decorationBox = { inner ->
                Box {
                    // The hint is drawn beneath the inner field only while the text is empty, and
                    // it disappears on the first character.
                    if (addr.isEmpty()) Text(
                        stringResource(R.string.shmt_addr_bitcoin_address_hint),
                        style = font.copy(color = Sha.faint),
                    )
                    inner()
                }
            },
        )
        BasicTextField(
            label,
            { label = it },
            Modifier
                .fillMaxWidth()
                .shaCard(border = Sha.line2)
                .padding(10.dp),
            textStyle = fs,
            cursorBrush = SolidColor(Sha.pp),
            decorationBox = { inner ->
                Box {
                    // The label hint follows the same empty-text rule as the address hint.
                    if (label.isEmpty()) Text(
                        stringResource(R.string.shmt_addr_label_hint),
                        style = fs.copy(color = Sha.faint),
                    )
                    inner()
                }
            },
        )
        // Save is enabled only while canAdd holds. Nothing in onClick clears the fields, so the
        // typed text stays after saving until isFirst changes.
        ShaButton(
            text = stringResource(R.string.shmt_addr_save),
            variant = ShaButtonVariant.AddressPink,
            enabled = canAdd,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                Haptics.thock()
                onAdd(addr, label)
            },
        )
    }
}

@Composable
private fun SumaryNote(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a width set by the caller applies outside the
    // pp-coloured border.
    Row(
        modifier.shaCard(border = Sha.pp).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title and the em dash stay on one fixed-width line, and the body takes the remaining
        // width.
        Text(stringResource(R.string.shmt_mtool_key_title) + " — ", color = Sha.pp, style = Sha.mono(10f, FontWeight.ExtraBold))
        // weight(1f) gives the body whatever width the title leaves, so a long body wraps beneath
        // itself rather than pushing the title off.
        Text(
            stringResource(R.string.shmt_mtool_key_body),
            modifier = Modifier.weight(1f),
            color = Sha.faint,
            style = Sha.mono(9f),
        )
    }
}
