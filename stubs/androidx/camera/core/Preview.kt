// Stand-in for CameraX on a machine without a camera: the preview use case hands the
// stand-in's solid frame to the surface provider once bound.
package androidx.camera.core

class Preview private constructor(val targetRotation: Int) : UseCase() {
    var surfaceProvider: SurfaceProvider? = null
        private set

    fun interface SurfaceProvider {
        fun onSurfaceRequested(frameColor: Int)
    }

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        private var targetRotation = 0

        fun setTargetRotation(rotation: Int) = apply { targetRotation = rotation }

        fun build() = Preview(targetRotation)
    }
}
