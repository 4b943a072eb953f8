// Stand-in for CameraX on a machine without a camera: the common type of the use cases
// that ProcessCameraProvider binds.
package androidx.camera.core

abstract class UseCase
