/*
 * Serializable microphone publishing state, with non-null send settings and two flags.
 */
package co.torvavel

import kotlinx.serialization.Serializable

@Serializable
data class MicrophonePublishingSettings(
    val isPublishing: Boolean,
    val sendSettings: AudioSendSettings,
    val enableInputOnPublish: Boolean,
)
