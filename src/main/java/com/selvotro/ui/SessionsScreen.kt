/*
 * Shows the recorded sessions held by the view model and refreshes them when the screen appears.
 * From the list the user can open a session by its id or share a device report. SessionsScreen
 * collects vm.sessions with lifecycle awareness, so the list recomposes whenever the view model
 * publishes new summaries. Each summary becomes a SessionRow. The Device button writes the report
 * JSON into the app cache and passes it to a share chooser through a FileProvider URI.
 */
package com.selvotro.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvotro.io.SessionSummary
import com.selvotro.ui.components.ListRow
import com.selvotro.ui.theme.StatusColors
import com.selvotro.ui.theme.monoNumber
import com.selvotro.ui.theme.monoSmall
import java.io.File
import java.util.Locale

@Composable
fun SessionsScreen(vm: RecorderViewModel, onOpen: (String) -> Unit, onBack: () -> Unit) {
    val sessions by vm.sessions.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // A Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refreshSessions() }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("<<") }
            Text(
                "${sessions.size} sessions",
                style = monoSmall,
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(onClick = { shareDeviceReport(context, vm) }) { Text("Device") }
        }
        if (sessions.isEmpty()) {
            Text(
                "No recordings yet.",
                style = monoSmall,
                modifier = Modifier.padding(top = 24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Keying by id keeps each row tied to its session as the list changes, so ids must
                // be unique because LazyColumn rejects duplicate keys.
                items(sessions, key = { it.id }) { s -> SessionRow(s) { onOpen(s.id) } }
            }
        }
    }
}

@Composable
private fun SessionRow(session: SessionSummary, onClick: () -> Unit) {
    ListRow(onClick = onClick) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(session.id, style = monoNumber, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                Text(
                    if (session.complete) "complete" else "INTERRUPTED",
                    style = monoSmall,
                    fontSize = 10.sp,
                    color = if (session.complete) StatusColors.ok else StatusColors.warn,
                )
            }
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(formatDuration(session.durationMs), style = monoSmall)
                Text("${session.frames} frames", style = monoSmall)
                Text(formatBytes(session.bytes), style = monoSmall)
                // A null dropPercent hides this label. Locale.ROOT keeps a dot as the decimal
                // mark, so 1.5 renders "1.5% dropped" in the warn colour, while 0.8 uses the muted
                // colour.
                session.dropPercent?.let { pct ->
                    Text(
                        "%.1f%% dropped".format(Locale.ROOT, pct),
                        style = monoSmall,
                        color = if (pct > 1.0) StatusColors.warn
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** Export the current device report to a shareable JSON file. */
private fun shareDeviceReport(context: Context, vm: RecorderViewModel) {
    // The report always goes to the same file name, so each export overwrites the previous one.
    val dir = File(context.cacheDir, "exports").apply { mkdirs() }
    val out = File(dir, "device-report.json").apply { writeText(vm.deviceReportJson()) }
    // getUriForFile throws unless this authority belongs to a registered FileProvider whose paths
    // cover the exports cache directory.
    val uri = FileProvider.getUriForFile(context, "com.selvotro.fileprovider", out)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/json"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the receiving app read the content URI without holding storage permissions of its
        // own.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(send, "Share device report"))
}

fun formatDuration(ms: Long): String {
    // Zero or negative durations show a dash instead of "0s".
    if (ms <= 0) return "—"
    // Integer division drops partial seconds, so 125_999 ms gives 125 s and then "2m 5s", while
    // 59_999 ms gives "59s".
    val s = ms / 1000
    return if (s < 60) "${s}s" else "${s / 60}m ${s % 60}s"
}

/**
 * Uses decimal units with thresholds at 1e9 and 1e6 bytes. For example, 2_340_000 bytes becomes "2
 * MB", and anything under a megabyte is shown in kB, so 400 bytes becomes "0 kB".
 */
fun formatBytes(bytes: Long): String = when {
    bytes >= 1_000_000_000 -> "%.1f GB".format(Locale.ROOT, bytes / 1_000_000_000.0)
    bytes >= 1_000_000 -> "%.0f MB".format(Locale.ROOT, bytes / 1_000_000.0)
    else -> "%.0f kB".format(Locale.ROOT, bytes / 1_000.0)
}
