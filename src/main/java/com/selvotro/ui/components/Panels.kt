/*
 * Supplies small Compose building blocks for status and settings screens: capability rows with a
 * check, cross or warning mark, titled section cards, label/value stat cells in equal-width rows,
 * a generic dropdown picker, a tinted warning banner and a clickable card row. Each takes its
 * colours from MaterialTheme.colorScheme plus StatusColors and its text from the monoSmall and
 * monoNumber styles, so they match when stacked on one screen. StatRow lays out StatCell items,
 * and only SettingDropdown keeps state of its own.
 */
package com.selvotro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvotro.ui.theme.StatusColors
import com.selvotro.ui.theme.monoNumber
import com.selvotro.ui.theme.monoSmall

/**
 * Shows a mark, a label and a value, with ok taking precedence over critical in all three when
 * blocks. For example, ok=true with critical=true still gives a check and normal colours, while
 * ok=false with critical=false gives the warning mark in StatusColors.warn.
 */
@Composable
fun CapabilityRow(label: String, value: String, ok: Boolean, critical: Boolean = false) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            when {
                ok -> "✓"
                critical -> "✕"
                else -> "⚠"
            },
            Modifier.width(20.dp),
            color = when {
                ok -> StatusColors.ok
                critical -> MaterialTheme.colorScheme.error
                else -> StatusColors.warn
            },
        )
        // The fixed 112dp width keeps values lined up across stacked rows, and longer labels wrap
        // inside that width.
        Text(
            label,
            Modifier.width(112.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = monoSmall,
        )
        // weight(1f) gives the value whatever width is left after the 20dp mark and the 112dp
        // label.
        Text(
            value,
            Modifier.weight(1f),
            color = when {
                ok -> MaterialTheme.colorScheme.onSurface
                critical -> MaterialTheme.colorScheme.error
                else -> StatusColors.warn
            },
            style = monoSmall,
        )
    }
}

@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(12.dp)) {
            // The title is upper-cased at display time, so callers pass it in normal case.
            Text(
                title.uppercase(),
                Modifier.padding(bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
            )
            // Content runs inside the padded Column, so its children stack below the title.
            content()
        }
    }
}

/**
 * A null tint falls back to onSurface, and the 4dp vertical padding is added after any modifier
 * the caller passes.
 */
@Composable
fun StatCell(label: String, value: String, tint: Color? = null, modifier: Modifier = Modifier) {
    Column(modifier.padding(vertical = 4.dp)) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = monoSmall,
        )
        Text(
            value,
            fontWeight = FontWeight.Medium,
            style = monoNumber,
            color = tint ?: MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Each argument maps a label to a (value, tint) pair, for example "CPU" to ("8" to null). Every
 * cell gets weight 1f, so n cells split the width equally after the 8dp gaps, and no arguments
 * gives an empty row.
 */
@Composable
fun StatRow(vararg cells: Pair<String, Pair<String, Color?>>) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for ((label, valueAndTint) in cells) {
            StatCell(label, valueAndTint.first, valueAndTint.second, Modifier.weight(1f))
        }
    }
}

@Composable
fun <T> SettingDropdown(
    label: String,
    options: List<T>,
    selected: T?,
    enabled: Boolean,
    render: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Open/closed state is remembered for this call site, and the menu starts closed.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier) {
        Text(
            label,
            Modifier.padding(bottom = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = monoSmall,
        )
        Box {
            OutlinedButton(
                onClick = { expanded = true },
                Modifier.fillMaxWidth(),
                enabled = enabled && options.isNotEmpty(),
                shape = RoundedCornerShape(8.dp),
            ) {
                // render is called only for a non-null selection, and null shows a dash.
                Text(selected?.let(render) ?: "—", style = monoNumber, maxLines = 1)
            }
            // Placing the menu in the same Box as the button anchors it to the button.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(render(option), style = monoNumber) },
                        onClick = {
                            onSelect(option)
                            expanded = false
                        },
                    )
                }
            }
        }
    }
}

@Composable
fun WarningBanner(text: String, critical: Boolean = false) {
    // The same colour draws the text at full strength and the background at 14% alpha.
    val colour = if (critical) MaterialTheme.colorScheme.error else StatusColors.warn
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(colour.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
            .padding(10.dp),
    ) {
        Text(text, color = colour, style = monoSmall)
    }
}

@Composable
fun ListRow(onClick: () -> Unit, content: @Composable () -> Unit) {
    // clickable comes after padding, so the 4dp vertical margin is outside the touch area.
    Card(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
    ) {
        Box(Modifier.padding(12.dp)) { content() }
    }
}
