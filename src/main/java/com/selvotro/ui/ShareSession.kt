/*
 * Packs one session into a zip under the app cache and offers it to other apps. The shared
 * progress state goes from 0 to 1 while zipping and back to null afterward, then a readable
 * content URI goes out through the chooser.
 */
package com.selvotro.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.selvotro.io.SessionExporter
import com.selvotro.io.SessionSummary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Zips the session into the cache on IO, reporting progress, then opens the
 * system share sheet for it through a FileProvider URI.
 */
internal suspend fun shareSession(
    context: Context,
    progress: MutableState<Float?>,
    session: SessionSummary,
) {
    progress.value = 0f
    val file = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // The file is named by session id, so sharing the same session again overwrites its
        // earlier zip.
        val out = File(dir, "${session.id}.zip")
        // The callback skips a zero total so it never divides by zero; done 3 of total 12 reports
        // 0.25.
        out.outputStream().use { os ->
            SessionExporter.zipTo(session.dir, os) { done, total ->
                if (total > 0) progress.value = done.toFloat() / total.toFloat()
            }
        }
        out
    }
    progress.value = null
    val uri = FileProvider.getUriForFile(context, "com.selvotro.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/zip"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Share session"))
}
