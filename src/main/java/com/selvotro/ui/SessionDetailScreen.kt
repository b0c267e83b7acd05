/*
 * Shows one recorded session, found by id in the view model's session list, along with its
 * contents, its metadata text and actions to repair, share, save and delete it. The session list
 * is collected as lifecycle-aware state, so the screen recomposes when the list changes, and it
 * falls back to a not-found view once the id has no match. Three remembered values hold the state
 * shared by the actions: the export progress, a status message and whether the delete dialog is
 * open. Saving goes through a document-picker launcher whose callback hands the chosen location to
 * saveSession.
 */
package com.selvotro.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvotro.io.SessionSummary
import com.selvotro.ui.components.SectionCard
import com.selvotro.ui.components.WarningBanner
import com.selvotro.ui.theme.monoNumber
import com.selvotro.ui.theme.monoSmall
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun SessionDetailScreen(vm: RecorderViewModel, sessionId: String, onBack: () -> Unit) {
    val sessions by vm.sessions.collectAsStateWithLifecycle()
    // Gives null when no session has this id, for example after it was removed from the list,
    // which selects the not-found branch below.
    val session = sessions.firstOrNull { it.id == sessionId }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means no export is running; a non-null value is drawn as the progress bar's fraction
    // further down.
    val exporting = remember { mutableStateOf<Float?>(null) }
    // Status text shown at the bottom of the screen; repair writes it through MessageUpdater and
    // saving receives it as well.
    val message = remember { mutableStateOf<String?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }

    // The launcher is registered before the early return, so it exists on every composition
    // whether or not the session is found.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        val s = session ?: return@rememberLauncherForActivityResult
        // A null uri means the user closed the picker without choosing a file, so nothing is
        // written.
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            saveSession(context, uri, s.dir, exporting, message)
        }
    }

    // This early return comes after every remembered value, so those values keep their state if
    // the session reappears in the list.
    if (session == null) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            TextButton(onClick = onBack) { Text("back") }
            Text("Session not found.", style = monoSmall)
        }
        return
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("back") }
            Text(session.id, style = monoNumber, modifier = Modifier.padding(start = 8.dp), fontWeight = FontWeight.Medium)
        }

        // Repair is offered only while metadata.json is missing; its result text lands in the
        // message line below.
        val meta = File(session.dir, "metadata.json")
        // This check reads the file system on each recomposition, so the banner disappears once
        // metadata.json exists.
        if (!meta.isFile) {
            WarningBanner(
                "This session was interrupted: it has no metadata.json, so nothing about its " +
                    "camera, IMU or timing was recorded. Repair keeps every frame the container " +
                    "actually contains and makes the session readable.",
            )
            OutlinedButton(
                onClick = { vm.repairSession(session, MessageUpdater(message)) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            ) { Text("Repair") }
        }

        SectionCard("Contents") {
            DetailRow("frames", session.frames.toString())
            DetailRow("imu rows", session.imuRows.toString())
            DetailRow("duration", formatDuration(session.durationMs))
            DetailRow("size", formatBytes(session.bytes))
            // Locale.ROOT keeps the decimal point a dot on every device, so 1.5 becomes "1.50%";
            // the row is skipped when dropPercent is null.
            session.dropPercent?.let { DetailRow("dropped", "%.2f%%".format(Locale.ROOT, it)) }
            session.device?.let { DetailRow("device", it) }
            DetailRow("complete", if (session.complete) "yes" else "no")
        }

        if (meta.isFile) {
            SectionCard("metadata.json") {
                // Keyed on the session id, so the file is read once per session; edits made to it
                // while this screen is shown are not displayed.
                val text = remember(session.id) { meta.readText() }
                Text(text, style = monoSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // The progress block is shown only while exporting is non-null.
        exporting.value?.let { p ->
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text("Exporting…", style = monoSmall)
                LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
            }
        }

        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The share coroutine runs in the composition's scope, so it is cancelled when this
            // screen leaves composition.
            Button(onClick = {
                scope.launch { shareSession(context, exporting, session) }
            }, modifier = Modifier.weight(1f)) { Text("share") }
            // Suggests "<id>.zip" as the file name; the chosen uri arrives in the launcher
            // callback above.
            OutlinedButton(onClick = { saveLauncher.launch("${session.id}.zip") }, modifier = Modifier.weight(1f)) {
                Text("save to…")
            }
        }

        // Opens the confirmation dialog only; nothing is deleted at this step.
        TextButton(onClick = { confirmDelete.value = true }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
            Text("delete", color = MaterialTheme.colorScheme.error)
        }

        message.value?.let { m ->
            Text(m, style = monoSmall, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 8.dp))
        }
    }

    // Tapping outside the dialog or pressing cancel clears the flag and closes it; the confirm
    // button gets the view model, the session, onBack and the flag.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Delete ${session.id}?") },
            text = { Text("This removes ${formatBytes(session.bytes)} permanently. Export it first if you have not already.") },
            confirmButton = {
                TextButton(onClick = DeleteSessionAction(vm, session, onBack, confirmDelete)) {
                    // The error colour marks this button as destructive, matching the delete
                    // button that opened the dialog.
                    Text("delete", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                val cancel = remember { DismissDeleteConfirm(confirmDelete) }
                TextButton(onClick = cancel) { Text("cancel") }
            }
        )
    }
}

/**
 * Shows one label and value pair on a single line.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The weighted label takes up all the remaining width, so the values in every row line up
        // at the right edge.
        Text(label, style = monoSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
        Text(value, style = monoNumber)
    }
}
