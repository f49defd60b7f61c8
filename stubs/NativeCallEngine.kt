/*
 * Stand-in for the native call engine that CallClient loads, and for the call server behind it:
 * a Robolectric shadow of CallClient's native methods. Each client (one shadow, known to the
 * engine by its handle) keeps its call state, inputs, publishing and participant id; clients that
 * join one URL are in one call and see each other. Events reach the client's eventListener as
 * JSON arrays of [name, payload].
 */
package stubs

import android.content.Context
import co.torvavel.CallClient
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.webrtc.PeerConnectionFactory

@Implements(CallClient::class)
class ShadowCallClient {
    @RealObject
    private lateinit var callClient: CallClient
    private val id = UUID.randomUUID().toString()
    private var state = 0
    private var url: String? = null
    private var listening = true
    private var inputs = json("""{"camera":{"isEnabled":false},"microphone":{"isEnabled":false}}""")
    private var publishing =
        json("""{"microphone":{"isPublishing":false,"sendSettings":{"isStereo":false},"enableInputOnPublish":false}}""")

    companion object {
        private val calls = ConcurrentHashMap<String, MutableList<ShadowCallClient>>()
        private val roomUrl = Regex("https?://[^/]+/[^/].*")
        private const val CAMERA_CONSTRAINTS =
            """{"video":{"facingMode":{"ideal":"user"},"width":{"ideal":1280},"height":{"ideal":720},"frameRate":{"ideal":30}}}"""

        private fun json(text: String) = Json.parseToJsonElement(text).jsonObject

        /** Merges an update into settings key by key, down through nested objects. */
        private fun merge(settings: JsonObject, update: JsonObject): JsonObject =
            JsonObject(settings + update.mapValues { (key, value) ->
                val old = settings[key]
                if (old is JsonObject && value is JsonObject) merge(old, value) else value
            })
    }

    private fun send(name: String, payload: JsonElement) {
        if (listening) callClient.eventListener(JsonArray(listOf(JsonPrimitive(name), payload)).toString())
    }

    private fun moveTo(state: Int) {
        this.state = state
        send("call-state-updated", JsonPrimitive(state))
    }

    private fun seenBy(viewer: ShadowCallClient) = buildJsonObject {
        put("id", id)
        put("isLocal", viewer === this@ShadowCallClient)
        put("publishing", publishing)
    }

    private fun others() = url?.let { calls[it] }.orEmpty().filter { it !== this }

    private fun cameraOn() = inputs["camera"]?.jsonObject?.get("isEnabled")?.jsonPrimitive?.boolean == true

    private fun applyInputs(update: JsonObject) {
        val wasOn = cameraOn()
        inputs = merge(inputs, update)
        if (!wasOn && cameraOn()) {
            val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
            CallClient.getUserMedia(factory, nativeHandles.incrementAndGet(), CAMERA_CONSTRAINTS)
        }
        send("inputs-updated", inputs)
    }

    private fun applyPublishing(update: JsonObject) {
        publishing = merge(publishing, update)
        send("publishing-updated", publishing)
        others().forEach { it.send("participant-updated", seenBy(it)) }
    }

    private fun leaveCall() {
        val others = others()
        url?.let { calls[it]?.remove(this) }
        url = null
        others.forEach { it.send("participant-left", seenBy(it)) }
    }

    @Implementation
    fun nativeInit(context: Context) = nativeHandles.incrementAndGet()

    @Implementation
    fun nativeJoin(handle: Long, url: String, clientSettings: String?): String {
        if (!roomUrl.matches(url)) {
            val message = "Cannot join $url: not an http(s) room URL"
            send("error-callback", JsonPrimitive(message))
            throw IllegalArgumentException(message)
        }
        moveTo(1)
        val settings = clientSettings?.let { json(it) }
        settings?.get("inputs")?.let { applyInputs(it.jsonObject) }
        settings?.get("publishing")?.let { applyPublishing(it.jsonObject) }
        this.url = url
        calls.getOrPut(url) { mutableListOf() }.add(this)
        moveTo(2)
        others().forEach { it.send("participant-joined", seenBy(it)) }
        return nativeParticipants(handle)
    }

    @Implementation
    fun updateInputs(handle: Long, inputSettings: String): String {
        applyInputs(json(inputSettings))
        return inputs.toString()
    }

    @Implementation
    fun nativeInputs(handle: Long) = inputs.toString()

    @Implementation
    fun updatePublishing(handle: Long, publishSettings: String, inputSettings: String?): String {
        inputSettings?.let { applyInputs(json(it)) }
        applyPublishing(json(publishSettings))
        return publishing.toString()
    }

    @Implementation
    fun nativePublishing(handle: Long) = publishing.toString()

    @Implementation
    fun nativeParticipants(handle: Long) =
        buildJsonObject { (others() + this@ShadowCallClient).forEach { put(it.id, it.seenBy(this@ShadowCallClient)) } }.toString()

    @Implementation
    fun nativeAvailableDevices(handle: Long): String {
        val devices = Json.parseToJsonElement(CallClient.enumerateDevices()).jsonArray
        return buildJsonObject {
            mapOf("camera" to "videoinput", "microphone" to "audioinput", "speaker" to "audiooutput").forEach { (key, kind) ->
                put(key, JsonArray(devices.filter { it.jsonObject["kind"]?.jsonPrimitive?.content == kind }))
            }
        }.toString()
    }

    @Implementation
    fun nativeCallState(handle: Long) = state

    @Implementation
    fun nativeLeave(handle: Long) {
        moveTo(3)
        leaveCall()
        moveTo(4)
    }

    @Implementation
    fun nativeRemoveListener(handle: Long) {
        listening = false
    }

    @Implementation
    fun nativeDestroy(handle: Long) = leaveCall()
}
