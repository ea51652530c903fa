package com.dalvitor.pyblock.data.wallet

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The paper backup: a PDF listing each wallet's address and key (and the PayNym identity and ricochet hop keys when
 * asked), encrypted with the user's password (PDF standard security, AES-256, revision 6), so any PDF reader opens it
 * with that password and nothing without it. The file lives in the cache, where the share sheet's FileProvider reaches
 * it, and [cleanup] deletes it.
 */
object BackupPdf {
    /** One wallet in the backup: its [label], [address], key [wif] and the balance when the backup was made. */
    data class Entry(val label: String, val address: String, val wif: String, val balanceSats: Long)

    /** A ricochet hop key that may still hold coins; [stuck] marks the hop a failed chain stopped at. */
    data class HopKey(val label: String, val address: String, val wif: String, val stuck: Boolean)

    private const val DIR = "backup"
    private const val LINES_PER_PAGE = 60
    private val rnd = SecureRandom()

    /** Writes the backup of [entries] encrypted with [password]; [date] (yyyy-MM-dd) names the file. */
    fun generate(
        ctx: Context, entries: List<Entry>, paymentCode: String?, paynymName: String?, date: String, password: String,
        identityKey: String?, ricochetHops: List<HopKey>?,
    ): File {
        val lines = ArrayList<String>()
        lines += "PAPER BACKUP  $date"
        lines += "Keep this file and its password apart. Anyone with both can spend these coins."
        lines += ""
        for ((i, e) in entries.withIndex()) {
            lines += "${i + 1}. ${e.label}"
            lines += "   Address: ${e.address}"
            lines += "   Private key (WIF): ${e.wif}"
            lines += "   Balance at backup: ${e.balanceSats} sats"
            lines += ""
        }
        if (paymentCode != null) {
            lines += "PAYNYM" + (paynymName?.let { "  $it" } ?: "")
            lines += "   Payment code: ${paymentCode.take(60)}"
            if (paymentCode.length > 60) lines += "   ${paymentCode.drop(60)}"
            identityKey?.chunked(60)?.forEachIndexed { i, part -> lines += (if (i == 0) "   Identity key: " else "   ") + part }
            lines += ""
        }
        if (ricochetHops == null) {
            lines += "RICOCHET: the ricochet history could not be read; its hop keys are not in this backup."
        } else if (ricochetHops.isNotEmpty()) {
            lines += "RICOCHET HOP KEYS"
            for (h in ricochetHops) {
                lines += "   ${h.label}" + if (h.stuck) "  (coins stuck here)" else ""
                lines += "   Address: ${h.address}"
                lines += "   Private key (WIF): ${h.wif}"
            }
        }
        val dir = File(ctx.cacheDir, DIR).apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() }
        val file = File(dir, "backup-$date.pdf")
        file.writeBytes(pdf(lines, password))
        return file
    }

    /** Deletes every backup file. */
    fun cleanup(ctx: Context) {
        File(ctx.cacheDir, DIR).listFiles()?.forEach { it.delete() }
    }

    // ── PDF writing ──

    private fun pdf(lines: List<String>, password: String): ByteArray {
        val fileKey = ByteArray(32).also(rnd::nextBytes)
        val pages = lines.chunked(LINES_PER_PAGE).ifEmpty { listOf(emptyList()) }
        // Objects: 1 catalog, 2 pages, 3 font, 4 encryption, then a page and its content stream per page.
        val objs = ArrayList<ByteArray>()
        val kids = pages.indices.joinToString(" ") { "${5 + 2 * it} 0 R" }
        objs += "<< /Type /Catalog /Pages 2 0 R >>".toByteArray()
        objs += "<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>".toByteArray()
        objs += "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".toByteArray()
        objs += encryptDict(password, fileKey).toByteArray()
        for ((i, page) in pages.withIndex()) {
            objs += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${6 + 2 * i} 0 R >>".toByteArray()
            val text = StringBuilder("BT /F1 9 Tf 12 TL 40 800 Td\n")
            for (l in page) text.append('(').append(escape(l)).append(") Tj T*\n")
            text.append("ET\n")
            val enc = aesCbc(fileKey, text.toString().toByteArray(Charsets.ISO_8859_1))
            objs += ByteArrayOutputStream().apply {
                write("<< /Length ${enc.size} >>\nstream\n".toByteArray()); write(enc); write("\nendstream".toByteArray())
            }.toByteArray()
        }
        val out = ByteArrayOutputStream()
        out.write("%PDF-1.7\n%\u00e2\u00e3\u00cf\u00d3\n".toByteArray(Charsets.ISO_8859_1))
        val offsets = objs.mapIndexed { i, o ->
            out.size().also { out.write("${i + 1} 0 obj\n".toByteArray()); out.write(o); out.write("\nendobj\n".toByteArray()) }
        }
        val xref = out.size()
        out.write("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n".toByteArray())
        for (o in offsets) out.write("%010d 00000 n \n".format(o).toByteArray())
        val id = hex(ByteArray(16).also(rnd::nextBytes))
        out.write("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R /Encrypt 4 0 R /ID [<$id> <$id>] >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        fileKey.fill(0)
        return out.toByteArray()
    }

    /** A PDF literal string's body; characters outside Latin-1 become '?'. */
    private fun escape(s: String): String = buildString {
        for (c in s) when {
            c == '(' || c == ')' || c == '\\' -> append('\\').append(c)
            c.code in 32..255 -> append(c)
            else -> append('?')
        }
    }

    /** The standard security handler's dictionary (ISO 32000-2, 7.6.4.4, revision 6), user and owner password alike. */
    private fun encryptDict(password: String, fileKey: ByteArray): String {
        val pw = password.toByteArray(Charsets.UTF_8).let { if (it.size > 127) it.copyOf(127) else it }
        val uSalts = ByteArray(16).also(rnd::nextBytes)
        val u = hash2b(pw, uSalts.copyOfRange(0, 8), ByteArray(0)) + uSalts
        val ue = aesNoPad(hash2b(pw, uSalts.copyOfRange(8, 16), ByteArray(0)), fileKey)
        val oSalts = ByteArray(16).also(rnd::nextBytes)
        val o = hash2b(pw, oSalts.copyOfRange(0, 8), u) + oSalts
        val oe = aesNoPad(hash2b(pw, oSalts.copyOfRange(8, 16), u), fileKey)
        // Print only (bit 3, with the bits the format reserves as set).
        val p = -3900
        val perms = ByteArray(16).also {
            for (i in 0..3) it[i] = (p shr (8 * i)).toByte()
            for (i in 4..7) it[i] = 0xFF.toByte()
            it[8] = 'T'.code.toByte(); it[9] = 'a'.code.toByte(); it[10] = 'd'.code.toByte(); it[11] = 'b'.code.toByte()
            val tail = ByteArray(4).also(rnd::nextBytes)
            for (i in 0..3) it[12 + i] = tail[i]
        }
        val permsEnc = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(fileKey, "AES")) }.doFinal(perms)
        return "<< /Filter /Standard /V 5 /R 6 /Length 256 /CF << /StdCF << /CFM /AESV3 /AuthEvent /DocOpen /Length 32 >> >> " +
            "/StmF /StdCF /StrF /StdCF /P $p /O <${hex(o)}> /U <${hex(u)}> /OE <${hex(oe)}> /UE <${hex(ue)}> /Perms <${hex(permsEnc)}> >>"
    }

    /** Algorithm 2.B: the revision 6 password hash. */
    private fun hash2b(pw: ByteArray, salt: ByteArray, udata: ByteArray): ByteArray {
        var k = MessageDigest.getInstance("SHA-256").digest(pw + salt + udata)
        var round = 0
        while (true) {
            val k1 = ByteArrayOutputStream().apply { repeat(64) { write(pw); write(k); write(udata) } }.toByteArray()
            val e = Cipher.getInstance("AES/CBC/NoPadding")
                .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(k.copyOf(16), "AES"), IvParameterSpec(k.copyOfRange(16, 32))) }
                .doFinal(k1)
            val alg = when (e.copyOf(16).sumOf { it.toInt() and 0xFF } % 3) { 0 -> "SHA-256"; 1 -> "SHA-384"; else -> "SHA-512" }
            k = MessageDigest.getInstance(alg).digest(e)
            round++
            if (round >= 64 && (e.last().toInt() and 0xFF) <= round - 32) break
        }
        return k.copyOf(32)
    }

    private fun aesNoPad(key: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16))) }
            .doFinal(data)

    /** A stream or string encrypted for AESV3: a random IV, then AES-256-CBC with PKCS#7 padding. */
    private fun aesCbc(key: ByteArray, data: ByteArray): ByteArray {
        val iv = ByteArray(16).also(rnd::nextBytes)
        return iv + Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
            .doFinal(data)
    }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}
