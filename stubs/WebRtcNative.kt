/*
 * Stand-in for WebRTC's native library, which does not load here: Robolectric shadows of the
 * native methods that local media reaches. Factories, sources and tracks get fresh non-zero
 * handles, and a native stream records the tracks added to it.
 */
package stubs

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoderFactory

/** The one source of native handles for every stand-in. */
val nativeHandles = AtomicLong()

@Implements(PeerConnectionFactory::class)
class ShadowPeerConnectionFactory {
    companion object {
        @JvmStatic
        @Implementation
        fun nativeCreatePeerConnectionFactory(
            context: Context?, options: PeerConnectionFactory.Options?, audioDeviceModule: Long,
            audioEncoderFactory: Long, audioDecoderFactory: Long, videoEncoderFactory: VideoEncoderFactory?,
            videoDecoderFactory: VideoDecoderFactory?, audioProcessing: Long, fecControllerFactory: Long,
            networkControllerFactory: Long, networkStatePredictorFactory: Long, neteqFactory: Long
        ): PeerConnectionFactory = ReflectionHelpers.callConstructor(
            PeerConnectionFactory::class.java,
            ClassParameter.from(Long::class.javaPrimitiveType, nativeHandles.incrementAndGet())
        )

        @JvmStatic
        @Implementation
        fun nativeCreateAudioSource(factory: Long, constraints: MediaConstraints?) = nativeHandles.incrementAndGet()

        @JvmStatic
        @Implementation
        fun nativeCreateAudioTrack(factory: Long, id: String?, source: Long) = nativeHandles.incrementAndGet()

        @JvmStatic
        @Implementation
        fun nativeCreateVideoSource(factory: Long, isScreencast: Boolean, alignTimestamps: Boolean) =
            nativeHandles.incrementAndGet()

        @JvmStatic
        @Implementation
        fun nativeCreateVideoTrack(factory: Long, id: String?, source: Long) = nativeHandles.incrementAndGet()
    }
}

@Implements(MediaStream::class)
class ShadowMediaStream {
    companion object {
        /** The track handles added to each native stream, in order. */
        val tracks = ConcurrentHashMap<Long, MutableList<Long>>()

        private fun add(stream: Long, track: Long) = tracks.getOrPut(stream) { mutableListOf() }.add(track)

        @JvmStatic
        @Implementation
        fun nativeAddAudioTrackToNativeStream(stream: Long, track: Long) = add(stream, track)

        @JvmStatic
        @Implementation
        fun nativeAddVideoTrackToNativeStream(stream: Long, track: Long) = add(stream, track)
    }
}
