/*
 * JSON-serializable audio send settings holding one stereo flag, which publishing settings nest as
 * sendSettings.
 */
package co.torvavel

import kotlinx.serialization.Serializable

@Serializable
data class AudioSendSettings(val isStereo: Boolean)
