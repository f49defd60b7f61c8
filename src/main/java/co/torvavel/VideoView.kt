package co.torvavel

import android.content.Context
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

class VideoView(context: Context) : SurfaceViewRenderer(context) {
    companion object {
        /**
         * The EGL context shared by every view and by the capturers of CallClient.
         */
        val eglBase: EglBase = EglBase.create()
    }
}
