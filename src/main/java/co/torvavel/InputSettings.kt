/*
 * Current camera and microphone input state, with one enabled flag each, read from JSON.
 */
package co.torvavel

import kotlinx.serialization.Serializable

@Serializable
data class InputSettings(val camera: CameraInputSettings, val microphone: MicrophoneInputSettings)

@Serializable
data class CameraInputSettings(val isEnabled: Boolean)

@Serializable
data class MicrophoneInputSettings(val isEnabled: Boolean)
