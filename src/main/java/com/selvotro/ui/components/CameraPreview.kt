package com.selvotro.ui.components

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat

/**
 * Renders the live camera output into a Compose-owned TextureView, sized to the displayed
 * aspect ratio and rotated for the current sensor/display orientation.
 * A Surface wrapping the TextureView's SurfaceTexture is handed to [onSurface] when available,
 * and null is passed when it is destroyed or the preview leaves composition.
 */
@Composable
fun CameraPreview(
    bufferWidth: Int,
    bufferHeight: Int,
    sensorOrientation: Int,
    frontFacing: Boolean,
    rotationOverride: Int? = null,
    onSurface: (Surface?) -> Unit,
    modifier: Modifier = Modifier,
    overlay: @Composable BoxScope.() -> Unit = {}
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // re-read the display rotation whenever the configuration changes
    val displayRotation = remember(configuration) { displayRotationDegrees(context) }

    val rotation = rotationOverride
        ?: PreviewGeometry.rotationDegrees(sensorOrientation, displayRotation, frontFacing)
    val displayedAspect = PreviewGeometry.displayedAspect(bufferWidth, bufferHeight, rotation)

    // mutable holder so the TextureView callbacks read the latest size after recomposition
    val params = remember { PreviewParams(bufferWidth, bufferHeight, rotation) }
    // These are written on every recomposition so that callbacks created earlier read the current
    // size and rotation.
    params.bufferWidth = bufferWidth
    params.bufferHeight = bufferHeight
    params.rotation = rotation

    // The listener is built once in the factory, so it must read the latest callback through this
    // state.
    val currentOnSurface by rememberUpdatedState(onSurface)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(displayedAspect)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                TextureView(ctx).apply {
                    surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                            // The buffer is sized to the camera dimensions before the Surface is
                            // handed out, so the producer's frames are not sized to the view.
                            st.setDefaultBufferSize(params.bufferWidth, params.bufferHeight)
                            applyTransform(this@apply, w, h, params)
                            currentOnSurface(Surface(st))
                        }

                        override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                            applyTransform(this@apply, w, h, params)
                        }

                        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                            currentOnSurface(null)
                            // Returning true lets the TextureView release the SurfaceTexture
                            // itself once listeners have been told the Surface is gone.
                            return true
                        }

                        override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
                    }
                }
            },
            update = { view ->
                view.surfaceTexture?.setDefaultBufferSize(params.bufferWidth, params.bufferHeight)
                applyTransform(view, view.width, view.height, params)
            }
        )
        // The overlay is drawn after the preview, so it sits on top.
        overlay()
    }

    // Leaving composition also clears the surface, so consumers may receive null twice, here and
    // from the destroyed callback.
    DisposableEffect(Unit) {
        onDispose { currentOnSurface(null) }
    }
}

private fun applyTransform(view: TextureView, viewW: Int, viewH: Int, p: PreviewParams) {
    val bufW = p.bufferWidth
    val bufH = p.bufferHeight
    val rotation = p.rotation
    val scale = PreviewGeometry.fitScale(viewW, viewH, bufW, bufH, rotation)
    // A non-positive fit scale leaves the view's previous transform in place.
    if (scale <= 0f) return

    // TextureView stretches the buffer to the view bounds by default, so the first scale undoes
    // that and later steps work in buffer pixels. For a 1920x1080 buffer in a 1080x1920 view, it
    // scales x by 1920/1080 and y by 1080/1920. The order of steps matters because rotation must
    // happen around the origin, after centering and before moving back to the view center.
    val m = Matrix().apply {
        // undo the default stretch to view bounds so the content is at buffer pixel size
        setScale(bufW.toFloat() / viewW, bufH.toFloat() / viewH)
        // center on the origin
        postTranslate(-bufW / 2f, -bufH / 2f)
        // apply the fit scale for the rotated frame
        postScale(scale, scale)
        // rotate for orientation
        postRotate(rotation.toFloat())
        // translate back to view center
        postTranslate(viewW / 2f, viewH / 2f)
    }
    view.setTransform(m)
}

private fun displayRotationDegrees(context: Context): Int =
    when (ContextCompat.getDisplayOrDefault(context).rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }
