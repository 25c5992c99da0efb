/*
 * Implements every SdpObserver callback as a no-op, so a subclass overrides only the create or set
 * results it needs.
 */
package net.selnotra.android

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

open class SdpAdapter : SdpObserver {
  override fun onCreateSuccess(sdp: SessionDescription) = Unit
  override fun onSetSuccess() = Unit
  override fun onCreateFailure(error: String?) = Unit
  override fun onSetFailure(error: String?) = Unit
}
