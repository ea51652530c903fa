package com.dalvitor.pyblock

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.dalvitor.pyblock.data.chat.StickerCatalog
import com.dalvitor.pyblock.data.chat.TranslateTarget
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshContacts
import com.dalvitor.pyblock.data.net.ModerationOutbox
import com.dalvitor.pyblock.data.nostr.EphemeralSweep
import com.dalvitor.pyblock.data.perks.WhalePack
import com.dalvitor.pyblock.data.store.AddressStore
import com.dalvitor.pyblock.data.store.AppStrings
import com.dalvitor.pyblock.data.store.ArcadeStore
import com.dalvitor.pyblock.data.store.DefenderStore
import com.dalvitor.pyblock.data.store.DeviceStore
import com.dalvitor.pyblock.data.store.EntitlementsStore
import com.dalvitor.pyblock.data.store.HideAmounts
import com.dalvitor.pyblock.data.store.LocaleStore
import com.dalvitor.pyblock.data.store.PayJoinFeature
import com.dalvitor.pyblock.data.store.PoolDirectory
import com.dalvitor.pyblock.data.store.ThemeStore
import com.dalvitor.pyblock.data.store.ThermalStore
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.media.IsolatedDecoder
import com.dalvitor.pyblock.push.ChatLaunch
import com.dalvitor.pyblock.push.PushManager
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.Sfx
import com.dalvitor.pyblock.ui.mesh.MeshRoom
import com.dalvitor.pyblock.ui.nav.RootTabs
import com.dalvitor.pyblock.ui.screens.chat.ChatMeshRoom
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm
import com.dalvitor.pyblock.ui.stickers.StickerAssets
import com.dalvitor.pyblock.ui.theme.PyMonoFont
import kotlinx.coroutines.launch

/**
 * The app's one activity: binds the app-wide singletons once, then shows
 * [ComposableSingletonsMainActivity.appContent]. A chat notification (`pyblock_open_chat`) or a
 * tab deep link ([RootTabs.EXTRA_OPEN_TAB]) on the starting intent, or on a later one, picks the
 * tab.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        start(applicationContext)
        handle(intent)
        enableEdgeToEdge()
        setContent { ComposableSingletonsMainActivity.appContent() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        ChatLaunch.fromIntent(intent)
        intent?.getStringExtra(RootTabs.EXTRA_OPEN_TAB)?.let(RootTabs::open)
    }

    /** The start-up duties: stores read before the first frame, then the background services. */
    private fun start(app: Context) {
        // Language, theme and feedback switches come first: the first frame reads them.
        AppStrings.init(app)
        LocaleStore.init(app)
        ThemeStore.init(app)
        ArcadeStore.init(app)
        Haptics.init(app)
        Sfx.init(app)
        PyMonoFont.init(app)
        EntitlementsStore.init(app)
        HideAmounts.init(app)
        ThermalStore.init(app)
        DefenderStore.init(app)
        TranslateTarget.init(app)
        PoolDirectory.init(app)
        PayJoinFeature.init(app)
        AddressStore.init(app)
        DeviceStore.init(app)
        // The own brand's scenes ship as JSON under assets/stickers (packs/pro/<id>.json, packs/whale/<section>/<id>.json).
        StickerCatalog.loaders = mapOf(StickerCatalog.own to { StickerAssets.read(app, "stickers") })
        VaultConfirm.deviceSecure = { app.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true }
        VaultConfirm.hasWallets = { WalletStore.ensureLoaded(app); WalletStore.wallets.value.isNotEmpty() }
        IsolatedDecoder.attach(app)
        MeshContacts.init(app)
        Mesh.init(app)
        // The chat tab's MESH room is the mesh screens' room.
        ChatMeshRoom.content = { onPay -> MeshRoom(onPay = onPay) }
        ModerationOutbox.init(app)
        EphemeralSweep.schedule(app)
        PushManager.register(app)
        lifecycleScope.launch { WhalePack.load(app) }
    }
}
