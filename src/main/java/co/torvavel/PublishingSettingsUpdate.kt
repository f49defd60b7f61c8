/*
 * A partial PublishingSettings: a null microphone is not written, so it keeps its value.
 */
package co.torvavel

import kotlinx.serialization.Serializable

@Serializable
data class PublishingSettingsUpdate(
    val microphone: Update<MicrophonePublishingSettingsUpdate>? = null
) : Update<PublishingSettingsUpdate>
