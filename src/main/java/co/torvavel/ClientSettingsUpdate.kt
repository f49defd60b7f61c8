/*
 * The settings a join may carry: optional input and publishing changes, each written as partial
 * settings JSON. The object serializer is the generated one, reached by delegation.
 */
package co.torvavel

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class ClientSettingsUpdate(
    val inputs: Update<InputSettingsUpdate>? = null,
    val publishing: Update<PublishingSettingsUpdate>? = null
)

object ClientSettingsUpdateSerializer : KSerializer<ClientSettingsUpdate> by ClientSettingsUpdate.serializer()
