package com.dalvitor.pyblock.data.mesh

import java.io.File
import java.io.RandomAccessFile
import java.security.SecureRandom

/** Deletion of files whose contents must not stay readable. */
object MeshWipe {
    /**
     * Deletes [f]. If a plain delete does not remove it, up to the first
     * 8 MiB are overwritten with random bytes and synced, then the delete is
     * retried. Returns true when the file is gone.
     */
    fun destroyFile(f: File): Boolean {
        if (!f.exists()) return true
        if (runCatching { f.delete() }.getOrDefault(false) && !f.exists()) return true
        // Overwrite failures are ignored, and the second delete always runs.
        runCatching {
            // The write starts at offset 0 and covers at most 8 MiB. Any longer tail keeps its
            // bytes.
            val len = f.length().toInt().coerceIn(0, 8 * 1024 * 1024)
            if (len > 0) {
                RandomAccessFile(f, "rw").use { raf ->
                    val buf = ByteArray(len)
                    SecureRandom().nextBytes(buf)
                    raf.write(buf)
                    raf.fd.sync()
                }
            }
        }
        runCatching { f.delete() }
        return !f.exists()
    }
}
