/*
 * Checks four store rules under Robolectric. LivesStore follows the reply with the newest
 * serverTime. AddressStore trims addresses and relabels them in place. PayJoinReservations holds
 * coins per session. ChatImage.readIfGif sorts a picked file by its size cap and its header.
 */
package com.dalvitor.pyblock.data.store

import android.content.Context
import android.net.Uri
import com.dalvitor.pyblock.data.model.TrackedAddress
import com.dalvitor.pyblock.data.util.ChatImage
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    /**
     * A getter, so each use fetches the current application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun livesFollowOnlyTheNewestServerAnswer() {
        LivesStore.init(ctx)
        LivesStore.reconcile(3, serverTime = 2_000)
        // Its serverTime of 1,000 is older than the 2,000 already applied, so 5 is ignored.
        LivesStore.reconcile(5, serverTime = 1_000) // a late reply
        LivesStore.reconcile(null, serverTime = 3_000)
        // A null count at 3,000 leaves lives at 3, and the next step shows it does not become the
        // newest answer either.
        assertEquals(3, LivesStore.lives)
        // Even after the null at 3,000, the value 0 at 2,500 is applied, since 2,500 is newer than
        // the 2,000 applied before.
        LivesStore.reconcile(0, serverTime = 2_500)
        assertEquals(0, LivesStore.lives)
    }

    @Test
    fun trackedAddressesKeepTheirPlaceWhenRelabelled() {
        AddressStore.init(ctx)
        // The padded address is trimmed, so the later "bc1qaaa" matches it.
        AddressStore.add(" bc1qaaa ", "rig")
        AddressStore.add("bc1qbbb", null)
        // A blank label clears the label to null, and the address keeps its first place.
        AddressStore.add("bc1qaaa", "  ")
        AddressStore.remove("bc1qbbb")
        AddressStore.add("bc1qccc", "shed")
        assertEquals(listOf(TrackedAddress("bc1qaaa", null), TrackedAddress("bc1qccc", "shed")), AddressStore.addresses.value)
    }

    @Test
    fun payJoinReservationsAreHeldPerSession() {
        PayJoinReservations.reserve("s1", listOf("tx:0", "tx:1"))
        PayJoinReservations.reserve("s2", listOf("tx:2"))
        PayJoinReservations.release("s1")
        assertEquals(setOf("tx:2"), PayJoinReservations.allReserved)
        // The reservations are global, so s2 is released to leave none for other tests.
        PayJoinReservations.release("s2")
    }

    @Test
    fun pickedGifsAreCappedAndStillsAreNoGif() {
        // 100 bytes: the 6-byte GIF header plus 94 zero bytes.
        val gif = "GIF89a".toByteArray() + ByteArray(94)
        val f = File(ctx.cacheDir, "pick.gif").apply { writeBytes(gif) }
        val pick = ChatImage.readIfGif(ctx, Uri.fromFile(f), 100) as ChatImage.GifPick.Gif
        assertArrayEquals(gif, pick.bytes)
        // A cap of 99 under a 100-byte file gives TooBig; the read above shows a file of exactly
        // the cap is allowed.
        assertSame(ChatImage.GifPick.TooBig, ChatImage.readIfGif(ctx, Uri.fromFile(f), 99))
        // The file is overwritten with a header other than GIF, which gives NotGif.
        f.writeBytes(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte()) + ByteArray(60))
        assertSame(ChatImage.GifPick.NotGif, ChatImage.readIfGif(ctx, Uri.fromFile(f), 100))
    }
}
