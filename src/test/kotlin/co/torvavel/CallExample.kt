/*
 * Plays a whole call, from device listing to destroy, and only prints: nothing is asserted, so its
 * output is read rather than checked. Two cameras, a wired headset input and a built-in speaker
 * output are set up first. This gives availableDevices one device of each kind and gives camera
 * input cameras to open.
 */
package co.torvavel

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.media.AudioDeviceInfo
import android.media.AudioManager
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import stubs.addCamera

/**
 * The library's example: a whole call of two clients on the stand-ins, printing what comes back
 * and the events that reach the first client's listener. Run by the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class CallExample {
    @Test
    fun call() {
        val context = RuntimeEnvironment.getApplication()
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT)
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK)
        val audioManager = shadowOf(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        audioManager.setInputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()))
        audioManager.setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))

        // Only the first client has a listener, so the other client's joins, publishing and
        // leaving show up as participant events on it.
        val listener = Recorder()
        val client = CallClient(context).apply { addListener(listener) }
        val other = CallClient(context)
        // Idles first so the step's events print with it, then clears them so each event prints
        // only once.
        fun show(what: String, value: Any?) {
            idleMain()
            println("$what: $value")
            listener.events.forEach { (name, event) -> println("    event $name: $event") }
            listener.events.clear()
        }
        // Both clients join this URL and so are in one call.
        val url = "https://calls.example/room"
        val publish = PublishingSettingsUpdate(MicrophonePublishingSettingsUpdate(isPublishing = StateBoolean(true)))

        show("devices", client.availableDevices())
        show("joined", runBlocking { client.join(url) }.participants)
        show("the other client joined", runBlocking { other.join(url) }.participants)
        // Turning the camera on starts camera capture, which needs the cameras added above.
        val inputs = InputSettingsUpdate(CameraInputSettingsUpdate(StateBoolean(true)), MicrophoneInputSettingsUpdate(StateBoolean(true)))
        show("inputs", runBlocking { client.updateInputs(inputs) })
        show("publishing", runBlocking { client.updatePublishing(publish) })
        show("the other client published", runBlocking { other.updatePublishing(publish) })
        show("participants", client.participants())
        show("state", client.callState())
        other.leave()
        show("the other client left", other.callState())
        client.leave()
        show("left", client.callState())
        client.onDestroy()
        other.onDestroy()
        show("destroyed", "both clients")
    }
}
