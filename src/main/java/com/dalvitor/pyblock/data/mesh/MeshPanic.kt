package com.dalvitor.pyblock.data.mesh

/**
 * Panic sequence, a single pass in order:
 *   1. stop the radios immediately (silence),
 *   2. erase ALL identity-bound state (the caller supplies the eraser hooks),
 *   3. mint a fresh identity + generation (the caller supplies the regenerate hook).
 * Order is security-relevant: erase before regenerate, radios silent throughout.
 */
object MeshPanic {
    /** Returns the total error count (0 = clean); an eraser that throws counts as 1. Later hooks still run. */
    fun run(
        stopSilently: () -> Unit,
        erase: List<() -> Int>,      // each returns #errors for its domain
        regenerate: () -> Unit,
    ): Int {
        // A failed stop is ignored so erasing still runs.
        runCatching { stopSilently() }
        var errs = 0
        // A throwing eraser counts as one error and does not stop the rest.
        for (e in erase) errs += runCatching { e() }.getOrDefault(1)
        // A regenerate failure counts as one error in the returned total.
        if (runCatching { regenerate() }.isFailure) errs++
        return errs
    }
}
