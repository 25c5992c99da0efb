// Stand-in for org.webrtc, the native call engine, which cannot load on a JVM. Only the members
// that NativeCallCoordinator and PeerObserver call. Offers and answers are session descriptions
// listing the tracks added; set descriptions report success; once both sides' descriptions are
// set, the observer gets the remote tracks, a local ICE candidate and CONNECTED. No media flows.
package org.webrtc

import android.content.Context
import android.view.View

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)
    val mandatory = mutableListOf<KeyValuePair>()
    val optional = mutableListOf<KeyValuePair>()
}

class DataChannel
class MediaStream
interface VideoSink
interface CapturerObserver

open class MediaStreamTrack(val kind: String, val id: String) {
    var enabled = true
        private set
    fun setEnabled(value: Boolean): Boolean { enabled = value; return true }
    fun dispose() = Unit
}

class AudioTrack(id: String) : MediaStreamTrack("audio", id)

class VideoTrack(id: String) : MediaStreamTrack("video", id) {
    val sinks = mutableListOf<VideoSink>()
    fun addSink(sink: VideoSink) { sinks += sink }
}

class AudioSource { fun dispose() = Unit }

class VideoSource {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
    fun dispose() = Unit
}

class RtpReceiver(private val track: MediaStreamTrack?) { fun track(): MediaStreamTrack? = track }

class RtpTransceiver(val receiver: RtpReceiver)

class EglBase private constructor() {
    interface Context
    val eglBaseContext: Context = object : Context {}
    companion object { @JvmStatic fun create(): EglBase = EglBase() }
}

class SurfaceTextureHelper private constructor(val name: String) {
    fun dispose() = Unit
    companion object {
        @JvmStatic fun create(name: String, context: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper(name)
    }
}

/** A plain dark View standing where the native renderer draws video frames. */
class SurfaceViewRenderer(context: Context) : View(context), VideoSink {
    init { setBackgroundColor(android.graphics.Color.rgb(16, 16, 16)) }
    var mirror = false
        private set
    fun init(context: EglBase.Context?, events: Any?) = Unit
    fun setEnableHardwareScaler(enabled: Boolean) = Unit
    fun setMirror(value: Boolean) { mirror = value }
    fun release() = Unit
}

interface CameraVideoCapturer {
    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

/** Lists one front camera, so video can start. */
class Camera2Enumerator(context: Context) {
    val deviceNames: Array<String> = arrayOf("front")
    fun isFrontFacing(name: String): Boolean = name == "front"
    fun createCapturer(name: String, events: Any?): CameraVideoCapturer = object : CameraVideoCapturer {
        var capturing = false
        override fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) = Unit
        override fun startCapture(width: Int, height: Int, framerate: Int) { capturing = true }
        override fun stopCapture() { capturing = false }
        override fun dispose() { capturing = false }
    }
}

class DefaultVideoEncoderFactory(context: EglBase.Context?, intelVp8: Boolean, h264HighProfile: Boolean)
class DefaultVideoDecoderFactory(context: EglBase.Context?)

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder { fun createInitializationOptions() = InitializationOptions() }
        companion object { @JvmStatic fun builder(context: Context) = Builder() }
    }

    class Builder {
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(config, observer)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)
    fun createVideoSource(screencast: Boolean) = VideoSource()
    /**
     * The source is ignored here, so the track never receives frames.
     */
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id)

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) = Unit
        @JvmStatic fun builder() = Builder()
    }
}

class PeerConnection(val config: RTCConfiguration, private val observer: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    class IceServer(val urls: List<String>, val username: String, val password: String) {
        class Builder(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(value: String) = apply { username = value }
            fun setPassword(value: String) = apply { password = value }
            fun createIceServer() = IceServer(urls, username, password)
        }
        companion object { @JvmStatic fun builder(urls: List<String>) = Builder(urls) }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.PLAN_B
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onStandardizedIceConnectionChange(newState: IceConnectionState)
        fun onConnectionChange(newState: PeerConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>)
        fun onTrack(transceiver: RtpTransceiver)
    }

    private val tracks = mutableListOf<MediaStreamTrack>()
    private val remoteKinds = mutableSetOf<String>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var connected = false
    private var closed = false
    private val candidates = mutableListOf<IceCandidate>()

    fun addTrack(track: MediaStreamTrack?, streamIds: List<String>) {
        track?.let { tracks += it }
        observer.onRenegotiationNeeded()
    }

    // The description lists one media line per track added.
    private fun describe(type: SessionDescription.Type) = SessionDescription(
        type,
        "v=0\r\no=- ${System.identityHashCode(this)} 2 IN IP4 127.0.0.1\r\ns=-\r\n" +
            tracks.joinToString("") { "m=${it.kind} 9 UDP/TLS/RTP/SAVPF 0\r\na=msid:messes ${it.id}\r\n" }
    )

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (closed) sdpObserver.onCreateFailure("closed") else sdpObserver.onCreateSuccess(describe(SessionDescription.Type.OFFER))
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (closed || remote == null) sdpObserver.onCreateFailure("no remote offer")
        else sdpObserver.onCreateSuccess(describe(SessionDescription.Type.ANSWER))
    }

    /**
     * Always stores the description and reports success, unlike the library, which checks the SDP
     * and the signaling state and can call onSetFailure. In the library these callbacks also
     * arrive on its signaling thread, not synchronously on the caller's thread as here.
     */
    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        local = sdp
        sdpObserver.onSetSuccess()
        negotiated()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        remote = sdp
        sdpObserver.onSetSuccess()
        negotiated()
    }

    /**
     * Takes any candidate without parsing it. The result is false only after close or dispose.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean { candidates += candidate; return !closed }

    /**
     * Once both descriptions are set, this reports one loopback host candidate and CONNECTED at
     * once, with no gathering or connectivity checks. The library connects only after real ICE
     * checks succeed. Remote tracks come only from the media lines matched in the remote SDP.
     */
    private fun negotiated() {
        val remoteSdp = remote?.description ?: return
        if (local == null || closed) return
        Regex("m=(audio|video) ").findAll(remoteSdp).map { it.groupValues[1] }.forEach { kind ->
            if (remoteKinds.add(kind)) {
                val track = if (kind == "video") VideoTrack("remote-video") else AudioTrack("remote-audio")
                observer.onTrack(RtpTransceiver(RtpReceiver(track)))
            }
        }
        if (connected) return
        connected = true
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    fun close() { closed = true }
    fun dispose() { closed = true }
}
