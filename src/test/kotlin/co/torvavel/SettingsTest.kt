/*
 * Checks that a publishing update's JSON is only the partial settings it sets and that it reads
 * back equal. Also checks that decoding a whole PublishingSettings refuses partial JSON and
 * unknown keys.
 */
package co.torvavel

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SettingsTest {
    private val serializer = UpdateSerializer(PublishingSettingsUpdate.serializer())

    @Test
    fun updateJsonIsThePartialSettingsJson() {
        val update = PublishingSettingsUpdate(
            MicrophonePublishingSettingsUpdate(
                isPublishing = StateBoolean(true),
                sendSettings = AudioSendSettingsUpdate(isStereo = StateBoolean(false))
            )
        )
        val json = Json.encodeToString(serializer, update)
        // Null fields with defaults are left out, and each StateBoolean is written as a bare
        // boolean.
        assertEquals("""{"microphone":{"isPublishing":true,"sendSettings":{"isStereo":false}}}""", json)
        assertEquals(update, Json.decodeFromString(serializer, json))
        // A partial JSON is no whole settings object, and one with an unknown key is refused too.
        assertThrows(SerializationException::class.java) { Json.decodeFromString<PublishingSettings>(json) }
        val whole = """{"microphone":{"isPublishing":true,"sendSettings":{"isStereo":false},"enableInputOnPublish":true}}"""
        assertEquals(AudioSendSettings(false), Json.decodeFromString<PublishingSettings>(whole).microphone.sendSettings)
        assertThrows(SerializationException::class.java) {
            // The only "}}" is at the end, so this adds "extra":1 at the top level, and Json's
            // defaults refuse unknown keys.
            Json.decodeFromString<PublishingSettings>(whole.replace("}}", "},\"extra\":1}"))
        }
    }
}
