/*
 * Wraps a native call engine, loaded from a shared library and reached through an opaque handle
 * that the constructor obtains from nativeInit. Each settings call serializes its argument to
 * JSON, runs the native call on the Default dispatcher and decodes the JSON reply. Native events
 * come in through eventListener as a JSON array, are decoded on the main thread and are passed to
 * every registered CallClientListener. The companion holds camera state shared by every instance:
 * the enumerator, the active capturer, one SurfaceTextureHelper and a weak context reference. A
 * CallClient must be constructed before enumerateDevices or getUserMedia runs, because only the
 * constructor sets that context.
 */
package co.torvavel

import android.content.Context
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Capturer
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.MediaStream
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoTrack

class CallClient(appContext: Context) {
    /**
     * Stays 0 until the constructor stores the value from nativeInit, and onDestroy sets it back
     * to 0; every native call except nativeCleanup passes it.
     */
    private var nativeHandle = 0L
    private var appContext: Context
    /**
     * Declared nullable but always assigned in init, so the ?. calls on it never skip in practice.
     */
    private var listeners: MutableList<CallClientListener>? = null
    private val logTag = "CallClient"

    /**
     * The companion is also the events handler passed to createCapturer, so camera callbacks land
     * in the overrides below.
     */
    companion object : CameraVideoCapturer.CameraEventsHandler {
        /**
         * Uses the same EglBase held by VideoView, so capture and rendering share one EGL context.
         */
        var eglBase: EglBase = VideoView.eglBase
        var videoCapturer: VideoCapturer? = null
        lateinit var enumerator: CameraEnumerator
        /**
         * Set only in the CallClient constructor, so reading it earlier throws
         * UninitializedPropertyAccessException; if the context has been collected, get() returns
         * null and the system-service casts in enumerateDevices throw.
         */
        lateinit var contextLeak: WeakReference<Context>
        var surfaceTextureHelper: SurfaceTextureHelper?

        init {
            // Runs when the class is loaded, so the library is in place before the constructor
            // calls nativeInit.
            System.loadLibrary("daily-android-sdk")
            // One capture thread is created for the process, and every capturer initialized in
            // getUserMedia reuses it.
            surfaceTextureHelper =
                    SurfaceTextureHelper.create("VideoCapturerThread", eglBase.eglBaseContext)
        }

        /**
         * Stops and disposes any current capturer so at most one camera stays open; the new
         * capturer is returned, not stored, so callers must assign it, and it needs enumerator to
         * be set already.
         */
        fun createCameraCapturer(deviceId: String): VideoCapturer {
            videoCapturer?.stopCapture()
            videoCapturer?.dispose()
            videoCapturer = null

            return enumerator.createCapturer(deviceId, this@Companion)
        }

        @JvmStatic
        @Synchronized
        fun enumerateDevices(): String {
            val audioManager = contextLeak.get()?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val cameraManager = contextLeak.get()?.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Only built-in mics advance this counter, so two built-in mics are suffixed 1 and 2,
            // while wired or Bluetooth names carry no number.
            var deviceId = 1
            val devicesList = mutableListOf<MediaDeviceInfo>()

            val audioInputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            for (device in audioInputDevices) {
                var name = ""
                when (device.type) {
                    AudioDeviceInfo.TYPE_BUILTIN_MIC -> name = "${device.productName} Built-in Microphone ${deviceId++}"
                    AudioDeviceInfo.TYPE_WIRED_HEADSET -> name = "${device.productName} Wired Microphone"
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> name = "${device.productName} Bluetooth Microphone"
                }
                // Any device type not matched above leaves the name empty and is left out of the
                // list.
                if (name.isNotEmpty()) {
                    // The id is the AudioDeviceInfo id as text; the second field is always empty.
                    devicesList.add(MediaDeviceInfo(device.id.toString(), "", "audioinput", name))
                }
            }
            val audioOutputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            for (device in audioOutputDevices) {
                var name = ""
                when (device.type) {
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> name = "${device.productName} Built-in Speaker"
                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> name = "${device.productName} Earphone Speaker"
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> name = "${device.productName} Bluetooth Speaker"
                    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> name = "${device.productName} Bluetooth Speaker"
                }
                if (name.isNotEmpty()) {
                    devicesList.add(MediaDeviceInfo(device.id.toString(), "", "audiooutput", name))
                }
            }
            // Camera lookup is wrapped so that a failure only drops the video entries and the
            // audio devices are still returned; it also replaces the shared enumerator.
            try {
                enumerator =
                        if (Camera2Enumerator.isSupported(contextLeak.get()))
                            Camera2Enumerator(contextLeak.get())
                        else Camera1Enumerator()
                // The camera name doubles as its device id, which is what getUserMedia matches
                // against deviceId.exact.
                for (name in enumerator.deviceNames) {
                    devicesList.add(
                            MediaDeviceInfo(
                                    name,
                                    "",
                                    "videoinput",
                                    if (enumerator.isFrontFacing(name)) "Front Camera" else "Back Camera"
                            )
                    )
                }
            } catch (exception: Exception) {
                Log.e("StaticCallClient", "enumerate CameraList exception: $exception")
            }
            val devicesString = Json.encodeToString(devicesList)
            Log.d("StaticCallClient", devicesString)
            return devicesString
        }

        @JvmStatic
        @Synchronized
        fun getUserMedia(
                peerConnectionFactory: PeerConnectionFactory,
                nativeStream: Long,
                jsonConstraints: String
        ) {
            // Wraps an existing native stream pointer; an audio track is added before the
            // constraints are parsed, so a parse failure leaves the stream holding only audio.
            val mediaStream = MediaStream(nativeStream)
            Log.d("StaticCallClient", "json constraints: $jsonConstraints")
            val audioMediaConstraints = org.webrtc.MediaConstraints()
            val audioSource: AudioSource? = peerConnectionFactory.createAudioSource(audioMediaConstraints)
            val uuid = UUID.randomUUID().toString()
            val localAudioTrack: AudioTrack? = peerConnectionFactory.createAudioTrack(uuid, audioSource)
            mediaStream.addTrack(localAudioTrack)
            val mediaConstraints = Json.decodeFromString<MediaConstraints>(jsonConstraints)
            Log.d("StaticCallClient", "media constraints: $mediaConstraints")

            val cameraId = mediaConstraints.video?.deviceId?.exact
            val facingMode = mediaConstraints.video?.facingMode
            val frameRate = mediaConstraints.video?.frameRate
            val width = mediaConstraints.video?.width
            val height = mediaConstraints.video?.height
            enumerator = if (Camera2Enumerator.isSupported(contextLeak.get())) Camera2Enumerator(contextLeak.get()) else Camera1Enumerator()
            val deviceNames = enumerator.deviceNames
            if (cameraId != null) {
                // single throws NoSuchElementException when no name, or more than one, equals the
                // id, so the video track is never created in that case.
                val selectedCameraName = deviceNames.single { deviceName -> deviceName == cameraId }
                Log.d("StaticCallClient", "Selected camera is $selectedCameraName")
                videoCapturer = createCameraCapturer(selectedCameraName)
            } else {
                // The loop does not stop at a match, so the last camera whose facing matches wins.
                // A null facingMode compares against false and picks back cameras; if nothing
                // matches, videoCapturer keeps its earlier value.
                enumerator.deviceNames.forEach {
                    if (enumerator.isFrontFacing(it) == (facingMode?.ideal == FacingMode.user)) {
                        videoCapturer = createCameraCapturer(it)
                    }
                }
            }
            val videoSource = peerConnectionFactory.createVideoSource(/* isScreencast = */ false, /* alignTimestamps = */true)
            val videoTrack: VideoTrack? = peerConnectionFactory.createVideoTrack(UUID.randomUUID().toString(), videoSource)
            // All capturers share the companion's SurfaceTextureHelper, and frames are pushed into
            // this new source's observer.
            videoCapturer?.initialize(surfaceTextureHelper, contextLeak.get(), videoSource.capturerObserver)
            // Missing ideals are passed as 0, e.g. only width 1280 gives (1280, 0, 0); toInt drops
            // any fractional part of the frame rate.
            videoCapturer?.changeCaptureFormat(width?.ideal ?: 0, height?.ideal ?: 0, frameRate?.ideal?.toInt() ?: 0)
            mediaStream.addTrack(videoTrack)
        }

        /**
         * Logs the resolved capture format by reading private fields through reflection; only
         * Camera2Capturer is inspected, and lookup failures are swallowed so capture goes on.
         */
        override fun onFirstFrameAvailable() {
            try {
                if (videoCapturer is Camera2Capturer) {
                    // currentSession is looked up on the superclass of Camera2Capturer, and
                    // captureFormat on the session's own class.
                    val currentSessionObject = readFieldValue(Camera2Capturer::class.java.superclass, videoCapturer, "currentSession")
                    val captureFormat =
                            if (currentSessionObject == null) null
                            else readFieldValue(currentSessionObject.javaClass, currentSessionObject, "captureFormat")
                                    as? CameraEnumerationAndroid.CaptureFormat
                    Log.d("StaticCallClient", "Resolved width:${captureFormat?.width} height:${captureFormat?.height} fps:${captureFormat?.framerate}")
                }
            } catch (e: NoSuchFieldException) {
                // Logging the resolved format is best-effort only.
            } catch (e: RuntimeException) {
            }
        }

        override fun onCameraError(error: String?) {

        }

        override fun onCameraDisconnected() {

        }

        override fun onCameraFreezed(error: String?) {

        }

        override fun onCameraOpening(cameraName: String?) {

        }

        override fun onCameraClosed() {

        }

        // Reads a declared (possibly private) field through reflection.
        @Throws(NoSuchFieldException::class)
        private fun readFieldValue(clazz: Class<*>?, target: Any?, fieldName: String): Any? {
            // A null class yields null rather than an exception; a missing field is rethrown
            // carrying only its name, and an access failure becomes a RuntimeException, which
            // onFirstFrameAvailable also catches.
            return try {
                val field = clazz?.getDeclaredField(fieldName)
                field?.isAccessible = true
                field?.get(target)
            } catch (e: NoSuchFieldException) {
                throw NoSuchFieldException(fieldName)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            }
        }
    }

    /**
     * Initializes the WebRTC factory and the listener list first, then blocks the calling thread
     * until nativeInit returns, so a constructed client always has its handle.
     */
    init {
        this.appContext = appContext
        val initializationOptions =
                PeerConnectionFactory.InitializationOptions
                        .builder(appContext)
                        .createInitializationOptions()
        PeerConnectionFactory.initialize(initializationOptions)
        listeners = Collections.synchronizedList(ArrayList<CallClientListener>())
        runBlocking {
            withContext(Dispatchers.Default) {
                contextLeak = WeakReference(appContext)
                nativeHandle = nativeInit(appContext)
            }
        }
    }

    /**
     * With null settings, null is passed to nativeJoin; otherwise the settings are encoded with
     * ClientSettingsUpdateSerializer. The native string reply is wrapped in CallJoinData.
     */
    suspend fun join(
            url: String,
            clientSettings: ClientSettingsUpdate? = null
    ): CallJoinData {
        return coroutineScope {
            val clientSettingsJson: String?
            if (clientSettings != null) {
                clientSettingsJson = Json.encodeToString(ClientSettingsUpdateSerializer, clientSettings)
                Log.d("dailyJoin", "joining options: $clientSettingsJson")
            } else {
                clientSettingsJson = null
            }
            val joinResult = async(Dispatchers.Default) {
                nativeJoin(
                        nativeHandle,
                        /*meetingUrl=*/ url,
                        /*clientSettings=*/ clientSettingsJson
                )
            }.await()
            CallJoinData(joinResult)
        }
    }

    suspend fun updateInputs(inputSettings: Update<InputSettingsUpdate>): InputSettings {
        return coroutineScope {
            val json = Json.encodeToString(UpdateSerializer(InputSettingsUpdate.serializer()), inputSettings)
            val inputSettingsResponse = async(Dispatchers.Default) {
                // This resolves to the two-argument external updateInputs, not to the suspend
                // method of the same name.
                updateInputs(nativeHandle, json)
            }.await()
            // ignoreUnknownKeys lets extra fields in the reply pass; publishing replies use the
            // default Json, so unknown keys there throw SerializationException.
            Json { ignoreUnknownKeys = true }.decodeFromString<InputSettings>(inputSettingsResponse)
        }
    }

    /**
     * Runs the native call on the caller's thread, with no dispatcher switch.
     */
    fun inputs(): InputSettings =
            Json { ignoreUnknownKeys = true }.decodeFromString<InputSettings>(nativeInputs(nativeHandle))

    suspend fun updatePublishing(
            publishSettings: Update<PublishingSettingsUpdate>,
            inputSettings: Update<InputSettingsUpdate>? = null,
    ): PublishingSettings {
        return coroutineScope {
            val publishSettingsUpdateJson = Json.encodeToString(UpdateSerializer(PublishingSettingsUpdate.serializer()), publishSettings)
            Log.d(logTag, "Update publishing: $publishSettingsUpdateJson")

            // Left null when no input update is given, and the null is passed on to the native
            // call.
            val inputs: String? = inputSettings?.let {
                Json.encodeToString(UpdateSerializer(InputSettingsUpdate.serializer()), inputSettings)
            }

            val publishSettingsResponse = async(Dispatchers.Default) {
                updatePublishing(nativeHandle, publishSettingsUpdateJson, inputs)
            }.await()
            Log.d(logTag, "Returned publishing: $publishSettingsResponse")
            return@coroutineScope Json.decodeFromString<PublishingSettings>(publishSettingsResponse)
        }
    }

    fun publishing(): PublishingSettings =
            Json.decodeFromString<PublishingSettings>(nativePublishing(nativeHandle))

    fun participants(): Participants =
            toParticipants(nativeParticipants(nativeHandle))

    /**
     * The native int is used as an enum ordinal, so a value outside CallState's range throws
     * ArrayIndexOutOfBoundsException.
     */
    fun callState(): CallState = CallState.values()[nativeCallState(nativeHandle)]

    /**
     * A listener that is already registered is not added again, so each listener is notified once
     * per event.
     */
    fun addListener(callClientListener: CallClientListener) {
        if (listeners?.contains(callClientListener) == false) {
            listeners?.add(callClientListener)
        }
    }

    fun removeListener(callClientListener: CallClientListener) {
        if (listeners?.contains(callClientListener) == true) {
            listeners?.remove(callClientListener)
        }
    }

    /**
     * Each event is a JSON array of [name, payload]; decoding and delivery run in a new MainScope
     * coroutine on the main thread, and unrecognised names are ignored.
     */
    fun eventListener(jsonEvent: String) {
        MainScope().launch {
            val jsonResponse = Json.parseToJsonElement(jsonEvent).jsonArray
            when (jsonResponse[0].jsonPrimitive.content) {
                "participant-joined" -> {
                    onParticipantJoined(Json.decodeFromString<Participant>(jsonResponse[1].jsonObject.toString()))

                }
                "participant-updated" -> {
                    onParticipantUpdated(Json.decodeFromString<Participant>(jsonResponse[1].jsonObject.toString()))
                }
                "call-state-updated" -> {
                    // The payload is a string whose content is itself JSON, e.g. "2" decodes to 2
                    // and selects CallState.values()[2].
                    onCallStateUpdated(CallState.values()[Json.decodeFromString(jsonResponse[1].jsonPrimitive.content)])
                }
                "inputs-updated" -> {
                    onInputsUpdated(
                            Json { ignoreUnknownKeys = true }.decodeFromString<InputSettings>(jsonResponse[1].jsonObject.toString())
                    )
                }
                "error-callback" -> {
                    // Error payloads are plain strings passed to listeners unchanged.
                    onError(jsonResponse[1].jsonPrimitive.content)
                }
                "publishing-updated" -> {
                    onPublishingUpdated(
                            Json.decodeFromString<PublishingSettings>(jsonResponse[1].jsonObject.toString())
                    )
                }
                "participant-left" -> {
                    onParticipantLeft(Json.decodeFromString<Participant>(jsonResponse[1].jsonObject.toString()))
                }
            }
        }
    }

    fun availableDevices(): AvailableDevices =
            Json { ignoreUnknownKeys = true }.decodeFromString<AvailableDevices>(nativeAvailableDevices(nativeHandle))

    /**
     * These dispatchers lock on the CallClient instance, so deliveries never overlap and each
     * listener callback runs while that lock is held.
     */
    @Synchronized
    fun onParticipantJoined(participant: Participant) {
        listeners?.forEach { it.onParticipantJoined(participant) }
    }

    @Synchronized
    private fun onParticipantUpdated(participant: Participant) {
        listeners?.forEach { it.onParticipantUpdated(participant) }
    }

    @Synchronized
    fun onError(message: String) {
        listeners?.forEach { it.onError(message) }
    }

    @Synchronized
    fun onCallStateUpdated(state: CallState) {
        listeners?.forEach { it.onCallStateUpdated(state) }
    }

    @Synchronized
    fun onInputsUpdated(inputSettings: InputSettings) {
        listeners?.forEach { it.onInputsUpdated(inputSettings) }
    }

    @Synchronized
    fun onPublishingUpdated(publishingSettings: PublishingSettings) {
        listeners?.forEach { it.onPublishingUpdated(publishingSettings) }
    }

    @Synchronized
    fun onParticipantLeft(participant: Participant) {
        listeners?.forEach { it.onParticipantLeft(participant) }
    }

    fun leave() {
        nativeLeave(nativeHandle)
    }

    /**
     * Removes the native listener before destroying the handle, then zeroes it. The capturer is
     * companion-wide, so this also stops a camera started for any other CallClient.
     */
    fun onDestroy() {
        nativeRemoveListener(nativeHandle)
        nativeDestroy(nativeHandle)
        nativeHandle = 0
        videoCapturer?.stopCapture()
        videoCapturer?.dispose()
        videoCapturer = null
        nativeCleanup()
    }

    /**
     * These bodies come from the library loaded in the companion init; every call except
     * nativeCleanup takes the handle.
     */
    private external fun nativeInit(context: Context): Long
    private external fun nativeJoin(handle: Long, url: String, clientSettings: String?): String
    private external fun updateInputs(handle: Long, inputSettings: String): String
    private external fun nativeInputs(handle: Long): String
    private external fun updatePublishing(handle: Long, publishSettings: String, inputSettings: String?): String
    private external fun nativePublishing(handle: Long): String
    private external fun nativeParticipants(handle: Long): String
    private external fun nativeAvailableDevices(handle: Long): String
    private external fun nativeCallState(handle: Long): Int
    private external fun nativeLeave(handle: Long)
    private external fun nativeRemoveListener(handle: Long)
    private external fun nativeDestroy(handle: Long)
    private external fun nativeCleanup()
}
