/*
 * Supplies a do-nothing implementation of the PeerConnection.Observer callbacks listed here. Each
 * method ignores its arguments and returns Unit, so subclasses override only the events they care
 * about.
 */
package net.selnotra.android

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

/**
 * Left open for subclassing. Any callback that is not overridden, including connection state
 * changes, is silently ignored.
 */
open class PeerObserver : PeerConnection.Observer {
  override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
  override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit
  override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit
  override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) = Unit
  override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
  override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
  override fun onIceCandidate(candidate: IceCandidate) = Unit
  override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
  override fun onAddStream(stream: MediaStream) = Unit
  override fun onRemoveStream(stream: MediaStream) = Unit
  override fun onDataChannel(dataChannel: DataChannel) = Unit
  override fun onRenegotiationNeeded() = Unit
  override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) = Unit
  override fun onTrack(transceiver: RtpTransceiver) = Unit
}
