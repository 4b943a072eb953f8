// Stand-in for CameraX on a machine without a camera: the preview area shows the frame
// that the bound preview hands it.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    val surfaceProvider = Preview.SurfaceProvider { frameColor -> setBackgroundColor(frameColor) }
}
