// Stand-in for CameraX on a machine without a camera: a capture has no sensor to read, so
// it writes one plain solid frame of a phone camera's 4:3 proportions as the JPEG.
package androidx.camera.core

import android.graphics.Bitmap
import java.io.File
import java.util.concurrent.Executor

class ImageCapture private constructor(var targetRotation: Int, val captureMode: Int) : UseCase() {
    class Builder {
        private var targetRotation = 0
        private var captureMode = CAPTURE_MODE_MINIMIZE_LATENCY

        fun setTargetRotation(rotation: Int) = apply { targetRotation = rotation }

        fun setCaptureMode(mode: Int) = apply { captureMode = mode }

        fun build() = ImageCapture(targetRotation, captureMode)
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor()

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)

        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        executor.execute {
            val frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888)
            frame.eraseColor(FRAME_COLOR)
            try {
                options.file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            } catch (error: Exception) {
                callback.onError(ImageCaptureException("Cannot write ${options.file}", error))
                return@execute
            } finally {
                frame.recycle()
            }
            callback.onImageSaved(OutputFileResults())
        }
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        internal const val FRAME_WIDTH = 1280
        internal const val FRAME_HEIGHT = 960
        internal const val FRAME_COLOR = 0xFF5C7A8A.toInt()
    }
}
