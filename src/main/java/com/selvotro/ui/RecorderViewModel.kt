/*
 * Connects the UI to a recording service through RecorderController, exposing the service's state
 * and the chosen RecordingConfig as one UiState flow plus a separate list of saved sessions. Each
 * time the controller publishes a service, the ViewModel copies that service's config, collects
 * its state and tries to start the preview. The preview starts only once a service, a surface and
 * granted permissions are all present and nothing is recording, so every input that fills one of
 * these retries it. Session scanning, repair and deletion do their file work on the IO dispatcher
 * and then rescan the datasets folder.
 */
package com.selvotro.ui

import android.app.Application
import android.view.Surface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selvotro.camera.CameraCatalog
import com.selvotro.camera.CaptureSizeSelector
import com.selvotro.camera.ExposureAdvisor
import com.selvotro.camera.ExposureMode
import com.selvotro.config.ColorMode
import com.selvotro.config.RecordingConfig
import com.selvotro.io.SessionRepair
import com.selvotro.io.SessionScanner
import com.selvotro.io.SessionSummary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import com.selvotro.camera.CaptureSize
import com.selvotro.ServiceState

class RecorderViewModel(app: Application) : AndroidViewModel(app) {

    private val controller = RecorderController(app)

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    private val _sessions = MutableStateFlow<List<SessionSummary>>(emptyList())
    val sessions: StateFlow<List<SessionSummary>> = _sessions.asStateFlow()

    private var stateJob: Job? = null
    private var previewSurface: Surface? = null

    init {
        controller.bind()
        viewModelScope.launch {
            controller.service.collect { service ->
                stateJob?.cancel()
                service ?: return@collect
                // The service's current config replaces any local config, so choices made before
                // binding are overwritten.
                _ui.value = _ui.value.copy(config = service.currentConfig)
                // The launch runs inside the collecting coroutine and is kept in stateJob, so the
                // next service emission can cancel exactly this collector.
                stateJob = launch { service.state.collect { onServiceState(it) } }
                preparePreview()
            }
        }
    }

    private fun onServiceState(state: ServiceState) {
        // Free space is read again on every state emission and falls back to 0 when external
        // storage is unavailable.
        _ui.value = _ui.value.copy(
            service = state,
            freeBytes = getApplication<Application>().getExternalFilesDir(null)?.usableSpace ?: 0L,
        )
    }

    // --- Permissions / preview --------------------------------------------------

    fun onPermissionsChanged(granted: Boolean) {
        _ui.value = _ui.value.copy(hasPermissions = granted)
        if (granted) preparePreview()
    }

    fun onPreviewSurface(surface: Surface?) {
        previewSurface = surface
        preparePreview()
    }

    /**
     * All three prerequisites must be present; the empty callback means the result of prepare is
     * not observed here.
     */
    private fun preparePreview() {
        val service = controller.service.value ?: return
        val surface = previewSurface ?: return
        // While the service is recording, config changes only update UiState and are not pushed to
        // the service.
        if (_ui.value.hasPermissions && !service.isRecording) {
            service.prepare(surface, _ui.value.config) { }
        }
    }

    // --- Configuration ----------------------------------------------------------

    private fun applyConfig(config: RecordingConfig) {
        _ui.value = _ui.value.copy(config = config)
        preparePreview()
    }

    fun selectCamera(id: String) {
        // An id not found in the service's camera list is ignored.
        val camera = _ui.value.service.cameras.firstOrNull { it.id == id } ?: return
        // When no default size is found, the previous width and height are kept; exposure always
        // returns to AutoLocked for a new camera.
        val size = CaptureSizeSelector.default(camera.yuvSizes)
        applyConfig(
            _ui.value.config.copy(
                cameraId = id,
                width = size?.width ?: _ui.value.config.width,
                height = size?.height ?: _ui.value.config.height,
                exposureMode = ExposureMode.AutoLocked,
            ),
        )
    }

    fun selectSize(size: CaptureSize) = applyConfig(
        _ui.value.config.copy(width = size.width, height = size.height),
    )

    fun selectFps(fps: Int) = applyConfig(_ui.value.config.copy(fps = fps))

    fun selectQuality(choice: QualityChoice) = applyConfig(
        _ui.value.config.copy(jpegQuality = choice.quality, encoding = choice.encoding),
    )

    fun selectImuRate(hz: Int) = applyConfig(_ui.value.config.copy(imuRateHz = hz))

    fun selectColorMode(mode: ColorMode) = applyConfig(_ui.value.config.copy(colorMode = mode))

    fun setRotationOverride(degrees: Int?) {
        // The rotation override lives only in UiState, so it does not re-prepare the preview.
        _ui.value = _ui.value.copy(rotationOverride = degrees)
    }

    // --- Exposure ---------------------------------------------------------------

    fun setManualExposure(exposureNs: Long) {
        val state = _ui.value
        // Manual exposure is skipped when there is no active camera or it reports no ISO range.
        val camera = state.activeCamera ?: return
        val isoRange = camera.isoRange ?: return
        val clamped = ExposureAdvisor.clampExposure(exposureNs, state.exposureRangeNs)
        // Non-positive readings mean the camera has not reported a value yet.
        val currentExposure = state.service.stats.exposureNs.takeIf { it > 0L } ?: clamped
        val currentIso = state.service.stats.iso.takeIf { it > 0 } ?: isoRange.first
        val manual = ExposureAdvisor.matchBrightness(currentExposure, currentIso, clamped, isoRange)
        val service = controller.service.value ?: return
        // Config records the manual mode only if the service accepts it; this path goes through
        // updateExposure, not prepare.
        if (service.updateExposure(manual)) {
            _ui.value = _ui.value.copy(config = _ui.value.config.copy(exposureMode = manual))
        }
    }

    fun setAutoExposure() {
        applyConfig(_ui.value.config.copy(exposureMode = ExposureMode.AutoLocked))
    }

    // --- Recording --------------------------------------------------------------

    fun startRecording() {
        val service = controller.service.value ?: return
        service.startRecording()
        // Foreground mode is requested only when the service reports that recording actually
        // began.
        if (service.isRecording) controller.startForegroundRecording()
    }

    fun stopRecording() {
        controller.service.value?.stopRecording()
        // Sessions are rescanned even when no service is bound.
        refreshSessions()
    }

    // --- Sessions ---------------------------------------------------------------

    fun refreshSessions() {
        viewModelScope.launch {
            val root = datasetsRoot()
            val list = withContext(Dispatchers.IO) { SessionScanner.scan(root) }
            _sessions.value = list
        }
    }

    fun datasetsRoot(): File =
        File(getApplication<Application>().getExternalFilesDir(null), "datasets")

    fun repairSession(summary: SessionSummary, onDone: (String) -> Unit) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { SessionRepair.repair(summary.dir) }
            // refreshSessions starts its own coroutine, so onDone can run before the new list is
            // published.
            refreshSessions()
            onDone("Repaired: kept ${result.framesKept} frames, discarded ${result.framesDiscarded}.")
        }
    }

    fun deleteSession(summary: SessionSummary) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { summary.dir.deleteRecursively() }
            refreshSessions()
        }
    }

    /** Builds the device-report JSON string. */
    fun deviceReportJson(): String =
        CameraCatalog.toJson(_ui.value.service.cameras)

    override fun onCleared() {
        // The controller is unbound before the base class finishes clearing the ViewModel.
        controller.unbind()
        super.onCleared()
    }
}
