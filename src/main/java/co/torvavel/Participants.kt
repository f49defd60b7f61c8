package co.torvavel

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@Serializable
data class Participant(val id: String, val isLocal: Boolean, val publishing: PublishingSettings)

data class Participants(val local: Participant, val remote: Map<String, Participant>)

/**
 * Splits the engine's participants, an object keyed by participant id, into the local one and
 * the remote ones.
 */
fun toParticipants(json: String): Participants {
    val all = Json.decodeFromString<Map<String, Participant>>(json)
    return Participants(all.values.single { it.isLocal }, all.filterValues { !it.isLocal })
}
