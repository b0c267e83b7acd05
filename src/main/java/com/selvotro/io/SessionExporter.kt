package com.selvotro.io

import java.io.File
import java.io.OutputStream
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Bundles a session directory into one zip and reports progress.
 */
object SessionExporter {

    private const val BUFFER = 64 * 1024

    /**
     * Writes every file in [dir], sorted by name, into a zip stream at [out].
     * Entries are written without compression.
     *
     * @param onProgress called with (bytesWritten, bytesTotal) after each chunk
     *   and once more when the zip has been closed.
     */
    fun zipTo(
        dir: File,
        out: OutputStream,
        onProgress: (written: Long, total: Long) -> Unit = { _, _ -> },
    ): Long {
        val files = dir.listFiles()?.filter { it.isFile }?.sortedBy { it.name }.orEmpty()
        // The total is taken at listing time, so a file that grows during export can push the
        // written count past it.
        val total = files.sumOf { it.length() }
        var written = 0L
        ZipOutputStream(out).use { zos ->
            zos.setLevel(Deflater.NO_COMPRESSION)
            val buf = ByteArray(BUFFER)
            for (f in files) {
                // Each entry is prefixed with the directory name, so the archive unpacks into a
                // folder named after the session.
                zos.putNextEntry(ZipEntry("${dir.name}/${f.name}"))
                f.inputStream().use { ins ->
                    while (true) {
                        val n = ins.read(buf)
                        if (n <= 0) break
                        zos.write(buf, 0, n)
                        written += n
                        onProgress(written, total)
                    }
                }
                zos.closeEntry()
            }
        }
        // Fires even for an empty directory. Only file content bytes are counted, so zip headers
        // never appear in either figure.
        onProgress(written, total)
        return written
    }
}
