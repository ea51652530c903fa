/*
 * Searches random private keys on a background coroutine for a P2PKH address that starts with "1"
 * plus the given pattern, and publishes progress and the result through Compose state. start
 * clears the state and launches one job that tests keys in batches, switching to Main to update
 * attempts, rate and match. stop cancels that job; reset also clears the results.
 */
package com.dalvitor.pyblock.data.crypto

import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Searches for a P2PKH address matching a prefix and returns the matched address + WIF.
 * Runs on [Dispatchers.Default]; the caller can cancel via [stop].
 */
class VanityGenerator {

    data class Match(val address: String, val wif: String)

    var running by mutableStateOf(false)
        private set
    var attempts by mutableIntStateOf(0)
        private set
    var rate by mutableDoubleStateOf(0.0)
        private set
    var match by mutableStateOf<Match?>(null)
        private set

    /**
     * SupervisorJob keeps a failed search from cancelling the scope, so later start calls can
     * still launch. The handler clears running if the loop throws.
     */
    private val scope = CoroutineScope(
        Dispatchers.Default + SupervisorJob() +
            CoroutineExceptionHandler { _, _ -> running = false },
    )
    private var job: Job? = null

    /**
     * @param compressed search compressed P2PKH addresses (prefix after `1`); the matched WIF is
     *   encoded accordingly.
     * @param pool optional extra entropy passed to [VanityCrypto.hardenedRandom32].
     */
    fun start(pattern: String, compressed: Boolean = false, pool: ByteArray = byteArrayOf()) {
        // Cancels any earlier search before clearing state, so at most one job runs at a time.
        stop()
        match = null
        attempts = 0
        rate = 0.0
        running = true
        val target = "1$pattern"
        job = scope.launch {
            val startMs = System.currentTimeMillis()
            var count = 0
            while (isActive) {
                var found: Match? = null
                // Check a batch of keys between progress updates.
                for (i in 0 until 1500) {
                    val priv = VanityCrypto.hardenedRandom32(pool)
                    val pub = (if (compressed) VanityCrypto.compressedPubkey(priv)
                                else VanityCrypto.uncompressedPubkey(priv))
                        ?: continue
                    count++
                    val addr = VanityCrypto.p2pkhAddress(pub)
                    if (addr.startsWith(target)) {
                        val wif = if (compressed) VanityCrypto.wifCompressed(priv)
                                  else VanityCrypto.wifUncompressed(priv)
                        found = Match(addr, wif)
                        break
                    }
                }
                val elapsed = (System.currentTimeMillis() - startMs) / 1000.0
                // For example, 30000 keys after 2.0 s gives a rate of 15000 keys per second.
                // Before any time has elapsed, the rate stays 0.
                val r = if (elapsed > 0.0) count / elapsed else 0.0
                // Copies count into a val so the Main-thread block reads a fixed value.
                val c = count
                withContext(Dispatchers.Main) { attempts = c; rate = r }
                found?.let {
                    withContext(Dispatchers.Main) { match = it; running = false }
                    // Ends the coroutine once a match is published, so the loop stops.
                    return@launch
                }
            }
        }
    }

    fun stop() {
        // Cancellation is cooperative, so a batch that is in progress runs to its end before the
        // loop or withContext sees it.
        job?.cancel()
        job = null
        running = false
    }

    fun reset() {
        stop()
        match = null
        attempts = 0
        rate = 0.0
    }
}
