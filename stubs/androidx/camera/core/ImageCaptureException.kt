// Stand-in for CameraX on a machine without a camera: a capture that could not be saved.
package androidx.camera.core

class ImageCaptureException(message: String?, cause: Throwable?) : Exception(message, cause)
