/*
 * Partial microphone publishing settings: every field is nullable and defaults to null, so any
 * subset can be set.
 */
package co.torvavel

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class MicrophonePublishingSettingsUpdate(
    val isPublishing: Update<@Contextual StateBoolean>? = null,
    val sendSettings: Update<AudioSendSettingsUpdate>? = null,
    val enableInputOnPublish: Update<@Contextual StateBoolean>? = null
) : Update<MicrophonePublishingSettingsUpdate>
