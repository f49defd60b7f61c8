/*
 * Tests CallClient's calls and the events its listeners get, with two clients joining one URL so
 * that each sees the other as a remote participant. Recorder keeps every callback as a name and
 * value pair. joined() gives a client already in a call, with all recorded events cleared.
 * Listener events arrive through the main looper, so tests run idleMain before reading them.
 */
package co.torvavel

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Keeps each event a listener gets, as its name and value. */
class Recorder : CallClientListener {
    /**
     * Events are kept in arrival order, and tests compare whole lists, so any extra, missing or
     * reordered event fails them.
     */
    val events = mutableListOf<Pair<String, Any>>()
    override fun onParticipantJoined(participant: Participant) { events += "participant-joined" to participant }
    override fun onParticipantUpdated(participant: Participant) { events += "participant-updated" to participant }
    override fun onParticipantLeft(participant: Participant) { events += "participant-left" to participant }
    override fun onError(message: String) { events += "error-callback" to message }
    override fun onCallStateUpdated(state: CallState) { events += "call-state-updated" to state }
    override fun onInputsUpdated(inputSettings: InputSettings) { events += "inputs-updated" to inputSettings }
    override fun onPublishingUpdated(publishingSettings: PublishingSettings) { events += "publishing-updated" to publishingSettings }
}

/**
 * Runs every task queued on the main looper; without it, events from the step just taken may not
 * have reached the recorders yet.
 */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

@RunWith(RobolectricTestRunner::class)
class CallClientTest {
    // The camera is left null, so the update is written without it and the camera setting keeps
    // its value.
    private val microphoneOn = InputSettingsUpdate(microphone = MicrophoneInputSettingsUpdate(StateBoolean(true)))
    // Sets only the microphone's publishing flag; its send settings and other fields stay as they
    // are.
    private val publishMicrophone = PublishingSettingsUpdate(MicrophonePublishingSettingsUpdate(isPublishing = StateBoolean(true)))

    // Holds every recorder this test made, so joined() can also clear the events of clients that
    // joined earlier.
    private val recorders = mutableListOf<Recorder>()

    private fun client(): Pair<CallClient, Recorder> {
        val recorder = Recorder().also(recorders::add)
        return CallClient(RuntimeEnvironment.getApplication()).apply { addListener(recorder) } to recorder
    }

    /** A client that joined the call at url; every listener's events so far are cleared. */
    private fun joined(url: String) = client().also { (client, _) ->
        runBlocking { client.join(url) }
        // Delivers the join's events first, so the clear below removes them instead of letting
        // them arrive later in the test.
        idleMain()
        recorders.forEach { it.events.clear() }
    }

    private fun Recorder.names() = events.map { it.first }

    @Test
    fun startsInitialized() {
        assertEquals(CallState.initialized, client().first.callState())
    }

    @Test
    fun joinTellsListenersAndTheCall() {
        val (first, firstEvents) = joined("https://calls.test/join")
        val (second, secondEvents) = client()
        val joinData = runBlocking { second.join("https://calls.test/join", ClientSettingsUpdate(inputs = microphoneOn)) }
        idleMain()
        assertEquals(setOf(first.participants().local.id), joinData.participants.remote.keys)
        // The first client sees the second as the second sees itself, except that isLocal is
        // false, because isLocal is judged from the viewer.
        assertEquals(listOf("participant-joined" to joinData.participants.local.copy(isLocal = false)), firstEvents.events)
        // The inputs from the join settings are applied between the joining and joined states, so
        // their event falls between the two state events.
        assertEquals(listOf("call-state-updated", "inputs-updated", "call-state-updated"), secondEvents.names())
        assertEquals(true, second.inputs().microphone.isEnabled)
    }

    @Test
    fun joinFailsOnAUrlWithoutARoom() {
        val (client, recorder) = client()
        // Both URLs are refused: one has a scheme other than http(s), and the other is https with
        // an empty path. Each refusal also sends one error-callback event.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { client.join("ftp://calls.test/room") } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { client.join("https://calls.test/") } }
        idleMain()
        assertEquals(listOf("error-callback", "error-callback"), recorder.names())
        // A refused join leaves the state at initialized.
        assertEquals(CallState.initialized, client.callState())
    }

    @Test
    fun updateInputsMergesAndTellsListeners() {
        val (client, recorder) = client()
        val inputs = runBlocking { client.updateInputs(microphoneOn) }
        idleMain()
        // The camera flag keeps its starting value of false, because the update sets only the
        // microphone.
        assertEquals(InputSettings(CameraInputSettings(false), MicrophoneInputSettings(true)), inputs)
        assertEquals(inputs, client.inputs())
        assertEquals(listOf<Pair<String, Any>>("inputs-updated" to inputs), recorder.events)
    }

    @Test
    fun updatePublishingAppliesInputsFirstAndTellsTheCall() {
        val firstEvents = joined("https://calls.test/publish").second
        val (second, secondEvents) = joined("https://calls.test/publish")
        val stereo = PublishingSettingsUpdate(MicrophonePublishingSettingsUpdate(sendSettings = AudioSendSettingsUpdate(StateBoolean(true))))
        // runBlocking gives the last call's result, which is the publishing state after the stereo
        // update.
        val publishing = runBlocking {
            second.updatePublishing(publishMicrophone, microphoneOn)
            second.updatePublishing(stereo)
        }
        idleMain()
        // The first update's publishing flag survives the second update, which sets only stereo.
        assertEquals(MicrophonePublishingSettings(true, AudioSendSettings(true), false), publishing.microphone)
        assertEquals(publishing, second.publishing())
        assertEquals(true, second.inputs().microphone.isEnabled)
        // Passing microphoneOn with the first publishing update applies the inputs first, so
        // inputs-updated comes before that update's publishing-updated.
        assertEquals(listOf("inputs-updated", "publishing-updated", "publishing-updated"), secondEvents.names())
        assertEquals(listOf("participant-updated", "participant-updated"), firstEvents.names())
        assertEquals(publishing, (firstEvents.events.last().second as Participant).publishing)
    }

    @Test
    fun participantsAreTheLocalOneAndTheRemoteOnes() {
        val first = joined("https://calls.test/participants").first
        val participants = joined("https://calls.test/participants").first.participants()
        assertEquals(true, participants.local.isLocal)
        // The single remote entry is the first client's own participant, seen with isLocal false.
        assertEquals(first.participants().local.copy(isLocal = false), participants.remote.values.single())
    }

    @Test
    fun callStateFollowsJoinAndLeave() {
        val (client, recorder) = client()
        runBlocking { client.join("https://calls.test/state") }
        // This is checked before idleMain, so callState must already be joined when join returns,
        // not only once events are delivered.
        assertEquals(CallState.joined, client.callState())
        client.leave()
        idleMain()
        assertEquals(CallState.left, client.callState())
        // drop(1) leaves joining, joined, leaving and left: one state event each, in that order,
        // and no other event, since the join carried no settings.
        assertEquals(CallState.values().drop(1), recorder.events.map { it.second })
    }

    @Test
    fun listenersGetEachEventOnceUntilRemoved() {
        val (client, recorder) = client()
        val removed = Recorder()
        // client() already added this recorder; adding it again must still give one callback per
        // event.
        client.addListener(recorder)
        client.addListener(removed)
        client.removeListener(removed)
        // An unknown event name gives no callback and no error.
        client.eventListener("""["unknown-event",{}]""")
        // eventListener takes the raw [name, payload] JSON array; an error's payload is its
        // message string.
        client.eventListener("""["error-callback","failed"]""")
        idleMain()
        assertEquals(listOf<Pair<String, Any>>("error-callback" to "failed"), recorder.events)
        assertEquals(listOf<Pair<String, Any>>(), removed.events)
    }

    @Test
    fun leaveTellsTheOthers() {
        val firstEvents = joined("https://calls.test/leave").second
        val second = joined("https://calls.test/leave").first
        second.leave()
        idleMain()
        // participants() still gives the second client's own participant after it has left, and
        // the first client got that participant with isLocal false.
        assertEquals(listOf("participant-left" to second.participants().local.copy(isLocal = false)), firstEvents.events)
    }

    @Test
    fun destroyLeavesTheCall() {
        val firstEvents = joined("https://calls.test/destroy").second
        val second = joined("https://calls.test/destroy").first
        // The id is read before onDestroy, which makes the client leave the call without a leave()
        // call.
        val secondId = second.participants().local.id
        second.onDestroy()
        idleMain()
        assertEquals(listOf("participant-left"), firstEvents.names())
        assertEquals(secondId, (firstEvents.events.single().second as Participant).id)
    }
}
