package co.torvavel

/**
 * What the engine answers to a join: the participants in the call at that moment.
 */
class CallJoinData(json: String) {
    val participants: Participants = toParticipants(json)
}
