package co.torvavel

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A change to settings of type T. Only the fields it sets are written.
 */
@Serializable(with = UpdateSerializer::class)
interface Update<T>

/**
 * Writes and reads an update as T, so an update's JSON is the partial settings JSON.
 */
@Suppress("UNCHECKED_CAST")
class UpdateSerializer<T>(private val serializer: KSerializer<T>) : KSerializer<Update<T>> {
    override val descriptor: SerialDescriptor = serializer.descriptor

    override fun serialize(encoder: Encoder, value: Update<T>) =
        encoder.encodeSerializableValue(serializer, value as T)

    override fun deserialize(decoder: Decoder): Update<T> =
        decoder.decodeSerializableValue(serializer) as Update<T>
}

@Serializable
@JvmInline
value class StateBoolean(val value: Boolean) : Update<StateBoolean>
