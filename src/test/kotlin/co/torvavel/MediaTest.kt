/*
 * Tests device listing and local media: the labels and ids that availableDevices gives, how
 * getUserMedia picks a camera and capture format from constraints JSON, and how camera input
 * starts a capturer that onDestroy stops. getUserMedia, videoCapturer and surfaceTextureHelper are
 * static members of CallClient, so they are shared by every client. Capture starts on the helper's
 * looper, so awaitCamera idles that looper before any capturer field is read.
 */
package co.torvavel

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioSystem
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.setField
import org.webrtc.Camera2Capturer
import org.webrtc.PeerConnectionFactory
import stubs.ShadowMediaStream
import stubs.addCamera
import stubs.nativeHandles

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val client = CallClient(RuntimeEnvironment.getApplication())

    /**
     * Cameras 0 and 2 face back and camera 1 faces front, so a front request has one choice and
     * the two back cameras differ only by id.
     */
    init {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        addCamera("2", CameraCharacteristics.LENS_FACING_BACK)
    }

    /**
     * videoCapturer is static, so each test's client is destroyed to keep a capturer from
     * outliving the test.
     */
    @After
    fun destroy() = client.onDestroy()

    /** Runs getUserMedia on a fresh stream and answers the tracks added to it. */
    private fun getUserMedia(video: String): List<Long> {
        // A new handle from the shared counter, so no earlier tracks are recorded for this stream.
        val stream = nativeHandles.incrementAndGet()
        CallClient.getUserMedia(PeerConnectionFactory.builder().createPeerConnectionFactory(), stream, """{"video":$video}""")
        awaitCamera()
        return ShadowMediaStream.tracks.getValue(stream)
    }

    private fun awaitCamera() = shadowOf(CallClient.surfaceTextureHelper!!.handler.looper).idle()

    /** The camera and the format the capturer was last asked for. */
    private fun capture() = listOf("cameraName", "width", "height", "framerate").map { getField<Any>(CallClient.videoCapturer, it) }

    @Test
    fun availableDevicesListsTheKnownTypes() {
        val audioManager = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Robolectric's builder maps a type to an output port; a built-in mic needs its input port type.
        fun devices(vararg types: Int) = types.map { type ->
            AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
                if (type == AudioDeviceInfo.TYPE_BUILTIN_MIC) setField(getField(it, "mPort"), "mType", AudioSystem.DEVICE_IN_BUILTIN_MIC)
            }
        }
        shadowOf(audioManager).setInputDevices(
            devices(
                AudioDeviceInfo.TYPE_BUILTIN_MIC, AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_BUILTIN_MIC,
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            )
        )
        shadowOf(audioManager).setOutputDevices(
            devices(
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
            )
        )
        val devices = client.availableDevices()
        // The USB device is missing from the list, so only known input types are listed, and the
        // two built-in mics are numbered in order.
        assertEquals(
            listOf("Built-in Microphone 1", "Built-in Microphone 2", "Wired Microphone", "Bluetooth Microphone"),
            devices.microphone.map { it.label.removePrefix("robolectric ") }
        )
        // Wired headphones are missing from the list, and the Bluetooth SCO and A2DP outputs are
        // both labelled Bluetooth Speaker.
        assertEquals(
            listOf("Built-in Speaker", "Earphone Speaker", "Bluetooth Speaker", "Bluetooth Speaker"),
            devices.speaker.map { it.label.removePrefix("robolectric ") }
        )
        assertEquals(listOf("Back Camera", "Front Camera", "Back Camera"), devices.camera.map { it.label })
        assertEquals(listOf("0", "1", "2"), devices.camera.map { it.deviceId })
    }

    @Test
    fun getUserMediaPicksTheCameraAndFormat() {
        // The exact id picks camera 2, and two tracks are added to the stream.
        assertEquals(2, getUserMedia("""{"deviceId":{"exact":"2"},"frameRate":{"ideal":29.97}}""").size)
        // Width and height that are not set come out as 0, and a frameRate of 29.97 is cut to 29.
        assertEquals(listOf("2", 0, 0, 29), capture())
        getUserMedia("""{"facingMode":{"ideal":"user"},"width":{"ideal":1280},"height":{"ideal":720}}""")
        // facingMode user picks camera 1, the only front camera; with no frameRate, the capturer
        // gets 0.
        assertEquals(listOf("1", 1280, 720, 0), capture())
        getUserMedia("{}")
        // With no constraints at all, the capturer is on camera 2.
        assertEquals("2", capture()[0])
        // An exact id that no camera has throws rather than falling back to another camera.
        assertThrows(NoSuchElementException::class.java) { getUserMedia("""{"deviceId":{"exact":"9"}}""") }
    }

    @Test
    fun cameraInputStartsACapturerThatDestroyStops() {
        runBlocking { client.updateInputs(InputSettingsUpdate(camera = CameraInputSettingsUpdate(StateBoolean(true)))) }
        awaitCamera()
        val capturer = CallClient.videoCapturer as Camera2Capturer
        // Camera input asks for camera 1 at 1280x720 and 30 fps.
        assertEquals(listOf("1", 1280, 720, 30), capture())
        CallClient.onFirstFrameAvailable()
        // The resolved format is 1280x720, one of the camera's sizes, with the camera's 15 to 30
        // fps range.
        assertEquals("Resolved width:1280 height:720 fps:[15.0:30.0]", ShadowLog.getLogsForTag("StaticCallClient").last().msg)
        client.onDestroy()
        assertNull(CallClient.videoCapturer)
        // The old capturer's session is gone too, so capture stopped.
        assertNull(getField(capturer, "currentSession"))
    }
}
