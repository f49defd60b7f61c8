/*
 * Partial input changes, with nested camera and microphone updates whose null fields are not
 * written. Each class is itself an Update, so it is written as the matching partial InputSettings
 * JSON, for example {"microphone":{"isEnabled":true}} with the camera left out.
 */
package co.torvavel

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class InputSettingsUpdate(
    val camera: Update<CameraInputSettingsUpdate>? = null,
    val microphone: Update<MicrophoneInputSettingsUpdate>? = null
) : Update<InputSettingsUpdate>

@Serializable
data class CameraInputSettingsUpdate(
    val isEnabled: Update<@Contextual StateBoolean>? = null
) : Update<CameraInputSettingsUpdate>

@Serializable
data class MicrophoneInputSettingsUpdate(
    val isEnabled: Update<@Contextual StateBoolean>? = null
) : Update<MicrophoneInputSettingsUpdate>
