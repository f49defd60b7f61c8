package co.torvavel

/**
 * Receives a client's events on the main thread, one callback at a time.
 */
interface CallClientListener {
    fun onParticipantJoined(participant: Participant)
    fun onParticipantUpdated(participant: Participant)
    fun onParticipantLeft(participant: Participant)
    fun onError(message: String)
    fun onCallStateUpdated(state: CallState)
    fun onInputsUpdated(inputSettings: InputSettings)
    fun onPublishingUpdated(publishingSettings: PublishingSettings)
}
