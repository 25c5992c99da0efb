/*
 * Runs one-to-one voice and video calls over WebRTC for an Android activity. The repository's
 * realtime channel carries the signalling, and its API supplies ICE servers and a per-chat signing
 * key. Outgoing calls go through start, prepare and sendOffer. An incoming call arrives as a
 * call.offer event and is held in pendingOffer until accept builds the peer and answers; later
 * offers, answers and ICE candidates come back through handle. Realtime events and most user
 * actions run on one worker thread, and the UI learns of each change to state through the changed
 * callback on the UI thread. Every outgoing signal is HMAC-signed with the chat key, and finish
 * tears down the WebRTC objects, audio route and foreground call service before clearing state.
 */
package net.selnotra.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Base64
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * One instance holds at most one call. state is null between calls and non-null from start, or
 * from an incoming offer, until the UI-thread step of finish.
 */
internal class NativeCallCoordinator(
    private val activity: Activity,
    private val repo: AppRepository,
    private val changed: () -> Unit
) {
    /**
     * This single thread orders event handling, peer setup and teardown, so handle, prepare and
     * finish never overlap. toggleMute and toggleSpeaker run on the caller's thread instead.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * The codec factories, the camera texture helper and both renderers share this EGL context.
     */
    private val egl = EglBase.create()
    private val factory: PeerConnectionFactory
    private var peer: PeerConnection? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioTrack: AudioTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    /**
     * Holds the chat key bytes used to sign signals. loadKey fetches it once per call and finish
     * clears it; until it is loaded, sendSignal drops every message.
     */
    private var authKey: ByteArray? = null
    /**
     * Becomes true once a remote description has been applied, and until then incoming ICE
     * candidates are queued in candidates. The candidates list also serves as the lock for both
     * fields.
     */
    private var remoteReady: Boolean = false
    private val candidates = mutableListOf<IceCandidate>()
    /**
     * finish sets this so that teardown runs once and so that peer callbacks already queued on the
     * worker do nothing. It is reset on the UI thread after teardown and again at each new call.
     */
    private val ending = AtomicBoolean(false)
    /**
     * Holds the latest offer from the caller until accept or a renegotiation applies it.
     */
    private var pendingOffer: SessionDescription? = null

    /**
     * This is volatile because the worker and UI paths both write it and the UI reads it after
     * each changed callback.
     */
    @Volatile
    var state: AndroidCallState? = null
        private set
    var localRenderer: SurfaceViewRenderer? = null
        private set
    var remoteRenderer: SurfaceViewRenderer? = null
        private set
    /**
     * The remote video track from onTrack is kept here so that a renderer created later can still
     * be attached to it.
     */
    private var remoteVideo: VideoTrack? = null

    /**
     * The factory must be initialized before the builder runs. Both codec factories share the EGL
     * context so the renderers can draw decoded frames.
     */
    init {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(activity).createInitializationOptions()
        )
        val encoderFactory = DefaultVideoEncoderFactory(egl.eglBaseContext, true, true)
        val decoderFactory = DefaultVideoDecoderFactory(egl.eglBaseContext)
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory()
        // Each realtime call event is moved onto the worker. Any exception thrown while handling
        // it becomes a status message through fail instead of escaping.
        repo.callEventListener = { event -> worker.execute { runCatching { handle(event) }.onFailure { fail(it) } } }
    }

    /**
     * Starts an outgoing call. It does nothing when the chat has no peer user, is a group, or a
     * call is already in state.
     */
    fun start(chat: Chat, video: Boolean) {
        val peerId = chat.peerUserId ?: return
        if (state != null || chat.isGroup) return
        // Clears a teardown flag that an earlier call's finish may still hold, so the new peer's
        // callbacks are not ignored.
        ending.set(false)
        startCallService(video)
        // A fresh random call id ties every later signal and reply to this call. Speaker and
        // camera default to on only for video calls.
        state = AndroidCallState(
            callId = UUID.randomUUID().toString(),
            chat = chat,
            peerId = peerId,
            incoming = false,
            video = video,
            statusText = "Подготовка звонка…",
            speakerOn = video,
            camera = video
        )
        notifyChanged()
        // Network fetches and peer creation happen on the worker. The offer goes out only after
        // prepare has added the local tracks, so those tracks appear in the SDP.
        worker.execute {
            runCatching {
                prepare(video)
                sendOffer(false)
            }.onFailure { fail(it) }
        }
    }

    /**
     * Answers the offer held in pendingOffer. It builds the peer and local media first, then
     * applies the remote offer and creates an answer from it.
     */
    fun accept() {
        worker.execute {
            val active = state ?: return@execute
            runCatching {
                startCallService(active.video)
                prepare(active.video)
                // When accept comes before any offer, this throws and fail shows the message as
                // status.
                val offer = checkNotNull(pendingOffer) { "Предложение звонка ещё не получено" }
                setRemote(offer)
                // The answer is sent from the SDP callback right after it is passed to
                // setLocalDescription, whose own result is not awaited.
                peer!!.createAnswer(object : SdpAdapter() {
                    override fun onCreateSuccess(sdp: SessionDescription) {
                        peer?.setLocalDescription(SdpAdapter(), sdp)
                        sendSignal(
                            "call.answer",
                            mapOf(
                                "description" to mapOf("type" to "answer", "sdp" to sdp.description),
                                "video" to active.video
                            )
                        )
                    }
                }, MediaConstraints())
                update("Соединение…")
            }.onFailure { fail(it) }
        }
    }

    /**
     * The signal must go out before finish, because sendSignal needs both state and the key, and
     * finish clears both.
     */
    fun reject() {
        worker.execute { sendSignal("call.reject"); finish() }
    }

    fun hangUp() {
        worker.execute { sendSignal("call.end"); finish() }
    }

    /**
     * muted still holds the old value at this point, so a muted call gets its audio track enabled
     * and an unmuted one gets it disabled. The flag is then flipped: muted false disables the
     * track and muted becomes true.
     */
    fun toggleMute() {
        audioTrack?.setEnabled(state?.muted == true)
        state = state?.copy(muted = !(state?.muted ?: false))
        notifyChanged()
    }

    fun isSpeakerActive(): Boolean = actualSpeakerRoute()

    /**
     * Flips the route based on what the audio system reports rather than on state. It then stores
     * the route actually reached, which can differ when the requested device is not available.
     */
    fun toggleSpeaker() {
        val enabled = !actualSpeakerRoute()
        setSpeakerRoute(enabled)
        state = state?.copy(speakerOn = actualSpeakerRoute())
        notifyChanged()
    }

    /**
     * Turning video on creates the camera track if needed, forces the speaker on and sends a new
     * offer so the peer receives the added track. Turning it off only disables the track and stops
     * capture, with no new offer.
     */
    fun toggleVideo() {
        worker.execute {
            runCatching {
                val enabled = !(state?.camera ?: false)
                if (enabled) {
                    startCallService(true)
                    ensureVideo()
                    capturer?.startCapture(640, 480, 24)
                    videoTrack?.setEnabled(true)
                } else {
                    videoTrack?.setEnabled(false)
                    // Stopping capture has its own wrapper so that a failure there does not skip
                    // the state update below.
                    runCatching { capturer?.stopCapture() }
                }
                if (enabled) setSpeakerRoute(true)
                state = state?.copy(video = enabled, speakerOn = actualSpeakerRoute(), camera = enabled)
                notifyChanged()
                // The offer has its own wrapper so that a renegotiation failure does not overwrite
                // the status through fail.
                if (enabled) runCatching { sendOffer(false) }
            }.onFailure { fail(it) }
        }
    }

    /**
     * An existing renderer is taken out of its old parent and returned, so the same surface can go
     * into a new layout. A new renderer is attached to remoteVideo if that track has already
     * arrived; otherwise onTrack attaches it later.
     */
    fun createRemoteRenderer(context: Context): SurfaceViewRenderer {
        remoteRenderer?.let { detachRenderer(it); return it }
        return SurfaceViewRenderer(context).also {
            it.init(egl.eglBaseContext, null)
            it.setEnableHardwareScaler(true)
            it.setMirror(false)
            remoteVideo?.addSink(it)
            remoteRenderer = it
        }
    }

    /**
     * The self-view is mirrored. The camera track is attached now if it exists, or later by
     * ensureVideo.
     */
    fun createLocalRenderer(context: Context): SurfaceViewRenderer {
        localRenderer?.let { detachRenderer(it); return it }
        return SurfaceViewRenderer(context).also {
            it.init(egl.eglBaseContext, null)
            it.setEnableHardwareScaler(true)
            it.setMirror(true)
            videoTrack?.addSink(it)
            localRenderer = it
        }
    }

    private fun detachRenderer(renderer: SurfaceViewRenderer) {
        (renderer.parent as? ViewGroup)?.removeView(renderer)
    }

    /**
     * Dispatches realtime call events. Apart from a first offer and ringing, each branch compares
     * the event's call id with state, so signals for other calls are ignored.
     */
    private fun handle(event: RealtimeEvent) {
        when (event.type) {
            "call.offer" -> {
                val chat = repo.chats.firstOrNull { it.id == event.chatId } ?: return
                val caller = event.fromUserId ?: event.senderId ?: return
                val offer = event.description ?: return
                // With no active call, this offer starts an incoming call that waits for accept.
                // The key is fetched now so that a reject can be signed.
                if (state == null) {
                    ending.set(false)
                    val callId = event.callId ?: return
                    val video = event.video == true
                    state = AndroidCallState(
                        callId = callId,
                        chat = chat,
                        peerId = caller,
                        incoming = true,
                        video = video,
                        statusText = if (video) "Входящий видеозвонок" else "Входящий звонок",
                        speakerOn = video,
                        camera = video
                    )
                    pendingOffer = SessionDescription(SessionDescription.Type.OFFER, offer.sdp)
                    loadKey(chat.id)
                    notifyChanged()
                } else if (state?.callId == event.callId) {
                    // Renegotiation after adding video or ICE restart.
                    pendingOffer = SessionDescription(SessionDescription.Type.OFFER, offer.sdp)
                    // Before accept there is no peer, so the newer offer just replaces the stored
                    // one and accept applies it later.
                    if (peer != null) {
                        setRemote(requireNotNull(pendingOffer))
                        createAndSendAnswer()
                    }
                }
            }
            "call.answer" -> {
                if (event.callId != state?.callId) return
                event.description?.let {
                    setRemote(SessionDescription(SessionDescription.Type.ANSWER, it.sdp))
                    update("Соединение…")
                }
            }
            "call.ice" -> {
                if (event.callId != state?.callId) return
                event.candidate?.let {
                    // Candidates can arrive before the remote description is set, and in that case
                    // addCandidate queues them.
                    addCandidate(IceCandidate(it.sdpMid, it.sdpMLineIndex, it.candidate))
                }
            }
            "call.ringing" -> update("Вызов доставлен…")
            "call.dismissed", "call.reject", "call.end" -> if (event.callId == state?.callId) finish()
            "call.resume" -> if (event.callId == state?.callId && state?.incoming == false) sendOffer(true)
        }
    }

    /**
     * Builds the peer for the current call in order: key, audio route, ICE servers from the API,
     * then the peer connection with its observer and the local audio track, plus video if
     * requested.
     */
    private fun prepare(video: Boolean) {
        val active = state ?: return
        loadKey(active.chat.id)
        setSpeakerRoute(video)
        state = state?.copy(speakerOn = actualSpeakerRoute())
        notifyChanged()
        val config = repo.api.request("/rtc/config", "GET", null, RtcConfigEnvelope::class.java)
        // A server entry's urls may be a single string or a list. Non-string items are skipped and
        // entries with no URL are left out; for example, urls ["a", 5] yields one URL.
        val servers = config.iceServers.mapNotNull { server ->
            val urls = when (val value = server.urls) {
                is String -> listOf(value)
                is List<*> -> value.filterIsInstance<String>()
                else -> emptyList()
            }
            if (urls.isEmpty()) null else PeerConnection.IceServer.builder(urls)
                .setUsername(server.username ?: "")
                .setPassword(server.credential ?: "")
                .createIceServer()
        }
        // Unified plan matches the addTrack and transceiver-based onTrack used here. Continual
        // gathering keeps collecting candidates after the first round.
        val rtcConfig = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // Observer callbacks arrive on WebRTC threads, so each one moves its work to the worker
        // and skips it once finish has started.
        peer = factory.createPeerConnection(rtcConfig, object : PeerObserver() {
            override fun onIceCandidate(candidate: IceCandidate) {
                worker.execute {
                    if (ending.get()) return@execute
                    sendSignal(
                        "call.ice",
                        mapOf(
                            "candidate" to mapOf(
                                "candidate" to candidate.sdp,
                                "sdpMid" to candidate.sdpMid,
                                "sdpMLineIndex" to candidate.sdpMLineIndex
                            )
                        )
                    )
                }
            }

            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                worker.execute {
                    if (ending.get()) return@execute
                    when (newState) {
                        PeerConnection.IceConnectionState.CONNECTED,
                        PeerConnection.IceConnectionState.COMPLETED -> {
                            // connectedAtMillis keeps the first connection time across reconnects,
                            // because the elvis operator fills it only while it is still null.
                            state = state?.copy(
                                statusText = "На связи",
                                connected = true, connectedAtMillis = state?.connectedAtMillis
                                    ?: System.currentTimeMillis()
                            )
                            notifyChanged()
                        }
                        // A failed ICE state makes whichever side sees it send an offer with an
                        // ICE restart.
                        PeerConnection.IceConnectionState.FAILED -> {
                            update("Восстанавливаем связь…")
                            sendOffer(true)
                        }
                        else -> Unit
                    }
                }
            }

            override fun onTrack(transceiver: RtpTransceiver) {
                worker.execute {
                    if (ending.get()) return@execute
                    val track = transceiver.receiver.track()
                    if (track is VideoTrack) {
                        remoteVideo = track
                        remoteRenderer?.let(track::addSink)
                    } else if (track is AudioTrack) {
                        track.setEnabled(true)
                    }
                }
            }
        }) ?: error("Не удалось создать WebRTC-соединение")

        // Audio is always sent, under fixed track and stream labels.
        audioSource = factory.createAudioSource(MediaConstraints())
        audioTrack = factory.createAudioTrack("messes-audio", audioSource)
        peer!!.addTrack(audioTrack, listOf("messes"))
        if (video) ensureVideo()
    }

    /**
     * Returns at once if a camera track already exists. Otherwise it prefers a front camera, falls
     * back to the first camera, throws when there is none, and starts capture at 640×480 and 24
     * fps.
     */
    private fun ensureVideo() {
        if (videoTrack != null) return
        val enumerator = Camera2Enumerator(activity)
        val camera = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
            ?: error("Камера недоступна")
        capturer = enumerator.createCapturer(camera, null)
        videoSource = factory.createVideoSource(false)
        val helper = SurfaceTextureHelper.create("messes-camera", egl.eglBaseContext).also { textureHelper = it }
        capturer!!.initialize(helper, activity, videoSource!!.capturerObserver)
        capturer!!.startCapture(640, 480, 24)
        videoTrack = factory.createVideoTrack("messes-video", videoSource)
        // The track is added to the peer only when a peer exists at this point.
        peer?.addTrack(videoTrack, listOf("messes"))
        localRenderer?.let(videoTrack!!::addSink)
    }

    /**
     * restart adds the IceRestart constraint to the offer. The offer's flags tell the peer whether
     * this is a resume and whether the call was already connected.
     */
    private fun sendOffer(restart: Boolean) {
        val constraints = MediaConstraints().apply {
            if (restart) mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        }
        peer?.createOffer(object : SdpAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                peer?.setLocalDescription(SdpAdapter(), sdp)
                sendSignal(
                    "call.offer",
                    mapOf(
                        "description" to mapOf("type" to "offer", "sdp" to sdp.description),
                        "video" to (state?.video == true),
                        "resume" to restart,
                        "upgrade" to (state?.connected == true)
                    )
                )
            }
        }, constraints)
    }

    /**
     * Answers a renegotiation offer, following the same steps as accept but taking the video flag
     * from state.
     */
    private fun createAndSendAnswer() {
        peer?.createAnswer(object : SdpAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                peer?.setLocalDescription(SdpAdapter(), sdp)
                sendSignal(
                    "call.answer",
                    mapOf(
                        "description" to mapOf("type" to "answer", "sdp" to sdp.description),
                        "video" to (state?.video == true)
                    )
                )
            }
        }, MediaConstraints())
    }

    /**
     * On success the queued candidates are flushed under the same lock addCandidate uses, so no
     * candidate slips in between or is lost.
     */
    private fun setRemote(sdp: SessionDescription) {
        peer?.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() = synchronized(candidates) {
                remoteReady = true
                val queued = candidates.toList(); candidates.clear()
                queued.forEach { peer?.addIceCandidate(it) }
            }
        }, sdp)
    }

    private fun addCandidate(candidate: IceCandidate) {
        synchronized(candidates) { if (remoteReady) peer?.addIceCandidate(candidate) else candidates.add(candidate) }
    }

    /**
     * The key is cached for the whole call. A failed request throws to the caller, and every
     * caller here reports it through fail.
     */
    private fun loadKey(chatId: String) {
        if (authKey != null) return
        val envelope = repo.api.request(
            "/chats/$chatId/call-auth-key", "GET", null, CallAuthKeyEnvelope::class.java
        )
        authKey = Base64.decode(envelope.key, Base64.DEFAULT)
    }

    // Signals are signed with an HMAC over the auth payload; nothing is sent without a key.
    private fun sendSignal(type: String, extra: Map<String, Any?> = emptyMap()) {
        // The signal is dropped when no call is active.
        val active = state ?: return
        val user = repo.user
        val event = linkedMapOf<String, Any?>(
            "type" to type,
            "chatId" to active.chat.id, "targetUserId" to active.peerId,
            "senderId" to user?.id, "recipientId" to active.peerId, "callId" to active.callId
        )
        // extra is merged after the base fields, so it can add a description, candidate or flags,
        // and it can replace a base field that has the same key.
        event.putAll(extra)
        val timestamp = System.currentTimeMillis()
        // 16 random bytes give a 24-character Base64 nonce. Together with the timestamp, it makes
        // each signed payload differ even when the content repeats.
        val nonceBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val nonce = Base64.encodeToString(nonceBytes, Base64.NO_WRAP)
        val payload = authPayload(event, timestamp, nonce)
        val hmac = Mac.getInstance("HmacSHA256").apply {
            // The return inside apply exits sendSignal itself, before any message is sent.
            init(SecretKeySpec(authKey ?: return, "HmacSHA256"))
        }
        val tag = Base64.encodeToString(hmac.doFinal(payload), Base64.NO_WRAP)
        // auth is added after the tag is computed, so it is not part of the signed payload.
        event["auth"] = mapOf(
            "version" to 2, "issuedAt" to timestamp,
            "nonce" to nonce, "tag" to tag
        )
        repo.sendRealtime(event)
    }

    /**
     * Builds the signed bytes from a fixed list of fields, so any change to their order or
     * encoding changes every tag.
     */
    private fun authPayload(
        event: Map<String, Any?>,
        timestamp: Long,
        nonce: String
    ): ByteArray {
        @Suppress("UNCHECKED_CAST")
        val description = event["description"] as? Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val candidate = event["candidate"] as? Map<String, Any?>
        val parts = listOf(
            "messes-call-auth-v2", event["type"], event["chatId"],
            event["senderId"], event["recipientId"], event["callId"],
            description?.get("type"),
            description?.get("sdp"),
            candidate?.get("candidate"),
            candidate?.get("sdpMid"),
            candidate?.get("sdpMLineIndex"),
            event["video"], event["resume"], event["request"], event["reason"],
            timestamp, nonce
        )
        // Each part is converted to text and Base64-encoded before being joined with dots, so dots
        // inside the SDP cannot shift field boundaries. null becomes an empty part and a Boolean
        // becomes 1 or 0. For a call.end with no extras, the description and candidate slots are
        // empty and produce runs of dots, and video true encodes as MQ==.
        return parts.joinToString(".") { value ->
            val text = when (value) {
                null -> ""
                is Boolean -> if (value) "1" else "0"
                else -> value.toString()
            }
            Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)
        }.toByteArray()
    }

    private fun update(text: String) {
        state = state?.copy(statusText = text)
        notifyChanged()
    }

    /**
     * Errors only change the status text; this does not tear the call down.
     */
    private fun fail(error: Throwable) {
        state = state?.copy(statusText = error.message ?: "Не удалось установить соединение")
        notifyChanged()
    }

    /**
     * The compare-and-set makes teardown run once per call, and any later caller returns at once.
     */
    private fun finish() {
        if (!ending.compareAndSet(false, true)) return
        // Fields are nulled before anything is disposed, so code running afterwards sees no peer,
        // tracks or renderers.
        val closingPeer = peer; peer = null
        val closingCapturer = capturer; capturer = null
        val closingHelper = textureHelper; textureHelper = null
        val closingVideo = videoTrack; videoTrack = null
        val closingVideoSource = videoSource; videoSource = null
        val closingAudio = audioTrack; audioTrack = null
        val closingAudioSource = audioSource; audioSource = null
        val closingRemote = remoteRenderer; remoteRenderer = null
        val closingLocal = localRenderer; localRenderer = null
        remoteVideo = null
        remoteReady = false
        candidates.clear()
        authKey = null
        pendingOffer = null
        // Capture stops before the capturer and its texture helper are disposed, tracks go before
        // their sources, and the peer is closed last. Each step is wrapped so that one failure
        // does not skip the rest.
        runCatching { closingCapturer?.stopCapture() }
        runCatching { closingCapturer?.dispose() }
        runCatching { closingHelper?.dispose() }
        runCatching { closingVideo?.dispose() }
        runCatching { closingVideoSource?.dispose() }
        runCatching { closingAudio?.dispose() }
        runCatching { closingAudioSource?.dispose() }
        runCatching { closingPeer?.close() }
        runCatching { closingPeer?.dispose() }
        // Renderers are views, so they are released on the UI thread. state becomes null only
        // here, and after that start and incoming offers can begin a call again.
        activity.runOnUiThread {
            runCatching { closingRemote?.release() }
            runCatching { closingLocal?.release() }
            clearAudioRoute()
            stopCallService()
            state = null
            ending.set(false)
            changed()
        }
    }

    private fun audioManager(): AudioManager =
        activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * A failure to start the foreground service is ignored, so the call goes on without it.
     */
    private fun startCallService(video: Boolean) {
        runCatching {
            ContextCompat.startForegroundService(
                activity,
                Intent(activity, CallService::class.java).putExtra("video", video)
            )
        }
    }

    private fun stopCallService() {
        runCatching {
            activity.stopService(
                Intent(activity, CallService::class.java)
                    .setAction(CallService.ACTION_STOP)
            )
        }
    }

    /**
     * Puts audio into communication mode and routes it to the speaker or the earpiece. Returns
     * whether the reported route now matches the request, or false if any call throws.
     */
    private fun setSpeakerRoute(enabled: Boolean): Boolean = runCatching {
        val manager = audioManager()
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            @Suppress("DEPRECATION")
            val type = if (enabled) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            // When the wanted device is missing, turning the speaker on changes nothing, while
            // turning it off clears any chosen device.
            val device = manager.availableCommunicationDevices
                .firstOrNull { it.type == type }
            if (device != null) manager.setCommunicationDevice(device)
            else if (!enabled) manager.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION")
            manager.isSpeakerphoneOn = enabled
        }
        actualSpeakerRoute() == enabled
    }.getOrDefault(false)

    /**
     * Reads the route from the system rather than from state, so callers can correct state after a
     * route change. It returns false if the query throws.
     */
    private fun actualSpeakerRoute(): Boolean = runCatching {
        val manager = audioManager()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        } else {
            @Suppress("DEPRECATION")
            manager.isSpeakerphoneOn
        }
    }.getOrDefault(false)

    /**
     * Undoes setSpeakerRoute at the end of a call and returns the audio mode to normal.
     */
    private fun clearAudioRoute() {
        runCatching {
            val manager = audioManager()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                manager.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                manager.isSpeakerphoneOn = false
            }
            manager.mode = AudioManager.MODE_NORMAL
        }
    }

    /**
     * The listener always runs on the UI thread, whichever thread changed state.
     */
    private fun notifyChanged() = activity.runOnUiThread { changed() }
}
