/*
 * Renders the recorder's capture screen in Compose from the view model's UI state, and sends
 * recording and setting changes back to the view model. The top-level composable chooses between a
 * side-by-side layout on wide landscape screens and a single scrolling column, with the camera
 * preview placed before the controls in both. The controls depend on the recording phase. While
 * recording they show live statistics, a blur gauge and warnings. Otherwise they show camera
 * capability, capture settings and a storage estimate. Manual exposure uses a slider that keeps
 * its dragged value locally and commits it to the camera only when the drag ends.
 */
package com.selvotro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvotro.camera.BlurVerdict
import com.selvotro.camera.CaptureSize
import com.selvotro.camera.ExposureMode
import com.selvotro.camera.Facing
import com.selvotro.camera.TimestampSource
import com.selvotro.config.ColorMode
import com.selvotro.io.StorageState
import com.selvotro.ui.components.CameraPreview
import com.selvotro.ui.components.CapabilityRow
import com.selvotro.ui.components.SectionCard
import com.selvotro.ui.components.SettingDropdown
import com.selvotro.ui.components.StatRow
import com.selvotro.ui.components.WarningBanner
import com.selvotro.ui.theme.StatusColors
import com.selvotro.ui.theme.monoNumber
import com.selvotro.ui.theme.monoSmall
import java.util.Locale

@Composable
fun CaptureScreen(vm: RecorderViewModel, onOpenSessions: () -> Unit) {
    // Collecting with lifecycle awareness recomposes the screen on each new UI state and stops
    // collecting while the host lifecycle is below its active state.
    val state by vm.ui.collectAsStateWithLifecycle()

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Both conditions must hold. For example, 700×400 dp is wide, but a 500×300 dp landscape
        // screen still gets the stacked layout.
        val wide = maxWidth > maxHeight && maxWidth > 600.dp
        if (wide) {
            Row(Modifier.fillMaxSize().padding(12.dp), Arrangement.Start, Alignment.Top) {
                // The two equal weights split the width in half, and the preview is centred
                // vertically in its half.
                Column(Modifier.weight(1f).padding(end = 12.dp), Arrangement.Center) {
                    Preview(vm, state)
                }
                // Only the controls scroll in the wide layout, so the preview stays in place.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    Controls(vm, state, onOpenSessions)
                }
            }
        } else {
            // Here the preview and controls scroll together as one column. Padding after
            // verticalScroll pads the scrolled content rather than the viewport.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            ) {
                Preview(vm, state)
                Controls(vm, state, onOpenSessions)
            }
        }
    }
}

@Composable
private fun Preview(vm: RecorderViewModel, state: UiState) {
    // Buffer size comes from the configured capture size. frontFacing is false when there is no
    // active camera. The surface created by the preview is passed to the view model through
    // onPreviewSurface.
    CameraPreview(
        bufferWidth = state.config.width,
        bufferHeight = state.config.height,
        sensorOrientation = state.service.sensorOrientation,
        frontFacing = state.activeCamera?.facing == Facing.FRONT,
        rotationOverride = state.rotationOverride,
        onSurface = vm::onPreviewSurface,
    )
}

@Composable
private fun Controls(vm: RecorderViewModel, state: UiState, onOpenSessions: () -> Unit) {
    // Only READY counts as idle. PREPARING, ERROR and PERMISSIONS are neither idle nor recording,
    // which disables the record button in those phases.
    val idle = state.phase == Phase.READY
    val recording = state.phase == Phase.RECORDING

    // Status line
    Row(
        Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // This when has no else branch, so it must cover every Phase. A new phase therefore needs
        // a label here before this compiles.
        val label = when (state.phase) {
            Phase.RECORDING -> "● RECORDING"
            Phase.READY -> "READY"
            Phase.PREPARING -> "PREPARING…"
            Phase.ERROR -> "ERROR"
            Phase.PERMISSIONS -> "PERMISSIONS NEEDED"
        }
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = when (state.phase) {
                // PREPARING and PERMISSIONS fall through to the idle colour.
                Phase.RECORDING -> StatusColors.recording
                Phase.READY -> StatusColors.ok
                Phase.ERROR -> MaterialTheme.colorScheme.error
                else -> StatusColors.idle
            },
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp,
        )
        // Cycles auto → 0 → 90 → 180 → 270 → auto.
        TextButton(onClick = {
            vm.setRotationOverride(
                when (state.rotationOverride) {
                    // Any value outside 0, 90 and 180 maps back to null, so 270 returns to auto.
                    // The button text shows the override as, for example, "90°", or "auto" when it
                    // is null.
                    null -> 0
                    0 -> 90
                    90 -> 180
                    180 -> 270
                    else -> null
                },
            )
        }) { Text("⟳ ${state.rotationOverride?.let { "$it°" } ?: "auto"}", style = monoSmall) }
        // Opening sessions goes through the caller's callback rather than the view model.
        TextButton(onClick = onOpenSessions) { Text("⊞") }
    }

    // A service error is shown as a critical banner in every phase, above both the live stats and
    // the settings.
    state.service.error?.let { WarningBanner(it, critical = true) }

    // Live stats (only while recording) or idle estimate
    if (recording) {
        // The settings dropdowns are composed only when not recording, so they cannot be used
        // during a session.
        LiveStats(state)
    } else {
        Capability(state)
        Settings(vm, state)
        IdleEstimate(state)
    }

    // Record / stop button
    Button(
        onClick = { if (recording) vm.stopRecording() else vm.startRecording() },
        modifier = Modifier.fillMaxWidth().height(58.dp).padding(top = 10.dp),
        enabled = idle || recording,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (recording) StatusColors.stop else StatusColors.record,
            contentColor = Color.White,
        ),
    ) {
        // The label and colours follow the same recording flag as onClick, so the button always
        // reads STOP when a press would stop.
        Text(
            if (recording) "STOP" else "RECORD",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
    }
}

@Composable
private fun Capability(state: UiState) {
    // When no camera is active, the whole capability card is skipped.
    val cam = state.activeCamera ?: return
    SectionCard("Capability") {
        CapabilityRow(
            "camera",
            cam.label,
            ok = true,
        )
        // Only a REALTIME source shares the IMU's clock; any other needs the offset.
        CapabilityRow(
            "timestamps",
            cam.timestampSource.name + if (cam.timestampSource == TimestampSource.REALTIME) " — shared clock" else " — offset applied, Kalibr needed",
            ok = cam.timestampSource == TimestampSource.REALTIME,
        )
        // This row is marked ok only when the service reports stabilisation as disabled.
        CapabilityRow(
            "stabilisation",
            if (state.service.stabilisationDisabled) "disabled" else "could NOT be disabled — data unusable for VI-SLAM",
            ok = state.service.stabilisationDisabled,
        )
        // Any aeLockMethod string other than the literal "pending" counts as ok.
        CapabilityRow("exposure", state.service.aeLockMethod, ok = state.service.aeLockMethod != "pending")
        CapabilityRow(
            "manual control",
            if (cam.hasManualSensor) "available" else "not offered by this camera",
            ok = cam.hasManualSensor,
        )
    }
}

@Composable
private fun Settings(vm: RecorderViewModel, state: UiState) {
    SectionCard("Capture") {
        // Options come from the service's camera list. The selection may be null when no camera is
        // active.
        SettingDropdown(
            label = "camera",
            options = state.service.cameras,
            selected = state.activeCamera,
            enabled = true,
            render = CameraSummaryLabel,
            onSelect = SelectCamera(vm),
            modifier = Modifier.fillMaxWidth(),
        )

        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The selected size is rebuilt from the configured width and height on every
            // recomposition.
            SettingDropdown(
                label = "resolution",
                options = state.sizeOptions,
                selected = CaptureSize(state.config.width, state.config.height),
                enabled = true,
                render = CaptureSizeLabel,
                onSelect = SelectCaptureSize(vm),
                modifier = Modifier.weight(1f),
            )
            SettingDropdown(
                label = "fps",
                options = state.fpsOptions,
                selected = state.config.fps,
                enabled = true,
                render = FpsLabel,
                onSelect = SelectFps(vm),
                modifier = Modifier.weight(1f),
            )
        }

        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This is null when the configured encoding and JPEG quality pair matches no entry in
            // QUALITY_CHOICES, and the dropdown then receives no selection.
            val curQuality = QUALITY_CHOICES.firstOrNull {
                it.encoding == state.config.encoding && it.quality == state.config.jpegQuality
            }
            SettingDropdown(
                label = "encoding",
                options = QUALITY_CHOICES,
                selected = curQuality,
                enabled = true,
                render = QualityChoiceLabel,
                onSelect = SelectQuality(vm),
                modifier = Modifier.weight(1f),
            )
            SettingDropdown(
                label = "imu rate",
                options = IMU_RATES,
                selected = state.config.imuRateHz,
                enabled = true,
                render = ImuRateLabel,
                onSelect = SelectImuRate(vm),
                modifier = Modifier.weight(1f),
            )
        }

        // Every ColorMode entry is offered.
        SettingDropdown(
            label = "pixels",
            options = ColorMode.entries,
            selected = state.config.colorMode,
            enabled = true,
            render = ColorModeLabel,
            onSelect = SelectColorMode(vm),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )

        // The encoding warning and colour note appear only when non-null, under the dropdowns.
        state.encodingWarning?.let { WarningBanner(it) }
        state.colorNote?.let { Text(it, Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = monoSmall) }

        // The exposure slider appears only when manual exposure is supported.
        if (state.supportsManualExposure) {
            ExposureControl(vm, state)
        }
    }
}

@Composable
private fun ExposureControl(vm: RecorderViewModel, state: UiState) {
    // The range is in nanoseconds. Its first and last values become the slider bounds.
    val range = state.exposureRangeNs
    // The slider works in milliseconds, not nanoseconds.
    val valueLoMs = ((range.first / 1e6).toFloat().coerceAtLeast(0.1f))
    // The bounds are clamped to 0.1 ms and 50 ms. For example, a range of 10_000 ns to 200_000_000
    // ns gives 0.01 ms raised to 0.1 ms and 200 ms lowered to 50 ms.
    val valueHiMs = ((range.last / 1e6).toFloat().coerceAtMost(50f))
    // This is null unless the configured exposure mode is Manual.
    val manual = state.config.exposureMode as? ExposureMode.Manual
    // In manual mode the configured exposure is shown. Otherwise the live measured exposure is
    // shown, clamped to the slider bounds. For example, 8_333_333 ns reads as about 8.33 ms.
    val currentMs = manual?.exposureNs?.let { (it / 1e6).toFloat() }
        ?: ((state.service.stats.exposureNs / 1e6).toFloat().coerceIn(valueLoMs, valueHiMs))

    // Track the dragged value locally; commit to the camera only on release.
    var dragged by remember { mutableStateOf<Float?>(null) }
    // While a drag is in progress its value takes precedence, so the label and thumb follow the
    // finger before the camera changes.
    val displayMs = dragged ?: currentMs

    Row(
        Modifier.fillMaxWidth().padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            "exposure",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = monoSmall,
        )
        // Locale.ROOT keeps the decimal point as '.' in every locale. The label depends on
        // isManualExposure, not on whether the config cast to Manual succeeded.
        Text(
            if (state.isManualExposure) "manual %.1f ms".format(Locale.ROOT, displayMs) else "auto",
            color = if (state.isManualExposure) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            style = monoNumber,
        )
        // The auto button is enabled only in manual mode.
        TextButton(enabled = state.isManualExposure, onClick = { vm.setAutoExposure() }) { Text("auto") }
    }
    // On release the dragged milliseconds become nanoseconds, so 8.5f becomes 8_500_000L. Clearing
    // dragged afterwards returns the display to the state value. A release with no drag commits
    // nothing.
    Slider(
        value = displayMs.coerceIn(valueLoMs, valueHiMs),
        onValueChange = { dragged = it },
        valueRange = valueLoMs..valueHiMs,
        onValueChangeFinished = {
            dragged?.let { vm.setManualExposure((it * 1_000_000).toLong()) }
            dragged = null
        },
    )
    // The hint text is shown whenever the control is visible, in both auto and manual mode.
    Text(
        "Shorter exposure means less motion blur and more sensor noise. ISO is raised to compensate.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = monoSmall,
    )
}

/** Pre-session storage estimates. */
@Composable
private fun IdleEstimate(state: UiState) {
    // Each pair's second element is an optional colour. Null leaves the default colour.
    SectionCard("Storage") {
        // Free space is in decimal gigabytes, so 12_345_678_901 bytes reads "12.3 GB". The runtime
        // estimate is rounded to whole minutes.
        StatRow(
            "rate" to Pair("%.0f MB/min".format(Locale.ROOT, state.config.estimatedMbPerMinute), null),
            "free" to Pair("%.1f GB".format(Locale.ROOT, state.freeBytes / 1e9), null),
            "runtime" to Pair("~%.0f min".format(Locale.ROOT, state.estimatedMinutesRemaining), null),
        )
    }
}

@Composable
private fun LiveStats(state: UiState) {
    // All live values come from a single stats snapshot in the current state.
    val s = state.service.stats
    SectionCard("Live") {
        // For example, 65_432 ms reads "65.4 s". The doubled %% prints a literal percent sign. The
        // dropped figure turns to the warning colour above 1%.
        StatRow(
            "elapsed" to Pair("%.1f s".format(Locale.ROOT, s.elapsedMs / 1000.0), null),
            "kept" to Pair("${s.framesWritten}", null),
            "dropped" to Pair("%d (%.1f%%)".format(Locale.ROOT, s.framesDropped, s.dropPercent), if (s.dropPercent > 1.0) StatusColors.warn else null),
        )
        // At 30 fps one frame's period is about 33.3 ms, so a mean encode time of 40 ms is shown
        // in the warning colour.
        StatRow(
            "camera" to Pair("%.1f Hz".format(Locale.ROOT, s.achievedFps), null),
            "imu" to Pair("%.1f Hz".format(Locale.ROOT, s.achievedImuRateHz), null),
            "encode" to Pair(
                "%.1f ms".format(Locale.ROOT, s.meanEncodeMs),
                // A per-frame encode time exceeding one frame's period means the
                // pipeline cannot hold the configured frame rate.
                if (s.meanEncodeMs > (1000.0 / state.config.fps)) StatusColors.warn else null,
            ),
        )
        // Exposure is converted from nanoseconds to milliseconds, and free space from bytes to
        // decimal gigabytes.
        StatRow(
            "exposure" to Pair("%.1f ms".format(Locale.ROOT, s.exposureNs / 1e6), null),
            "iso" to Pair("${s.iso}", null),
            "free" to Pair("%.1f GB".format(Locale.ROOT, s.freeBytes / 1e9), null),
        )

        BlurGauge(state)

        // The banner appears only when the thermal status reports itself as concerning, and it
        // shows that status's label.
        if (s.thermal.isConcerning) {
            WarningBanner("Thermal status: ${s.thermal.label}. The SoC is throttling; encode slows and frames drop.")
        }
        // Above 5% a banner is added. Between 1% and 5% only the colour of the dropped figure
        // changes.
        if (s.dropPercent > 5.0) {
            WarningBanner(
                "Dropping %.1f%% of frames. This configuration is beyond what this device sustains; the gap is contiguous, not interleaved.".format(Locale.ROOT, s.dropPercent),
            )
        }
        // Any other storage state shows no banner.
        when (s.storageState) {
            StorageState.WARN -> WarningBanner("Low space: under 2 GB free.")
            StorageState.STOP -> WarningBanner("Out of space. Recording stops.", critical = true)
            else -> Unit
        }
    }
}

/** Estimated motion blur, coloured by its verdict. */
@Composable
private fun BlurGauge(state: UiState) {
    // This reads the same stats snapshot as LiveStats.
    val s = state.service.stats
    val verdict = s.blurVerdict
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            "blur",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = monoSmall,
        )
        // For example, 3.2 px at 0.85 rad/s with SOFT reads "3.2 px  @ 0.85 rad/s  —  soft".
        Text(
            "%.1f px  @ %.2f rad/s  —  %s".format(Locale.ROOT, s.blurPixels, s.gyroRateRadPerSec, verdict.name.lowercase()),
            color = when (verdict) {
                // This when is exhaustive over the three verdicts, so each one has a fixed colour.
                BlurVerdict.SHARP -> StatusColors.ok
                BlurVerdict.SOFT -> StatusColors.warn
                BlurVerdict.BLURRED -> MaterialTheme.colorScheme.error
            },
            style = monoNumber,
        )
    }
}
