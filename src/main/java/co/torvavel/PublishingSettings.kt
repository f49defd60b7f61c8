/*
 * Publishing state as JSON, which holds only the microphone's publishing settings.
 */
package co.torvavel

import kotlinx.serialization.Serializable

@Serializable
data class PublishingSettings(val microphone: MicrophonePublishingSettings)
