/*
 * Shows a camera preview and analyzes frames for QR codes, handing each decoded text to onCode on
 * the main thread. When onCode returns true, the scanner closes. Analysis runs on a private
 * single-thread executor and is throttled to one frame per 150 ms. It is also paused while a
 * previous code is still being handled. The camera is bound asynchronously once the provider
 * future completes. Camera state errors, bind errors and analyzer exceptions all go through fail,
 * which closes the scanner and calls onProblem. The closed flag turns late callbacks into no-ops.
 */
package com.fenlefen.minedrop.android

import android.os.SystemClock
import android.util.Log
import android.util.Size
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class AndroidQrCamera(
    private val activity: ComponentActivity,
    view: PreviewView,
    private val onCode: (String) -> Boolean,
    private val onProblem: () -> Unit,
) : AutoCloseable {
    /**
     * Set once by close, and read by the analyzer, the provider listener and fail so that work
     * arriving after closing is dropped.
     */
    private val closed = AtomicBoolean(false)
    /**
     * True from the moment a decoded code is posted to the main thread until onCode returns.
     * Frames are skipped meanwhile, so only one code is in flight at a time.
     */
    private val pending = AtomicBoolean(false)
    private val executor = Executors.newSingleThreadExecutor()
    private var provider: ProcessCameraProvider? = null
    private var cameraState: LiveData<CameraState>? = null
    private val preview = Preview.Builder().build().apply { setSurfaceProvider(view.surfaceProvider) }
    /**
     * KEEP_ONLY_LATEST drops frames that arrive while analysis is busy. The target size is
     * 1280x720, falling back to the closest lower size, then a higher one.
     */
    private val analysis = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
        .setResolutionSelector(
            ResolutionSelector.Builder()
                .setResolutionStrategy(
                    ResolutionStrategy(
                        Size(1280, 720),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER,
                    ),
                )
                .build(),
        )
        .build()
    private val cameraObserver = Observer<CameraState> { state ->
        state.error?.let {
            fail(IllegalStateException("Camera state error ${it.code}", it.cause))
        }
    }

    init {
        // Read and written only inside the analyzer, which runs on the single executor thread. For
        // example, with a frame analyzed at 1000 ms, a frame at 1100 is skipped and one at 1150 is
        // analyzed.
        var lastFrame = 0L
        analysis.setAnalyzer(executor) { image ->
            try {
                val now = SystemClock.elapsedRealtime()
                // Skipping before reading planes avoids running the decoder at full rate.
                if (closed.get() || pending.get() || now - lastFrame < 150L) return@setAnalyzer
                lastFrame = now
                // The first plane of YUV_420_888 is luminance, which is all the decoder receives.
                val plane = image.planes.first()
                val decoded = AndroidQrCode.decodePlane(
                    plane.buffer,
                    image.width,
                    image.height,
                    plane.rowStride,
                    plane.pixelStride,
                    image.cropRect,
                )
                // compareAndSet lets only one frame claim the slot, even if several frames decode.
                if (decoded != null && pending.compareAndSet(false, true)) {
                    activity.mainExecutor.execute {
                        try {
                            // Closed is checked again because close may run between posting and
                            // execution.
                            if (!closed.get() && onCode(decoded)) close()
                        } catch (error: Exception) {
                            fail(error)
                        } finally {
                            // Reset in finally so that a throwing onCode does not leave frames
                            // skipped.
                            pending.set(false)
                        }
                    }
                }
            } catch (error: Exception) {
                // Posted to the main thread so that close and onProblem run there, as in other
                // failure paths.
                activity.mainExecutor.execute { fail(error) }
            } finally {
                // The image is closed on every path, including early returns; otherwise CameraX
                // delivers no further frames.
                image.close()
            }
        }
        val future = ProcessCameraProvider.getInstance(activity)
        future.addListener({
            // If closed before the provider is ready, nothing is bound and provider stays null.
            if (closed.get()) return@addListener
            try {
                val cameraProvider =
                    future.get().also { provider = it }
                // Back camera preferred, front camera used when no back camera exists.
                val selector = if (cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                    CameraSelector.DEFAULT_BACK_CAMERA
                } else {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                }
                val camera = cameraProvider.bindToLifecycle(activity, selector, preview, analysis)
                // Observed with the activity as owner, so the observer also stops when the
                // activity is destroyed.
                cameraState = camera.cameraInfo.cameraState.also { it.observe(activity, cameraObserver) }
            } catch (error: Exception) {
                fail(error)
            }
        }, activity.mainExecutor)
    }

    /**
     * Treats bind and runtime errors as terminal: the scanner closes itself
     * and reports the problem to the caller.
     */
    private fun fail(error: Exception) {
        // Errors after closing are neither logged nor reported.
        if (closed.get()) return
        Log.w("MineDropQr", "Camera scan could not continue", error)
        close()
        onProblem()
    }

    override fun close() {
        // compareAndSet makes the teardown run at most once, whether triggered by onCode, fail or
        // the caller.
        if (!closed.compareAndSet(false, true)) return
        cameraState?.removeObserver(cameraObserver)
        analysis.clearAnalyzer()
        // Remove exactly the use cases owned by this scanner.
        provider?.unbind(preview, analysis)
        // Shutdown lets an in-progress analysis finish but accepts no new tasks.
        executor.shutdown()
    }
}
