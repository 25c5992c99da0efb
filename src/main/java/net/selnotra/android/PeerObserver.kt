package net.selnotra.android

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

/**
 * No-op base for every callback, so subclasses override only the events they handle.
 */
open class PeerObserver : PeerConnection.Observer {
  override fun onSignalingChange(v: PeerConnection.SignalingState) = Unit
  override fun onIceConnectionChange(v: PeerConnection.IceConnectionState) = Unit
  override fun onStandardizedIceConnectionChange(v: PeerConnection.IceConnectionState) = Unit
  override fun onConnectionChange(v: PeerConnection.PeerConnectionState) = Unit
  override fun onIceConnectionReceivingChange(v: Boolean) = Unit
  override fun onIceGatheringChange(v: PeerConnection.IceGatheringState) = Unit
  override fun onIceCandidate(v: IceCandidate) = Unit
  override fun onIceCandidatesRemoved(v: Array<out IceCandidate>) = Unit
  override fun onAddStream(v: MediaStream) = Unit
  override fun onRemoveStream(v: MediaStream) = Unit
  override fun onDataChannel(v: DataChannel) = Unit
  override fun onRenegotiationNeeded() = Unit
  override fun onAddTrack(v: RtpReceiver, m: Array<out MediaStream>) = Unit
  override fun onTrack(v: RtpTransceiver) = Unit
}
