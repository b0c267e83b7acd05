/*
 * Stand-in for the parts of Android that act on the app from outside, played as the system would:
 * the permission dialog's answer, the compositor handing the preview its SurfaceTexture and reporting its size changes, the
 * delivery of a foreground-service start to the running service, and the passing of time, which
 * under Robolectric moves only when the device clock and Compose's frame clock are advanced.
 */
package com.selvotro.stubs

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.os.IBinder
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.isRoot
import com.selvotro.MainActivity
import com.selvotro.RecordingService
import java.time.Duration
import org.robolectric.Shadows.shadowOf

class Host(private val compose: AndroidComposeTestRule<*, MainActivity>) {

    private val activity: MainActivity get() = compose.activity

    /** The user grants every permission the open dialog asks for. */
    fun grantPermissions() {
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        compose.waitForIdle()
    }

    /** The compositor makes the preview's surface available and reports each change of its size. */
    fun attachPreview() {
        runUntil { find(activity.window.decorView) != null }
        val view = preview()
        val texture = SurfaceTexture(0)
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(
            texture, view.width.coerceAtLeast(1), view.height.coerceAtLeast(1),
        )
        view.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                view.surfaceTextureListener!!.onSurfaceTextureSizeChanged(texture, right - left, bottom - top)
            }
        }
        compose.waitForIdle()
    }

    /** The camera preview's view. */
    fun preview(): TextureView = find(activity.window.decorView)!!

    /** The grant and the preview surface, then the device runs until the capture screen is READY. */
    fun startCapture() {
        grantPermissions()
        attachPreview()
        runUntil { "READY" in texts() }
    }

    /** The running RecordingService, as the system holds it. */
    fun service(): RecordingService {
        var service: RecordingService? = null
        activity.bindService(Intent(activity, RecordingService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                service = (binder as RecordingService.LocalBinder).service
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        shadowOf(Looper.getMainLooper()).idle()
        return service ?: error("RecordingService did not bind.")
    }

    /** Hands each started-service intent for the recorder's START action to the running service. */
    fun deliverStartedServices() {
        val started = shadowOf(activity.application)
        while (true) {
            val intent = started.nextStartedService ?: break
            if (intent.action == RecordingService.ACTION_START) service().onStartCommand(intent, 0, 1)
        }
        compose.waitForIdle()
    }

    /** Lets [ms] pass on the device, at about the pace of real time so worker threads keep up. */
    fun run(ms: Long) {
        repeat((ms / STEP_MS).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(STEP_MS)
            compose.waitForIdle()
        }
    }

    /** Runs the device until [condition] holds; fails after [timeoutMs] of device time. */
    fun runUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        var waited = 0L
        while (!condition()) {
            check(waited < timeoutMs) { "Condition not met after $timeoutMs ms." }
            run(STEP_MS)
            waited += STEP_MS
        }
    }

    /** Every text on screen and in open dialogs, in layout order. */
    fun texts(): List<String> {
        compose.waitForIdle()
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    private fun find(view: View): TextureView? = when (view) {
        is TextureView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    private companion object {
        const val STEP_MS = 10L
    }
}
