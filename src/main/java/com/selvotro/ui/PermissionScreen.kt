/*
 * Renders the permission explanation screen: a heading, three Reason rows that each pair a title
 * with its explanation, then an action area chosen by permanentlyDenied. When the flag is false,
 * only a Grant button appears. When it is true, the screen shows an error note, a button that
 * opens this app's system details settings, and a text button that reruns onRequest. The screen
 * keeps no state of its own; the caller supplies the flag and decides what onRequest does.
 */
package com.selvotro.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvotro.ui.theme.monoSmall

/**
 * Explains which three permissions the app may ask for, and why.
 *
 * Camera is required. The other two are not: denying them still lets the recording run, and the
 * screen says so.
 */
@Composable
fun PermissionScreen(permanentlyDenied: Boolean, onRequest: () -> Unit) {
    // The context is read during composition because LocalContext is a composition local; the
    // settings click handler captures it later to launch the settings activity.
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "VI Recorder needs three things",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )

        Reason(
            title = "Camera",
            detail = "To capture the frames. Required; there is no recording without it.",
        )
        Reason(
            title = "High-rate sensors",
            detail = "Android caps IMU delivery at 200 Hz without it. Requested only on " +
                "Android 12 and later, where the cap exists.",
        )
        Reason(
            title = "Notifications",
            detail = "The recording runs in a foreground service, which Android requires to be " +
                "visible. Without this the recording still works; you just cannot see it.",
        )

        // The two branches are mutually exclusive, so changing permanentlyDenied recomposes the
        // screen into the other action area.
        if (permanentlyDenied) {
            Text(
                text = "Permission was denied permanently, so the app can no longer ask. " +
                    "Grant it in system settings.",
                modifier = Modifier.padding(top = 16.dp),
                color = MaterialTheme.colorScheme.error,
                style = monoSmall,
            )
            // The intent uses a package URI built from context.packageName, so the details page
            // that opens belongs to this app.
            Button(
                onClick = {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            ) { Text("Open settings") }
            // The retry stays available alongside the settings route.
            TextButton(onClick = onRequest, modifier = Modifier.fillMaxWidth()) {
                // This calls the same onRequest as Grant, so the caller's request path stays
                // reachable while the denial note is shown.
                Text("Check again")
            }
        } else {
            // With no error note above it, this button takes a larger top gap than the settings
            // button.
            Button(
                onClick = onRequest,
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
            ) { Text("Grant") }
        }
    }
}

/**
 * Renders one labelled explanation row; its 16 dp top padding also separates the first row from
 * the heading.
 */
@Composable
private fun Reason(title: String, detail: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
    ) {
        Text(text = title, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium)
        // The detail sits 2 dp under the title in monoSmall, the same style the denial note uses.
        Text(
            text = detail,
            modifier = Modifier.padding(top = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = monoSmall,
        )
    }
}
