package com.selvotro.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.selvotro.RecordingService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Binds to [RecordingService] and exposes the bound instance as a [StateFlow].
 * Also starts the service in the foreground for recording.
 */
public class RecorderController(private val context: Context) {
    private val _service = MutableStateFlow<RecordingService?>(null)

    /** The bound recorder, or null while unbound. */
    public val service: StateFlow<RecordingService?> = _service.asStateFlow()

    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Throws ClassCastException unless the service returns its LocalBinder.
            _service.value = (binder as RecordingService.LocalBinder).service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // bound stays true here; the binding is still registered, so this connection is called
            // again if the service comes back.
            _service.value = null
        }
    }

    /** Bind to the recorder; does nothing if already bound. */
    public fun bind() {
        if (bound) return
        // bound takes bindService's result, so a failed bind leaves it false and the next bind()
        // call tries again.
        bound = context.bindService(Intent(context, RecordingService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    public fun unbind() {
        if (!bound) return
        // Cleared before unbindService, so if that call throws, the controller still counts as
        // unbound and bind() can run again.
        bound = false
        _service.value = null
        try { context.unbindService(connection) } catch (_: IllegalArgumentException) { /* already gone */ }
    }

    /** Starts the recording service in the foreground with the start action. */
    public fun startForegroundRecording() {
        context.startForegroundService(Intent(context, RecordingService::class.java).setAction("com.selvotro.START"))
    }
}
