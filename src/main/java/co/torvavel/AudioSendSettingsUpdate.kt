/*
 * A partial AudioSendSettings: a null isStereo is not written, so that setting keeps its value.
 */
package co.torvavel

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class AudioSendSettingsUpdate(
    val isStereo: Update<@Contextual StateBoolean>? = null
) : Update<AudioSendSettingsUpdate>
