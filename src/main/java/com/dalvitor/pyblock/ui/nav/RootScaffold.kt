package com.dalvitor.pyblock.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.unreadDmCount
import com.dalvitor.pyblock.data.store.PayJoinFeature
import com.dalvitor.pyblock.data.store.PoolDirectory
import com.dalvitor.pyblock.data.wallet.PendingPayment
import com.dalvitor.pyblock.data.wallet.WalletVault
import com.dalvitor.pyblock.push.ChatLaunch
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.Sfx
import com.dalvitor.pyblock.ui.components.CrtOverlay
import com.dalvitor.pyblock.ui.mesh.MeshAddressAskHost
import com.dalvitor.pyblock.ui.screens.address.MyAddressScreen
import com.dalvitor.pyblock.ui.screens.chat.NostrChatScreen
import com.dalvitor.pyblock.ui.screens.mining.MiningScreen
import com.dalvitor.pyblock.ui.screens.more.MoreScreen
import com.dalvitor.pyblock.ui.screens.nodemap.NodeMapScreen
import com.dalvitor.pyblock.ui.screens.payjoin.PayJoinConsentHost
import com.dalvitor.pyblock.ui.screens.pro.ContextualPaywall
import com.dalvitor.pyblock.ui.screens.pro.PaywallBus
import com.dalvitor.pyblock.ui.screens.update.UpdateGate
import com.dalvitor.pyblock.ui.screens.vanity.VanityAddressScreen
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirmHost
import com.dalvitor.pyblock.ui.screens.vault.VaultGate
import com.dalvitor.pyblock.ui.screens.wallet.BackupExportHost
import com.dalvitor.pyblock.ui.screens.wallet.WalletScreen
import com.dalvitor.pyblock.ui.sha.AmberIntentHost
import com.dalvitor.pyblock.ui.sha.ShaSettingsBus
import com.dalvitor.pyblock.ui.sha.ShaSettingsHost
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType

// Вкладки нижней панели: кошелёк, чат, майнинг.
private val TABS = listOf(
    Tab("wallet", R.string.nav_wallet, Icons.Filled.AccountBalanceWallet),
    Tab("chat", R.string.nav_chat, Icons.Filled.Forum),
    Tab("mining", R.string.nav_mining, Icons.Filled.Bolt),
)

/** A bottom-bar tab: its route, label and icon. */
internal data class Tab(val route: String, val label: Int, val icon: ImageVector)

// Маршруты, при которых подсвечивается соответствующая вкладка.
private val WALLET_ROUTES = setOf("wallet")
private val MINING_ROUTES = setOf(
    "mining",
    "orders",
    "more",
    "setup",
    "cleanblocks",
    "game",
    "academy",
    "workers",
    "address",
    "nodemap",
    "settings",
    "template",
)

@Composable
fun RootScaffold() {
    val context = LocalContext.current
    val nav = rememberNavController()
    val backEntry by nav.currentBackStackEntryAsState()
    val currentRoute = backEntry?.destination?.route
    // Стартовый роут берётся из RootTabs, текущий роут туда же запоминается.
    val start = remember { RootTabs.start(context) }
    // Every non-null route is stored, nested screens included, not only the tab roots.
    LaunchedEffect(currentRoute) { currentRoute?.let { RootTabs.remember(context, it) } }
    // Явный запрос на вкладку извне: сбрасываем запрос и переходим на вкладку.
    val requestedTab by RootTabs.request.collectAsState()
    // The graph is set once the NavHost has composed (currentRoute turns non-null): a request at a cold start waits.
    LaunchedEffect(requestedTab, currentRoute != null) {
        val target = requestedTab ?: return@LaunchedEffect
        if (currentRoute == null) return@LaunchedEffect
        // Clear the request before navigating. A LaunchedEffect restarts only when its key
        // changes, so without this reset a second request for the same tab would be ignored.
        RootTabs.request.value = null
        navigateTab(currentRoute, nav, target)
    }
    val client: NostrClient = viewModel()
    val dmState by client.state.collectAsState()
    val unread = unreadDmCount(dmState)

    // ON_START подключает клиент, ON_STOP отключает его и блокирует кошелёк.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> client.connect()
                Lifecycle.Event.ON_STOP -> {
                    client.disconnect()
                    // The vault is locked each time the app leaves the foreground, so returning to
                    // the wallet goes through VaultGate again.
                    WalletVault.lock()
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when the lifecycle owner changes, keeps
        // connect/disconnect from firing twice per event.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(Unit) {
        PoolDirectory.refresh(true) // обновление каталога пулов в фоне
    }
    // Тап по пушу о непрочитанном → вкладка чата.
    val openInbox by ChatLaunch.openInbox
    // This runs only when openInbox changes, so a repeated true value does not navigate again.
    LaunchedEffect(openInbox, currentRoute != null) {
        if (openInbox && currentRoute != null) {
            navigateTab(currentRoute, nav, "chat")
        }
    }
    // Нижняя панель прячется, пока открыта клавиатура.
    val density = LocalDensity.current
    // Reading the IME inset during composition recomposes this scaffold whenever the keyboard
    // opens or closes. Any bottom inset above zero counts as open.
    val keyboardOpen = WindowInsets.ime.getBottom(density) > 0
    Scaffold(
        bottomBar = {
            // На экране vanity панели нет.
            if (currentRoute != "vanity" && !keyboardOpen) PyBottomBar(nav, unreadDmCount = unread)
        },
        containerColor = PyTheme.bg,
    ) { inner ->
        // Тап по пустому месту снимает фокус с полей ввода.
        val focusManager = LocalFocusManager.current
        // consumeWindowInsets marks the scaffold's insets as used, so screens inside do not pad
        // for the same bars a second time.
        Box(Modifier.padding(inner).consumeWindowInsets(inner).fillMaxSize()
            .pointerInput(Unit) { detectTapGestures(onTap = { focusManager.clearFocus() }) }) {
        NavHost(
            navController = nav,
            startDestination = start,
        ) {
            composable("mining") { MiningScreen(onNavigate = { nav.navigate(it) }) }
            composable("orders", content = ComposableSingletons.`lambda-1`)
            composable("template", content = ComposableSingletons.`lambda-2`)
            composable("more") { MoreScreen(onNavigate = { nav.navigate(it) }) }
            composable("setup", content = ComposableSingletons.`lambda-3`)
            composable("cleanblocks", content = ComposableSingletons.`lambda-4`)
            composable("game", content = ComposableSingletons.`lambda-5`)
            composable("academy", content = ComposableSingletons.`lambda-6`)
            composable("workers", content = ComposableSingletons.`lambda-7`)
            composable("address") { MyAddressScreen(onMakeOne = { nav.navigate("vanity") }) }
            composable("vanity") { VanityAddressScreen(onDone = { nav.popBackStack() }) }
            composable("nodemap") { NodeMapScreen(onBack = { nav.navigate("game") }) }
            // Роут настроек открывает общий шит настроек и сразу уходит из стека.
            composable("settings") {
                // This destination draws nothing. It shows the shared settings sheet and pops
                // itself, so "settings" never stays on the back stack.
                LaunchedEffect(Unit) {
                    ShaSettingsBus.show()
                    nav.popBackStack()
                }
            }
            composable("chat") {
                // openPay кладёт черновик платежа и переключает на вкладку кошелька.
                NostrChatScreen(
                    onBack = { nav.popBackStack() },
                    active = true,
                    client = client,
                    openPay = { addr, amount, peer ->
                        PendingPayment.set(addr, amount, peer)
                        navigateTab(currentRoute, nav, "wallet")
                    },
                    onOpenSetup = { nav.navigate("setup") },
                    onOpenShaknife = { ShaSettingsBus.show() },
                    onBack2 = { navigateTab(currentRoute, nav, "wallet") },
                )
            }
            composable("wallet") {
                // Кошелёк показывается только через VaultGate.
                VaultGate {
                    // The positional lambdas open vanity, then address, then the settings sheet.
                    WalletScreen({ nav.navigate("vanity") }, { nav.navigate("address") },
                        { ShaSettingsBus.show() })
                }
            }
        }
        // Box children draw in order, so everything from here on is layered above the NavHost. The
        // paywall is added last so it sits on top.
        CrtOverlay()
        ShaSettingsHost()
        AmberIntentHost()
        BackupExportHost()
        VaultConfirmHost()
        UpdateGate()
        MeshAddressAskHost()
        // The flag is read on each recomposition. The consent host is composed only while the flag
        // is true.
        if (PayJoinFeature.enabled) PayJoinConsentHost()
        // Общий хост контекстного пейвола поверх всего остального.
        val paywallCtx by PaywallBus.ctx.collectAsState()
        paywallCtx?.let { ctx ->
            ContextualPaywall(
                context = ctx,
                onDismiss = { PaywallBus.dismiss() },
            )
        }
        } // inner Box
    }
}

/**
 * Переход на вкладку [target]: ничего не делает, если она уже текущая; иначе popUpTo стартового
 * экрана с сохранением состояния, launchSingleTop и восстановление состояния вкладки.
 */
private fun navigateTab(current: String?, nav: NavHostController, target: String) {
    // currentRoute is the value from the composition that created the calling lambda, so this
    // check compares against that route.
    if (current == target) return
    nav.navigate(target) {
        // Each tab keeps its own back stack. Popping to the start destination with saveState
        // stores the stack being left, and restoreState brings back the target tab's saved stack.
        // launchSingleTop stops a second copy of the tab from being stacked on top.
        popUpTo(nav.graph.startDestinationId) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** Kiosk tab bar: 3 equal slots, rounded "pill" container, mono micro-labels, highlighted pill on the active tab. */
@Composable
private fun PyBottomBar(nav: NavHostController, unreadDmCount: Int) {
    val entry by nav.currentBackStackEntryAsState()
    val currentRoute = entry?.destination?.route
    // Может быть null, если контроллер клавиатуры не предоставлен.
    val keyboard = LocalSoftwareKeyboardController.current
    Box(
        modifier = Modifier.fillMaxWidth().background(PyTheme.bg)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 20.dp, vertical = 10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(PyTheme.surface, RoundedCornerShape(26.dp))
                .border(1.dp, PyTheme.line2, RoundedCornerShape(26.dp))
                .padding(6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TABS.forEach { tab ->
                val selected = when (tab.route) {
                    "mining" -> currentRoute in MINING_ROUTES
                    "wallet" -> currentRoute in WALLET_ROUTES
                    else -> currentRoute == tab.route
                }
                val label = stringResource(tab.label)
                // One interaction source per tab, kept across recompositions. indication = null
                // turns off the ripple, and the pill background shows the selection instead.
                val interaction = remember { MutableInteractionSource() }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        // selectable, not clickable: accessibility services announce the tab's
                        // selected state.
                        .selectable(
                            selected, interactionSource = interaction, indication = null, role = Role.Tab,
                            onClick = RootScaffoldAction(tab, currentRoute ?: "", keyboard, selected, nav),
                        )
                        .background(if (selected) PyTheme.primary.copy(alpha = 0.14f) else Color.Transparent, RoundedCornerShape(20.dp))
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Активная вкладка — основной цвет, остальные — приглушённый.
                    val tint = if (selected) PyTheme.primary else PyTheme.primaryDim
                    Box {
                        Icon(
                            imageVector = tab.icon,
                            contentDescription = label, // имя вкладки для TalkBack
                            tint = tint,
                            modifier = Modifier.size(20.dp),
                        )
                        // Точка непрочитанных личных сообщений на вкладке чата.
                        if (tab.route == "chat" && unreadDmCount > 0) {
                            Box(
                                modifier = Modifier.align(Alignment.TopEnd)
                                    .offset(x = 7.dp, y = (-3).dp)
                                    .size(9.dp)
                                    .background(PyTheme.magenta, CircleShape)
                                    .border(1.5.dp, PyTheme.surface, CircleShape),
                            )
                        }
                    }
                    Spacer(Modifier.size(3.dp))
                    // Mono micro-labels to match the kiosk chrome.
                    Text(
                        text = label,
                        color = tint,
                        style = PyType.mono(size = 8f, weight = FontWeight.ExtraBold),
                        letterSpacing = 0.5.sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
