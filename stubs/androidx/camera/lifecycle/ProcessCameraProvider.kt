// Stand-in for CameraX on a machine without a camera: shows the stand-in's solid frame on a
// bound preview; there is no device to fail.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    // A stand-in camera holds nothing between bindings: there is nothing to release.
    fun unbindAll() {
    }

    fun bindToLifecycle(owner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase?) {
        useCases.filterIsInstance<Preview>().forEach {
            it.surfaceProvider?.onSurfaceRequested(ImageCapture.FRAME_COLOR)
        }
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(instance)
    }
}
