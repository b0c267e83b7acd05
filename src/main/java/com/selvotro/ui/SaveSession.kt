package com.selvotro.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.selvotro.io.SessionExporter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the zipped session directory to [uri] on IO, reporting progress, then shows a saved message. */
internal suspend fun saveSession(
    context: Context,
    uri: Uri,
    dir: File,
    progress: MutableState<Float?>,
    message: MutableState<String?>,
) {
    // Starts at 0 before any callback; with a total of 0 it stays at 0 until cleared.
    progress.value = 0f
    withContext(Dispatchers.IO) {
        // A null stream from the resolver means nothing is written.
        context.contentResolver.openOutputStream(uri)?.use { os ->
            SessionExporter.zipTo(dir, os) { done, total ->
                if (total > 0) progress.value = done.toFloat() / total.toFloat()
            }
        }
    }
    progress.value = null
    message.value = "Saved."
}
